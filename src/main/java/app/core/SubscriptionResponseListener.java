/*
 * Handles the subscription list reply. When result is "success" it saves the output array as one
 * JSON string in the subscriptions table, the table SubscriptionsLoader reads, then rebuilds the
 * Subscribe screen's list and adapter from the same array. Saving errors are only logged; parse
 * errors and missing keys end in onFailure, which shows the message as a snackbar. A result other
 * than "success" changes nothing.
 */
package app.core;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.SubscriptionAdapter;
import app.core.ui.AppUtils;
import app.core.ui.Subscription;
import wyse.cis.visi.Subscribe;

public class SubscriptionResponseListener implements ResultCallback {
    public final Subscribe subscribe;
    @Override
    public void onSuccess(String response) {
        try{
            JSONObject jsonObject = new JSONObject(response);
            String result = jsonObject.getString("result");
            if(result.equals("success")){
                JSONArray jsonArray = jsonObject.getJSONArray("output");
                try{
                    int total = AppUtils.getInstance().getDatabase(subscribe.getApplicationContext()).countRows("subscriptions");
                    // With no row yet the array is inserted with the current time in milliseconds;
                    // otherwise updateRecord is given "1" and "id" to overwrite the subscriptions
                    // column, so repeated replies do not add rows.
                    if (total == 0) {
                        AppUtils.getInstance().getDatabase(subscribe.getApplicationContext())
                                .insertSubscription(jsonArray.toString(), System.currentTimeMillis()+"");
                    } else {
                        AppUtils.getInstance().getDatabase(subscribe.getApplicationContext()).updateRecord("subscriptions", "1", "id",
                                "subscriptions", jsonArray.toString());
                    }
                }catch (Exception e){
                    // Logged and ignored, so a database error does not stop the list from being
                    // shown.
                    new LogWriter(subscribe.getLocalClassName() + "," + e.getMessage(), subscribe);
                }
                int totalJson = jsonArray.length();
                // A new list is filled, so the shown adapter keeps its own. A malformed entry stops
                // the loop and is reported below, leaving a partial list and the old adapter.
                subscribe.subscriptions = new ArrayList<>();
                for(int i = 0; i < totalJson; i++){
                    JSONObject jsonObject_inner = jsonArray.getJSONObject(i);
                    String title = jsonObject_inner.getString("title");
                    String msg = jsonObject_inner.getString("msg");
                    String img = jsonObject_inner.getString("img");
                    String sid = jsonObject_inner.getString("sid");
                    String stype = jsonObject_inner.getString("stype");
                    String status = jsonObject_inner.getString("status");
                    Subscription subscription = new Subscription(title, msg, stype,
                            img, sid, status);
                    subscribe.subscriptions.add(subscription);
                }
                // The adapter is built here and attached inside the posted runnable, which reads
                // subscribe.adapter when it runs. An empty array shows the empty view and leaves
                // the previous adapter attached.
                if(subscribe.subscriptions.size() > 0) {
                    subscribe.adapter = new SubscriptionAdapter(AppUtils.getInstance().hostMobile,
                            subscribe, subscribe.subscriptions, AppUtils.getInstance().getTypeface());
                    subscribe.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            subscribe.recyclerView.setAdapter(subscribe.adapter);
                            subscribe.adapter.notifyDataSetChanged();
                            subscribe.emptyView.setVisibility(View.INVISIBLE);
                        }
                    });

                } else {
                    subscribe.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            subscribe.emptyView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }catch (Exception e){
            // Bad JSON, a missing result or output key, or a malformed entry all land here with a
            // fixed message.
            onFailure("Error in request, try again !");
        }
    }

    @Override
    public void onFailure(final String message) {
        subscribe.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted through runOnUiThread like the other view changes, so onFailure may be
                // called from any thread.
                subscribe.showSnackbar(message, subscribe.recyclerView);
            }
        });
    }

    public SubscriptionResponseListener(Subscribe subscribe){
        this.subscribe = subscribe;
    }
}
