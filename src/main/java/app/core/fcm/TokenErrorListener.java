/*
 * Volley error listener with no state: the constructor discards its service argument, so every
 * failure is handled the same way.
 */
package app.core.fcm;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import wyse.cis.visi.services.GCMRegistrationIntentService;

/**
 * Error callback for the device-token upload: the stack trace is printed and nothing else.
 */
public class TokenErrorListener implements Response.ErrorListener {
    public TokenErrorListener(GCMRegistrationIntentService service) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
