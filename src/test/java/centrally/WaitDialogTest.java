/*
 * Checks that WaitDialog.init shows a Please Wait dialog while a worker runs, and how that dialog
 * ends. Cancel or closing the window interrupts the worker and disposes the dialog, while setting
 * the WaitFlag's close field only takes the dialog off screen and leaves the worker going. Worker
 * sleeps long enough that only an interrupt ends it early, and its latch and flag let the test
 * thread see how it ended.
 */
package centrally;

import static centrally.Fixture.click;
import static centrally.Fixture.dialog;
import static centrally.Fixture.find;
import static centrally.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import tool.SwingWorker;
import tool.WaitDialog;
import tool.WaitFlag;

/** tool.WaitDialog.init: "Please Wait" while a worker runs, ended by Cancel or by the flag. */
public class WaitDialogTest {

  static class Worker extends SwingWorker {
    /**
     * Volatile because it is set on the worker's thread and read by the test thread.
     */
    volatile boolean interrupted;
    CountDownLatch done = new CountDownLatch(1);

    public Object construct() {
      try {
        Thread.sleep(20000);
      }
      catch (InterruptedException ex) {
        interrupted = true;
      }
      // Counted down whether the sleep ends or is interrupted, so await only tells that the worker
      // finished.
      done.countDown();
      return null;
    }
  }

  @Test
  public void cancelOrClosingInterruptsTheWorkerAndClosesTheDialog() throws Exception {
    for (boolean cancel : new boolean[] {true, false}) {
      Worker worker = new Worker();
      worker.start();
      WaitDialog.init("Working on it", worker, null, new WaitFlag());
      Dialog d = dialog("Please Wait", "Working on it");
      if (cancel) {
        click(find(d, JButton.class, "Cancel"));
      }
      else {
        // The close event is dispatched on the event thread, where Swing expects window events.
        SwingUtilities.invokeLater(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
      }
      assertTrue(worker.done.await(5, TimeUnit.SECONDS));
      assertTrue(worker.interrupted);
      // Not displayable means the dialog was disposed, not just hidden.
      waitFor(() -> !d.isDisplayable());
    }
  }

  @Test
  public void flagClosesTheDialogAndLeavesTheWorkerRunning() throws Exception {
    Worker worker = new Worker();
    worker.start();
    WaitFlag flag = new WaitFlag();
    WaitDialog.init("Almost done", worker, null, flag);
    Dialog d = dialog("Please Wait", "Almost done");
    flag.close = true;
    waitFor(() -> !d.isShowing());
    assertFalse(worker.interrupted);
    assertEquals(1, worker.done.getCount());
    // Interrupts the still-sleeping worker so its thread does not outlive the test by twenty
    // seconds.
    worker.interrupt();
  }
}
