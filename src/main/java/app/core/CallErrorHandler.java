/*
 * Handles a failed call-status request as the end of the call. When notifications are enabled it
 * posts a "Call ended" notification, then logs and clears the shared isCallActive flag. Unlike
 * CallEndHandler, it does not finish the CallerActivity or open the main screen.
 */
package app.core;

import app.core.ui.AppUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import wyse.cis.visi.CallerActivity;

public class CallErrorHandler implements com.android.volley.Response.ErrorListener {
    private final CallerActivity activity; // Reference to the activity

    // Constructor
    public CallErrorHandler(CallerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // every error type ends the call the same way
        if (error instanceof NetworkError) {
        } else if (error instanceof ServerError) {
        } else if (error instanceof AuthFailureError) {
        } else if (error instanceof ParseError) {
        } else if (error instanceof NoConnectionError) {
        } else if (error instanceof TimeoutError) {
        }
        // The activity is used here only for its application context, which both the notification
        // check and showNotification need.
        if (AppUtils.getInstance().areNotificationsEnabled(activity.getApplicationContext())) {
            // notification
            app.core.AppUtils.showNotification("Call ended", "Tap to check", "", "notification", "", activity.getApplicationContext());
        }
        AppUtils.getInstance().logD("END");
        AppUtils.getInstance().isCallActive = false;
    }
}
