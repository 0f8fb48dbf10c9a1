package app.core;

import app.core.ui.AppUtils;
import c.a.b.a_2;
import c.a.b.k;
import c.a.b.m;
import c.a.b.n;
import c.a.b.t;
import c.a.b.u;
import c.a.b.v;
import wyse.cis.visi.CallerActivity;

/**
 * Error callback for the call-status request. It marks the user logged out and may notify, but
 * does not finish the activity.
 */
public class CallErrorHandler implements c.a.b.q.a_2 {
    private final CallerActivity activity; // Reference to the activity

    // Constructor
    public CallErrorHandler(CallerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(v error) {
        // every error type ends the call the same way
        if (error instanceof k) {
        } else if (error instanceof t) {
        } else if (error instanceof a_2) {
        } else if (error instanceof n) {
        } else if (error instanceof m) {
        } else if (error instanceof u) {
        }
        // The notification is shown only when notifications are enabled for the app.
        if (AppUtils.getInstance().areNotificationsEnabled(activity.getApplicationContext())) {
            // notification
            CommonUtils.showNotification("Call ended", "Tap to check", "", "notification", "", activity.getApplicationContext());
        }
        AppUtils.getInstance().logD("END");
        AppUtils.getInstance().isLoggedIn = false;
    }
}
