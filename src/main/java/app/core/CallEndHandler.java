/*
 * Reads a call-status response and either keeps the call marked active or ends it. It shares the
 * isCallActive flag on the app.core.ui.AppUtils singleton with CallErrorHandler, which clears the
 * flag when the request itself fails. To end a call, it clears the flag, finishes the
 * CallerActivity and reopens the main screen. When notifications are enabled, it also posts a
 * "Call ended" notification.
 */
package app.core;

import org.json.JSONObject;

import app.core.ui.AppUtils;
import wyse.cis.visi.CallerActivity;

public class CallEndHandler implements com.android.volley.Response.Listener<JSONObject> {

    private final CallerActivity activity;

    public CallEndHandler(CallerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        JSONObject obj = response;
        try {
            String output = obj.getString("result");
            // A result other than "success" ends the call the same way an isvalid of "false" does.
            // The call stays active only when the result is "success" and isvalid is any other
            // value, such as "true".
            if (output.equals("success")) {
                String status = obj.getString("isvalid");
                if (status.equals("false")) {
                    AppUtils.getInstance().logD("END");
                    AppUtils.getInstance().isCallActive = false;
                    activity.finish();
                    activity.openMainActivity();
                    if (AppUtils.getInstance().areNotificationsEnabled(activity.getApplicationContext())) {
                        // notification
                        app.core.AppUtils.showNotification("Call ended", "Tap to check", "", "notification", "", activity.getApplicationContext());
                    }
                } else {
                    // A still-valid call stays marked as active.
                    AppUtils.getInstance().logD("REC");
                    AppUtils.getInstance().isCallActive = true;
                }
            } else {
                AppUtils.getInstance().logD("END");
                AppUtils.getInstance().isCallActive = false;
                activity.finish();
                activity.openMainActivity();
                if (AppUtils.getInstance().areNotificationsEnabled(activity.getApplicationContext())) {
                    // notification
                    app.core.AppUtils.showNotification("Call ended", "Tap to check", "", "notification", "", activity.getApplicationContext());
                }
            }
        } catch (Exception ee) {
            // A missing key or a non-JSON reply lands here. The call is marked ended and the
            // activity is finished, but the main screen is not reopened and no notification is
            // posted.
            AppUtils.getInstance().logD("END");
            AppUtils.getInstance().isCallActive = false;
            activity.finish();
        }
    }
}
