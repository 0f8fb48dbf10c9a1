package app.core;

import c.a.b.v;
import wyse.cis.visi.AppstartActivity;

/**
 * Error callback that ignores every error. The activity argument is not kept.
 */
public class NoOpErrorListener implements c.a.b.q.a_2 {
    public NoOpErrorListener(AppstartActivity activity) {
    }

    @Override
    public void a(v error) {
        // No operation needed
    }
}
