/*
 * Lets the user see and change subscriptions. onCreate stores the intent's userkey and the views
 * in public fields, then starts SubscriptionsLoader on its own thread with the activity.
 * finishLoad posts the list request and hands the reply to SubscriptionResponseListener. A row
 * action arrives as an in-app SUBSCRIBE_ACTION broadcast, which the receiver turns into a
 * subscribe POST; the receiver listens only between onResume and onPause, so a broadcast sent
 * while the screen is paused is not acted on. Failures end in a snackbar on recyclerView or in
 * ListErrorRunnable on the UI thread.
 */
package wyse.cis.visi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.json.JSONObject;

import app.adapter.SubscriptionAdapter;
import app.core.HttpJsonClient;
import app.core.ListErrorRunnable;
import app.core.LogWriter;
import app.core.ResultCallback;
import app.core.SubscriptionResponseListener;
import app.core.SubscriptionsLoader;
import app.core.ui.AppUtils;
import app.core.ui.Subscription;

/**
 * The subscriptions screen. The stored list is shown first (SubscriptionsLoader on a worker
 * thread), then the list from subscriptions.php type=list (SubscriptionResponseListener). A row's
 * SUBSCRIBE_ACTION broadcast is sent on to subscriptions.php type=subscribe.
 */
public class Subscribe extends AppCompatActivity {

    /**
     * Public, and the loader, ListErrorRunnable and SubscriptionResponseListener are each handed
     * this activity. Every field here is assigned in onCreate before the loader thread starts, and
     * Thread.start makes those writes visible to that thread.
     */
    public ArrayList<Subscription> subscriptions = new ArrayList<>();
    public SubscriptionAdapter adapter;
    public RecyclerView recyclerView;
    public View emptyView, progressView;
    public FloatingActionButton fab;
    /**
     * Null when the starting intent has no userkey extra; org.json's put with a null value drops
     * the key, so the request is then sent without userkey.
     */
    public String userKey;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onResume names only this action, so the check just keeps
            // any other delivery out.
            if ("SUBSCRIBE_ACTION".equals(intent.getAction())) {
                try {
                    Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                    builder.appendPath("subscriptions.php");
                    JSONObject json = new JSONObject();
                    json.put("type", "subscribe");
                    // action and sid come straight from the broadcast's extras; a missing extra is
                    // null and leaves that key out of the body.
                    json.put("action", intent.getStringExtra("action"));
                    json.put("sid", intent.getStringExtra("sid"));
                    json.put("userkey", userKey);
                    json.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                    json.put("pl", "android");
                    // The callback below judges success only from the reply's result field, not
                    // from the request merely completing.
                    new HttpJsonClient(builder.build().toString(), json.toString(), "POST", 10000, Subscribe.this).send(new ResultCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                // A reply whose result is anything but exactly "success" goes
                                // through the same onFailure path as a failed request. So does a
                                // body that is not JSON or has no result field, which lands in the
                                // catch.
                                if (!new JSONObject(result).getString("result").equals("success")) {
                                    onFailure("Error in request, try again !");
                                }
                            } catch (Exception e) {
                                onFailure("Error in request, try again !");
                            }
                        }

                        @Override
                        public void onFailure(final String error) {
                            // runOnUiThread runs the snackbar at once on the main thread or posts
                            // it there, so it is shown on the UI thread whichever thread calls
                            // back.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSnackbar(error, recyclerView);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // An error while building the request is only written through LogWriter as
                    // "class,message"; the user is shown nothing.
                    new LogWriter(getLocalClassName() + "," + e.getMessage(), Subscribe.this);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        userKey = getIntent().getStringExtra("userkey");
        recyclerView = (RecyclerView) findViewById(R.id.subscriptionList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = findViewById(R.id.emptyText);
        progressView = findViewById(R.id.loader);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        new Thread(new SubscriptionsLoader(this)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered as not exported, so only broadcasts from inside the app reach it.
        // Unregistering a receiver that is not registered throws, so this call and the one in
        // onPause must stay paired in these two callbacks.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("SUBSCRIBE_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    public void showSnackbar(String message, View view) {
        AppUtils.getInstance().showSnackbar(message, view, this);
    }

    /**
     * Called once the stored list is shown: asks the server for the current list (offline, says it cannot).
     */
    public static void finishLoad(Subscribe subscribe) {
        try {
            // Offline, no request is made: ListErrorRunnable is posted to the UI thread and the
            // method returns at once.
            if (!app.core.AppUtils.isNetworkConnected(subscribe)) {
                subscribe.runOnUiThread(new ListErrorRunnable(subscribe));
                return;
            }
            Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
            builder.appendPath("subscriptions.php");
            JSONObject json = new JSONObject();
            json.put("type", "list");
            json.put("userkey", subscribe.userKey);
            json.put("uuid", AppUtils.getInstance().getAndroidId(subscribe.getApplicationContext()));
            json.put("pl", "android");
            // Every reply, good or bad, goes to SubscriptionResponseListener; only failures while
            // building the request reach the catch below.
            new HttpJsonClient(builder.build().toString(), json.toString(), "POST", 10000, subscribe).send(new SubscriptionResponseListener(subscribe));
        } catch (Exception e) {
            // An exception from the connectivity check or from the JSON puts shows the same list
            // error as being offline.
            subscribe.runOnUiThread(new ListErrorRunnable(subscribe));
        }
    }
}
