/*
 * Volley error callback for a login request. It shows the fixed text "Error in login, try again"
 * in a colorPrimary snackbar on the fragment's visitor list, without looking at the error itself.
 */
package app.schedule.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.core.ui.AppUtils;

import wyse.cis.visi.R;

public class LoginErrorListener implements Response.ErrorListener {
    public final VisitorFragment fragment;

    @Override
    public void onErrorResponse(VolleyError error) {
        // fragment.getContext() must still be non-null when the error arrives, or this call
        // throws.
        AppUtils.getInstance().showSnackbarWithColor("Error in login, try again",
                fragment.visitorList, fragment.getContext().getApplicationContext(), R.color.colorPrimary);
    }

    public LoginErrorListener(final VisitorFragment reference) {
        fragment = reference;
    }
}
