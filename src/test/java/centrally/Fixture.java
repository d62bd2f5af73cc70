package centrally;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import rootagent.StandInRootAgent;

/**
 * The program as a user starts it: the working folder (surefire's, target/testrun) gets the
 * README's example data and a proxy.txt naming the stand-in root agent on a loopback address of
 * its own, then the start class runs once for all the tests.
 */
class Fixture {
  static final String AGENT_IP = "127.0.0.7";
  /**
   * Relative to the working folder. Tests edit this file and restore it with resetData.
   */
  static final File DATA = new File("agent.txt");
  /**
   * Maven sets basedir; "." is used when it is absent.
   */
  static final File RUN = new File(System.getProperty("basedir", "."), "run");
  static StandInRootAgent agent;
  static MainFrame frame;

  /**
   * Synchronized, with a null check, so one program serves every test and only the first call sets
   * it up.
   */
  static synchronized MainFrame start() throws Exception {
    if (frame == null) {
      resetData();
      Files.copy(new File(RUN, "modellist.sets").toPath(), new File("modellist.sets").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      Files.write(new File("proxy.txt").toPath(), (AGENT_IP + "\n").getBytes());
      // Deleted, so default.sets and the built-in values apply. Deleting a missing file just
      // returns false.
      new File("cm_customize.sets").delete();
      new File("cm_cfg.sets").delete();
      // Started before Main, so the first poll already finds the agent.
      agent = new StandInRootAgent(AGENT_IP, DATA);
      Main.main(new String[0]);
      frame = waitFor(() -> {
        // getFrames also lists hidden and disposed frames, so only a showing MainFrame counts.
        for (Frame f : Frame.getFrames()) {
          if (f instanceof MainFrame && f.isShowing()) {
            return (MainFrame) f;
          }
        }
        return null;
      });
      // Panel 4097 together with a ready status means the first polling pass has completed.
      waitFor(() -> panel(4097) != null && handler().getStatus() == RootAgentHandler.STATUS_READY);
    }
    return frame;
  }

  static void resetData() throws Exception {
    Files.copy(new File(RUN, "agent.txt").toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  static void appendData(String line) throws Exception {
    // APPEND needs the file to exist; the running program picks the line up on its next poll.
    Files.write(DATA.toPath(), (line + "\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
  }

  static RootAgentHandler handler() {
    for (Object h : frame.agentHandlerList.values()) {
      if (((RootAgentHandler) h).ip.ip.equals(AGENT_IP)) {
        return (RootAgentHandler) h;
      }
    }
    return null;
  }

  static DevicePanel panel(int uid) {
    // Null when the agent does not report the controller or its model is unsupported.
    for (Object p : handler().agentPanel.ctlrPanels.values()) {
      if (((DevicePanel) p).device.uid == uid) {
        return (DevicePanel) p;
      }
    }
    return null;
  }

  /** The index column of the event table, in the order shown. */
  static List<Object> indexColumn(EvtPane pane) {
    List<Object> column = new ArrayList<Object>();
    for (int row = 0; row < pane.evtTableModel.getRowCount(); row++) {
      column.add(pane.evtTableModel.getValueAt(row, 0));
    }
    return column;
  }

  /** Polls until the call gives a value other than null or false; fails after 30 s. */
  static <T> T waitFor(Callable<T> call) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      T value = null;
      try {
        value = call.call();
      }
      catch (java.util.ConcurrentModificationException ex) {
        // the polling thread changed a map the call was reading; read it again
      }
      // FALSE counts like null, so boolean conditions can be polled. Any other value, even 0 or
      // "", is returned.
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      // With 100 ms between tries, 30 s allows about 300 calls.
      Thread.sleep(100);
    }
    throw new AssertionError("timed out");
  }

  /** The showing dialog of that title, holding a label of that text when text is not null. */
  static Dialog dialog(String title, String text) throws Exception {
    return waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())
            && (text == null || find(w, JLabel.class, text) != null)) {
          return (Dialog) w;
        }
      }
      return null;
    });
  }

  /** A step of a test that may throw. */
  interface Step {
    void run() throws Exception;
  }

  /**
   * Opens a popup menu with open and chooses its item of that text, with a mouse release on it.
   * Under Xvfb a popup now and then closes before its item is found, and a status update may
   * swap a clicked icon label from the query thread, so both are tried again until the item has
   * fired.
   */
  static void menu(Step open, String text) throws Exception {
    waitFor(() -> {
      try {
        open.run();
      }
      catch (java.lang.reflect.InvocationTargetException ex) {
        // The dispatched event threw on the event thread, so the popup is opened again.
        return false;
      }
      JMenuItem item = null;
      // Gives the popup up to 10 × 100 ms to show the item.
      for (int i = 0; i < 10 && (item = showingItem(text)) == null; i++) {
        Thread.sleep(100);
      }
      if (item == null) {
        return false;
      }
      JMenuItem chosen = item;
      java.util.concurrent.CountDownLatch fired = new java.util.concurrent.CountDownLatch(1);
      // The listener is added and the release dispatched in one event-thread task, so the listener
      // is in place before the item fires.
      SwingUtilities.invokeLater(() -> {
        // Each try adds its own listener; earlier ones only count down latches no one awaits.
        chosen.addActionListener(e -> fired.countDown());
        chosen.dispatchEvent(new MouseEvent(chosen, MouseEvent.MOUSE_RELEASED,
            System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
      });
      return fired.await(2, java.util.concurrent.TimeUnit.SECONDS);
    });
  }

  static JMenuItem showingItem(String text) {
    for (Window w : Window.getWindows()) {
      JMenuItem found = w.isShowing() ? find(w, JMenuItem.class, text) : null;
      // Also checks the item itself, since a showing window may hold items that are hidden.
      if (found != null && found.isShowing()) {
        return found;
      }
    }
    return null;
  }

  /** Answers a message dialog with its button of that text. */
  static void answer(String title, String text, String button) throws Exception {
    click(find(dialog(title, text), AbstractButton.class, button));
  }

  /** The first component of the class below c whose text is text (any, when null). */
  static <T extends Component> T find(Container c, Class<T> cls, String text) {
    for (Component child : c instanceof JMenuItem ? new Component[0] : c.getComponents()) {
      // Only buttons and labels carry text, so other components match only when text is null.
      String t = child instanceof AbstractButton ? ((AbstractButton) child).getText()
          : child instanceof JLabel ? ((JLabel) child).getText() : null;
      // Depth-first in component order; the first match wins.
      if (cls.isInstance(child) && (text == null || text.equals(t))) {
        return cls.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, cls, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Clicks a button later on the event thread, as a user does, for it may open a modal dialog. */
  static void click(AbstractButton b) {
    // invokeAndWait would block here until a modal dialog opened by the click closes, leaving the
    // test unable to answer it.
    SwingUtilities.invokeLater(() -> b.doClick());
  }

  /** Clicks the icon label the controller's panel shows now. */
  static void icon(DevicePanel p) throws Exception {
    // Reads the label at call time, since a status update may have replaced it.
    mouse(p.myIconLabel, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 5, 5);
  }

  static void mouse(Component c, int id, int button, int x, int y) throws Exception {
    // Waits until the event is handled. An exception in a handler comes back as
    // InvocationTargetException.
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id,
        System.currentTimeMillis(), 0, x, y, 1, false, button)));
  }
}
