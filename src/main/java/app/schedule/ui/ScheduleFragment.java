/*
 * Shows the host's scheduled visits from the local "meetings" table in a RecyclerView, with
 * search, refresh and per-visit re-schedule, modify, delete and cancel actions. onCreateView wires
 * the views and starts a sync request to schedulesync.php; its VisitsResponseHandler writes the
 * returned rows and then calls loadMeetings. onResume registers refreshReceiver and loads the
 * table, and onStop unregisters the receiver. The "SCHEDULED_VISIT_REFRESH" and
 * "SCHEDULED_VISIT_ACTION" broadcasts drive reloads and visit actions, and deletes pass through
 * confirmAction. The view fields and visits list are shared by the receiver, the search listener
 * and the response handler, and they stay null until onCreateView assigns them.
 */
package app.schedule.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.VisitAdapter;
import app.core.HttpJsonClient;
import app.core.ResultCallback;
import app.core.ui.AppUtils;
import app.core.ui.ScheduledVisitItem;

import java.util.ArrayList;

import org.json.JSONObject;

import wyse.cis.visi.R;
import wyse.cis.visi.ScheduleVisit;

public class ScheduleFragment extends Fragment {

    /**
     * Set only by getInstance(), which hands out this one shared fragment.
     */
    public static ScheduleFragment instance;
    // Empty text message when no data available
    public TextView emptyText;
    // Adapter holding schedule data
    public VisitAdapter adapter;
    // Visitor invites list
    public RecyclerView visitorsList;
    // List holding visit data from database
    public ArrayList<ScheduledVisitItem> visits;
    // Progress bar for loading invites
    public ProgressBar loader;

    /**
     * Registered in onResume() and unregistered in onStop(). It touches loader and the other view fields,
     * which are assigned in onCreateView(LayoutInflater, ViewGroup, Bundle).
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // An intent with no action is ignored; the two checks below are independent, and an
            // intent matches at most one of them.
            String action = intent.getAction();
            if (action != null) {
                // Refresh page with new visit invites
                if (action.equals("SCHEDULED_VISIT_REFRESH")) {
                    // loadMeetings hides this loader when it finishes; if it throws part way, the
                    // exception is swallowed and the loader stays visible.
                    loader.setVisibility(View.VISIBLE);
                    // Introduce delay so that loader visible
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshList(ScheduleFragment.this);
                        }
                    }, 600);
                }
                // Actions on scheduled visit invites
                if (action.equals("SCHEDULED_VISIT_ACTION")) {
                    // All extras are read up front; "action" must be present, because equals is
                    // called on it directly and a null value throws.
                    String actionType = intent.getStringExtra("action");
                    String sid = intent.getStringExtra("sid");
                    String userid = intent.getStringExtra("userid");
                    String status = intent.getStringExtra("status");
                    String txid = intent.getStringExtra("txid");

                    // Re-schedule the visit
                    if (actionType.equals("RE-SCHEDULE")) {
                        Log.d("visiapp_logs", "schedule id -> " + sid);
                        // Opens ScheduleVisit in re-schedule mode with the schedule id and the
                        // txid read again from the intent.
                        Intent visitIntent = new Intent(getContext(), ScheduleVisit.class);
                        visitIntent.putExtra("sid", sid);
                        visitIntent.putExtra("txid", intent.getStringExtra("txid"));
                        visitIntent.putExtra("isreschedule", true);
                        // the form's address, as the INVITE button gives it, for a phone that has no cached form
                        Uri.Builder formUri = app.core.AppUtils.baseUriBuilder().appendPath("invite_form.php");
                        formUri.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getContext().getApplicationContext()));
                        formUri.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
                        formUri.appendQueryParameter("ostype", "android");
                        visitIntent.putExtra("url", formUri.build().toString());
                        // FLAG_ACTIVITY_SINGLE_TOP reuses ScheduleVisit when it is already on top
                        // instead of stacking a second copy.
                        visitIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(visitIntent); // start activity
                    }
                    // Delete the visit invite
                    if (actionType.equals("DELETE") || actionType.equals("CANCEL")) {
                        // Ask for confirmation before deleting or cancelling
                        removeVisit(ScheduleFragment.this, status, sid, userid, txid);
                    }
                    // Modify the visit
                    if (actionType.equals("MODIFY")) {
                        // MODIFY opens the same screen with "modify" set to true and, unlike
                        // RE-SCHEDULE, with no form url.
                        Intent visitIntent = new Intent(getContext(), ScheduleVisit.class);
                        visitIntent.putExtra("sid", sid);
                        visitIntent.putExtra("txid", intent.getStringExtra("txid"));
                        visitIntent.putExtra("modify", true);
                        visitIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(visitIntent); // start activity
                    }
                }

            }

        }
    };

    // Number of invites added by the last server sync
    public int newInviteCount = 0;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public ScheduleFragment() {
    }

    /**
     * Wrapper to display message on screen
     *
     * @param message - message to show
     */
    public static void showMessage(ScheduleFragment act, String message) {
        // When getActivity() returns null the message is dropped, not queued.
        if (act.getActivity() != null) {
            // Posting through runOnUiThread lets this be called from any thread.
            act.getActivity().runOnUiThread(new ShowListMessageTask(act, message));
        }
    }

    /* Wrapper to display colored message on screen
     *
     * @param message - message to show
     * @param color   - color of the background
     */
    public static void showColoredMessage(ScheduleFragment act, String message, int color) {
        // Same null check as showMessage; ShowMessageTask dismisses the loading dialog, if one
        // exists, before it shows the snackbar.
        if (act.getActivity() != null) {
            act.getActivity().runOnUiThread(new ShowMessageTask(act, message, color));
        }
    }

    /**
     * synchronized so two threads calling this for the first time cannot create two instances.
     */
    public static synchronized Fragment getInstance() {
        if (instance == null) {
            instance = new ScheduleFragment();
        }
        return instance;
    }

    /**
     * Refresh list with updated visit data
     */
    public static void refreshList(ScheduleFragment act) {
        // Reloads from the local table on the calling thread; no server request is made.
        act.loadMeetings();
    }

    /**
     * Ask to remove a scheduled visit
     *
     * @param status—status of the visit
     * @param sid    - schedule id to delete
     * @param hid    - host id
     */
    public static void removeVisit(ScheduleFragment act, String status, String sid, String hid, String batchId) {
        // Only shows the confirmation; the delete happens in confirmAction's YES handler.
        act.confirmAction(status, sid, hid, batchId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu must contain R.id.msearch with a SearchView action view, or the cast or the
        // listener call fails.
        inflater.inflate(R.menu.notif_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.msearch);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s != null) {
                    // An empty query, or an empty visits list, reloads the full table instead of
                    // filtering it.
                    if (visits.size() > 0 && s.length() > 0) {

                        // Matching is a case-insensitive substring test on txid, name, address and
                        // sid, so "ab" matches a name "Abel"; each of these fields must be
                        // non-null, or toLowerCase throws.
                        final String query = s.toLowerCase();
                        ArrayList<ScheduledVisitItem> filterdata = new ArrayList<>();
                        filterdata.clear();
                        for (int i = 0; i < visits.size(); i++) {
                            if ((visits.get(i).txid.toLowerCase().contains(query)) ||
                                    (visits.get(i).name.toLowerCase().contains(query)) ||
                                    visits.get(i).address.toLowerCase().contains(query) ||
                                    (visits.get(i).sid.toLowerCase().contains(query))) {
                                filterdata.add(visits.get(i));
                            }
                        }
                        // When nothing matches, the adapter is not replaced, so the previous
                        // results stay on screen.
                        if (filterdata.size() > 0) {
                            // The new adapter gets the filtered list, while visits keeps every row
                            // for later queries.
                            adapter = new VisitAdapter(AppUtils.getInstance().hostMobile, getContext(), filterdata, AppUtils.getInstance().getTypeface(), new ResultCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    showMessage(ScheduleFragment.this, response);
                                }

                                @Override
                                public void onFailure(String error) {
                                }
                            });
                            visitorsList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        loadMeetings();
                    }
                }
                // Returning false leaves the SearchView to its default handling.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home does nothing here; refresh reloads from the local table only and does not sync with
        // the server.
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            case R.id.itemRefresh:
                loadMeetings();
                break;
        }
        // true reports every item as handled, including ids not listed in the switch.
        return true;
    }


    /**
     * Confirmation dialog for delete or cancel
     *
     * @param status—status of the visit
     * @param sid    - schedule id
     * @param hid    - host id
     * @param txId   - batch id
     */
    public final void confirmAction(final String status, final String sid, final String hid, final String txId) {

        // Built on getContext(), so the fragment must be attached when this is called.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle("Are you sure?");
        dialog.setMessage("Tap Yes for delete/cancel, NO for discard");
        // YES branches on status: any value other than "pending" or "completed" does nothing, and
        // a null status throws.
        dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                /*
                  Status = "pending" = delete on the server, then locally
                  Status = "completed" = delete locally only
                */
                if (status.equals("pending")) {
                    // Trigger API to delete the visit
                    Uri.Builder schedBuilder = app.core.AppUtils.baseUriBuilder();
                    // The delete goes to the same schedulesync.php endpoint as the sync, told
                    // apart by "type" set to "del" in the body.
                    schedBuilder.appendPath("schedulesync.php");
                    schedBuilder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getContext().getApplicationContext()));
                    schedBuilder.appendQueryParameter("src", "android");
                    String schedUrl = schedBuilder.build().toString();
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "del");
                        obj.put("sid", sid);
                        obj.put("hid", hid);
                        obj.put("keys", "");
                        obj.put("txid", txId);

                        // An empty sid skips the request and shows the error at once, before any
                        // progress dialog opens.
                        if (!sid.equals("")) {
                            // On every error path the loading dialog closes through
                            // ShowMessageTask; on success it closes on the UI thread only while
                            // the activity still exists.
                            AppUtils.getInstance().getProgressDialog().show();
                            HttpJsonClient schedRequest = new HttpJsonClient(schedUrl, obj.toString(), "POST", 10000, getContext());
                            schedRequest.send(new ResultCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONObject jobj = new JSONObject(response);
                                        if (jobj.getString("result").equals("success")) {
                                            // The local row is deleted by the sid in the server's
                                            // reply, not the one sent; row is the number of rows
                                            // removed.
                                            int row = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).deleteMeeting(jobj.getString("sid"));
                                            // When getActivity() is non-null, the UI thread calls
                                            // LoadingDialog.dismiss(), and reloads the list only when a
                                            // row was really deleted.
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (AppUtils.getInstance().getProgressDialog() != null) {
                                                            app.common.LoadingDialog.dismiss();
                                                        }
                                                        if (row > 0)
                                                            refreshList(ScheduleFragment.this);

                                                    }
                                                });
                                            }
                                        } else {
                                            // A reply that is not "success" leaves the local row
                                            // in place.
                                            showColoredMessage(ScheduleFragment.this, "Error in request, try again !", R.color.colorAccent);
                                        }
                                    } catch (Exception e) {
                                        showColoredMessage(ScheduleFragment.this, "Error in request, try again !", R.color.colorAccent);
                                    }
                                }

                                @Override
                                public void onFailure(String error) {
                                    showColoredMessage(ScheduleFragment.this, "Error in request, try again !", R.color.colorAccent);
                                }
                            });
                        } else {
                            showColoredMessage(ScheduleFragment.this, "Error in request, try again !", R.color.colorAccent);
                            return;
                        }
                    } catch (Exception e) {
                        showColoredMessage(ScheduleFragment.this, "Error in request, try again !", R.color.colorAccent);
                    }
                }
                // Completed visits are only removed locally
                if (status.equals("completed")) {
                    if (!sid.equals("")) {
                        // Deletes by the sid passed in and reloads only when at least one row was
                        // removed.
                        int row = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).deleteMeeting(sid);
                        if (row > 0) {
                            refreshList(ScheduleFragment.this);
                        }
                    } else {
                        showColoredMessage(ScheduleFragment.this, "Error in delete operation, try again !", R.color.colorAccent);
                        return;
                    }
                }
            }
        });
        // NO only closes the dialog and leaves the visit as it was.
        dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setIcon(R.drawable.ic_launcher);
        AlertDialog alert = dialog.create();
        alert.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the framework call onCreateOptionsMenu, which adds the search box and the refresh
        // item.
        setHasOptionsMenu(true);
    }

    /**
     * Loading data from database table
     */
    public final void loadMeetings() {
        // Every failure is swallowed, so a missing view or an unparsable dateTime leaves the list
        // as it was, with the loader still showing.
        try {
            loader.setVisibility(View.VISIBLE);
            // The row count decides between showing the list and showing the empty text.
            int row = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("meetings");
            if (row > 0) {
                emptyText.setVisibility(View.INVISIBLE);
                visitorsList.setVisibility(View.VISIBLE);
                // Cleared before refilling so repeated loads do not add the same rows twice.
                visits.clear();

                Cursor cursor = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableOrderedBy("meetings", "dateTime");
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String address = cursor.getString(cursor.getColumnIndex("address"));

                    long now = System.currentTimeMillis();
                    // dateTime holds epoch milliseconds as text; a value that does not parse as a
                    // long throws NumberFormatException and ends the load in the catch.
                    long milliseconds = Long.valueOf(cursor.getString(cursor.getColumnIndex("dateTime"))).longValue();
                    CharSequence dateTime = DateFormat.format("dd-MM-yyyy HH:mm", milliseconds);
                    // Time left until the visit; negative for visits already past.
                    long diff = milliseconds - now;

                    // A visit less than a minute ahead is labelled "Just now", for example one
                    // 30000 ms away.
                    if ((diff >= 0) && (diff < (60 * 1000))) {
                        dateTime = "Just now";
                    }
                    // More than a day ahead, a message naming the visitor and the formatted date
                    // goes to saveIfMissing, with the visit's milliseconds as text for its last
                    // argument.
                    if ((diff > (AlarmManager.INTERVAL_DAY))) {
                        AppUtils.getInstance().saveIfMissing(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()),
                                AppUtils.getInstance().buildJsonMessage("<strong>Scheduled visitor " + name + "</strong><small><br/>at " + dateTime + "</small>", "text", "", false, false, "1", "", "", ScheduleFragment.class.getName()), milliseconds + "");
                    } else if ((diff < (AlarmManager.INTERVAL_DAY)) && DateFormat.format("dd-MM-yyyy", milliseconds).equals(DateFormat.format("dd-MM-yyyy", now))) {
                        // Reached for any visit less than a day ahead that falls on today's date,
                        // past ones included, and it overwrites "Just now". For example, at 10:00
                        // a visit at 09:30 today shows "TODAY 09:30", so "Just now" survives only
                        // for a visit after midnight on the next day.
                        String d = DateFormat.format("HH:mm",
                                Long.valueOf(cursor.getString(cursor.getColumnIndex("dateTime"))).longValue()).toString();

                        dateTime = "TODAY " + d;
                        AppUtils.getInstance().saveIfMissing(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()),
                                AppUtils.getInstance().buildJsonMessage("<strong>Scheduled visitor " + name + "</strong><small><br/>Today at " + d + "</small>", "text", "", false, false, "1", "", "", ScheduleFragment.class.getName()), milliseconds + "");
                    }

                    // Only the label text goes into the item; the raw milliseconds are not kept.
                    String meetingDt = dateTime + "";
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String img = cursor.getString(cursor.getColumnIndex("img"));
                    String sid = cursor.getString(cursor.getColumnIndex("sid"));
                    String txId = cursor.getString(cursor.getColumnIndex("txid"));
                    visits.add(new ScheduledVisitItem(txId, name, address, meetingDt, img, sid, type, getContext()));
                }
                cursor.close();

                // When the loop added nothing, the previous adapter stays on the list.
                if (visits.size() > 0) {
                    adapter = new VisitAdapter(AppUtils.getInstance().hostMobile, getContext(), visits, AppUtils.getInstance().getTypeface(), new ResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            showMessage(ScheduleFragment.this, response);
                        }

                        @Override
                        public void onFailure(String error) {
                        }
                    });
                    visitorsList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // With an empty table the list is hidden and the hint text is shown instead.
                visitorsList.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Scheduled visits appear here, to schedule new visit tap on + button");
            }
            // Reached only when nothing above threw.
            loader.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.upcomming_schedule_layout, container, false);
        visitorsList = (RecyclerView) view.findViewById(R.id.schedule_visitorsList);
        // Tells the RecyclerView that changes in its content do not change its own size.
        visitorsList.setHasFixedSize(true);
        visitorsList.setLayoutManager(new LinearLayoutManager(getContext()));
        emptyText = (TextView) view.findViewById(R.id.upcomming_text);
        emptyText.setTypeface(AppUtils.getInstance().getTypeface());
        // visits is created here, so loadMeetings and the search listener rely on onCreateView
        // having run.
        visits = new ArrayList<>();
        loader = (ProgressBar) view.findViewById(R.id.loader);
        loader.setVisibility(View.INVISIBLE);

        // Sync scheduled visits from the server
        Uri.Builder schedBuilder = app.core.AppUtils.baseUriBuilder();
        schedBuilder.appendPath("schedulesync.php");
        schedBuilder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getContext().getApplicationContext()));
        schedBuilder.appendQueryParameter("src", "android");
        schedBuilder.appendQueryParameter("type", "sync");
        schedBuilder.appendQueryParameter("ver", "22154");
        // osver carries the device's SDK level.
        schedBuilder.appendQueryParameter("osver", android.os.Build.VERSION.SDK_INT + "");

        String schedUrl = schedBuilder.build().toString();
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "sync"); // call type
            // hostMobile is sent as the host id.
            obj.put("hid", AppUtils.getInstance().hostMobile); // host id
            // The JSON body goes with a GET. The handler writes the returned visits to the table
            // and then calls loadMeetings on the UI thread.
            HttpJsonClient schedRequest = new HttpJsonClient(schedUrl, obj.toString(), "GET", 8000, getContext().getApplicationContext());
            schedRequest.send(new VisitsResponseHandler(this));
        } catch (Exception e) {
        }

        // Failures while building the request are ignored. The list still comes from the table
        // when onResume() calls loadMeetings.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("SCHEDULED_VISIT_ACTION");
        iFilter.addAction("SCHEDULED_VISIT_REFRESH");
        // Without a context the receiver is not registered, but createProgress and loadMeetings
        // still run.
        if (getContext() != null) {
            // From Android 13 on, the receiver is registered with RECEIVER_NOT_EXPORTED, so other
            // apps' broadcasts do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(refreshReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(refreshReceiver, iFilter);
            }
        }

        // Creates the progress dialog for this context before confirmAction can show it.
        AppUtils.getInstance().createProgress(getContext());
        loadMeetings();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (refreshReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example when onResume had no context; the catch swallows it.
                getContext().unregisterReceiver(refreshReceiver);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // hide() only hides the dialog; any failure, such as no dialog having been created, is
            // ignored.
            AppUtils.getInstance().getProgressDialog().hide();
        } catch (Exception e) {
        }

    }

}
