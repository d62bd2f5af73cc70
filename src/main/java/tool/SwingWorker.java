package tool;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event thread.
 */
public abstract class SwingWorker {
    private Thread thread;

    /** The work, off the event thread; its value is returned to no one but the subclass. */
    public abstract Object construct();

    /** Called on the event thread after construct() has returned. */
    public void finished() {
    }

    public void start() {
        // Each start() makes a new thread and replaces the reference, so interrupt() reaches only
        // the latest one.
        thread = new Thread() {
            public void run() {
                construct();
                // If construct() throws, the thread ends here and finished() never runs.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        };
        thread.start();
    }

    public void interrupt() {
        // Before start() there is no thread, so this does nothing.
        if (thread != null) {
            thread.interrupt();
        }
    }
}
