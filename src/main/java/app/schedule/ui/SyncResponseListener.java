/*
 * Stores notifications from a sync reply. When result is "success", each entry of the data array
 * whose nId is not yet in the table is inserted, with its image, button and expiry fields packed
 * into one JSON string. Errors are logged through LogWriter, either for a single entry or for the
 * whole reply.
 */
package app.schedule.ui;

import com.android.volley.Response;

import app.core.LogWriter;
import app.core.ui.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncResponseListener implements Response.Listener<JSONObject> {
    /**
     * Used only for its context, to reach the database.
     */
    public final NotificationFragment fragment;

    @Override
    public void onResponse(JSONObject response) {

        try {

            // Any other result stores nothing and logs nothing.
            if(response.getString("result").equals("success")) {

                JSONArray array = response.getJSONArray("data");
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject entry = array.getJSONObject(i);
                            // Every getString below throws on a missing key. The entry is then
                            // logged and skipped, and the entries after it are still stored.
                            String nId=entry.getString("nId");
                            // The nId lookup keeps repeated syncs from inserting the same
                            // notification twice.
                            if (!AppUtils.getInstance().getDatabase(fragment.getContext().getApplicationContext()).hasNotification(nId)) {
                                String title = entry.getString("title");
                                String message = entry.getString("message");
                                String sender = entry.getString("from");
                                String dateTime=entry.getString("dateTime");
                                String bigImg=entry.getString("bigImg");
                                String smallImg=entry.getString("smallImg");
                                String actionBtn=entry.getString("action_btn");
                                String btn_names=entry.getString("btn_names");
                                String isExpire=entry.getString("isExpire");

                                // A failed insert is dropped without a log entry, unlike the
                                // errors caught below.
                                try {
                                    JSONObject json=new JSONObject();
                                    json.put("bigImg",bigImg);
                                    json.put("smallImg",smallImg);
                                    json.put("isAction",actionBtn);
                                    json.put("btn_names",btn_names);
                                    json.put("isExpire",isExpire);
                                    // The fragment's loaders parse a row's img value as JSON and
                                    // read smallImg from it, matching the key packed here.
                                    AppUtils.getInstance().getDatabase(fragment.getContext().getApplicationContext()).insertNotification(title, message, sender, isExpire,  json.toString(),nId,dateTime,"");
                                }catch(Exception e){}

                            }
                        } catch (Exception e) {
                            // Logs with the app context held by AppUtils, so this path needs no
                            // fragment context.
                            new LogWriter("SyncResponseListener," + e.getMessage(), AppUtils.getInstance().appContext);
                        }
                    }
                }
            }

        } catch (Exception we) {
            new LogWriter("SyncResponseListener," + we.getMessage(), AppUtils.getInstance().appContext);
        }
    }

    /**
     * Keeps the fragment for database access in onResponse.
     */
    public SyncResponseListener(NotificationFragment fragment) {

        this.fragment = fragment;
    }
}
