package app.schedule.ui;

import com.android.volley.Response;

import org.json.JSONObject;

import wyse.cis.visi.R;

import app.core.ui.AppUtils;

/**
 * Shows the server's "msg" on the visitor list. Success and other results look the same. A reply
 * without "result" or "msg" shows the login error message.
 */
public class LoginSuccessListener implements Response.Listener<JSONObject> {
    public final VisitorFragment fragment;

    @Override
    public void onResponse(JSONObject response) {
        try {
            if (response.getString("result").equals("success")) {
                AppUtils.getInstance().showSnackbarWithColor(response.getString("msg"), fragment.visitorList, fragment.getContext().getApplicationContext(), R.color.colorPrimary);
            } else {
                AppUtils.getInstance().showSnackbarWithColor(response.getString("msg"), fragment.visitorList, fragment.getContext().getApplicationContext(), R.color.colorPrimary);
            }
        } catch (Exception e) {
            AppUtils.getInstance().showSnackbarWithColor("Error in login, try again", fragment.visitorList, fragment.context, R.color.colorPrimary);
        }
    }

    public LoginSuccessListener(final VisitorFragment reference) {
        fragment = reference;
    }
}
