/*
 * Reacts to boot, locked-boot, quick-boot and package-replaced broadcasts. It restarts the app's
 * background work: a service below Android O, a scheduled job from O on. It then re-sends the
 * current Firebase token to updateuser.php for the mobile number stored in the "settings" prefs.
 */
package wyse.cis.visi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.firebase.iid.FirebaseInstanceId;

import app.core.AppUtils;
import app.core.VolleyManager;

import org.json.JSONObject;

public class BootComplete extends BroadcastReceiver
{
    /**
     * Takes USER_MOBILE from the private "settings" prefs. An empty value means no one has signed
     * in, so nothing is sent.
     */
    public final void sendDeviceToken(final Context context, final String token){
        String userMobile = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("USER_MOBILE", "");
        if (!userMobile.equals("")){
            Uri.Builder builder = AppUtils.baseUriBuilder();
            builder.appendPath("updateuser.php");
            builder.appendQueryParameter("type", "devicetk");
            builder.appendQueryParameter("uid", userMobile);
            String updateUrl = builder.build().toString();
            try{
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("notification", token);
                jsonRequest.put("mobile", userMobile);
                // loc always carries the BOOT_COMPLETED action string, whichever of the four
                // actions fired.
                jsonRequest.put("loc", Intent.ACTION_BOOT_COMPLETED);
                jsonRequest.put("uuid", app.core.ui.AppUtils.getInstance().getAndroidId(context.getApplicationContext()));
                Request<JSONObject> jsonobjRequest = new JsonObjectRequest(updateUrl, jsonRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Failures are only printed. There is no retry beyond Volley's own retry
                        // on server errors.
                        error.printStackTrace();
                    }
                });
                jsonobjRequest.setShouldCache(false);
                jsonobjRequest.setShouldRetryServerErrors(true);
                VolleyManager.getInstance(context.getApplicationContext()).getRequestQueue().add(jsonobjRequest);
            }
            catch(Exception e){
                //
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
                intent.getAction().equals("android.intent.action.LOCKED_BOOT_COMPLETED") ||
                intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") ||
                intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            try{
                // Android O restricts starting background services from a receiver, so from API 26
                // on the work is scheduled as a job instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent myIntent = new Intent(context, IncomingCallReceiver.class);
                    context.startService(myIntent);
                }
                else {
                    AppUtils.scheduleSyncJob(context);
                }
            }
            catch(Exception e){
                //
            }
            //Also send the device token to the server again
            try{
                final String token = FirebaseInstanceId.getInstance().getToken();
                // getToken returns null while no token has been generated yet, and then nothing is
                // sent.
                if (token != null){
                    sendDeviceToken(context, token);
                }
            }
            catch(Exception e){
                //
            }
        }

    }


}
