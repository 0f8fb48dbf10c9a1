/*
 * Rebuilds the Subscribe screen from the locally stored subscription JSON. It takes the first row
 * of queryTableDescending on the subscriptions table, parses its subscriptions column into
 * Subscription objects and posts either a new adapter or the empty view. Every view change goes
 * through runOnUiThread, and a last post after the try hides the progress view and the floating
 * button on every path. Subscribe.finishLoad is skipped only when an exception reaches the outer
 * handler; errors are logged through LogWriter, not shown.
 */
package app.core;

import android.database.Cursor;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.SubscriptionAdapter;
import app.core.ui.AppUtils;
import app.core.ui.Subscription;
import wyse.cis.visi.Subscribe;

public class SubscriptionsLoader implements Runnable {
    public final Subscribe subscribe;

    @Override
    public void run() {
        try {
            int count = AppUtils.getInstance().getDatabase(subscribe.getApplicationContext()).countRows("subscriptions");
            // An empty table shows the empty view and leaves the current list and adapter as they
            // are.
            if(count > 0){
                Cursor cursor = AppUtils.getInstance().getDatabase(subscribe.getApplicationContext()).queryTableDescending("subscriptions");
                // Only the first row of the descending query is read, so one stored array is used
                // even if the table holds several rows.
                cursor.moveToFirst();
                String json = cursor.getString(cursor.getColumnIndex("subscriptions"));
                cursor.close();
                // An empty stored string changes nothing here; the final post still hides the
                // progress view and the floating button.
                if(!json.equals("")){
                    try{
                        JSONArray jsonArray = new JSONArray(json);
                        int total = jsonArray.length();
                        // A new list is filled, so a shown adapter keeps its own. A malformed entry
                        // stops the loop, leaving the earlier entries in the list with no new adapter.
                        subscribe.subscriptions = new ArrayList<>();
                        for(int i = 0; i < total; i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String title = jsonObject.getString("title");
                            String msg = jsonObject.getString("msg");
                            String img = jsonObject.getString("img");
                            String sid = jsonObject.getString("sid");
                            String stype = jsonObject.getString("stype");
                            String status = jsonObject.getString("status");
                            Subscription subscription = new Subscription(title, msg, stype,
                                    img, sid, status);
                            subscribe.subscriptions.add(subscription);
                        }

                        // The adapter is created here and attached in the posted runnable, which
                        // reads subscribe.adapter when it runs; an empty array shows the empty
                        // view instead.
                        if(subscribe.subscriptions.size() > 0) {
                            try {
                                subscribe.adapter = new SubscriptionAdapter(AppUtils.getInstance().hostMobile,
                                        subscribe, subscribe.subscriptions, AppUtils.getInstance().getTypeface());
                                subscribe.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        subscribe.recyclerView.setAdapter(subscribe.adapter);
                                        subscribe.adapter.notifyDataSetChanged();
                                        subscribe.emptyView.setVisibility(View.INVISIBLE);
                                        subscribe.progressView.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }catch (Exception e){
                                new LogWriter(subscribe.getLocalClassName() + "," + e.getMessage(), subscribe);
                            }
                        } else {
                            subscribe.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    subscribe.emptyView.setVisibility(View.VISIBLE);
                                    subscribe.progressView.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }catch(Exception e){
                        // Parse errors are only logged, and finishLoad still runs afterwards.
                        new LogWriter(subscribe.getLocalClassName() + "," + e.getMessage(), subscribe);
                    }
                }
            } else{
                subscribe.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        subscribe.progressView.setVisibility(View.INVISIBLE);
                        subscribe.emptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
            // Reached after the empty-table, empty-string and logged-error paths alike; an
            // exception in the count or cursor steps skips it.
            Subscribe.finishLoad(subscribe);
        } catch (Exception e) {
            new LogWriter(subscribe.getLocalClassName()+","+e.getMessage(), subscribe);
        }
        // Outside the try, so this runs even when the outer handler caught an exception.
        subscribe.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subscribe.progressView.setVisibility(View.INVISIBLE);
                subscribe.fab.hide();
            }
        });
    }

    public SubscriptionsLoader(Subscribe subscribe){
        this.subscribe = subscribe;
    }
}
