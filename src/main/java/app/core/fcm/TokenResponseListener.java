/*
 * Volley success listener with no state, so a successful token upload leads to no further action
 * on the device.
 */
package app.core.fcm;

import com.android.volley.Response;
import org.json.JSONObject;
import wyse.cis.visi.services.GCMRegistrationIntentService;

/**
 * Reply to the device-token upload. The reply is not read. The service argument is not kept.
 */
public class TokenResponseListener implements Response.Listener<JSONObject> {
    public TokenResponseListener(GCMRegistrationIntentService service) {
    }

    @Override
    public void onResponse(JSONObject response) {
        // No operation needed
    }
}
