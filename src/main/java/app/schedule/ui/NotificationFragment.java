/*
 * Lists stored notifications from the local "notifications" table, pulls new ones from the server
 * and posts the user's answers to notification actions. onCreateView builds the views and, 500 ms
 * later, starts loadInBackground. On a worker thread that fills hostMobile, deletes expired rows
 * and builds items, then swaps them into the shared notifications list on the UI thread. onResume
 * registers the broadcast receiver and queues a tagged sync whose SyncResponseListener inserts new
 * rows; onPause undoes both. Broadcasts, the refresh item and the search box reload or filter that
 * list, while the AppUtils singleton's hostMobile and isRegistered carry state between these
 * paths.
 */
package app.schedule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import app.adapter.NotificationAdapter;
import app.core.HttpJsonClient;
import app.core.LogWriter;
import app.core.ResultCallback;
import app.core.VolleyManager;
import app.core.ui.AppUtils;
import app.core.ui.NotificationItem;

import java.util.ArrayList;

import org.json.JSONObject;

import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;

/**
 * Its public fields are the views and lists that the receiver, both loaders and the search
 * listener all read and write.
 */
public class NotificationFragment extends Fragment {
    /**
     * Full list behind the adapter. It is created in onCreateView, so it is null before the view
     * exists; loadNotifications refills it in place and loadInBackground replaces its contents on
     * the UI thread.
     */
    public ArrayList<NotificationItem> notifications;
    public NotificationAdapter adapter;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView emptyText;
    /**
     * True when the host activity was started with the string extra "view" set to "true"; only
     * then does the home item bring MainActivity forward.
     */
    public boolean fromMainView=false;
    /**
     * Cached by getInstance(); the constructor does not set it, so fragments made directly with
     * new are not recorded here.
     */
    public static NotificationFragment instance;
    /**
     * Registered in onResume() and unregistered in onPause(), so broadcasts reach it only while
     * the fragment is resumed. Each action is tested by its own if, and an intent with no action
     * is ignored.
     */
    public final BroadcastReceiver receiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if(action!=null) {
                if (action.equals("REFRESH_NOTIFICATION")) {
                    // The loader shows at once, and the table reload runs 500 ms later through a
                    // Handler on the main looper, since onReceive runs on the main thread and
                    // loadNotifications touches views.
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            reloadLocal(NotificationFragment.this);
                        }
                    }, 500);
                }

                if (action.equals("NOTIFICATION_ACTION")) {

                    // The extras say which action the user chose, on which notification and for
                    // which user.
                    String notifyAction = intent.getStringExtra("action");
                    String nid = intent.getStringExtra("nid");
                    String userid = intent.getStringExtra("userid");

                    // The answer is posted to notifyresp.php under the shared base URI.
                    Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                    builder.appendPath("notifyresp.php");
                    String url=builder.build().toString();

                    try {
                        JSONObject json = new JSONObject();

                        json.put("action", notifyAction);
                        json.put("nid", nid);
                        json.put("userid", userid);
                        // auth is computed from the same userid that is sent beside it; ver and pl
                        // describe the app version and platform.
                        json.put("auth", app.core.AppUtils.encodeAndHash(userid));
                        json.put("ver", app.core.AppUtils.getAppVersion(getContext().getApplicationContext()));
                        json.put("pl", "android");

                        HttpJsonClient client = new HttpJsonClient(url, json.toString(), "POST", 10000, getContext());
                        client.send(new ResultCallback() {
                            @Override
                            public void onSuccess(String data) {

                                // A reply with result "success" must carry key and status. The
                                // status is written to the row whose nId equals key, and the list
                                // is not reloaded here. Any other result shows a snackbar, while
                                // unreadable JSON or a missing key is swallowed with no message.
                                try {
                                    JSONObject json = new JSONObject(data);
                                    if (json.getString("result").equals("success")) {
                                        String nid = json.getString("key");
                                        String status = json.getString("status");

                                        AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).updateRecord("notifications", nid, "nId", "status", status);


                                    } else {
                                        // Snackbars from the HTTP callbacks are posted through
                                        // runOnUiThread, so they run on the main thread whichever
                                        // thread the callback comes on.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                app.core.AppUtils.showSnackbar("Error in request, try again !", recyclerView, getContext(), R.color.colorAccent);


                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }

                            }

                            @Override
                            public void onFailure(final String message) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        app.core.AppUtils.showSnackbar(message, recyclerView, getContext(),R.color.colorAccent);


                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                    }
                }
                // The "type" extra picks the text: "network" gives the no-connection message, and
                // any other value gives the generic retry message.
                if(action.equals("ERROR")){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String type=intent.getStringExtra("type");
                            if(type.equals("network"))
                                app.core.AppUtils.showSnackbar("No network connection",recyclerView,getContext(),R.color.colorAccent);
                            else
                                app.core.AppUtils.showSnackbar("Error in request, try again !", recyclerView, getContext(),R.color.colorAccent);

                        }
                    });
                }
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after their
     * state is restored.
     */
    public NotificationFragment() {
    }


    /**
     * Registers the receiver and starts a server sync each time this runs. onPause() undoes both, so the
     * two must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app itself,
        // such as the REFRESH_NOTIFICATION that requestWelcome() sends.
        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_NOTIFICATION");
        filter.addAction("NOTIFICATION_ACTION");
        filter.addAction("NOTIFICATION_STATUS");
        filter.addAction("ERROR");
        ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        AppUtils.getInstance().createProgress(getContext());
        try {

            Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
            builder.appendPath("sync_notification.php");
            builder.appendQueryParameter("l", "15");

            String url = builder.build().toString();

            JSONObject json = new JSONObject();
            // The body identifies the device by Android ID and the user by hostMobile. It is empty
            // until loadInBackground() has filled hostMobile.
            json.put("uuid", AppUtils.getInstance().getAndroidId(getContext().getApplicationContext()));
            json.put("uid", AppUtils.getInstance().hostMobile);
            json.put("type", "all");

            // The reply goes to SyncResponseListener, which only inserts unseen rows; it does not
            // reload the list on screen. Errors go to NoOpErrorListener and are dropped without a
            // message.
            Request<?> request = new JsonObjectRequest(url, json, new SyncResponseListener(this), new NoOpErrorListener(this));

            // Caching is off, so each resume asks the server again, and Volley retries server
            // errors under its retry policy.
            request.setShouldCache(false);
            request.setShouldRetryServerErrors(true);
            // tagged so the request can be cancelled when the fragment stops
            request.setTag("CHECK_NOTIFICATIONS");
            VolleyManager.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(request);


        } catch (Exception e) {
        }

    }

    /**
     * Adds nothing to the base onStop(); the receiver and the sync are already released in
     * onPause().
     */
    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Rebuilds the list from the table on the calling thread and sets views directly, so it must
     * run on the main thread; synchronized makes calls on the same fragment take turns. Rows come
     * in the order queryTableDescending() returns, and no expired rows are removed here.
     */
    public final synchronized  void loadNotifications(){

        try {
            // With no rows, only the empty text is shown; the list and adapter keep their last
            // contents.
            if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("notifications")>0) {
                emptyText.setVisibility(View.INVISIBLE);
                Cursor res = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableDescending("notifications");

                if(notifications!=null)
                    notifications.clear();

                while (res.moveToNext()) {

                    String title, message, time, img,type,nid,status;
                    title = res.getString(res.getColumnIndex("title"));
                    message = res.getString(res.getColumnIndex("message"));
                    img = res.getString(res.getColumnIndex("img"));
                    type = res.getString(res.getColumnIndex("type"));

                    // dateTime holds epoch milliseconds as text. A value that is not a number
                    // throws, and the outer catch ends the load with only the rows read so far
                    // added to the list.
                    long millis = System.currentTimeMillis();
                    long timeStamp=Long.valueOf(res.getString(res.getColumnIndex("dateTime")));
                    time = (String) DateFormat.format("dd-MM-yyyy HH:mm", Long.valueOf(res.getString(res.getColumnIndex("dateTime"))));
                    long diff = millis - timeStamp;

                    // The label is the full date by default. It is "Just now" under 60000 ms (one
                    // minute) and the full date over 86400000 ms (24 h). Under 24 h on the same
                    // calendar date it is just the time. Example: 09:15 viewed at 14:00 gives
                    // "09:15". 23:50 viewed at 00:10 the next day is under 24 h but on another
                    // date, so it keeps "dd-MM-yyyy 23:50". A row under a minute old is listed as
                    // "Just now" on any date; the message saved below carries its time.
                    if (diff < 60000) {
                        time = "Just now";
                    }

                    if (diff > 86400000) {
                        time = (String) DateFormat.format("dd-MM-yyyy HH:mm", Long.valueOf(res.getString(res.getColumnIndex("dateTime"))));

                    } else if (diff < 86400000
                            && (DateFormat.format("dd-MM-yyyy", timeStamp))
                            .equals(DateFormat.format("dd-MM-yyyy", millis))) {

                        time = (String) DateFormat.format("HH:mm", Long.valueOf(res.getString(res.getColumnIndex("dateTime"))));

                        // Only rows under 24 h old on today's date reach this save. A row of type
                        // "true" whose img JSON has smallImg is passed to saveIfMissing as an HTML
                        // message, with its timestamp as text; a bad img value skips only the
                        // save.
                        try{
                            JSONObject jsn=new JSONObject(img);

                            if(type.equals("true")) {
                                AppUtils.getInstance().saveIfMissing(AppUtils.getInstance().
                                                        getDatabase(getContext().getApplicationContext()),
                                                AppUtils.getInstance().buildJsonMessage("<strong>"+title + "</strong><small><br/>" + message + " at " + time + "</small>",
                                                        "img",
                                                        jsn.getString("smallImg"),
                                                        false,
                                                        false,
                                                        "1",
                                                        "",
                                                        "",
                                                        NotificationFragment.class.getName()),
                                        ""+timeStamp);


                            }
                        }catch (Exception e){
                        }

                    }

                    // The same-day branch above has replaced "Just now" with "HH:mm", so it is set
                    // again here. Example: a row 30000 ms old on today's date gets "14:05" in that
                    // branch and "Just now" here, while its saved message says "at 14:05".
                    time=diff < 60000 ? "Just now" : ""+time;
                    nid=res.getString(res.getColumnIndex("nId"));
                    status=res.getString(res.getColumnIndex("status"));
                    notifications.add(new NotificationItem(title, message, time, img, type, nid, status));

                }
                res.close();

                // The adapter is rebuilt on every load that yields rows, using hostMobile as it
                // stands at this call.
                if (notifications.size() > 0) {
                    adapter = new NotificationAdapter(getContext(), AppUtils.getInstance().hostMobile, notifications);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }


            }else{
                emptyText.setVisibility(View.VISIBLE);
            }

            // Reached after either branch; an exception above skips it and leaves the loader as it
            // was.
            progressBar.setVisibility(View.INVISIBLE);

        }catch(Exception e){}
    }

    /**
     * Asks the server for the welcome notification, sending every value in the query string with
     * an empty POST body. Success sets isRegistered and broadcasts REFRESH_NOTIFICATION, which the
     * receiver turns into a table reload. A non-success or unreadable reply sets isRegistered
     * false, so loadInBackground() asks again on its next empty-table pass; a transport failure
     * leaves the flag unchanged.
     */
    public final void requestWelcome(){

        try {

            Uri.Builder builder = app.core.AppUtils.baseUriBuilder();

            builder.appendPath("sn.php");
            builder.appendQueryParameter("type","welcome");
            builder.appendQueryParameter("hostid", AppUtils.getInstance().hostMobile);
            builder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getContext().getApplicationContext()));
            builder.appendQueryParameter("pl", "android");
            builder.appendQueryParameter("auth", app.core.AppUtils.encodeAndHash(AppUtils.getInstance().hostMobile));
            builder.appendQueryParameter("ver", app.core.AppUtils.getAppVersion(getContext()));

            String reqUrl = builder.build().toString();

            HttpJsonClient client = new HttpJsonClient(reqUrl, "", "POST", 10000, getContext());
            client.send(new ResultCallback() {

                @Override
                public void onSuccess(String data) {

                    try {

                        JSONObject jsn = new JSONObject(data);
                        // The reply must carry result, key and status; a missing key throws into
                        // the catch below, which handles it like a failed request.
                        if (jsn.getString("result").equals("success")) {

                            String nid = jsn.getString("key");
                            String status = jsn.getString("status");

                            AppUtils.getInstance().isRegistered = true;
                            AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).updateRecord("notifications", nid, "nId", "status", status);
                            // The broadcast reaches the receiver only while the fragment is
                            // resumed; otherwise the status change waits in the table for the next
                            // load.
                            getActivity().sendBroadcast(new Intent("REFRESH_NOTIFICATION"));

                        } else {
                            AppUtils.getInstance().isRegistered = false;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    app.core.AppUtils.showSnackbar("Error in request, try again !", recyclerView, getContext(), R.color.colorAccent);


                                }
                            });
                        }
                    } catch (Exception e) {

                        AppUtils.getInstance().isRegistered = false;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                app.core.AppUtils.showSnackbar("Error in request, try again !", recyclerView, getContext(), R.color.colorAccent);


                            }
                        });
                    }

                }

                @Override
                public void onFailure(final String message) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            app.core.AppUtils.showSnackbar(message, recyclerView, getContext(), R.color.colorAccent);


                        }
                    });
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Unregisters the receiver, closes the progress dialog and cancels the sync tagged in onResume().
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the call is wrapped and that exception dropped.
            if(receiver!=null)
            getActivity().unregisterReceiver(receiver);
        }catch (Exception w){}

        try {
            // Both calls are wrapped so that a missing or already closed dialog does not stop the
            // sync cancel below.
            AppUtils.getInstance().getProgressDialog().hide();
            AppUtils.getInstance().getProgressDialog().dismiss();
        }catch (Exception e){}

        // The tag must equal the string set on the request in onResume(), or the sync is not cancelled.
        VolleyManager.getInstance(getContext().getApplicationContext()).getRequestQueue().cancelAll("CHECK_NOTIFICATIONS");

    }


    /**
     * Lazily creates one shared instance; synchronized so that threads racing on the first call
     * get the same object. It returns the plain Fragment type.
     */
    public static synchronized Fragment getInstance() {
        if (instance == null) {
            instance = new NotificationFragment();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Runs loadNotifications() on the caller's thread, which must be the main thread.
     */
    public static void reloadLocal(NotificationFragment fragment) {

        fragment.loadNotifications();
    }
    /**
     * Starts the worker-thread load and returns at once.
     */
    public static void startLoad(NotificationFragment fragment) {

        fragment.loadInBackground();

    }

    /**
     * Sends the welcome request; the loader calls it from its worker thread.
     */
    public static void fetchWelcomeFor(NotificationFragment fragment) {

        fragment.requestWelcome();
    }

    /**
     * Reads the table on a new thread in two passes over queryTableDescending(). The first pass
     * deletes rows of type "true" that are at least 86400000 ms (24 h) old; the second builds the
     * items and may save messages. View changes are posted with runOnUiThread, and any exception
     * ends the thread silently.
     */
    public final void loadInBackground() {
        Thread loadMessage = new Thread(new Runnable() {
            @Override
            public void run() {

                try{

                    // An empty hostMobile is filled from user_mobile of user 1 when a user row
                    // exists. The sync and welcome requests send this value.
                    if(AppUtils.getInstance().hostMobile.equals("")) {
                        if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows( "user")>0) {
                            Cursor resUser = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).getUserById(1);
                            resUser.moveToFirst();

                            AppUtils.getInstance().hostMobile = resUser.getString(resUser.getColumnIndex("user_mobile"));

                            resUser.close();
                        }

                    }

                    if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows( "notifications")>0) {
                        // This runs on the worker thread, so the view change is posted to the UI
                        // thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run()
                            {
                                emptyText.setVisibility(View.INVISIBLE);
                            }
                        });
                        Cursor res = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableDescending("notifications");


                        // expired entries older than a day are removed first
                        while (res.moveToNext()) {


                            String type,nid;
                            type = res.getString(res.getColumnIndex("type"));
                            nid= res.getString(res.getColumnIndex("nId"));

                            // Example: a type "true" row 90000000 ms old meets 90000000 >=
                            // 86400000 and is deleted; exactly 86400000 ms also counts. Rows of
                            // any other type are kept at any age.
                            if(type.equals("true")){
                                long mils = System.currentTimeMillis();
                                if(mils - Long.valueOf(res.getString(res.getColumnIndex("dateTime"))) >= 86400000){
                                    AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).deleteNotification(nid);
                                }
                            }

                        }
                        res.close();

                        // If the first pass emptied the table, the method returns with the old
                        // list and views left as they were, and sends no welcome request.
                        if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows( "notifications")<=0) {
                            return;
                        }

                        Cursor resNew = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableDescending("notifications");

                        // shouldLoad is set back to true only at the end of a loaded row, so after
                        // one expired row every later row stays skipped. Example: rows A, B
                        // (expired) and C load only A.
                        boolean shouldLoad = true;
                        final ArrayList<NotificationItem> loaded = new ArrayList<>();

                        // once an expired entry is met, the remaining rows are skipped
                        while (resNew.moveToNext()) {

                            String title, message, time, img, type, nid, status;
                            type = resNew.getString(resNew.getColumnIndex("type"));
                            if (type.equals("true")) {
                                long now = System.currentTimeMillis();
                                if (now - Long.valueOf(resNew.getString(resNew.getColumnIndex("dateTime"))) >= 86400000) {
                                    shouldLoad = false;
                                }
                            }

                            if (shouldLoad) {
                                title = resNew.getString(resNew.getColumnIndex("title"));
                                message = resNew.getString(resNew.getColumnIndex("message"));
                                img = resNew.getString(resNew.getColumnIndex("img"));

                                long millis = System.currentTimeMillis();
                                long timeStamp = Long.valueOf(resNew.getString(resNew.getColumnIndex("dateTime")));
                                time = (String) DateFormat.format("dd-MM-yyyy HH:mm", Long.valueOf(resNew.getString(resNew.getColumnIndex("dateTime"))));
                                long diff = millis - timeStamp;

                                if (diff < 60000) {
                                    time = "Just now";
                                }

                                // Unlike loadNotifications(), the save below runs for every row up
                                // to 24 h old, including one at exactly 86400000 ms, not just rows
                                // on today's date, so its text may carry a full date. Example:
                                // 23:50 viewed at 00:10 the next day skips the HH:mm step and
                                // saves "... at dd-MM-yyyy 23:50".
                                if (diff > 86400000) {
                                    time = (String) DateFormat.format("dd-MM-yyyy HH:mm", Long.valueOf(resNew.getString(resNew.getColumnIndex("dateTime"))));

                                } else {
                                    if (diff < 86400000
                                            && (DateFormat.format("dd-MM-yyyy", timeStamp))
                                            .equals(DateFormat.format("dd-MM-yyyy", millis))) {

                                        time = (String) DateFormat.format("HH:mm", Long.valueOf(resNew.getString(resNew.getColumnIndex("dateTime"))));
                                    }

                                    try {
                                        JSONObject jsn = new JSONObject(img);

                                        if (type.equals("true")) {
                                            AppUtils.getInstance().saveIfMissing(AppUtils.getInstance().
                                                            getDatabase(getContext().getApplicationContext()),
                                                    AppUtils.getInstance().buildJsonMessage("<strong>" + title + "</strong><small><br/>" + message + " at " + time + "</small>",
                                                            "img",
                                                            jsn.getString("smallImg"),
                                                            false,
                                                            false,
                                                            "1",
                                                            "",
                                                            "",
                                                            NotificationFragment.class.getName()),
                                                    "" + timeStamp);


                                        }
                                    } catch (Exception e) {
                                    }

                                }

                                // Restores "Just now" for rows under a minute old after the HH:mm
                                // step may have replaced it; the saved message keeps the clock
                                // time.
                                time = diff < 60000 ? "Just now" : "" + time;
                                nid = resNew.getString(resNew.getColumnIndex("nId"));
                                status = resNew.getString(resNew.getColumnIndex("status"));
                                // Rows are gathered here and replace the list on the UI thread,
                                // where the other reloads change it too.
                                loaded.add(new NotificationItem(title, message, time, img, type, nid, status));
                                // Ready for the next row; an expired row never reaches this line,
                                // so the flag stays false after it.
                                shouldLoad = true;
                            }

                        }

                        resNew.close();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run()
                            {
                                notifications.clear();
                                notifications.addAll(loaded);
                                if(notifications.size()>0) {
                                     adapter = new NotificationAdapter(getContext(), AppUtils.getInstance().hostMobile, notifications);
                                    recyclerView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }

                                // The loader is hidden after the swap, even when no rows were
                                // loaded.
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });





                    }else{
                        // The welcome request goes out only while isRegistered is false, so after
                        // one success, later empty-table loads do not repeat it.
                        if(!AppUtils.getInstance().isRegistered)
                            fetchWelcomeFor(NotificationFragment.this);

                        getActivity().runOnUiThread(new Runnable() {
                            public void run()
                            {
                                emptyText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }




                }catch(Exception e){}
            }
        });
        loadMessage.setPriority(Thread.NORM_PRIORITY);
        loadMessage.start();

    }


    /**
     * Builds the views, then 500 ms later starts loadInBackground() and hides the loader right
     * away, without waiting for the worker to finish.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v=inflater.inflate(wyse.cis.visi.R.layout.notification_layout,container,false);

        // A fresh empty list for each view, so it stays empty until a loader fills it.
        notifications=new ArrayList<>();
        emptyText=(TextView)v.findViewById(wyse.cis.visi.R.id.notification_text);
        emptyText.setTypeface(AppUtils.getInstance().getTypeface());
        recyclerView = (RecyclerView)v.findViewById(R.id.notificationList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar=(ProgressBar)v.findViewById(R.id.loader);
        fromMainView=false;
        // A missing "view" extra gives null, whose equals() call throws; the catch then leaves
        // fromMainView false.
        try{
            if(getActivity().getIntent()!=null && (getActivity().getIntent().getStringExtra("view").equals("true"))){
                fromMainView=true;
            }
        }catch(Exception e){
        }

        AppUtils.getInstance().createProgress(getContext());
        progressBar.setVisibility(View.VISIBLE);

        // The Handler uses the main looper, as onCreateView runs on the main thread; startLoad is
        // therefore called there, and the database work itself goes to the worker.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                startLoad(NotificationFragment.this);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, 500);

        return v;
    }

    /**
     * Reused across searches and cleared at the start of each non-empty query; its items are the
     * same objects as those in notifications.
     */
    public ArrayList<NotificationItem> filteredNotifications=new ArrayList<>();

    /**
     * Filters on every change of the text; submitting adds nothing. Filtering never changes
     * notifications, so each query searches all loaded rows.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notif_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.msearch);
        SearchView searchView= (SearchView)searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                try {

                    if (notifications != null && newText != null) {
                        if (notifications.size() > 0) {

                            // Empty text, like a null list or null text, reloads the full list
                            // from the table.
                            if (newText.length() > 0) {

                                // Matching is a lowercase substring test on title, message, time
                                // label, type and status. Example: "just" matches every item
                                // labelled "Just now".
                                newText = newText.toLowerCase();
                                filteredNotifications.clear();

                                for (int i = 0; i < notifications.size(); i++) {
                                  if(notifications.get(i).title.toLowerCase().contains(newText) ||
                                        notifications.get(i).message.toLowerCase().contains(newText) ||
                                        notifications.get(i).time.toLowerCase().contains(newText) ||
                                        notifications.get(i).type.toLowerCase().contains(newText) ||
                                        notifications.get(i).status.toLowerCase().contains(newText)
                                        )
                                    filteredNotifications.add(notifications.get(i));
                                }
                                if (filteredNotifications.size() > 0) {
                                    adapter = new NotificationAdapter(getContext(), AppUtils.getInstance().hostMobile, filteredNotifications);
                                    recyclerView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }

                            } else {
                                loadNotifications();
                            }
                        }
                    }else{
                        loadNotifications();
                    }

                } catch (Exception e) {
                    // Any exception here, such as a null field on an item, is logged through
                    // LogWriter with the context's class name, and the search view keeps working.
                    new LogWriter(getContext().getClass().getName() + "," + e.getMessage(), getContext());

                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves a submitted query to SearchView's default handling.
                return false;
            }
        });
    }


    /**
     * Consumes every item by returning true. Home returns to MainActivity only when the screen was
     * opened from the main view; REORDER_TO_FRONT brings a running MainActivity forward instead of
     * starting another.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mitem) {

        switch (mitem.getItemId()) {
            case android.R.id.home:
                if (fromMainView) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
                break;
            // Refresh rereads only the local table; it sends no server sync.
            case R.id.itemRefresh:

                loadNotifications();

                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu() is not invoked, and the search and refresh items
        // never appear.
        setHasOptionsMenu(true);
    }


}
