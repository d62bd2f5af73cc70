package tool;

/**
 * Set close to end a WaitDialog without interrupting its worker.
 */
public class WaitFlag {
    /**
     * Volatile, so a value set from another thread is seen by the dialog's thread.
     */
    public volatile boolean close = false;
}
