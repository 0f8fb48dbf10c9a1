package app.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import wyse.cis.visi.AppstartActivity;

/**
 * Error callback that ignores every error. The activity argument is not kept.
 */
public class NoOpErrorListener implements Response.ErrorListener {
    public NoOpErrorListener(AppstartActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // No operation needed
    }
}
