package centrally;

import static centrally.Fixture.AGENT_IP;
import static centrally.Fixture.answer;
import static centrally.Fixture.click;
import static centrally.Fixture.dialog;
import static centrally.Fixture.find;
import static centrally.Fixture.handler;
import static centrally.Fixture.icon;
import static centrally.Fixture.indexColumn;
import static centrally.Fixture.menu;
import static centrally.Fixture.mouse;
import static centrally.Fixture.panel;
import static centrally.Fixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import autoraidclass.Agent;
import autoraidclass.AgentException;
import autoraidclass.Device;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import rootagent.StandInRootAgent;

/** Each job of the program, run as a user runs it, against the stand-in root agent. */
public class JobsTest {
  /**
   * Set before each test; it is always the same frame, because Fixture.start returns the cached
   * one after the first call.
   */
  MainFrame frame;

  @Before
  public void start() throws Exception {
    frame = Fixture.start();
  }

  @Test
  public void startShowsTitleMenusAndATabPerAgent() {
    // Fixture deletes cm_customize.sets, so the title is the default product name; ExitTest shows
    // a customized productName replacing it.
    assertEquals("Central Controller Monitor", frame.getTitle());
    assertEquals("System", frame.menuSys.getText());
    assertEquals(Arrays.asList("Add Root Agent", "Refresh", "Exit"), Arrays.asList(
        frame.mitmAddRoot.getText(), frame.mitmRefresh.getText(), frame.mitmExit.getText()));
    assertEquals("About", frame.menuHelp.getItem(0).getText());
    // One tab per line of proxy.txt; Fixture writes only AGENT_IP there, so it is tab 0.
    assertEquals(AGENT_IP, frame.tpanRootList.getTitleAt(0));
  }

  @Test
  public void agentGoesOfflineWhenItStopsAnsweringAndIsConnectedAgain() throws Exception {
    // Waits for ready first, so the change to offline seen below comes from closing the agent.
    waitFor(() -> (AGENT_IP + ": ready").equals(frame.tpanRootList.getToolTipTextAt(0)));
    Fixture.agent.close();
    waitFor(() -> handler().getStatus() == RootAgentHandler.STATUS_OFFLINE
        && (AGENT_IP + ": offline").equals(frame.tpanRootList.getToolTipTextAt(0)));
    assertSame(frame.getImageIcon("icon_offline"), frame.tpanRootList.getIconAt(0));
    Fixture.agent = new StandInRootAgent(AGENT_IP, Fixture.DATA);
    waitFor(() -> frame.labStatus.getText().equals("Root agent " + AGENT_IP + " ready: 3 controllers"));
    assertEquals(AGENT_IP + ": ready", frame.tpanRootList.getToolTipTextAt(0));
  }

  @Test
  public void supportedControllersShowWithStatusAndFaultsAndGoOfflineWhenNoLongerReported()
      throws Exception {
    assertNull("model marked no", panel(4099));
    DevicePanel array = panel(4097);
    DevicePanel spare = panel(4101);
    // a status update passes through device error on its way, so the two are read between updates
    waitFor(() -> !array.errInforMap.isEmpty() && array.status == RootAgentHandler.STATUS_DEVICE_ERROR
        && spare.status == RootAgentHandler.STATUS_READY);
    // The panel's info lines come straight from the agent's data for uid 4097.
    assertEquals(Arrays.asList("Name:Array One", "UID:1001", "IP:127.0.1.10"), array.devInfor);
    assertEquals(2, array.errInforMap.get(202));
    // The icon label uses the panel's own tooltip class, not the default one.
    assertTrue(array.myIconLabel.createToolTip() instanceof DevicePanel.ImageToolTip);
    String data = new String(Files.readAllBytes(Fixture.DATA.toPath()));
    try {
      // Changing the third flag of the spare's entry from yes to no makes the agent stop reporting
      // 4101.
      Files.write(Fixture.DATA.toPath(), data.replace("5; no; yes; RAID Model B", "5; no; no; RAID Model B").getBytes());
      // The dropped panel leaves the ctlrPanels lookup but stays shown, offline, in mainPanel2.
      waitFor(() -> panel(4101) == null && spare.status == RootAgentHandler.STATUS_OFFLINE
          && spare.getParent() == handler().agentPanel.mainPanel2);
    }
    finally {
      // Restores the copy from run/, so later tests see the original controllers.
      Fixture.resetData();
    }
  }

  @Test
  public void refreshAsksTheAgentAtOnceWithoutWaitingForThePoll() throws Exception {
    // just after a polling pass, the next one is 10 s away; the pass ends with the ready text
    java.util.concurrent.CountDownLatch passEnded = new java.util.concurrent.CountDownLatch(1);
    RootAgentHandler handler = handler();
    java.beans.PropertyChangeListener status = e -> {
      // The label text also changes during a pass, so only a change seen while the handler is
      // READY counts as a pass's end.
      if (handler.getStatus() == RootAgentHandler.STATUS_READY) {
        passEnded.countDown();
      }
    };
    frame.labStatus.addPropertyChangeListener("text", status);
    try {
      // Starting right after a pass means a panel that shows up within 5 s can only come from
      // Refresh, not from the next scheduled poll.
      assertTrue(passEnded.await(30, java.util.concurrent.TimeUnit.SECONDS));
      Fixture.appendData("controller; 4102; 127.0.1.15; 58632; 6; no; yes; RAID Model A; New One");
      long start = System.currentTimeMillis();
      click(frame.mitmRefresh);
      waitFor(() -> panel(4102) != null);
      // The 5000 ms bound stays well under the gap to the next poll.
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
    finally {
      // Runs even when the test fails, so 4102 disappears from later passes and the listener does
      // not outlive the test.
      frame.labStatus.removePropertyChangeListener("text", status);
      Fixture.resetData();
    }
  }

  @Test
  public void addRootAgentWarnsThenSavesAndShowsItAndRemoveDropsIt() throws Exception {
    // Tries pair with warnings by index: the first two are rejected (duplicate, then invalid) and
    // the third, past warnings.length, is accepted.
    String[] tries = {AGENT_IP, "[zz]", "127.0.0.8"};
    String[] warnings = {"This root agent is already in the list.", "The IP address is not valid."};
    click(frame.mitmAddRoot);
    for (int i = 0; i < tries.length; i++) {
      // The same input dialog must reappear after each warning, because mitmAddRoot is clicked
      // only once.
      java.awt.Dialog input = dialog("Root Agent", "IP address of the root agent:");
      String ip = tries[i];
      // invokeAndWait makes sure the text is set before the OK click is posted.
      SwingUtilities.invokeAndWait(() -> find(input, JTextField.class, null).setText(ip));
      click(find(input, javax.swing.JButton.class, "OK"));
      if (i < warnings.length) {
        answer("Root Agent", warnings[i], "OK");
      }
    }
    File list = new File(MainFrame.agentListFile);
    // The list file keeps one IP per line, with the new agent appended after the existing one.
    waitFor(() -> Files.readAllLines(list.toPath()).equals(Arrays.asList(AGENT_IP, "127.0.0.8")));
    // Greater than 0, because the original agent keeps tab 0.
    waitFor(() -> frame.tpanRootList.indexOfTab("127.0.0.8") > 0);

    Rectangle r = frame.tpanRootList.getBoundsAt(frame.tpanRootList.indexOfTab("127.0.0.8"));
    // A right-button press inside the tab's bounds opens its popup; menu retries until the item
    // fires.
    menu(() -> mouse(frame.tpanRootList, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, r.x + 5, r.y + 5),
        "Remove 127.0.0.8");
    answer("Question", "Remove the root agent 127.0.0.8 from the list ?", "Yes");
    waitFor(() -> frame.tpanRootList.indexOfTab("127.0.0.8") < 0);
    // After Yes, the file is rewritten without the removed IP.
    assertEquals(Arrays.asList(AGENT_IP), Files.readAllLines(list.toPath()));
  }

  @Test
  public void addControllerShowsEachErrorThenTheAgentManagesIt() throws Exception {
    String[][] cases = {
        {"", "58632", "Please enter a valid IP address."},
        {"127.0.1.12", "port", "Please enter a valid port number."},
        {"127.0.1.99", "58632", "The root agent could not add the controller 127.0.1.99."},
        {"127.0.1.12", "58632", null}};
    for (String[] c : cases) {
      Rectangle r = frame.tpanRootList.getBoundsAt(0);
      // Bounds are read again on each pass, and the popup is reopened for every case.
      menu(() -> mouse(frame.tpanRootList, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, r.x + 5, r.y + 5),
          "Add Controller");
      AddControllerDialog d = (AddControllerDialog) dialog("Add Controller", null);
      SwingUtilities.invokeAndWait(() -> {
        d.txtIp.setText(c[0]);
        d.txtPort.setText(c[1]);
      });
      click(d.butOk);
      if (c[2] != null) {
        answer("Error", c[2], "OK");
      }
    }
    waitFor(() -> panel(4100) != null);
  }

  @Test
  public void connectStartsTheManagerProgramWithTheControllersValues() throws Exception {
    // The manager jar is copied into the working folder before Connect is used.
    Files.copy(new File(Fixture.RUN, "newRAIDMgr111.jar").toPath(), new File("newRAIDMgr111.jar").toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    java.io.PrintStream out = System.out;
    java.io.ByteArrayOutputStream echoed = new java.io.ByteArrayOutputStream();
    // Auto-flush is on, so each line the program echoes reaches the buffer as it is printed.
    System.setOut(new java.io.PrintStream(echoed, true));
    try {
      // an empty password still reaches the program as its last argument
      for (String password : new String[] {"it's secret", ""}) {
        // Cleared on each pass, so the second pass cannot match output left from the first.
        echoed.reset();
        DevicePanel array = panel(4097);
        menu(() -> icon(array), "Connect");
        ConnectDialog d = (ConnectDialog) dialog(array.device.toString(), null);
        SwingUtilities.invokeAndWait(() -> {
          // Index 1 of the user-level box is expected back as userLevel=1.
          d.cbxUsrLv.setSelectedIndex(1);
          d.txtPassword.setText(password);
        });
        click(d.butConnect);
        // The trailing newline pins the whole value, so the empty password must appear as exactly
        // "password=" at the end of a line.
        waitFor(() -> echoed.toString().contains("ExitValue: 0")
            && echoed.toString().contains("OUTPUT>password=" + password + "\n"));
        for (String line : new String[] {"OUTPUT>uid=4097", "OUTPUT>ip=127.0.1.10",
            "OUTPUT>deviceID=1", "OUTPUT>userLevel=1"}) {
          assertTrue(echoed.toString(), echoed.toString().contains(line + "\n"));
        }
      }
    }
    finally {
      // Restores standard output even when an assertion fails.
      System.setOut(out);
    }
  }

  /** Opens View Events of the controller, as its popup does, once the fetch has given rows. */
  static EvtPane openEvents(DevicePanel p, int rows) throws Exception {
    menu(() -> icon(p), "View Events");
    // Also waits for !evtGetting, so a fetch still running cannot change the rows under the
    // caller's assertions.
    waitFor(() -> p.evtPane.isShowing() && p.evtPane.evtTableModel.getRowCount() == rows
        && !p.evtGetting);
    return p.evtPane;
  }

  static void close(EvtPane pane) throws Exception {
    SwingUtilities.invokeAndWait(() -> pane.setVisible(false));
  }

  static JLabel severityCell(EvtPane pane, int row) {
    // Renders column 1 the way the table would, to read the icon shown for that cell.
    return (JLabel) pane.evtTable.prepareRenderer(pane.evtTable.getCellRenderer(row, 1), row, 1);
  }

  @Test
  public void viewEventsShowsUnreadEventsBlinkingUntilAClickMarksThemRead() throws Exception {
    DevicePanel array = panel(4097);
    // All ten events of 4097 start unread.
    waitFor(() -> array.newEvtCnt == 10);
    EvtPane pane = openEvents(array, 10);
    // Before any sort, rows are in index order, 100 to 109.
    assertEquals(100L, pane.evtTableModel.getValueAt(0, 0));
    assertEquals(109L, pane.evtTableModel.getValueAt(9, 0));
    assertSame(frame.getImageIcon("eventInfoBlinkIcon"), severityCell(pane, 0).getIcon());
    // sorted by severity, the click marks each event read and keeps its own severity
    Rectangle severity = pane.evtTable.getTableHeader().getHeaderRect(1);
    // A left click on header column 1 sorts by severity.
    mouse(pane.evtTable.getTableHeader(), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, severity.x + 5, 5);
    // A press on the table marks the events read.
    mouse(pane.evtTable, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 5, 5);
    List<Object> shown = new java.util.ArrayList<Object>();
    for (int row = 0; row < 10; row++) {
      shown.add(pane.evtTableModel.getValueAt(row, 1));
    }
    // The ascending order puts four events of -1, then four of -2, then two of -3.
    assertEquals(Arrays.asList(-1, -1, -1, -1, -2, -2, -2, -2, -3, -3), shown);
    // Once read, an event shows the still icon instead of the blinking one.
    assertSame(frame.getImageIcon("eventInfoIcon"), severityCell(pane, 0).getIcon());
    close(pane);
    // Closing the view after the click brings the unread count to 0.
    waitFor(() -> array.newEvtCnt == 0);
  }

  @Test
  public void headerClickSortsByTheColumnAndASecondClickReverses() throws Exception {
    EvtPane pane = openEvents(panel(4098), 8);
    try {
      Rectangle type = pane.evtTable.getTableHeader().getHeaderRect(2);
      mouse(pane.evtTable.getTableHeader(), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, type.x + 5, 5);
      // Sorted by type, rows with equal type keep their index order.
      assertEquals(Arrays.asList(0L, 6L, 7L, 3L, 4L, 1L, 2L, 5L), indexColumn(pane));
      mouse(pane.evtTable.getTableHeader(), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, type.x + 5, 5);
      // The second click reverses the type groups but keeps index order inside each: {0,6,7},
      // {3,4}, {1,2}, {5} become {5}, {1,2}, {3,4}, {0,6,7}.
      assertEquals(Arrays.asList(5L, 2L, 1L, 3L, 4L, 0L, 6L, 7L), indexColumn(pane));
    }
    finally {
      close(pane);
    }
  }

  @Test
  public void filterOptionsApplySeveritiesColumnsAndTimeRange() throws Exception {
    EvtPane pane = openEvents(panel(4098), 8);
    try {
      // A right click on the table header opens the view's popup.
      menu(() -> mouse(pane.evtTable.getTableHeader(), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3, 5, 5),
          "Filter Options");
      EventOption option = (EventOption) dialog("Filter Options", null);
      // By default, severity bit 0 and column bit 3 are both set.
      assertTrue(option.chkSeverity[0].isSelected() && option.chkColumn[3].isSelected());
      SwingUtilities.invokeAndWait(() -> {
        // Clears severity bit 0 and hides column 0, the index column.
        option.chkSeverity[0].setSelected(false);
        option.chkColumn[0].setSelected(false);
        option.txtFrom.setText("yesterday");
        option.txtTo.setText("2026-12-05 03:15:00");
      });
      click(option.butOk);
      // "yesterday" does not parse, so OK shows this error and leaves the filter as it was.
      answer("Error", "Please enter the time as yyyy-MM-dd HH:mm:ss, or leave it empty.", "OK");
      SwingUtilities.invokeAndWait(() -> option.txtFrom.setText("2026-12-04 12:00:00"));
      click(option.butOk);
      waitFor(() -> !option.isShowing());
      // An empty task flushes the event queue, so the view's update lands before its rows are
      // read.
      SwingUtilities.invokeAndWait(() -> {});
      List<Object> shown = indexColumn(pane);
      shown.sort(null);
      // Sorted here because the shown order can follow an earlier sort; only events 3 and 6 pass
      // both the severity filter and the time range.
      assertEquals(Arrays.asList(3L, 6L), shown);
      // The hidden index column is kept in the model with a width of 0.
      assertEquals(0, pane.evtTable.getColumnModel().getColumn(0).getWidth());
    }
    finally {
      SwingUtilities.invokeAndWait(() -> {
        // Resets the filter and columns on the event thread, so later tests see the full view.
        pane.defaultFilter();
        pane.defaultColumn();
        pane.applyView();
      });
      close(pane);
    }
  }

  @Test
  public void saveToFileWritesTheControllerHeaderAndTheRows() throws Exception {
    EvtPane pane = openEvents(panel(4098), 8);
    File saved = new File("saved-events.txt");
    // Deleted first, so a non-empty file can only come from this run.
    saved.delete();
    try {
      menu(() -> mouse(pane.evtTable.getTableHeader(), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3, 5, 5),
          "Save to File");
      JFileChooser chooser = waitFor(() -> {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
          JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class, null) : null;
          if (fc != null) {
            return fc;
          }
        }
        return null;
      });
      SwingUtilities.invokeLater(() -> {
        // Posted with invokeLater because the chooser is modal; the name has no extension, and the
        // program saves it as saved-events.txt.
        chooser.setSelectedFile(new File("saved-events").getAbsoluteFile());
        chooser.approveSelection();
      });
      // Polls until the file has content, then reads it.
      List<String> lines = waitFor(() -> saved.length() > 0 ? Files.readAllLines(saved.toPath()) : null);
      assertTrue(lines.get(0).startsWith("Time: "));
      assertEquals(Arrays.asList("Model Name: \tRAID Model B", "IP: \t\t127.0.1.11", "UID: \t4098",
          "Controller Name:N/A", "", "Index\tSeverity\tTime\t\t\tDescription"), lines.subList(1, 7));
      // 15 lines = 1 time line + 6 header lines + 8 event rows.
      assertEquals(15, lines.size());
      // Rows are tab-separated, with the severity written as a word.
      assertTrue(lines.contains("6\tCritical\t2026-12-05 03:15:00\tPower supply 2 failed"));
    }
    finally {
      close(pane);
    }
  }

  @Test
  public void aboutShowsTheProductAndClosesByEnterOrClick() throws Exception {
    // Round 0 closes the box with Enter, round 1 with a click.
    for (int i = 0; i < 2; i++) {
      click(frame.mItemAbout);
      AboutBox box = (AboutBox) dialog("About", null);
      assertEquals("Central Controller Monitor", box.labProduct.getText());
      if (i == 0) {
        // The key event goes straight to button1, as if it had focus.
        SwingUtilities.invokeAndWait(() -> box.button1.dispatchEvent(new KeyEvent(box.button1,
            KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
      }
      else {
        click(box.button1);
      }
      waitFor(() -> !box.isShowing());
    }
  }

  @Test
  public void eventIndexIsAskedFromTheDevicesAgent() throws Exception {
    Agent agent = new Agent(AGENT_IP, RootAgentHandler.PROXY_PORT, (byte) 4, false);
    try {
      // Device 1 answers with its event index range as two numbers.
      assertArrayEquals(new long[] {100, 110}, handler().getEventIndex(new Device(agent), 1));
      // Device 99 is unknown, so this call must throw; fail runs only if it returns.
      handler().getEventIndex(new Device(agent), 99);
      fail("unknown device");
    }
    catch (AgentException ex) {
      assertEquals(StandInRootAgent.ERR_NOT_FOUND, ex.status);
    }
    finally {
      agent.close();
    }
  }
}
