/*
 * Sends a refreshed Firebase instance ID token to the server, but only after a user mobile number
 * has been stored under "USER_MOBILE" in the "settings" preferences. The JSON body carries the
 * token, the mobile and the Android device id. It is posted to updateuser.php with type "devicetk"
 * and the mobile as uid in the query. Replies go to TokenResponseListener and failures to
 * TokenErrorListener.
 */
package wyse.cis.visi.services;

import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import app.core.AppUtils;
import app.core.LogWriter;
import app.core.VolleyManager;
import app.core.fcm.TokenErrorListener;
import app.core.fcm.TokenResponseListener;

import org.json.JSONObject;

public class GCMRegistrationIntentService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

       // getToken can return null while a token is still being generated. JSONObject.put with a
       // null value removes the key, so the body may then lack "notification".
       String token= FirebaseInstanceId.getInstance().getToken();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        String uMobile = settings.getString("USER_MOBILE", "");
        // An empty string, the default for a missing key, means no user yet, so nothing is sent.
        if (!uMobile.equals("")) {


            Uri.Builder builder = AppUtils.baseUriBuilder();
            builder.appendPath("updateuser.php");
            builder.appendQueryParameter("type", "devicetk");
            builder.appendQueryParameter("uid", uMobile);
            String url = builder.build().toString();
            try {
                JSONObject obj = new JSONObject();
                obj.put("notification", token);
                obj.put("mobile", uMobile);
                obj.put("uuid", app.core.ui.AppUtils.getInstance().getAndroidId(getApplicationContext()));
                Request<JSONObject> tokenRequest = new JsonObjectRequest(url,obj,new TokenResponseListener(GCMRegistrationIntentService.this),new TokenErrorListener(GCMRegistrationIntentService.this));

                // Caching is turned off for this request, and Volley's retry policy may resend it
                // on 5xx server errors.
                tokenRequest.setShouldCache(false);
                tokenRequest.setShouldRetryServerErrors(true);
                VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(tokenRequest);
            } catch (Exception e) {
                // Exceptions while building the body are logged through LogWriter rather than
                // rethrown, so the request is simply not queued.
                new LogWriter(GCMRegistrationIntentService.class.getName() + "," + e, this);
            }
        }
    }
}
