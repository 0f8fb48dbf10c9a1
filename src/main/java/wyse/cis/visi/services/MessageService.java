/*
 * Handles Firebase data messages by the value of their "callAction" entry. "alive" posts the
 * device id to alive.php, and "endcall" sends the END and stop broadcasts. "vcheck" and
 * "scheduled" post a notification and may start a visitor sync. "notification" stores a card,
 * posts it and can block or unblock the account. "testcall" opens CallerActivity directly, and
 * "call" first asks callstate.php whether the call is still valid. Caller details reach the
 * screens through fields of the shared app.core.ui.AppUtils singleton, whose isCallActive flag
 * keeps a second test-call screen from opening. Notifications are built on a worker thread by
 * showNotification.
 */
package wyse.cis.visi.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import app.core.AppDatabase;
import app.core.AppUtils;
import app.core.ImageLoader;
import app.core.LogWriter;
import app.core.ServerRequestThread;
import app.core.SocketClient;
import app.core.VolleyManager;
import app.core.listeners.AliveErrorListener;
import app.core.listeners.AliveListener;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import wyse.cis.visi.ActivityBlocked;
import wyse.cis.visi.CallerActivity;
import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;

public class MessageService extends FirebaseMessagingService  {
    /**
     * Set from the "nId" entry of a notification message. showNotification's worker thread reads
     * this field when it runs, not when showNotification is called.
     */
    public String notificationId;

    /**
     * Sends a Volley JsonObjectRequest with an empty JSON body to callstate.php, carrying the
     * visitor key and action "CAL" in the query string. Because the body is non-null, Volley sends
     * it as a POST. The reply decides whether the call still rings or is recorded as finished.
     */
    public final void requestCallState(final String visitorKey, final Map<String, String> data) {


        Uri.Builder builder = AppUtils.baseUriBuilder();
        builder.appendPath("callstate.php");
        builder.appendQueryParameter("vk", visitorKey);
        builder.appendQueryParameter("action", "CAL");


        String url = builder.build().toString();
        JSONObject jsonObject = new JSONObject();
        Request<JSONObject> jsonRequest = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                final String name = data.get("name");
                final String company = data.get("company");
                final String image = data.get("face");
                // Defaults to the local time in milliseconds as text. It is replaced by the
                // server's "time" when the call is no longer valid, or by the push "time" in the
                // fallback below.
                String time = System.currentTimeMillis() + "";
                try {

                    // There are three outcomes: success and valid, where the call rings; success
                    // but not valid, where the visit is recorded and notified; any other result,
                    // where only a generic notification is posted. A missing key throws, and
                    // control falls through to the fallback after the catch, which records a
                    // missed visit.
                    if (response.getString("result").equals("success")) {
                        if (response.getString("isvalid").equals("true")) {
                            Intent callerIntent = new Intent(getApplicationContext(), CallerActivity.class);
                            callerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            callerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            callerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // callerIntent carries no extras; everything CallerActivity might need
                            // is placed on the singleton before the activity starts.
                            app.core.ui.AppUtils.getInstance().setRating(data.get("rating"));
                            app.core.ui.AppUtils.getInstance().callerName = name;
                            app.core.ui.AppUtils.getInstance().callerFace = image;
                            app.core.ui.AppUtils.getInstance().callerMobile = data.get("mobile");
                            app.core.ui.AppUtils.getInstance().callerCompany = company;
                            app.core.ui.AppUtils.getInstance().callerMessage = data.get("msg");
                            app.core.ui.AppUtils.getInstance().visitorKey = visitorKey;
                            app.core.ui.AppUtils.getInstance().logG("");
                            app.core.ui.AppUtils.getInstance().callKey = data.get("key");

                            // The caller screen opens only when the key is non-empty, no call is
                            // active, and no stored visitor has this key. Otherwise the server
                            // is buzzed over the socket, and only if the socket is connected.
                            if (!visitorKey.equals("") && (!app.core.ui.AppUtils.getInstance().isCallActive && app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).getVisitorsByKey(visitorKey).getCount() == 0)) {

                                // AppUtils.allowed is set false while a call is being shown; the
                                // "endcall" message sets it back to true.
                                AppUtils.allowed = false;
                                if (app.core.ui.AppUtils.getInstance().areNotificationsEnabled(getApplicationContext())) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // On Android N and later, with notifications enabled, a
                                        // "RUNBG" broadcast also carries callerIntent as
                                        // EXTRA_INTENT. This happens before startActivity is
                                        // called directly.
                                        getApplicationContext().sendBroadcast(new Intent("RUNBG").putExtra("status", "true").putExtra("type", "call").putExtra(Intent.EXTRA_INTENT, callerIntent));
                                    }
                                }
                                startActivity(callerIntent);

                            } else {
                                if (SocketClient.getInstance().connected) {
                                    // Sends "BUZ:" followed by the visitor key. If the socket is
                                    // not connected, nothing is sent.
                                    SocketClient.getInstance().sendMessage("BUZ:" + visitorKey);

                                }
                            }
                            // Returning here skips the missed-visit fallback after the catch.
                            return;


                        } else {

                            time = response.getString("time");

                            String text = "You missed visit to " + name;
                            String title = "Missed visit";
                            int callType = 1;
                            // Mapping of "callaction": by default the visit is missed, with
                            // callType 1; "ALW" gives callType 3 and the text "You allowed visit
                            // to <name>"; "DEC" gives callType 0 and "You denied visit to <name>".
                            // For the last two, the title becomes the visitor's name instead of
                            // "Missed visit".
                            if (response.getString("callaction").equals("ALW")) {
                                text = "You allowed visit to " + name;
                                title = name;
                                callType = 3;

                            } else if (response.getString("callaction").equals("DEC")) {
                                text = "You denied visit to " + name;
                                title = name;
                                callType = 0;
                            }

                            // The visit is stored with the chosen callType and the server's time,
                            // so the history matches what the server decided.
                            app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).
                                    insertVisitor(name, company, data.get("mobile"), visitorKey, callType, data.get("msg"),
                                            visitorKey, "", time, "receive");
                            app.core.ui.AppUtils.getInstance().logD("END");
                            // Clearing isCallActive lets the next call or test call open the caller
                            // screen again.
                            app.core.ui.AppUtils.getInstance().isCallActive = false;

                            if (app.core.ui.AppUtils.getInstance().areNotificationsEnabled(getApplicationContext())) {

                                // An empty name stores the record but posts no notification.
                                if (!name.equals("")) {
                                    showNotification(title, text, image, "call", visitorKey);
                                }

                            }
                            return;

                        }
                    } else {
                        // A non-success result stores no visit and only posts the generic "Tap to
                        // check" notice.
                        if (app.core.ui.AppUtils.getInstance().areNotificationsEnabled(getApplicationContext())) {
                            showNotification("You may have new visitor", "Tap to check", "", "notification", "");
                        }
                        return;


                    }
                } catch (Exception e) {
                    // missed call post a notification to user


                }
                // Reached only when parsing the reply threw. The push's own "time" is used if it
                // has one, otherwise the local time set above.
                if (data.get("time") != null) {
                    time = data.get("time");
                }
                // Fallback record: the visit is stored as missed (callType 1), and only when a
                // name is present.
                if (!name.equals("")) {
                    app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).
                            insertVisitor(name, company, data.get("mobile"), visitorKey, 1, data.get("msg"),
                                    visitorKey, "", time, "receive");
                }
                app.core.ui.AppUtils.getInstance().logD("END");
                app.core.ui.AppUtils.getInstance().isCallActive = false;

                if (app.core.ui.AppUtils.getInstance().areNotificationsEnabled(getApplicationContext())) {

                    // client missed the call, or not in app
                    if (!name.equals("")) {
                        showNotification("Missed visit", "You missed visit to " + name, image, "call", visitorKey);
                    }

                }

            }
        }, new Response.ErrorListener() {
            // Network and server errors store nothing. The user gets the generic notice, and
            // isCallActive is cleared so a later call can open the caller screen.
            @Override
            public void onErrorResponse(VolleyError error) {

                if (app.core.ui.AppUtils.getInstance().areNotificationsEnabled(getApplicationContext())) {

                    showNotification("You may have new visitor", "Tap to check", "", "notification", "");

                }

                app.core.ui.AppUtils.getInstance().logD("END");
                app.core.ui.AppUtils.getInstance().isCallActive = false;
            }
        });
        // Caching is off so every check reads the current call state, and server errors are
        // retried under the queue's retry policy.
        jsonRequest.setShouldCache(false);
        jsonRequest.setShouldRetryServerErrors(true);

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);

    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The application context is stored on the singleton before any branch uses it.
        app.core.ui.AppUtils.getInstance().appContext = getApplicationContext();


        // Check if message contains a data payload.


        if (remoteMessage.getData().size() > 0) {
            // Each callAction check below is a separate if, but the values are distinct, so one
            // message matches at most one branch. A missing "callAction" makes the first equals
            // throw, and the outer catch logs it.
            Map<String, String> data = remoteMessage.getData();

            try {

                if (data.get("callAction").equals("alive")) {
                    try {
                        Uri.Builder builder = AppUtils.baseUriBuilder();
                        builder.appendPath("alive.php");

                        String url = builder.build().toString();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("uuid", app.core.ui.AppUtils.getInstance().getAndroidId(getApplicationContext()));
                        jsonObject.put("ver", "22154");
                        // The reply and any error go to AliveListener and AliveErrorListener,
                        // which both receive this service.
                        Request<JSONObject> jsonRequest = new JsonObjectRequest(url, jsonObject, new AliveListener(this), new AliveErrorListener(this));
                        jsonRequest.setShouldCache(false);
                        jsonRequest.setShouldRetryServerErrors(true);

                        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);

                    } catch (Exception e) {
                        new LogWriter(getClass().getName() + "," + e.getMessage(),this);
                    }
                }

                if (data.get("callAction").equals("endcall")) {

                    // Sends the END broadcast and the shared stop broadcast, then sets
                    // AppUtils.allowed back to true, undoing the false set when a call was shown.
                    sendBroadcast(new Intent("END"));
                    AppUtils.sendStopBroadcast(getApplicationContext());

                    AppUtils.allowed = true;
                }
                if (data.get("callAction").equals("vcheck")) {

                    final String name = data.get("name");
                    final String company = data.get("company");
                    final String image = data.get("face");
                    final String issync = data.get("issync");
                    // This uses the static AppUtils.showNotification, not this class's
                    // showNotification.
                    AppUtils.showNotification(name, company, image, "vcheck", "", getApplicationContext());

                    final SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String mobile = preferences.getString("USER_MOBILE", "");

                    // The sync runs only when a mobile number is stored in the "settings"
                    // preferences and "issync" is "true". Because the mobile check comes first, a
                    // missing "issync" throws only when a number is stored.
                    if (!mobile.equals("") && issync.equals("true")) {
                        syncVisitors("getvisitor", mobile, app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()), getApplicationContext());
                    }
                }
                if (data.get("callAction").equals("scheduled")) {

                    final String name = data.get("name");
                    final String company = data.get("company");
                    // For scheduled visits the image comes from key "i", and the transaction id
                    // comes from "vk".
                    final String image = data.get("i");
                    final String sid = data.get("sid");
                    final String time = data.get("time");
                    final String txid = data.get("vk");

                    AppUtils.showNotification(name, company, image, "scheduled", txid, getApplicationContext());
                    // Updates the meetings record for this txid and marks it completed. Database
                    // failures are ignored so the notification and the sync still happen.
                    try {
                        app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).updateRecord("meetings", txid, "txid", "img", txid);
                        app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).updateRecord("meetings", txid, "txid", "type", "completed");
                    } catch (Exception e) {

                    }

                    final SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String mobile = preferences.getString("USER_MOBILE", "");

                    if (!mobile.equals("")) {
                        // Unlike vcheck, a scheduled message always syncs when a mobile number is
                        // stored.
                        syncVisitors("getvisitor", mobile, app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()), getApplicationContext());
                    }
                }
                if (data.get("callAction").equals("notification")) {
                    String title = data.get("title");
                    String message = data.get("message");
                    String smallIcon = data.get("from");
                    String cardType = data.get("type");
                    String timeStamp = data.get("dateTime");
                    String bigImg = data.get("bigImg");
                    String smallImg = data.get("smallImg");
                    String isAction = data.get("action_btn");
                    String btn_names = data.get("btn_names");
                    String isExpire = data.get("isExpire");
                    notificationId = data.get("nId");

                    JSONObject cardObj = null;

                    try {
                        // The card fields are stored together as one JSON string. org.json drops
                        // any key whose value is null, so fields absent from the push simply do
                        // not appear.
                        cardObj = new JSONObject();
                        cardObj.put("bigImg", bigImg);
                        cardObj.put("smallImg", smallImg);
                        cardObj.put("isAction", isAction);
                        cardObj.put("btn_names", btn_names);
                        cardObj.put("isExpire", isExpire);

                        app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).
                                insertNotification(title, message, smallIcon, isExpire, cardObj.toString(), notificationId, timeStamp, "");

                        // REFRESH_NOTIFICATION is sent only after the insert succeeds.
                        sendBroadcast(new Intent("REFRESH_NOTIFICATION"));

                    } catch (Exception e) {
                        new LogWriter(getClass().getName() + "," + e.getMessage(),this);
                    }

                    // The system notification is posted even if storing the card failed, and
                    // smallImg is used as its image.
                    showNotification(title, message, smallImg, "notification", "");


                    // "blockstatus_1" unblocks and "blockstatus_0" blocks. Each updates the
                    // preference, the singleton flag and the account row, inserting the row when
                    // the account table is empty. A missing "type" throws here, after the
                    // notification is already shown.
                    if (cardType.equals("blockstatus_1")) {
                        AppUtils.putStringPref(getSharedPreferences("settings", Context.MODE_PRIVATE), "blockstatus", "false");
                        app.core.ui.AppUtils.getInstance().isBlocked = false;
                        if (app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("account") > 0) {
                            app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).updateAccountStatus(1, "false");
                        } else {
                            app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).insertAccountStatus("false");
                        }


                    } else if (cardType.equals("blockstatus_0")) {

                        AppUtils.putStringPref(getSharedPreferences("settings", Context.MODE_PRIVATE), "blockstatus", "true");
                        app.core.ui.AppUtils.getInstance().isBlocked = true;

                        if (app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("account") > 0) {
                            app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).updateAccountStatus(1, "true");
                        } else {
                            app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).insertAccountStatus("true");
                        }
                        // Block app

                        if (AppUtils.enabled) {
                            // The blocked screen is opened only when AppUtils.enabled is set;
                            // otherwise only the stored state changes.
                            Intent blockIntent = new Intent(this, ActivityBlocked.class);
                            blockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(blockIntent);
                        }
                    }


                }
                if (data.get("callAction").equals("testcall")) {

                    String mobile = data.get("mobile");
                    try {
                        if (app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()) != null) {
                            // Marks the test call as done for this mobile number before the caller
                            // screen is shown.
                            app.core.ui.AppUtils.getInstance().getDatabase(getApplicationContext()).updateUserValue(mobile, "testcall", "false");
                        }
                        final String name = data.get("name");
                        final String company = data.get("company");
                        final String image = data.get("face");

                        Intent callerIntent = new Intent(getApplicationContext(), CallerActivity.class);

                        callerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callerIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        callerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        callerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        app.core.ui.AppUtils.getInstance().setRating(data.get("rating"));
                        app.core.ui.AppUtils.getInstance().callerName = name;
                        app.core.ui.AppUtils.getInstance().callerFace = image;
                        app.core.ui.AppUtils.getInstance().callerMobile = data.get("mobile");
                        app.core.ui.AppUtils.getInstance().callerCompany = company;
                        app.core.ui.AppUtils.getInstance().callerMessage = data.get("msg");
                        app.core.ui.AppUtils.getInstance().visitorKey = data.get("visitorKey");
                        app.core.ui.AppUtils.getInstance().logG("");
                        app.core.ui.AppUtils.getInstance().callKey = data.get("key");
                        // callAction is stored so CallerActivity can tell a test call from a real
                        // one, as the "call" branch stores "call".
                        app.core.ui.AppUtils.getInstance().callAction = data.get("callAction");

                        // Only one test-call screen opens at a time. isCallActive stays true until
                        // something clears it, such as requestCallState.
                        if (!app.core.ui.AppUtils.getInstance().isCallActive) {

                            AppUtils.allowed = false;
                            // isCallActive is set only after startActivity returns, so a throwing
                            // start leaves the flag false.
                            startActivity(callerIntent);
                            app.core.ui.AppUtils.getInstance().isCallActive = true;
                        }
                    } catch (Exception e) {

                        new LogWriter(getClass().getName() + "," + e.getMessage(),this);


                    }

                }
                if (data.get("callAction").equals("call")) {

                    final String name = data.get("name");
                    final String company = data.get("company");
                    final String visitorKey = data.get("visitorKey");


                    // On Android N and later, ForeGroundService is started with type "call" before
                    // the state check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent foreGroundIntent = new Intent(this, ForeGroundService.class);
                        foreGroundIntent.putExtra("type", "call");
                        startService(foreGroundIntent);
                    }
                    // If the socket is down, BackgroundIntentService is asked to open it, so that
                    // BUZ messages from requestCallState can be sent.
                    if (!SocketClient.getInstance().connected) {
                        startService(new Intent(this, BackgroundIntentService.class).putExtra("type", "open_connection"));
                    }

                    // On Android O and later, caller details are set early. requestCallState sets
                    // them again when the call is valid.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        app.core.ui.AppUtils.getInstance().callerName = name;
                        app.core.ui.AppUtils.getInstance().callerMobile = data.get("mobile");
                        app.core.ui.AppUtils.getInstance().callerCompany = company;
                        app.core.ui.AppUtils.getInstance().callerMessage = data.get("msg");
                        app.core.ui.AppUtils.getInstance().visitorKey = visitorKey;
                        app.core.ui.AppUtils.getInstance().callKey = data.get("key");
                    }

                    app.core.ui.AppUtils.getInstance().logD("CAL");
                    app.core.ui.AppUtils.getInstance().callAction = data.get("callAction");


                    // The caller screen opens only after the server confirms the call, inside
                    // requestCallState's listener.
                    requestCallState(visitorKey, data);


                }
            } catch (Exception e) {

                new LogWriter(MessageService.class.getName() + "," + e.getMessage(), this);

            }


        }


    }



    /* USER SYNC */

    public final void syncVisitors(final String syncType, String mobile, final AppDatabase db, final Context c) {
        // Builds the sync request with the mobile number, device id, sync type and "l", then hands
        // it to a ServerRequestThread tagged "visitor_sync". The method returns at once, and the
        // thread writes results through the given db.
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("mobile", mobile);
            jsonObject.put("uuid", app.core.ui.AppUtils.getInstance().getAndroidId(getApplicationContext()));
            jsonObject.put("ver", "22154");
            jsonObject.put("stype", syncType);
            jsonObject.put("l", 10);

            Uri.Builder builder = AppUtils.baseUriBuilder();
            builder.appendPath("syncvisitors.php");
            String url = builder.build().toString();

            final ImageLoader imageLoader = new ImageLoader();
            final Thread serverThread = new ServerRequestThread(imageLoader, url, jsonObject.toString(), "visitor_sync", c, db);
            serverThread.setPriority(Thread.NORM_PRIORITY);
            serverThread.start();


        } catch (Exception e) {

            new LogWriter(MessageService.class.getName() + "," + e.getMessage(), this);
        }
    }

    /**
     * Runs on a new thread because it may download images, and network access is not allowed on
     * the main thread, where Volley delivers responses. Only "call" and "notification" are passed
     * as type by this class.
     */
    public final void showNotification(final String title, final String message, final String imageNoty, final String type, final String txid) {


        Thread notificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bmImageNoty = null;
                    try {
                        // For calls, the image string is base64-decoded and downloaded, then saved
                        // as a JPEG under txid when txid is non-empty. Any failure leaves the
                        // bitmap null, and the default face icon is used.
                        if (!imageNoty.equals("") && type.equals("call")) {
                            bmImageNoty = AppUtils.downloadBitmap(AppUtils.base64Decode(imageNoty.trim()));
                            try {
                                if (bmImageNoty != null) {
                                    if (!txid.equals("")) {
                                        AppUtils.saveJpeg(MessageService.this, bmImageNoty, txid);
                                    }

                                }
                            } catch (Exception e) {

                            }
                        }
                    } catch (Exception e) {
                        bmImageNoty = null;
                    }


                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                    NotificationCompat.Builder builder;


                    // On Android O and later, the "message_ch" channel is created each time.
                    // Recreating an existing channel id does not reset its importance or vibration
                    // settings. Earlier versions set a vibration pattern on the builder instead:
                    // off 0, on 500, off 100, on 500, off 100, on 0 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = new NotificationChannel("message_ch", "Messages", importance);
                        mChannel.setDescription("Inbox notification, missed call notification");
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.enableVibration(true);
                        mNotifyMgr.createNotificationChannel(mChannel);
                        builder = new NotificationCompat.Builder(MessageService.this, "message_ch");
                    } else {
                        builder = new NotificationCompat.Builder(MessageService.this, "message_ch");
                        long[] pattern = new long[]{0, 500, 100, 500, 100, 0};
                        builder.setVibrate(pattern);
                    }


                    Intent intent = null;


                    // Notification cards open MainActivity with nId, view and type 1. The image is
                    // loaded from the cache when a file keyed by the encoded string exists;
                    // otherwise it is downloaded and saved under that key.
                    if (type.equals("notification")) {
                        //Card is notification type
                        intent = new Intent(MessageService.this, MainActivity.class);
                        intent.putExtra("nId", notificationId);
                        intent.putExtra("view", "true");
                        intent.putExtra("type", 1);
                        try {
                            if (!imageNoty.equals("")) {

                                if (AppUtils.hasCachedFile(MessageService.this, imageNoty)) {
                                    bmImageNoty = AppUtils.loadCachedBitmap(MessageService.this, imageNoty);
                                }else {
                                    bmImageNoty = AppUtils.downloadBitmap(AppUtils.base64Decode(imageNoty));
                                    if (bmImageNoty != null) {

                                        AppUtils.saveJpeg(MessageService.this, bmImageNoty, imageNoty);


                                    }
                                }
                            }
                        } catch (Exception e) {
                            new LogWriter(MessageService.this.getClass().getName() + "," + e.getMessage(), MessageService.this);
                        }
                    }
                    // Call notifications open MainActivity with type AppUtils.visitType.
                    if (type.equals("call")) {
                        intent = new Intent(MessageService.this, MainActivity.class);
                        intent.putExtra("type", AppUtils.visitType);
                    }

                    // a request code of its own, so this tap does not reuse an earlier notification's extras
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            MessageService.this,
                            (int) System.currentTimeMillis(),
                            intent,
                            0
                    );

                    // A custom bell sound from the raw resources. On Android O and later, the
                    // channel's settings decide the sound rather than this builder call.
                    Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.bell);

                    if (bmImageNoty != null) {
                        builder.setLargeIcon(bmImageNoty);
                    } else {
                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_new));
                    }

                    builder.setContentIntent(resultPendingIntent);

                    builder.setSmallIcon(R.drawable.whitelogo);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setColor(getResources().getColor(R.color.colorPrimary));
                    }

                    builder.setContentText(message);
                    builder.setContentTitle(title);
                    builder.setSound(alarmSound);

                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    bigText.bigText(message);

                    builder.setStyle(bigText);

                    builder.setAutoCancel(true);

                    // The id is the current time truncated to int, so each notification gets its
                    // own entry instead of replacing the previous one.
                    mNotifyMgr.notify((int) System.currentTimeMillis(), builder.build());

                    // The bitmap is recycled only after notify has been called.
                    if (bmImageNoty != null && !bmImageNoty.isRecycled()) {
                        bmImageNoty.recycle();
                    }


                } catch (Exception e) {

                    new LogWriter(MessageService.this.getClass().getName() + "," + e.getMessage(), MessageService.this);
                }
            }
        });

        notificationThread.setPriority(Thread.NORM_PRIORITY);
        notificationThread.start();


    }

}
