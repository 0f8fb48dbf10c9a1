package app.schedule.ui;

/**
 * Ignores every error, so a failed sync leaves the list as it is and shows nothing.
 */
public class NoOpErrorListener implements c.a.b.q.a_2 {

    @Override
    public void a(c.a.b.v error) {

    }

    public NoOpErrorListener(NotificationFragment fragment) {

    }

}
