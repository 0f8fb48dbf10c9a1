/*
 * Stores a server sync response of members and vehicles in the local user_things table, then asks
 * AddMembers to reload its list. Each array item is flattened into display fields: text1, text2,
 * type, img, widgettype, key and isvalid. The item is inserted when its key is new; otherwise the
 * data column of the row whose keyv matches is overwritten. A non-success result shows a snackbar,
 * and a failed request still triggers the reload.
 */
package app.core;

import app.core.ui.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import wyse.cis.visi.AddMembers;
import wyse.cis.visi.R;

public class MemberSyncCallback implements ResultCallback {

    private final AddMembers members;

    public MemberSyncCallback(AddMembers members) {
        this.members = members;
    }

    @Override
    public void onSuccess(String result) {
        if (result != null) {
            try {
                // Both arrays must be present, because getJSONArray throws on a missing key. A
                // response without vehicles therefore stores no members either.
                JSONObject obj = new JSONObject(result);
                String output = obj.getString("result");
                if (output.equals("success")) {
                    JSONArray data = obj.getJSONArray("members");
                    JSONArray vh = obj.getJSONArray("vehicles");
                    if (data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject ob = data.getJSONObject(i);
                            // The fields are written into the response object itself, which is
                            // reused for every item. Each stored string therefore also carries the
                            // response's own keys, such as result, members and vehicles.
                            obj.put("text1", ob.getString("name"));
                            obj.put("text2", ob.getString("mb"));
                            obj.put("type", ob.getString("usertype"));
                            obj.put("img", ob.getString("img"));
                            obj.put("widgettype", "member");
                            obj.put("key", ob.getString("key"));
                            obj.put("isvalid", ob.getString("valid"));
                            // The key decides between insert and update, so syncing the same key
                            // again replaces its data instead of adding a row. The addedon value
                            // is used only on insert.
                            if (!AppUtils.getInstance().getDatabase(members.getApplicationContext()).hasUserThing(ob.getString("key"))) {
                                AppUtils.getInstance().getDatabase(members.getApplicationContext()).insertUserThing(obj.toString(), "member", ob.getString("addedon"), ob.getString("key"));
                            } else {
                                AppUtils.getInstance().getDatabase(members.getApplicationContext()).updateRecord("user_things", ob.getString("key"), "keyv", "data", obj.toString());
                            }
                        }
                    }
                    if (vh.length() > 0) {
                        for (int i = 0; i < vh.length(); i++) {
                            JSONObject ob = vh.getJSONObject(i);
                            // Vehicles have no name or image, so text1 and img are set to empty.
                            // This also clears the values left in the reused object by the last
                            // member. isvalid is always "true" for vehicles.
                            obj.put("text1", "");
                            obj.put("text2", ob.getString("vhnumber"));
                            obj.put("type", ob.getString("vhtype"));
                            obj.put("img", "");
                            obj.put("widgettype", "vehicle");
                            obj.put("key", ob.getString("key"));
                            obj.put("isvalid", "true");
                            if (AppUtils.getInstance().getDatabase(members.getApplicationContext()) != null)
                                if (!AppUtils.getInstance().getDatabase(members.getApplicationContext()).hasUserThing(ob.getString("key"))) {
                                    AppUtils.getInstance().getDatabase(members.getApplicationContext()).insertUserThing(obj.toString(), "vehicle", ob.getString("addedon"), ob.getString("key"));
                                } else {
                                    AppUtils.getInstance().getDatabase(members.getApplicationContext()).updateRecord("user_things", ob.getString("key"), "keyv", "data", obj.toString());
                                }
                        }
                    }
                } else {
                    // The snackbar changes a view, so it is posted with runOnUiThread.
                    members.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.getInstance().showSnackbarWithColor("Unknown error", members.bottomList, members.getApplicationContext(), R.color.colorPrimary);
                        }
                    });
                }
            } catch (Exception ee) {
                AddMembers.showToastFor(members, "Error in request !");
            }
            // A parse failure partway stops the remaining items and shows the error, but rows
            // already written stay and the reload still runs.
            AddMembers.reloadItems(members);
        }
    }

    @Override
    public void onFailure(String error) {
        // A failed request writes nothing but still reloads, so the list shows whatever is already
        // stored.
        AddMembers.reloadItems(members);
    }
}
