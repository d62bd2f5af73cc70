package centrally;

import javax.swing.SwingUtilities;

/**
 * Starts the program: the main frame, with one tab per root agent in proxy.txt of the working
 * folder.
 */
public class Main {
  public static void main(String[] args) {
    // Builds the Swing frame on the event thread instead of the main thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new MainFrame().setVisible(true);
      }
    });
  }
}
