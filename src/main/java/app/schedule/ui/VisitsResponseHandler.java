/*
 * Receives the schedule sync reply and writes each returned visit into the local meetings table,
 * keyed by txid. It then asks the fragment to reload its list on the UI thread. A visit found by
 * txid is updated; any other is inserted and adds one to the fragment's newInviteCount, which sets
 * the number in the "invites updated" snackbar. A reply that is null or not "success" changes
 * nothing, and a malformed one stops the writes and is logged.
 */
package app.schedule.ui;

import android.database.Cursor;

import app.core.LogWriter;
import app.core.ResultCallback;
import app.core.ui.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import wyse.cis.visi.R;

/**
 * Callback implementation for schedule success and error JSON path
 */
public class VisitsResponseHandler implements ResultCallback {
    // Reference to schedule fragment
    public final ScheduleFragment fragment;

    @Override
    public void onSuccess(String rawResult) {
        // A null reply is ignored: nothing is written, reloaded or logged.
        if (rawResult != null) {
            try {
                JSONObject jobj = new JSONObject(rawResult);
                // Any result other than "success" skips both the writes and the UI reload.
                if (jobj.getString("result").equals("success")) {
                    JSONArray visits = jobj.getJSONArray("output");
                    if (visits.length() > 0) {
                        // Every field is read with getString, so a missing key throws and abandons
                        // the remaining items, and the failure is logged. Rows already written stay.
                        for (int i = 0; i < visits.length(); i++) {
                            JSONObject visitObject = visits.getJSONObject(i);
                            String txid = visitObject.getString("txid");
                            String name = visitObject.getString("name");
                            String sid = visitObject.getString("sid");
                            String addr = visitObject.getString("address");
                            visitObject.getString("isdone");
                            String phone = visitObject.getString("mobile");
                            String meetTime = visitObject.getString("date");
                            String img = visitObject.getString("img");
                            // An "isdone" of "1" becomes "completed" and any other value, such as
                            // "0", becomes "pending"; these are the two statuses confirmAction
                            // acts on.
                            String status = visitObject.getString("isdone").equals("1") ? "completed" : "pending";
                            String reason = visitObject.getString("reason");


                            // The lookup by txid decides between update and insert, so txid is the
                            // key that ties a server visit to a local row.
                            Cursor cursor = AppUtils.getInstance().getDatabase(fragment.getContext().getApplicationContext())
                                    .getMeetingExtraByTxid(txid);
                            if (cursor.moveToFirst()) {
                                AppUtils.getInstance().getDatabase(fragment.getContext().getApplicationContext())
                                        .updateMeeting(name, addr, phone, reason, img, status
                                                , sid, meetTime);
                            } else {
                                // Save data to database after fetching from server
                                AppUtils.getInstance().getDatabase(fragment.getContext().getApplicationContext())

                                        .insertMeeting(name, addr, img,
                                                status, sid, phone,
                                                reason, meetTime, "", txid);
                                // Counted only for inserts; a reply with three visits, one of them
                                // new, adds 1.
                                fragment.newInviteCount += 1;
                            }
                            // Closed on every pass so a long reply does not leave cursors open.
                            cursor.close();
                        }
                    }
                    // Update ui to display server data
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // newInviteCount is never reset here, so the message counts the
                            // inserts from every sync the fragment has received, not only this
                            // one.
                            if (fragment.newInviteCount > 0) {
                                String message = fragment.newInviteCount + " invites updated";
                                // The snackbar needs the list view as its anchor, so it is skipped
                                // until that view exists.
                                if (fragment.visitorsList != null) {
                                    AppUtils.getInstance().showSnackbarWithColor(message, fragment.visitorsList,
                                            fragment.getContext().getApplicationContext(), R.color.colorPrimary);
                                }
                            }
                            // Reloads whether or not anything new arrived, so updated rows also
                            // show.
                            fragment.loadMeetings();
                        }
                    });
                }
            } catch (Exception e) {
                // Also catches the exception from a null activity or context when the fragment is
                // no longer attached; the message goes to LogWriter with the application context.
                new LogWriter("VisitsResponseHandler," + e.getMessage(), AppUtils.getInstance().appContext);
            }

        }
    }

    /**
     * Network failures are ignored; the list still shows what loadMeetings reads from the table.
     */
    @Override
    public void onFailure(String error) {
    }

    /**
     * Contructor for visit response handler
     *
     * @param act - schedule fragment reference
     */
    public VisitsResponseHandler(ScheduleFragment act) {
        // The fragment supplies the context, the insert counter and the list reload.
        fragment = act;
    }
}
