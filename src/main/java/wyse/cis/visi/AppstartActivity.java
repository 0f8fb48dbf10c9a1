/*
 * Acts as the launch screen: it styles the window, requests a permission, shows the layout and,
 * 300 ms later, picks the next screen. State lives in the shared AppUtils singleton and its prefs,
 * which this activity reads and fills in. fetchAppType starts an asynchronous server request for
 * app-type values while the delayed routing runs without waiting for it. If hostMobile is already
 * set, it re-sends the device token when online, or opens the blocked screen when offline with a
 * stored block. Otherwise it loads user row 1 from the local database, or sends the user to signup
 * when the user table is empty or a step fails.
 */
package wyse.cis.visi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.firebase.iid.FirebaseInstanceId;

import app.core.NoOpErrorListener;
import app.core.ServerConfigHandler;
import app.core.VolleyManager;
import app.core.ui.AppUtils;

import org.json.JSONObject;

public class AppstartActivity extends Activity
{
    /**
     * Volley's JsonObjectRequest sends this as a POST because the body is non-null. The reply goes
     * to ServerConfigHandler and failures go to NoOpErrorListener. Caching is off, so every call
     * reaches the server.
     */
    public final void sendJsonRequest(String url, JSONObject requestBody)
    {
        Request<JSONObject> jsonobjRequest = new JsonObjectRequest(url, requestBody, new ServerConfigHandler(this), new NoOpErrorListener(this));
        jsonobjRequest.setShouldCache(false);
        jsonobjRequest.setShouldRetryServerErrors(true);
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonobjRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Each setup step has its own try block, so one failure does not stop the later steps or
        // setContentView.
        try
        {
            // Remove title bar
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Runs only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
            // Block screenshots and screen recording
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        catch(Exception e){
            //
        }

        try{
            MultiDex.install(getApplicationContext());
        }
        catch(Exception e){
            //
        }

        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 8989 is the request code that identifies this request in the permission result
                // callback.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{"android.permission.WRITE_SETTINGS"}, 8989);
                }
            }
        }
        catch(Exception e){
            //
        }

        //Finally showing the layout
        setContentView(R.layout.activity_appstart);

        try{

            // On first launch, apptype is empty and defaults to "company". This must happen before
            // fetchAppType, which sends the stored value as its type parameter.
            if(AppUtils.getInstance().prefs.getString("apptype","").equals("")) {
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "apptype", "company");
            }
            // Restores the last server values from prefs, so they are available before or without
            // a network reply. Malformed JSON here throws into the shared catch, and then
            // fetchAppType is skipped.
            if(!AppUtils.getInstance().prefs.getString("apptypevalues","").equals("")){
                AppUtils.getInstance().appTypeValues = new JSONObject(AppUtils.getInstance().prefs.getString("apptypevalues",""));
            }

            // Asynchronous: the routing below runs whether or not this reply has arrived.
            fetchAppType();

        }
        catch(Exception e){

        }


        // Start next activity after a short delay
        new Handler().postDelayed(new Runnable() {

            // Runs once on the main thread, 300 ms after onCreate queued it.
            public void run() {

                // A non-null hostMobile means a user is already in the session. It is sent as both
                // uid and mobile.
                if(AppUtils.getInstance().hostMobile != null) {
                    //device token send to server
                    if (app.core.AppUtils.isNetworkConnected(getApplicationContext())) {

                        AppUtils.getInstance().isPermissionAsked = true;
                        // Yields a URL such as
                        // <base>/updateuser.php?type=devicetk&uid=<hostMobile>.
                        Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                        builder.appendPath("updateuser.php");
                        builder.appendQueryParameter("type", "devicetk");
                        builder.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
                        String url = builder.build().toString();
                        try {
                            // If getting the token throws, no request is sent, but the isBlocked
                            // check below still runs.
                            final String token = FirebaseInstanceId.getInstance().getToken();
                            JSONObject jsonRequest = new JSONObject();
                            jsonRequest.put("notification", token);
                            jsonRequest.put("mobile", AppUtils.getInstance().hostMobile);
                            jsonRequest.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                            // ver is a fixed literal. auth below falls back to the same literal
                            // when no auth pref has been stored yet.
                            jsonRequest.put("ver", "22154");
                            jsonRequest.put("devicetype", "android");
                            jsonRequest.put("auth", AppUtils.getInstance().prefs.getString("auth", "22154"));
                            // Goes through sendJsonRequest, so the server reply is handled by
                            // ServerConfigHandler.
                            dispatchRequest(AppstartActivity.this, url, jsonRequest, AppUtils.getInstance().prefs);

                        } catch (Exception e) {
                            //
                        }

                    } else {

                        //If we dont have network but user was blocked previously
                        if (AppUtils.getInstance().prefs.getString("blockstatus", "").equals("true")) {
                            // Offline with a stored block: isBlocked is set and the method
                            // returns, so MainActivity is never opened.
                            AppUtils.getInstance().isBlocked = true;
                            new app.core.AppUtils().redirectToBlocked(AppstartActivity.this);
                            return;
                        } else {
                            AppUtils.getInstance().isBlocked = false;
                        }

                    }


                    // When online, isBlocked keeps whatever value it already had. When offline
                    // and not blocked, it was just set to false, so MainActivity opens.
                    if (!AppUtils.getInstance().isBlocked) {
                        // MainActivity receives the host's name, mobile and face as extras.
                        Intent i = new Intent(AppstartActivity.this, MainActivity.class);
                        i.putExtra("vname", AppUtils.getInstance().hostName);
                        i.putExtra("vmobile", AppUtils.getInstance().hostMobile);
                        i.putExtra("vface", AppUtils.getInstance().hostFace);
                        startActivity(i);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        // Finishing removes the launch screen, so Back does not return to it.
                        finish();
                    }
                }
                else{
                    //check again db
                    try {
                        // An empty user table means no stored account, so login is set to "false"
                        // and signup opens in login mode.
                        if (AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("user") == 0) {
                            AppUtils.getInstance().hasNetwork = false;
                            app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "login", "false");

                            Intent signupIntent = new Intent(AppstartActivity.this, SignupActivity.class);
                            signupIntent.putExtra("REG_TYPE", "login");
                            startActivity(signupIntent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        }
                        else{
                            // try-with-resources closes the cursor. If there is no row with id 1,
                            // moveToFirst is false, nothing navigates, and the launch screen
                            // stays.
                            try (Cursor c = AppUtils.getInstance().getDatabase(getApplicationContext()).getUserById(1)) {
                                if (c.moveToFirst()) {
                                    String userName = c.getString(c.getColumnIndex("user_name"));
                                    String userMobile = c.getString(c.getColumnIndex("user_mobile"));
                                    String userFace = c.getString(c.getColumnIndex("user_face"));
                                    String passcode = c.getString(c.getColumnIndex("passcode"));
                                    // The mobile is stored both in the static hostId and in the
                                    // singleton's hostMobile.
                                    app.core.AppUtils.hostId = userMobile;
                                    AppUtils.getInstance().hostMobile = userMobile;
                                    AppUtils.getInstance().hostFace = userFace;
                                    AppUtils.getInstance().hostName = userName;
                                    AppUtils.getInstance().appType = AppUtils.getInstance().prefs.getString("apptype", "company");
                                    AppUtils.getInstance().hostCompany = c.getString(c.getColumnIndex("user_company"));
                                    AppUtils.getInstance().setFlag(true);
                                    // The passcode is trimmed and then encoded. A null passcode
                                    // throws here and falls through to the signup branch.
                                    String encodedAuth = app.core.AppUtils.encodeAndHash(passcode.trim());

                                    // USER_MOBILE is the key BootComplete looks up when it
                                    // re-sends the token after a reboot.
                                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "USER_MOBILE", userMobile);
                                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "auth", encodedAuth);
                                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "login", "true");

                                    Intent i = new Intent(AppstartActivity.this, MainActivity.class);
                                    i.putExtra("vname", AppUtils.getInstance().hostName);
                                    i.putExtra("vmobile", AppUtils.getInstance().hostMobile);
                                    i.putExtra("vface", AppUtils.getInstance().hostFace);
                                    startActivity(i);
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    finish();
                                }
                            }
                        }

                    }
                    catch(Exception e){

                        // Any exception in the database path, including from the database or
                        // cursor, sends the user to signup in login mode.
                        Intent signupIntent = new Intent(AppstartActivity.this, SignupActivity.class);
                        signupIntent.putExtra("REG_TYPE", "login");
                        startActivity(signupIntent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                }
            }

        }, 300);
    }

    public  void onTapWelcome(View v)
    {
    }

    /**
     * Asks apptype.php for this device's app-type values, sending the stored apptype, the Android
     * id and hostMobile as query parameters.
     */
    public final void fetchAppType()
    {
        //GETTING FROM SERVER
        Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
        builder.appendPath("apptype.php");
        builder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
        builder.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
        builder.appendQueryParameter("src", "android");
        builder.appendQueryParameter("type", AppUtils.getInstance().prefs.getString("apptype","company"));
        String url = builder.build().toString();

        // An empty but non-null JSONObject body makes Volley send a POST.
        Request<JSONObject> jsonobjRequest = new JsonObjectRequest(url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a "success" result is stored. A reply without "result" or "data"
                    // throws, and the exception is swallowed, so the old values stay.
                    if (response.getString("result").equals("success")) {
                        JSONObject appTypeValues = response.getJSONObject("data");
                        AppUtils.getInstance().isPermissionAsked = true;

                        if(AppUtils.getInstance().prefs != null){
                            // Persisting the values lets the next onCreate restore them before the
                            // network answers.
                            app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs,"apptypevalues",appTypeValues.toString());
                        }
                        if(appTypeValues != null){
                            AppUtils.getInstance().appTypeValues = appTypeValues;
                        }
                    }
                } catch (Exception e) {

                }
            }
        },
                new Response.ErrorListener(){
                    // Network errors are ignored, so any cached appTypeValues stay in effect.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        jsonobjRequest.setShouldCache(false);
        jsonobjRequest.setShouldRetryServerErrors(true);
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonobjRequest);
    }

    /**
     * A static wrapper that forwards url and body to self.sendJsonRequest. The settings argument
     * is passed in but not read here.
     */
    public static void dispatchRequest(AppstartActivity self, String url, JSONObject jsonRequest, SharedPreferences settings)
    {
        self.sendJsonRequest(url, jsonRequest);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
