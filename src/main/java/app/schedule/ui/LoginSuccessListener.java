package app.schedule.ui;

import com.android.volley.Response;

import org.json.JSONObject;

import wyse.cis.visi.R;

import app.core.ui.AppUtils;

/**
 * Shows the server's "msg" on the visitor list. Success and other results look the same.
 */
public class LoginSuccessListener implements Response.Listener<JSONObject> {
    public final VisitorFragment fragment;

    @Override
    public void onResponse(JSONObject response) {
        // The response must be a JSONObject. Any other type throws ClassCastException before the
        // try block.
        JSONObject jObject = (JSONObject) response;
        try {
            if (jObject.getString("result").equals("success")) {
                AppUtils.getInstance().showSnackbarWithColor(jObject.getString("msg"), fragment.visitorList, fragment.getContext().getApplicationContext(), R.color.colorPrimary);
            } else {
                AppUtils.getInstance().showSnackbarWithColor(jObject.getString("msg"), fragment.visitorList, fragment.getContext().getApplicationContext(), R.color.colorPrimary);
            }
        } catch (Exception e) {
        }
    }

    public LoginSuccessListener(final VisitorFragment reference) {
        fragment = reference;
    }
}
