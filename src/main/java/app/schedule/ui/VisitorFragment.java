/*
 * Shows the host's visitors from the local database in a RecyclerView, and drives that list from
 * the action bar, broadcasts, dialogs and a server sync. onCreateView sets the shared context
 * field and builds the views, then loadVisitors fills the visitors list and a new
 * VisitorListAdapter, whose row clicks come back as JSON to dispatchAction. syncVisitors posts to
 * the server, stores new visitors with their faces through saveFaceImage, and reloads the list,
 * while filterVisitors narrows the shown rows without changing visitors. refreshReceiver is
 * registered in onResume and unregistered in onStop, and the menu toggles the stored background
 * setting, clears data and starts a QR scan that onActivityResult handles.
 */
package app.schedule.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.core.HttpJsonClient;
import app.core.LogWriter;
import app.core.ResultCallback;
import app.core.VolleyManager;
import app.adapter.VisitorListAdapter;
import app.core.ui.AppUtils;
import app.core.ui.CardData;
import app.common.LoadingDialog;

import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import wyse.cis.visi.ProfileActivity;
import wyse.cis.visi.QrCaptureActivity;
import wyse.cis.visi.R;
import wyse.cis.visi.VisitorDetails;
import wyse.cis.visi.WebViewActivity;

/**
 * The fields are public. Helper objects such as EmptyTask, the dialog click listeners and
 * ContactSyncThread are built with this fragment as an argument, so changing a field's type or
 * meaning can reach past this class.
 */
public class VisitorFragment extends Fragment {

    /**
     * A new adapter replaces this one on each load, filter or clear. Each of them sends row clicks
     * to dispatchAction through its ResultCallback.
     */
    public VisitorListAdapter adapter;
    /**
     * The master list that loadVisitors clears and refills. filterVisitors copies matches into a
     * separate list, so this one keeps every row for the next search. It is created in
     * onCreateView, so it is null before the view exists.
     */
    public ArrayList<CardData> visitors;
    public RecyclerView visitorList;
    public TextView emptyMessage;
    public ProgressBar progressBar;
    public TextView testCallButton;
    /**
     * The application context, assigned in onCreateView. Permission checks, receiver registration,
     * database helpers and snackbar colours read it, so those paths need onCreateView to have run
     * first.
     */
    public Context context;
    public String pendingQuery = "";
    /**
     * The kiosk-address dialog built in onResume, kept in a field so that onPause can cancel it.
     */
    public Dialog dialog;
    public static VisitorFragment instance;
    /**
     * Built in onCreateOptionsMenu and attached again to the search view on every menu click.
     */
    public SearchView.OnQueryTextListener queryListener;
    public SearchView searchView = null;
    /**
     * Tag set on the QR login request in the Volley queue. Volley can cancel queued requests by
     * their tag.
     */
    public String qrRequestTag = "QR_REQUEST";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public VisitorFragment(){}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Writes a log entry through LogWriter, using the context that onCreateView stored.
        new LogWriter("500",context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu, menu);
        searchView = (SearchView) menu.findItem(R.id.msearch).getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (null != searchView && searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        if (null != searchView && searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Every text change filters the list. Submit is consumed and does nothing more, so
            // filtering happens only through onQueryTextChange.
            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    filterVisitors(newText);
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryListener);
        }
        try{
            //Adding menu dynamically
            if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("settings") > 0)
            {
                // Reads the newest settings row as JSON. An isbg value of false titles the item
                // STAY ONLINE and any other value GO AWAY, the same pair that the startBg toggle
                // sets. A missing key or bad JSON leaves the title from the menu resource, because
                // the exception is ignored.
                String settings_data;
                Cursor colCursor = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableDescending("settings");
                colCursor.moveToFirst();
                settings_data = colCursor.getString(colCursor.getColumnIndex("setting"));
                JSONObject obj = new JSONObject(settings_data);
                menu.findItem(R.id.startBg).setTitle(obj.getString("isbg").equals("false") ? "STAY ONLINE":"GO AWAY");
                colCursor.close();
            }
        }catch (Exception ignored){}
    }
    /**
     * On selecting action bar icons
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        item.getItemId();
        Intent intent = null;
        // The query listener is attached again on each menu click, before the switch picks the
        // action.
        if(null != searchView) {
            searchView.setOnQueryTextListener(queryListener);
        }
        switch (item.getItemId()) {
            case R.id.itemRefresh:
                // Reloads from the database. The snackbar shows at once and does not wait for the
                // view update that loadVisitors posts to the UI thread.
                loadVisitors();
                showSnackbar("Done",visitorList);
                break;
            case R.id.sync:
                // The sync runs once read storage permission is granted. On Android O and later, a
                // missing write permission is requested with code 1111, but the sync does not wait
                // for the answer. Passing false to syncVisitors shows the progress dialog and the
                // result message.
                if(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
                        }
                    }
                    syncVisitors("getvisitor", false);
                }else
                {
                    // Without read permission nothing syncs now; requestStoragePermission asks for
                    // it with code 8989.
                    requestStoragePermission();
                }
                break;
            case R.id.msearch:
                break;
            case R.id.profileset:
                // Opens the profile screen with the host name, mobile and company taken from
                // AppUtils, then plays the slide animation when an activity is attached.
                intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("hostName", AppUtils.getInstance().hostName);
                intent.putExtra("hostMobile", AppUtils.getInstance().hostMobile);
                intent.putExtra("hostCompany", AppUtils.getInstance().hostCompany);
                startActivity(intent);
                if(null != getActivity())
                    getActivity().overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
                break;
            case R.id.itemclear:
                // Confirmation dialog for deleting every stored visitor. NO closes it without
                // further action.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle("Confirm clear visitor data");
                dialogBuilder.setMessage("Are you sure? It will clear all visitors data, we recommend not to clear data unless needed.");
                dialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The table is cleared first. The in-memory list is emptied and given a
                        // new adapter only when the row count confirms zero, so the screen matches
                        // the table.
                        AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).deleteVisitors();
                        if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("visitor") == 0) {
                            if(null != visitors ) {
                                visitors.clear();
                            }
                            adapter = new VisitorListAdapter(context, visitors, new ResultCallback() {
                                @Override
                                public void onSuccess(String clickInfo) {
                                    dispatchAction(clickInfo);
                                }
                                @Override
                                public void onFailure(String error) {}
                            });
                            visitorList.setAdapter(adapter);
                        }
                        if(null != adapter)
                            adapter.notifyDataSetChanged();
                        // With no rows the list view is hidden, and the empty-state text and
                        // test-call button are shown in its place.
                        if(visitors.size() == 0)
                            visitorList.setVisibility(View.INVISIBLE);
                        showSnackbar("Hmm, Cleared !",visitorList);
                        emptyMessage.setVisibility(View.VISIBLE);
                        testCallButton.setVisibility(View.VISIBLE);
                    }
                });
                dialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {}
                    });
                }
                dialogBuilder.setIcon(R.drawable.ic_launcher);
                final AlertDialog alert = dialogBuilder.create();
                // This icon replaces the one set on the builder above.
                alert.setIcon(R.drawable.dicon);
                alert.show();
                break;
            case R.id.startBg:
                // Toggles the isbg flag in the settings table and keeps the item title in step
                // with it.
                JSONObject settingsObj = new JSONObject();
                // With no settings row yet, a default row is written with isbg false. The first
                // tap therefore only creates settings and shows STAY ONLINE, and no RUNBG
                // broadcast is sent.
                if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("settings") == 0) {
                    try{
                        settingsObj.put("isbg", "false");
                        settingsObj.put("isVsync", "false");
                        settingsObj.put("utype", "normal");
                        String hostIP = "";
                        try {
                            // Resolves the host name to an address for the ip key. If the lookup
                            // throws, an empty string is stored.
                            InetAddress ip = InetAddress.getByName(app.core.AppUtils.host);
                            hostIP = ip.getHostAddress();
                        }catch (Exception ignored){}
                        settingsObj.put("ip", hostIP);
                        settingsObj.put("port", "5002");
                        settingsObj.put("dns", app.core.AppUtils.host);
                        settingsObj.put("urltype", "http");
                        // The row goes in with the current time in milliseconds, as a string, as
                        // its second value.
                        AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).insertSetting(settingsObj.toString(), ""+System.currentTimeMillis());
                        item.setTitle("STAY ONLINE");
                    }catch (Exception ignored){}
                }else{
                    // The broadcast carries the new isbg value in its status extra for receivers
                    // of the RUNBG action.
                    Intent mintent = new Intent("RUNBG");
                    Cursor colCursor = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableDescending("settings");
                    try{
                        colCursor.moveToFirst();
                        String settings_data = colCursor.getString(colCursor.getColumnIndex("setting"));
                        JSONObject obj = new JSONObject(settings_data);
                        // The flags below are put into the stored row, so its other keys stay.
                        settingsObj = obj;
                        // isbg true becomes false with the title STAY ONLINE; any other value
                        // becomes true with the title GO AWAY. Both paths reset isVsync to false
                        // and utype to normal, then write the whole JSON back to the settings row
                        // whose id is 1.
                        if(obj.getString("isbg").equals("true"))
                        {
                            settingsObj.put("isbg", "false");
                            settingsObj.put("isVsync", "false");
                            settingsObj.put("utype", "normal");
                            AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).updateRecord("settings", "1", "id", "setting", settingsObj.toString());
                            item.setTitle("STAY ONLINE");
                            mintent.putExtra("status", "false");
                        }else{
                            settingsObj.put("isbg", "true");
                            settingsObj.put("isVsync", "false");
                            settingsObj.put("utype", "normal");
                            AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).updateRecord("settings", "1", "id", "setting", settingsObj.toString());
                            item.setTitle("GO AWAY");
                            mintent.putExtra("status", "true");
                        }
                        colCursor.close();
                        //Notify receivers of the change
                        mintent.putExtra("type", "");
                        // The broadcast goes out only after the read and update succeed. On an
                        // exception the context class name and message are logged, and no
                        // broadcast is sent.
                        context.sendBroadcast(mintent);
                    }catch (Exception e){
                        new LogWriter(context.getClass().getName() + "," +e.getMessage(),context);
                    }
                }
                break;
            case R.id.feedback:
                try {
                    // Opens a mail composer with a fixed recipient, subject and body. Without a
                    // mail app, startActivity throws and a snackbar reports it.
                    Intent emintent = new Intent(Intent.ACTION_VIEW);
                    emintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    emintent.setData(Uri.parse("mailto:" + "support@company.example" + "?subject=" + "VisiApp feedback" + "&body=" + "Dear Support Team, "));
                    startActivity(emintent);
                }catch (Exception ex){
                    ex.printStackTrace();
                    AppUtils.getInstance().showSnackbar("No email app found",getView(),getContext().getApplicationContext());
                }
                break;
            case R.id.faq:
                // Opens the help page in WebViewActivity with the title FAQ.
                intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("url","https://help.example/help");
                intent.putExtra("title", "FAQ");
                startActivity(intent);
                break;
            case R.id.visiappweb:
                // The integrator builds the scanner intent from these options and starts it from
                // this fragment.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
                // QrCaptureActivity is the scan screen. The orientation lock, beep and prompt text
                // go to it as extras.
                integrator.setCaptureActivity(QrCaptureActivity.class);
                integrator.addExtra("SCAN_ORIENTATION_LOCKED", true);
                integrator.addExtra("BEEP_ENABLED", true);
                integrator.addExtra("PROMPT_MESSAGE", "Keep close distance while scaning");
                // TIMEOUT is a Long (30000L), so it is sent as a long extra. Written as 30000
                // it would be sent as an Integer.
                integrator.addExtra("TIMEOUT", 30000L);
                // Request code 49374 (IntentIntegrator.REQUEST_CODE) must match the check in the
                // result handler; otherwise the scan result goes straight to the superclass.
                integrator.initiateScan();
                break;
            default:
                // Items not handled here go to the superclass and report false, so normal menu
                // processing carries on elsewhere.
                super.onOptionsItemSelected(item);
                return false;
        }

        // Each handled item returns true, which ends menu processing for that click.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(null != intent)
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            String data = scanResult.getContents();
            // A cancelled or empty scan has no contents and only shows a toast.
            if (data == null) {
                Toast.makeText(getContext().getApplicationContext(), "Missed it, try again !",Toast.LENGTH_SHORT).show();
            } else if (data.split(",").length > 0) {
                String type = data.split(",")[0];
                switch (type) {
                    // Field l sends a login request. The query carries the host mobile, app type,
                    // device id and the field itself as cmd. The JSON body carries the stored
                    // security_code and the whole scanned text, so a scan of l,abc sends cmd l and
                    // data l,abc.
                    case "l":
                        Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                        builder.appendPath("qrlogin.php");
                        builder.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
                        builder.appendQueryParameter("apptype",AppUtils.getInstance().appType);
                        builder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getContext()));
                        builder.appendQueryParameter("cmd", data.split(",")[0]);
                        String URL_LOGIN = builder.build().toString();
                        String qrData = scanResult.getContents();
                        final String securityCode = AppUtils.getInstance().prefs.getString("security_code", "");
                        try {
                            JSONObject jsons = new JSONObject();
                            //Send request
                            jsons.put("code", securityCode);
                            jsons.put("data", qrData);
                            // Volley posts the JSON body. Success and error go to listener objects
                            // built with this fragment. If building the request throws, the
                            // exception is ignored, so nothing is sent and nothing is shown.
                            Request<?> jr = new JsonObjectRequest(URL_LOGIN,
                                    jsons,
                                    new LoginSuccessListener(this),
                                    new LoginErrorListener(this));
                            // Adding request to request queue
                            jr.setShouldCache(false);
                            // The response is not cached, and server errors are retried under the
                            // request's retry policy.
                            jr.setShouldRetryServerErrors(true);
                            jr.setTag(qrRequestTag);
                            VolleyManager.getInstance(getContext().getApplicationContext()).getRequestQueue().add(jr);
                        }catch (Exception ex){}
                        break;
                    default:
                        String scanned = scanResult.getContents();
                        Intent webIntent;
                        if(scanned.contains("https://") || scanned.contains("http://")) {
                            webIntent = new Intent(getContext(), WebViewActivity.class);
                            webIntent.putExtra("url",scanned);
                        }else {
                            webIntent = new Intent(getContext(), WebViewActivity.class);
                            webIntent.putExtra("url","");
                            webIntent.putExtra("data",scanned);
                        }
                        webIntent.putExtra("isProgress",true);
                        webIntent.putExtra("title", "VisiApp");
                        startActivity(webIntent);
                        break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        // Runs each time the fragment comes back to the foreground, so this registration pairs
        // with the unregister in onStop.
        super.onResume();
        // The receiver is registered on the application context held in context, for the REFRESH
        // and SORT_LIST actions.
        IntentFilter filter = new IntentFilter(); // Intent filter for our actions
        filter.addAction("REFRESH");
        filter.addAction("SORT_LIST");
        context.registerReceiver(refreshReceiver, filter);
        //Progress
        AppUtils.getInstance().createProgress(getContext());
        //Show dialog if kiosk address is missing
        if (null != AppUtils.getInstance().prefs && AppUtils.getInstance().prefs.getString("kioskid", "").equals("")) {
            // This local context is the fragment's own context, which the dialog is built on. It
            // shadows the application-context field inside this block.
            final Context context = getContext();
            // The dialog cannot be closed by back or an outside touch. Only SET NOW, handled by
            // KioskSettingsClickListener, leads on. A later onResume with the key still empty
            // builds the dialog again.
            dialog = new Dialog(context);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.custom_dialog_layout);
            TextView alertText = (TextView) dialog.findViewById(R.id.alerttext);
            final TextView yourmessage = (TextView) dialog.findViewById(R.id.yourmessage);
            Button btnOk = (Button) dialog.findViewById(R.id.allowBtn);
            Button btnConfirm = (Button) dialog.findViewById(R.id.denyBtn);
            alertText.setTypeface(AppUtils.getInstance().getTypeface());
            yourmessage.setTypeface(AppUtils.getInstance().getTypeface());
            btnOk.setTypeface(AppUtils.getInstance().getTypeface());
            btnConfirm.setTypeface(AppUtils.getInstance().getTypeface());
            String title = "Kiosk address is missing !";
            alertText.setText(title);
            yourmessage.setText("Update correct kiosk address  to proceed.");
            btnConfirm.setText("SET NOW");
            // The allow button is blanked and hidden, and its click does nothing, so the dialog
            // has a single working button.
            btnOk.setText("");
            btnOk.setVisibility(View.INVISIBLE);
            //Hidden button
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            //Set kiosk address
            btnConfirm.setOnClickListener(new KioskSettingsClickListener(this));
            dialog.show();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        try{
            // Unregisters only while attached to an activity. Errors, such as unregistering a
            // receiver that is not registered, are ignored.
            if(null != refreshReceiver && getActivity() != null)
           context.unregisterReceiver(refreshReceiver);
        }catch (Exception ignored){}
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Hides and cancels the shared progress dialog, then cancels the kiosk dialog, so
            // neither stays open over the paused screen. Exceptions are ignored.
            if(AppUtils.getInstance().getProgressDialog() != null){
                AppUtils.getInstance().getProgressDialog().hide();
                AppUtils.getInstance().getProgressDialog().cancel();
            }
            if(dialog != null){
                dialog.cancel();
            }
        }catch (Exception ignored){}
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list views, schedules the first load, runs the contact, photo, country and
        // account checks, then starts or defers the sync. Each path returns the same root view.
        View rootView = inflater.inflate(R.layout.activity_visitor, container, false);
        visitorList = (RecyclerView) rootView.findViewById(R.id.visitor_listView);
        // Fixed size lets RecyclerView skip remeasuring itself when the adapter content changes.
        visitorList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        visitorList.setLayoutManager(layoutManager);
        emptyMessage = (TextView) rootView.findViewById(R.id.visitorBckMsg);
        emptyMessage.setTypeface(AppUtils.getInstance().getTypeface());
        testCallButton = (TextView) rootView.findViewById(R.id.testcallBtn);
        testCallButton.setTypeface(AppUtils.getInstance().getTypeface());
        // The list exists before any load, and loadVisitors clears and refills this same instance.
        visitors = new ArrayList<>();
        progressBar = (ProgressBar)rootView.findViewById(R.id.loader);
        //Load visitor from local database
        if (getContext() != null) {
            // The application context is kept for later permission checks, receiver registration
            // and database calls.
            context = getContext().getApplicationContext();
        }
       // When stored rows exist, showLoading runs and the empty text and test-call button are
       // hidden at once. Otherwise both are shown until loadVisitors decides.
       if (AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("visitor") > 0) {
            showLoading();
            emptyMessage.setVisibility(View.INVISIBLE);
            testCallButton.setVisibility(View.INVISIBLE);
        }else
       {
            emptyMessage.setVisibility(View.VISIBLE);
            testCallButton.setVisibility(View.VISIBLE);
        }
        testCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.getInstance().fadeInOut(v);
                // The test-call button opens showTestCallDialog when read permission is granted;
                // on Android O and later it also asks for write permission with code 1111 without
                // waiting. Without read permission it only requests it.
                if(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
                        }
                    }
                    showTestCallDialog();
                }else
                {
                    requestStoragePermission();
                }
            }
        });
       progressBar.setVisibility(View.VISIBLE);
       // The first load waits 500 ms on a Handler for the current thread's looper, with the
       // spinner shown in the meantime. It therefore runs after onCreateView has returned the
       // view.
       new Handler().postDelayed(new Runnable(){
           public void run(){
               loadVisitors();
               progressBar.setVisibility(View.INVISIBLE);
           }
       }, 500);
        // The photo prompt appears when no image is stored under the md5 of hostMobile. Errors in
        // these steps, the contact check included, are ignored.
        try{
            // Starts the contact sync or a permission prompt before the photo check.
            checkContactPermission();
            final String public_id = AppUtils.getInstance().md5(AppUtils.getInstance().hostMobile);
            if(app.core.AppUtils.loadCachedBitmap(getContext().getApplicationContext(), public_id) == null){
                showProfilePhotoDialog();
            }
            //Default country when none is stored
            if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("user_country") == 0)
            {
                // When the table is empty, IN with calling code 91 becomes the stored country, and
                // both values go to logF and logE.
                AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).insertUserCountry("IN","91");
                AppUtils.getInstance().logF("IN");
                AppUtils.getInstance().logE("91");
            }
        }catch (Exception ignored){}
        //Leave when the stored account status is true
        if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("account") > 0) {
            String accountStatus = "";
            // Reads the newest account row. When its status equals true, ignoring case, the
            // receiver is unregistered, the blocked screen opens and the activity finishes.
            Cursor cursor = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableDescending("account");
            if (cursor.moveToFirst()) {
                accountStatus = cursor.getString(cursor.getColumnIndex("status"));
                cursor.close();
                if (accountStatus.equalsIgnoreCase("true")) {
                    try {
                        if (null != refreshReceiver && context != null)
                            context.unregisterReceiver(refreshReceiver);
                    } catch (Exception e) {
                    }
                    new app.core.AppUtils().redirectToBlocked(getActivity());
                    if(getActivity() != null)
                        getActivity().finish();
                }
            }
        }
        //Sync visitors, or first ask to ignore battery optimizations
        boolean onceMore = false;
        if(getActivity().getIntent() != null){
            // An issync extra of true syncs at once in quiet mode, where true hides the progress
            // dialog and the result message, then returns. Without read permission it requests it
            // and skips the sync.
            if(getActivity().getIntent().getBooleanExtra("issync",false)){
                onceMore = true;
                if(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                    syncVisitors("getvisitor", true);
                    return rootView;
                }else{
                    requestStoragePermission();
                }
            }else {
                try{
                   PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                   // On Android M and later, an app that is not exempt from battery optimizations
                   // starts the system request screen for its package, and onceMore skips the sync
                   // on this launch.
                   if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())){
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String packageName = context.getPackageName();

                    if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    startActivity(intent);
                    // show the prompt for white list
                    onceMore = true;
                }
                }catch (Exception ignored){}
                // When no prompt was shown, or on older versions, the quiet sync runs if read
                // permission is granted. Otherwise read permission is requested.
                if (!onceMore) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        syncVisitors("getvisitor", true);
                        return rootView;
                    }
                    requestStoragePermission();
                }
            }
        }
        return rootView;
    }
    // Reloads or filters the visitor list on broadcast
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // REFRESH repeats the delayed reload from onCreateView. SORT_LIST copies its text
            // extra into the search field and filters by it. A missing extra passes null, which
            // filterVisitors ignores.
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("REFRESH")) {
                    progressBar.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable(){
                        public void run(){
                            loadVisitors();
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }, 500);
                }
                if (action.equals("SORT_LIST")) {
                    if(null != searchView) {
                        // The search text field is found by resolving the platform id name
                        // search_src_text. If it is not found, only the list is filtered.
                        EditText searchEditText = (EditText) searchView.findViewById(searchView.getContext().getResources()
                                .getIdentifier("android:id/search_src_text", null, null));
                        if (null != searchEditText) {
                            searchEditText.setText(intent.getStringExtra("text"));
                        }
                    }
                    filterVisitors(intent.getStringExtra("text"));
                }
            }
        }
    };
    /**
     * Posted to the UI thread so network callbacks can call it directly. The progress dialog of a
     * sync is closed before the message shows.
     */
    private void showMessage(final String text) {
        // Needs an attached activity, since the runnable is posted through getActivity.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                LoadingDialog.dismiss();
                Toast.makeText(getContext().getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
    public final void showSnackbar(String message, View v){
        // Short snackbar on the given view with the primary colour as its background.
        Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(),R.color.colorPrimary));
        snackbar.show();
    }
    /**
     * Posts the host's mobile and device id to syncvisitors.php and merges the returned visitors
     * into the local table. showMessage true runs quietly, with no progress dialog and no count or
     * parse-error message; false shows both. A failure reported to onFailure is shown in either
     * mode.
     */
    public final void syncVisitors(final String type, final boolean showMessage){
        try{
            JSONObject requestBody = new JSONObject();
            requestBody.put("mobile", AppUtils.getInstance().hostMobile);
            requestBody.put("uuid", AppUtils.getInstance().getAndroidId(context.getApplicationContext()));
            // Fixed request fields: ver, l, and stype set from type. Each caller in this class
            // passes getvisitor as type.
            requestBody.put("ver", 22154);
            requestBody.put("stype", type);
            requestBody.put("l", 50);
            // In visible mode the shared progress dialog is shown on the UI thread before the
            // request starts.
            if(!showMessage && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (AppUtils.getInstance().getProgressDialog() != null) {
                                AppUtils.getInstance().getProgressDialog().show();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
            // TIME_OUT of 10000 goes to HttpJsonClient. The URL carries an empty v query
            // parameter.
            int TIME_OUT = 10000;
            Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
            builder.appendPath("syncvisitors.php");
            builder.appendQueryParameter("v", "");
            String URL = builder.build().toString();
            new HttpJsonClient(URL, requestBody.toString(),"POST",TIME_OUT,getContext().getApplicationContext()).send(new ResultCallback() {
                @Override
                public void onSuccess(String data) {
                    try {
                        // The body must be a JSON array of visitor objects. A missing key in any
                        // object throws and ends the loop; in visible mode the exception message
                        // is shown. Rows stored before the throw stay stored.
                        JSONArray responsArray = new JSONArray(data);
                        int taskStatus = 0;
                        for(int i=0; i<responsArray.length(); i++)
                        {
                            JSONObject responseData = responsArray.getJSONObject(i);
                            String name = responseData.getString("name");
                            String company = responseData.getString("company");
                            String mobile = responseData.getString("mobile");
                            String face = responseData.getString("face");
                            String action = responseData.getString("action");
                            String qr_token = responseData.getString("visitormsg");
                            try {
                                // A non-empty visitormsg is base64-decoded. If decoding throws,
                                // the raw text is kept.
                                qr_token = !qr_token.equals("") ? String.format("%s", app.core.AppUtils.base64Decode(qr_token)) : "";
                            } catch (Exception e) {
                                qr_token = String.format("%s", responseData.getString("visitormsg"));
                            }
                            responseData.getString("vtype");
                            String lock_id = responseData.getString("visitorkey");
                            String exit_code = responseData.getString("exitcode");
                            String time = responseData.getString("dateTime");
                            //Visit state stored with the visitor
                            int visit;
                            // Matching ignores case: reject gives 0, allow gives 3, receive gives
                            // 1, and any other action gives 1. For example Allow stores 3 and
                            // pending stores 1.
                            if(action.equalsIgnoreCase("reject"))
                                visit = 0;
                            else
                                visit = 1;
                            if(action.equalsIgnoreCase("allow")) {
                                visit = 3;
                            }
                            if(action.equalsIgnoreCase("receive")) {
                                visit = 1;
                            }
                            //Check previous visitor
                            if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("visitor") >0) {
                                // A visitorkey already in the table only gets its exit code
                                // updated and is not counted. A new key saves the face and inserts
                                // a row, and taskStatus counts these inserts.
                                Cursor pCursor = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).getVisitorsByKey(lock_id);
                                if (pCursor.getCount() == 0) {
                                    String savedFace = saveFaceImage(face, lock_id);
                                    taskStatus++;
                                    AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).insertVisitor(name, company, mobile, savedFace, visit, qr_token, lock_id, exit_code, "" + time, action);
                                } else {
                                    AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).updateVisitorExitCode(lock_id, exit_code);
                                }
                            }else{
                                // With an empty table, every entry is inserted without the key
                                // lookup.
                                String savedFace = saveFaceImage(face, lock_id);
                                taskStatus++;
                                AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).insertVisitor(name, company, mobile, savedFace, visit, qr_token, lock_id, exit_code, "" + time, action);
                            }
                        }
                        // Visible mode reports the count. Three entries with one new key give 1
                        // visitors updated and a reload; no new keys give the nothing-to-update
                        // text and no reload.
                        if(!showMessage) {
                            String response;
                            if (taskStatus == 0) {
                                response = "Sync completed, nothing to update.";
                            } else {
                                loadVisitors();
                                response = "" + taskStatus + " visitors updated";
                            }
                            showMessage(response);
                        }
                    }catch (Exception exception){
                        if(!showMessage) {
                            showMessage(exception.getLocalizedMessage());
                        }
                    }
                }
                @Override
                public void onFailure(String error) {
                    showMessage(error);
                }
            });
        }catch (Exception ignored){
            // If building the request throws, visible mode hides the progress dialog on the UI
            // thread; quiet mode shows nothing.
            if(!showMessage && getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (AppUtils.getInstance().getProgressDialog() != null)
                                AppUtils.getInstance().getProgressDialog().hide();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }
    /**
     * Execute filtering on list
     * @param filterQ
     */
    public final void filterVisitors(final String filterQ){
            // A null list or a null query does nothing. An empty query or an empty list reloads
            // the full list from the database. Otherwise a row matches when its title, subtitle or
            // timeStamp contains the query, ignoring case, so "GATE" matches the subtitle "Main
            // Gate". When nothing matches, the adapter is kept and the previous rows stay on
            // screen. The filtered adapter uses its own list, so visitors still holds every row.
            try {
                if (null == visitors ||  filterQ == null)
                    return;
                if( visitors.size() > 0 && filterQ.length() > 0) {
                    final ArrayList<CardData> filteredData = new ArrayList<>();
                    final String filter = filterQ.toLowerCase();
                    filteredData.clear();
                    for (CardData visitor : visitors) {
                        if (visitor.title.toLowerCase().contains(filter)
                                || visitor.subtitle.toLowerCase().contains(filter)
                                || visitor.timeStamp.toLowerCase().contains(filter)) {
                            filteredData.add(visitor);
                        }
                    }
                    if(filteredData.size() > 0) {
                        adapter = new VisitorListAdapter(context, filteredData,new ResultCallback() {
                            @Override
                            public void onSuccess(String clickInfo) {
                                dispatchAction(clickInfo);
                            }
                            @Override
                            public void onFailure(String error) {}
                        });
                        visitorList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    // showLoading runs after every non-empty filter, whether or not anything
                    // matched.
                    showLoading();
                }else{
                    // Clearing the search restores all rows through this reload from the database.
                    loadVisitors();
                }
            } catch (Exception ex) {
                new LogWriter(context.getClass().getName() + "," +ex.getMessage(),context);
            }
    }
    /**
     * Does nothing without getContext(). NOT NOW only closes the dialog. UPDATE opens the profile screen
     * with the host name, mobile and company extras.
     */
    public final void showProfilePhotoDialog(){
        if(getContext() == null)
            return;
        /*Code for storage permission before saving visitor face*/
        if(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE},1111);
        }
        //Ask for a profile photo
        final Dialog dialog = new Dialog(getContext());
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Reuses the shared two-button layout. Here allowBtn is UPDATE and denyBtn is NOT NOW,
        // shown in grey.
        dialog.setContentView(R.layout.custom_dialog_layout);
        TextView alertText = (TextView) dialog.findViewById(R.id.alerttext);
        TextView yourmessage = (TextView) dialog.findViewById(R.id.yourmessage);
        Button btnOk = (Button) dialog.findViewById(R.id.allowBtn);
        Button btnConfirm = (Button) dialog.findViewById(R.id.denyBtn);
        alertText.setTypeface(AppUtils.getInstance().getTypeface());
        yourmessage.setTypeface(AppUtils.getInstance().getTypeface());
        btnOk.setTypeface(AppUtils.getInstance().getTypeface());
        btnConfirm.setTypeface(AppUtils.getInstance().getTypeface());
        String title = "Profile photo";
        alertText.setText(title);
        yourmessage.setText("Dear "+AppUtils.getInstance().hostName + ", visitors will not able to contact you, unless you update profile photo. Tap on UPDATE to proceed.");
        btnConfirm.setText("NOT NOW");
        btnOk.setText("UPDATE");
        btnConfirm.setTextColor(context.getResources().getColor(R.color.gray));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();
                try {
                    //Complete profile first
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("hostName", AppUtils.getInstance().hostName);
                    intent.putExtra("hostMobile", AppUtils.getInstance().hostMobile);
                    intent.putExtra("hostCompany", AppUtils.getInstance().hostCompany);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        dialog.show();
    }
    public final void checkContactPermission(){
        // With contacts permission, a ContactSyncThread starts. Without it but with read storage
        // permission on Android M and later, a dialog appears only when the system says a
        // rationale should be shown. Without storage permission on M and later, storage is
        // requested with code 8989. Storage granted with no rationale shows nothing.
        int storagePermission = ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE);
        int contactsPermission = ContextCompat.checkSelfPermission(context,Manifest.permission.READ_CONTACTS);
        if(contactsPermission == PackageManager.PERMISSION_GRANTED){
            // The thread gets this fragment and runs apart from the UI thread at normal priority.
            Thread contactSyncThread = new ContactSyncThread(this);
            contactSyncThread.setPriority(Thread.NORM_PRIORITY);
            contactSyncThread.start();
        }else if(storagePermission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean showRationale = false;
                if(getActivity() != null)
                    showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS);
                if (showRationale) {
                    //Show dialog
                    final Dialog dialog = new Dialog(getContext());
                    dialog.setCancelable(false);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // In this dialog allowBtn reads DENY and only closes it, while denyBtn reads
                    // ALLOW and goes to ContactsPermissionClickListener together with the dialog.
                    dialog.setContentView(R.layout.custom_dialog_layout);
                    final TextView alertText = (TextView) dialog.findViewById(R.id.alerttext);
                    final TextView yourmessage = (TextView) dialog.findViewById(R.id.yourmessage);
                    Button btnOk = (Button) dialog.findViewById(R.id.allowBtn);
                    Button btnConfirm = (Button) dialog.findViewById(R.id.denyBtn);
                    alertText.setTypeface(AppUtils.getInstance().getTypeface());
                    yourmessage.setTypeface(AppUtils.getInstance().getTypeface());
                    btnOk.setTypeface(AppUtils.getInstance().getTypeface());
                    btnConfirm.setTypeface(AppUtils.getInstance().getTypeface());
                    String title = "Engage, Communicate and Collaborate !";
                    alertText.setText(title);
                    yourmessage.setText("Let's collaborate for better security, allow VisiApp to validate new visitor against your contact book. Tap on ALLOW to proceed.");
                    btnConfirm.setText("ALLOW");
                    btnOk.setText("DENY");
                    btnOk.setTextColor(context.getResources().getColor(R.color.gray));
                    try {
                        btnOk.setTextColor(getResources().getColor(R.color.gray));
                    }catch (Exception ex){

                    }
                    //Deny
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    });
                    //Allow
                    btnConfirm.setOnClickListener(new ContactsPermissionClickListener(this, dialog));
                    dialog.show();
                }
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 8989);
        }
    }
    public final void showTestCallDialog(){
        // The dialog depends on the device. When isKnownOemDevice reports true, the buttons are
        // VIEW SETTINGS and TEST CALL, both handled by listeners given the dialog. Otherwise the
        // buttons are TEST VISITOR, which sends a test call request, and NOT NOW.
        if(app.core.AppUtils.isKnownOemDevice()) {
            // The upper-cased manufacturer goes to AppSettingsClickListener. An empty value shows
            // no dialog at all.
            String manufacturer = Build.MANUFACTURER.toUpperCase();
            if (!manufacturer.equals("")) {
                final Context context = getContext();
                final Dialog dialog = new Dialog(context);
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.custom_dialog_layout);
                TextView alertText = (TextView) dialog.findViewById(R.id.alerttext);
                final TextView yourmessage = (TextView) dialog.findViewById(R.id.yourmessage);
                Button btnOk = (Button) dialog.findViewById(R.id.allowBtn);
                Button btnConfirm = (Button) dialog.findViewById(R.id.denyBtn);
                alertText.setTypeface(AppUtils.getInstance().getTypeface());
                yourmessage.setTypeface(AppUtils.getInstance().getTypeface());
                btnOk.setTypeface(AppUtils.getInstance().getTypeface());
                btnConfirm.setTypeface(AppUtils.getInstance().getTypeface());
                String title = "You need to do some additional settings.";
                alertText.setText(title);
                yourmessage.setText("Tap on VIEW SETTINGS to proceed");
                btnConfirm.setText("VIEW SETTINGS");
                btnOk.setText("TEST CALL");
                btnOk.setOnClickListener(new DemoVisitorDialogListener(this, dialog, context));
                btnConfirm.setOnClickListener(new AppSettingsClickListener(this, dialog, manufacturer));
                dialog.show();
            }
        }else{
            //Show dialog
            final Dialog dialog = new Dialog(getContext());
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.custom_dialog_layout);
            final TextView alertText = (TextView) dialog.findViewById(R.id.alerttext);
            final TextView yourmessage = (TextView) dialog.findViewById(R.id.yourmessage);
            Button btnOk = (Button) dialog.findViewById(R.id.allowBtn);
            Button btnConfirm = (Button) dialog.findViewById(R.id.denyBtn);
            alertText.setTypeface(AppUtils.getInstance().getTypeface());
            yourmessage.setTypeface(AppUtils.getInstance().getTypeface());
            btnOk.setTypeface(AppUtils.getInstance().getTypeface());
            btnConfirm.setTypeface(AppUtils.getInstance().getTypeface());
            String title = "All set, get demo visitor now";
            String message = "Yes ! You are ready to meet your first visitor, tap on TEST VISITOR to get test call";
            alertText.setText(title);
            yourmessage.setText(message);
            btnConfirm.setText("NOT NOW");
            btnOk.setText("TEST VISITOR");
            btnConfirm.setTextColor(context.getResources().getColor(R.color.gray));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    try {
                        //Make test visitor call
                        if (context != null) {
                            // The host id is read again from the settings preferences before the
                            // request. With no stored USER_MOBILE it becomes an empty string.
                            SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                            app.core.AppUtils.hostId = pref.getString("USER_MOBILE", "");
                        }
                        Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                        builder.appendPath("testcall.php");
                        String URL = builder.build().toString();
                        JSONObject jsonBody = new JSONObject();
                        jsonBody.put("hostid", app.core.AppUtils.hostId);
                        jsonBody.put("type", "testcall");
                        // A timeout of 8000 goes to HttpJsonClient. A result of success marks
                        // testcall false for the host in the local table and hides the test button
                        // on the UI thread; an unparsable body also hides it. A reported failure
                        // with a message shows the button again, and any other result leaves it as
                        // it is.
                        new HttpJsonClient(URL, jsonBody.toString(),"POST",8000,getContext().getApplicationContext()).send(new ResultCallback() {
                            @Override
                            public void onSuccess(String data) {
                                try{
                                    if(data != null) {
                                        JSONObject responseObject = new JSONObject(data);
                                        String result = responseObject.getString("result");
                                        if(result.equals("success")) {
                                            //Update local database
                                            AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).updateUserValue(app.core.AppUtils.hostId, "testcall", "false");
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    testCallButton.setVisibility(View.INVISIBLE);
                                                }
                                            });
                                        }
                                    }
                                }catch (Exception e){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            testCallButton.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onFailure(String error) {
                                if(error != null){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            testCallButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
    public final void requestStoragePermission(){
        // Asks for read storage with code 8989 only when it is missing and the device runs Android
        // M or later. Below M nothing happens.
        if(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 8989);
            }
        }
    }

    /**
     * Saves the visitor face under the given name unless it is already saved
     * @param image ->encoded image
     * @param savedName ->filename
     * @return the saved name, or an empty string on failure
     */
    public final String saveFaceImage(final String image, final String savedName){
        // An empty image returns an empty name. If no cached file has this name, the base64 text
        // is decoded, trimmed and passed to downloadBitmap, and the bitmap is saved as a JPEG
        // under savedName; a cached name skips the download. A null image or any error returns an
        // empty string, which the sync then stores with the row.
        try {
            String path = "";
            if(image.equals("")){
                return path;
            }
            if (!app.core.AppUtils.hasCachedFile(context,savedName)){
                Bitmap bitmap = app.core.AppUtils.downloadBitmap(app.core.AppUtils.base64Decode(image).trim());
                app.core.AppUtils.saveJpeg(context,bitmap,savedName);
            }
            path = savedName;
            return path;
        }catch (Exception ignored){}
        return "";
    }

    /**
     * Handles row clicks from the adapter, sent as JSON whose type is CALL or SHOW. Other types,
     * and any JSON or database error, do nothing.
     */
    public final void dispatchAction(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            String type = jo.getString("type");

            switch (type) {
                case "CALL":
                    // CALL needs a non-empty phone. With CALL_PHONE granted, Android M and earlier
                    // place the call through ACTION_CALL with request code 888, and later versions
                    // start the intent from dialIntent. Without the permission it is requested
                    // through the activity with code 999, so the answer goes to the activity.
                    String phoneNo = jo.getString("phone");
                    if (!phoneNo.equals("")) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo));
                                startActivityForResult(callIntent, 888);
                            }else {
                                Intent callIntent = AppUtils.getInstance().dialIntent(phoneNo);
                                startActivity(callIntent);
                            }
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 999);
                        }
                    }
                    break;
                case "SHOW":
                    Intent intent = new Intent(context, VisitorDetails.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(jo.getString("mobile") == null){
                        Toast.makeText(context, "Error in visitor data", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The click JSON supplies mobile, index, which becomes the face extra, and id.
                    // Everything else comes from the visitor row with that id, and an empty mobile
                    // opens nothing.
                    String mobile = jo.getString("mobile").trim();
                    String face = jo.getString("index");
                    int id = -1;
                    if(jo.getString("id") != null)
                        id = Integer.valueOf(jo.getString("id"));
                    if(!mobile.equals("")){
                        //Fetch visitor data from database and move to visitor details activity with row number
                        if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("visitor") > 0) {
                            Cursor dCursor = null;
                            dCursor = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).getVisitorById(id);
                            dCursor.moveToFirst();
                            String name = dCursor.getString(dCursor.getColumnIndex("visitorName"));
                            String company = dCursor.getString(dCursor.getColumnIndex("visitorCompany"));
                            String action = dCursor.getString(dCursor.getColumnIndex("visitorAction"));
                            String qrMsg = dCursor.getString(dCursor.getColumnIndex("visitorMsg"));
                            String time = dCursor.getString(dCursor.getColumnIndex("dateTime"));
                            String callStatus = dCursor.getString(dCursor.getColumnIndex("type"));
                            String lock_id = dCursor.getString(dCursor.getColumnIndex("vk"));
                            try {
                                String exitCode = dCursor.getString(dCursor.getColumnIndex("exitcode"));
                                intent.putExtra("vk", lock_id);
                                intent.putExtra("hmobile", AppUtils.getInstance().hostMobile);
                                intent.putExtra("ps", "");
                                intent.putExtra("exitcode", exitCode);
                                intent.putExtra("mobile", mobile);
                                intent.putExtra("name", name);
                                intent.putExtra("company", company);
                                intent.putExtra("face", face);
                                intent.putExtra("vaction", action);
                                intent.putExtra("msg", qrMsg);
                                intent.putExtra("callstatus",callStatus);
                                // dateTime holds epoch milliseconds, shown with the pattern EEE, d
                                // MMM yyyy hh:mm a, a 12-hour clock with AM or PM.
                                intent.putExtra("tim", DateFormat.format("EEE, d MMM yyyy hh:mm a", Long.valueOf(time).longValue()));
                                String status = "";
                                // callStatus picks the status text: allow, reject, scheduled,
                                // rejectmsg and receive each map to a sentence, and any other
                                // value sends no status extra. An exception while filling the
                                // extras returns before the activity starts.
                                switch (callStatus) {
                                    case "allow":
                                        status = "You allowed visit";
                                        intent.putExtra("status", status);
                                        break;

                                    case "reject":
                                        status = "You denied visit";
                                        intent.putExtra("status", status);
                                        break;

                                    case "scheduled":
                                        status = "Your scheduled visit";
                                        intent.putExtra("status", status);
                                        break;
                                    case "rejectmsg":
                                        status = "You denied visit with text";
                                        intent.putExtra("status", status);
                                        break;
                                    case "receive":
                                        status = "You missed visit";
                                        intent.putExtra("status", status);
                                }
                                dCursor.close();
                            }catch (Exception exception){
                                return;
                            }
                            startActivity(intent);
                        }
                    }
                    break;
            }
        }catch (Exception e){

        }
    }

    public final void loadVisitors(){
        // Rebuilds visitors from the table in the order queryTableByDateTime gives, then, on the
        // UI thread, replaces the adapter or shows the empty state. The database work runs on the
        // calling thread and only view changes are posted. It needs onCreateView to have created
        // visitors and the views.
        visitors.clear();
        if(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).countRows("visitor") > 0) {
            String day_temp = "";
            showLoading();
            Cursor dCursor = null;
            dCursor = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableByDateTime("visitor");
            while (dCursor.moveToNext()) {
                String name = dCursor.getString(dCursor.getColumnIndex("visitorName"));
                String company = dCursor.getString(dCursor.getColumnIndex("visitorCompany"));
                String visitorKey = dCursor.getString(dCursor.getColumnIndex("vk"));
                // Labels come from dateTime in epoch milliseconds. Rows older than a day read
                // dd-MM-yyyy HH:mm. Rows under a day old on today's date read TODAY HH:mm, which
                // also replaces Just now. Rows under a day old on another date read Just now when
                // under a minute old, or else the full date. A row five minutes old read at 14:05
                // shows TODAY 14:00, and one ten minutes old read just after midnight keeps the
                // full date.
                CharSequence time = DateFormat.format("dd-MM-yyyy HH:mm", Long.valueOf(dCursor.getString(dCursor.getColumnIndex("dateTime"))).longValue());
                long now = System.currentTimeMillis();
                long date = Long.valueOf(dCursor.getString(dCursor.getColumnIndex("dateTime")));
                long diff = now - date;
                if (diff < 1 * 60 * 1000) {
                    time = "Just now";
                }
                long oneDay = 1000 * 60 * 60 * 24;
                if (diff > oneDay) {
                    time = DateFormat.format("dd-MM-yyyy HH:mm", Long.valueOf(dCursor.getString(dCursor.getColumnIndex("dateTime"))).longValue());
                } else if (diff < oneDay) {
                    String sentDate = (String) DateFormat.format("dd-MM-yyyy", date);
                    String currentDate = (String) DateFormat.format("dd-MM-yyyy", now);
                    if (sentDate.equals(currentDate)) {
                        time = "TODAY " + DateFormat.format("HH:mm", Long.valueOf(dCursor.getString(dCursor.getColumnIndex("dateTime"))).longValue());
                    }
                }
                String timeStamp = "" + time;
                // visitorAction is parsed as an int. A non-numeric value throws
                // NumberFormatException out of this method.
                int attendStatus = Integer.parseInt(dCursor.getString(dCursor.getColumnIndex("visitorAction")));
                String face = dCursor.getString(dCursor.getColumnIndex("visitorFace"));
                String mobile = dCursor.getString(dCursor.getColumnIndex("visitorMobile"));
                int id = dCursor.getInt(dCursor.getColumnIndex("id"));
                String callStatus = dCursor.getString(dCursor.getColumnIndex("type"));
                String exitCode = dCursor.getString(dCursor.getColumnIndex("exitcode"));
                //Set header for listview
                boolean header = false;
                // The first word of the label groups the rows: TODAY, Just, or the date. A row
                // gets a header when this word differs from the previous row's word, so TODAY
                // 10:00, TODAY 09:00 and then a full-date row give headers true, false and true.
                String dateToSet = timeStamp.split(" ")[0];
                if(dateToSet != null && !dateToSet.equals(day_temp)){
                    day_temp = dateToSet;
                    header = true;
                }
                // isBlocked is looked up by visitor key for each row.
                CardData listData = new CardData(name,company,mobile,face,id,attendStatus,timeStamp,header,AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).isBlocked(visitorKey),callStatus,exitCode);
                visitors.add(listData);
            }
            dCursor.close();
            try{
            if(null != getActivity()){
                    getActivity().runOnUiThread(new Runnable() {
                         public void run() {
                             emptyMessage.setVisibility(View.INVISIBLE);
                             testCallButton.setVisibility(View.INVISIBLE);
                         }
                     });

            }}catch (Exception ignored){}
        }
        if(null != getActivity()){
            // The UI step first dismisses LoadingDialog when a progress dialog exists and hides
            // both empty-state views. It then shows the list with a new adapter over visitors, or
            // brings back the empty text and test button when no rows were read.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(AppUtils.getInstance().getProgressDialog()!= null)
                        LoadingDialog.dismiss();
                    testCallButton.setVisibility(View.INVISIBLE);
                    emptyMessage.setVisibility(View.INVISIBLE);

                    if(visitors.size()>0) {
                        adapter = new VisitorListAdapter(context, visitors, new ResultCallback() {
                            @Override
                            public void onSuccess(String clickInfo) {
                                dispatchAction(clickInfo);
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                        if(null != visitorList) {
                            visitorList.setAdapter(adapter);
                            visitorList.setVisibility(View.VISIBLE);
                        }
                        if(null != adapter)
                            adapter.notifyDataSetChanged();
                    }else
                    {
                        emptyMessage.setVisibility(View.VISIBLE);
                        testCallButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    /**
     * Runs only when getActivity() is non-null. EmptyTask does the work.
     */
    public final void showLoading(){
            if(null != getActivity()) {
                getActivity().runOnUiThread(new EmptyTask(this));
            }
    }
    /**
     * Asks for one runtime permission; the answer comes back with the given request code.
     */
    public static void requestPermission(VisitorFragment fragment, String permission, int requestCode) {
        // Fragment.requestPermissions sends the answer to this fragment's
        // onRequestPermissionsResult, unlike the ActivityCompat call in dispatchAction, whose
        // answer goes to the activity.
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }
}
