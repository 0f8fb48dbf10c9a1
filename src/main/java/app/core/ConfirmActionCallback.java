/*
 * Treats a successful result as a user_things key and loads that row's stored JSON. It then opens
 * a confirm dialog whose options depend on the AddMembers widgetType. Members get REMOVE plus
 * BLOCK or UNBLOCK, and vehicles get ADD PHOTO and REMOVE. Any other widget type shows nothing. A
 * null result or a failure callback does nothing.
 */
package app.core;

import android.database.Cursor;

import org.json.JSONObject;

import app.core.ui.AppUtils;
import wyse.cis.visi.AddMembers;

public class ConfirmActionCallback implements ResultCallback {

    private final AddMembers members;

    public ConfirmActionCallback(AddMembers members) {
        this.members = members;
    }

    @Override
    public void onSuccess(String result) {
        if (result != null) {
            try {
                Cursor uCur = AppUtils.getInstance().getDatabase(members.getApplicationContext()).getUserThingsByKey(result);
                // On an empty cursor moveToFirst returns false and getString throws. The outer
                // catch turns that into the error toast, and the finally still closes the cursor.
                uCur.moveToFirst();
                String data;
                try {
                    data = uCur.getString(uCur.getColumnIndex("data"));
                } finally {
                    uCur.close();
                }
                if (data != null) {
                    JSONObject obj = new JSONObject(data);
                    if (members.widgetType.equals("member")) {
                        String namekey = "BLOCK";
                        // An isvalid of "false" switches the second option to UNBLOCK; any other
                        // value, e.g. "true", keeps BLOCK.
                        if (obj.getString("isvalid").equals("false"))
                            namekey = "UNBLOCK";
                        AddMembers.showActionDialogFor(members, result, obj, members.widgetType, AppUtils.getInstance().getDatabase(members.getApplicationContext()), "Confirm action", "REMOVE", namekey, "What would you like to do?");
                    } else if (members.widgetType.equals("vehicle")) {
                        AddMembers.showActionDialogFor(members, result, obj, members.widgetType, AppUtils.getInstance().getDatabase(members.getApplicationContext()), "Confirm action", "ADD PHOTO", "REMOVE", "Select option to proceed.");
                    }
                }
            } catch (Exception ee) {
                AddMembers.showToastFor(members, "Error in request !");
            }
        }
    }

    @Override
    public void onFailure(String error) {
        // No action needed
    }
}
