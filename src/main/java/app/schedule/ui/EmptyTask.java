package app.schedule.ui;

/**
 * Runnable that does nothing
 */
public class EmptyTask implements Runnable {

    /**
     * The fragment argument is accepted but not kept.
     */
    public EmptyTask(VisitorFragment act) {
    }

    @Override
    public void run() {
    }
}
