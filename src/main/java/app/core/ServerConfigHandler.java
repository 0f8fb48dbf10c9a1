/*
 * Listener for AppstartActivity's startup config request. On an "output" of "success" it runs a
 * fixed sequence: block status, custom_app, auth key, server settings, server prefs, kiosk id,
 * then acid. The single outer catch is empty, so the first missing key or bad value silently stops
 * the sequence. Every write made before that point stays in place.
 */
package app.core;

import android.database.Cursor;

import com.android.volley.Response;

import org.json.JSONObject;

import app.core.ui.AppUtils;
import wyse.cis.visi.AppstartActivity;

/**
 * Applies the startup config response: block status, auth key, server address, kiosk id and acid
 * go to prefs, the settings table and app.core.AppUtils fields.
 */
public class ServerConfigHandler implements Response.Listener<JSONObject> {

    private final AppstartActivity activity;

    public ServerConfigHandler(AppstartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        JSONObject obj = response;
        if (obj != null) {
            try {
                String output = obj.getString("output");
                if (output.equals("success")) {
                    String ip, port, dns, urlType, kioskId;
                    // A blocked account updates account row 1, or inserts a row when the table is
                    // empty, and then opens the blocked screen. The method does not return after
                    // the redirect and goes on with the steps below.
                    if (obj.getString("blockstatus").equals("true")) {
                        if (AppUtils.getInstance().getDatabase(activity.getApplicationContext()).countRows("account") > 0) {
                            AppUtils.getInstance().getDatabase(activity.getApplicationContext()).updateAccountStatus(1, "true");
                        } else {
                            AppUtils.getInstance().getDatabase(activity.getApplicationContext()).insertAccountStatus("true");
                        }
                        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "blockstatus", "true");
                        new app.core.AppUtils().redirectToBlocked(activity);
                    } else {
                        // When not blocked, an existing row 1 is set to "false", but no row is
                        // inserted into an empty table. The pref is written either way.
                        if (AppUtils.getInstance().getDatabase(activity.getApplicationContext()).countRows("account") > 0) {
                            AppUtils.getInstance().getDatabase(activity.getApplicationContext()).updateAccountStatus(1, "false");
                        }
                        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "blockstatus", "false");
                    }
                    // getString throws for a missing custom_app key. The outer catch then skips
                    // every later step, including the server address.
                    if (obj.getString("custom_app") != null) {
                        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "custom_app", obj.getString("custom_app"));
                    }
                    ip = obj.getString("ip");
                    port = obj.getString("port");
                    dns = obj.getString("dns");
                    urlType = obj.getString("urltype");
                    // The auth key is saved before the settings work, so it stays saved even if a
                    // later step fails, such as parsing a non-numeric port.
                    String auth = obj.getString("key");
                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "auth", auth);
                    kioskId = obj.getString("kioskid");
                    if (AppUtils.getInstance().getDatabase(activity.getApplicationContext()).countRows("settings") != 0) {
                        // Only the newest settings row is read. Its other keys are kept while ip,
                        // port, dns and urltype are replaced, and the merged JSON is written to
                        // the row whose id is "1".
                        Cursor settingsCursor = AppUtils.getInstance().getDatabase(activity.getApplicationContext()).queryTableDescending("settings");
                        if (settingsCursor.moveToFirst()) {
                            String settingsString = settingsCursor.getString(settingsCursor.getColumnIndex("setting"));
                            JSONObject settingsObj = new JSONObject(settingsString);
                            settingsObj.put("ip", ip);
                            settingsObj.put("port", port);
                            settingsObj.put("dns", dns);
                            settingsObj.put("urltype", urlType);
                            AppUtils.getInstance().getDatabase(activity.getApplicationContext()).updateRecord("settings", "1", "id", "setting", settingsObj.toString());
                            app.core.AppUtils.serverIp = ip;
                            // Integer.valueOf throws NumberFormatException for a port such as
                            // "80a". The outer catch is reached after the settings row and
                            // serverIp are updated but before port, scheme and host are set, and
                            // the SERVER_ prefs are skipped as well.
                            app.core.AppUtils.port = Integer.valueOf(port);
                            app.core.AppUtils.scheme = urlType;
                            app.core.AppUtils.host = dns;
                        }
                        settingsCursor.close();
                    } else {
                        // The first settings row gets defaults for isbg, utype and isVsync plus
                        // the server fields. This inner catch swallows failures, so the prefs
                        // below are still written even when the port is not numeric.
                        try {
                            JSONObject object = new JSONObject();
                            object.put("isbg", "false");
                            object.put("utype", "normal");
                            object.put("isVsync", "false");
                            object.put("ip", ip);
                            object.put("port", port);
                            object.put("dns", dns);
                            object.put("urltype", urlType);
                            AppUtils.getInstance().getDatabase(activity.getApplicationContext()).insertSetting(object.toString(), System.currentTimeMillis() + "");
                            app.core.AppUtils.serverIp = ip;
                            app.core.AppUtils.port = Integer.valueOf(port);
                            app.core.AppUtils.scheme = urlType;
                            app.core.AppUtils.host = dns;
                        } catch (Exception ignore) {
                        }
                    }
                    // The address is also kept as plain prefs, written whether the settings row
                    // was updated, inserted or not found.
                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "SERVER_IP", ip);
                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "SERVER_PORT", port);
                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "SERVER_DNS", dns);
                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "urlSchme", urlType);

                    // The default is empty, so the first run always stores the kiosk id. After
                    // that, the user row keyed by hostMobile is only updated when the id changes.
                    String oldKioskId = AppUtils.getInstance().prefs.getString("kioskid", "");
                    if (!oldKioskId.equals(kioskId)) {
                        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "kioskid", kioskId);
                        AppUtils.getInstance().getDatabase(activity.getApplicationContext()).updateRecord("user", AppUtils.getInstance().hostMobile, "user_mobile", "kioskid", kioskId);
                    }
                    // acid is written last, so any earlier failure leaves the previous acid value
                    // unchanged.
                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "acid", obj.getString("acid"));
                }

            } catch (Exception ee) {
            }
        }
    }
}
