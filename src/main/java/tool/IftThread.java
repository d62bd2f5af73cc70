package tool;

/**
 * A thread whose synchronized run() waits while paused; it starts paused, so it does nothing
 * until setContinue() is called.
 */
public class IftThread extends Thread {
    public static final int STATUS_RUN = 0;
    public static final int STATUS_PAUSE = 1;
    public static final int STATUS_STOP = 2;

    /**
     * Volatile, so the running loop sees setPause without a lock. A new thread starts paused.
     */
    protected volatile int status = STATUS_PAUSE;

    /** Sets the status to run and wakes the wait() in run(). */
    public synchronized void setContinue() {
        status = STATUS_RUN;
        // notifyAll needs this object's lock, which is why this method is synchronized.
        notifyAll();
    }

    /**
     * This wakes no one; the pause takes effect when the loop next reads status.
     */
    public void setPause() {
        status = STATUS_PAUSE;
    }
}
