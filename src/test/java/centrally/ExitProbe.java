package centrally;

import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Run by ExitTest in a working folder of its own: starts the program, reports what it read from
 * that folder, then chooses System > Exit, which must end the process.
 */
public class ExitProbe {
  public static void main(String[] args) throws Exception {
    Main.main(args);
    // Waits until the first frame is showing and takes it as the MainFrame.
    MainFrame frame = Fixture.waitFor(() -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing()
        ? (MainFrame) Frame.getFrames()[0] : null);
    // "ready" comes only after the settings files are read and the proxy.txt agent has answered.
    Fixture.waitFor(() -> frame.labStatus.getText().contains("ready"));
    System.out.println("title=" + frame.getTitle() + " tabs=" + frame.tpanRootList.getTabCount() + ":"
        + frame.tpanRootList.getTitleAt(0) + " red=" + MainFrame.mainBackground.getRed());
    SwingUtilities.invokeLater(() -> frame.mitmExit.doClick());
    // If Exit ends the process, nothing below runs. Exit code 3 fails the test instead of hanging
    // it, well inside ExitTest's 60 s.
    Thread.sleep(30000);
    System.exit(3);
  }
}
