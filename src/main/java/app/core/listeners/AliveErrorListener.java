/*
 * Volley error listener that keeps no state, so a failed alive.php call triggers nothing; only
 * AliveListener reacts, and only to a reply.
 */
package app.core.listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import wyse.cis.visi.services.MessageService;

/**
 * Error callback for alive.php that ignores every error. The service argument is not kept.
 */
public class AliveErrorListener implements Response.ErrorListener {
    public AliveErrorListener(MessageService service) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // No operation needed
    }
}
