/*
 * Hosts a visit-scheduling form that is drawn as HTML in a WebView, and connects it to native date
 * and time pickers, the contacts book and a schedule endpoint. onCreate shows cached form HTML,
 * refreshes it from the intent's url through fetchAndCacheUi, and seeds the page through its
 * init() function once loading finishes. The page calls back through the object registered as
 * "android". Date taps open a calendar and then a 24-hour time picker that ends in onTimeSet, the
 * contact task ends in onActivityResult, and a submitted form reaches submitSchedule. Results go
 * back into the page as setValues() and init() JavaScript calls, and progress and messages are
 * routed to the UI thread through runOnUiThread helpers.
 */
package wyse.cis.visi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import app.core.DismissDialogClickListener;
import app.core.HttpJsonClient;
import app.core.RequestContactsClickListener;
import app.core.ResultCallback;
import app.core.ShowProgressTask;
import app.core.ui.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Acts as the listener for every time picker it opens, so start and end picks both arrive in
 * onTimeSet and are told apart only by pickMode.
 */
public class ScheduleVisit extends AppCompatActivity implements RadialTimePickerDialogFragment.OnTimeSetListener {
    public WebView webView;
    /**
     * Epoch milliseconds of the most recently parsed pick, start or end, even one rejected as
     * past; submitSchedule sends it as timestamp, so it reflects whichever picker was confirmed
     * last.
     */
    public long visitTime;
    public ProgressBar loader;
    /**
     * Date from the calendar as day/month/year without zero padding, held between the date
     * callback and onTimeSet, which appends the time and parses the two together.
     */
    public String dateText;
    /**
     * scheduleId and isModify go out with every submission as sid and ismodify; with these
     * defaults the request carries an empty id and false.
     */
    public String scheduleId = "";
    public boolean isModify = false;
    public ProgressDialog progressDialog;
    /**
     * Set when no cached form HTML could be shown; fetchAndCacheUi then displays the downloaded
     * page, and otherwise the download only rewrites the cache file.
     */
    public boolean uiLoadFailed = false;
    public InputMethodManager inputMethodManager;
    /**
     * Either start or end, set by onWhenTap or onWhenEnd before the pickers open, so that
     * onTimeSet knows which form field the chosen time belongs to.
     */
    public String pickMode = "start";
    /**
     * Epoch milliseconds of the accepted start time, 0 until one is picked; end picks must be
     * later than it, and it is stored with the meeting after a successful insert or update.
     */
    public long startTime = 0;
    /**
     * rescheduleJson holds stored form data with blanked dates for init() in reschedule mode; url
     * keeps its empty default unless the intent carries a non-null url extra.
     */
    public String rescheduleJson = "", url = "";
    /**
     * Set by the delayed load step when the intent asks for rescheduling; the page-finished step
     * reads it to choose between a blank init and rescheduleJson.
     */
    public boolean isReschedule = false;

    /**
     * Opens the calendar for the end date and chains into the time picker; it matches onWhenTap
     * except that pickMode becomes end, which makes onTimeSet check the chosen time against
     * startTime.
     */
    private void onWhenEnd(final View view) {
        this.pickMode = "end";

        final Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTimeInMillis(System.currentTimeMillis());

        int year = localCalendar.get(Calendar.YEAR);
        int month = localCalendar.get(Calendar.MONTH);
        int day = localCalendar.get(Calendar.DAY_OF_MONTH);

        final int hour = localCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = localCalendar.get(Calendar.MINUTE);

        final int newMinutes = localCalendar.get(Calendar.MINUTE);

        // Suggests a time five minutes ahead only while the result stays within the hour: at 10:30
        // the picker opens at 10:35, at 10:53 at 10:58, but at 10:56 it stays at 10:56 because the
        // hour is never advanced.
        if(minute < 54){
            minute = newMinutes+5;
        }

        final int initialMinute = minute;

        CalendarDatePickerDialogFragment datePickerDialogFragment = new CalendarDatePickerDialogFragment();
        // Allows dates from today through the same day one year ahead; inside the listener, the
        // picked year, month and day shadow these local values.
        MonthAdapter.CalendarDay min = new MonthAdapter.CalendarDay(year,month,day);
        MonthAdapter.CalendarDay max = new MonthAdapter.CalendarDay((year+1),month,day);
        datePickerDialogFragment.setDateRange(min, max);
        datePickerDialogFragment.setThemeCustom(R.style.MyCalendarTheme);
        datePickerDialogFragment.show(getSupportFragmentManager(), "CALENDAR");
        // The listener is attached after show; it fires only when the user confirms a date, so a
        // dismissed calendar never reaches the time picker.
        datePickerDialogFragment.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                try {
                    // Calendar months are zero-based, hence the +1: dayOfMonth 5 with monthOfYear
                    // 2 gives 5/3/ followed by the year, which onTimeSet parses with a dd/MM/yyyy
                    // pattern.
                    dateText = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                    //do time
                    RadialTimePickerDialogFragment timer = new RadialTimePickerDialogFragment();
                    // Both date flows converge in this activity's onTimeSet; the captured hour and
                    // initialMinute come from when the calendar was opened, not when the date was
                    // picked.
                    timer.setOnTimeSetListener(ScheduleVisit.this);
                    timer.setStartTime(hour, initialMinute);
                    timer.setPastMinutesLimit(0);
                    timer.setDoneText("Yes");
                    timer.setValidateDateTime(Calendar.getInstance());
                    timer.setThemeCustom(R.style.MyCustomBetterPickersDialogs);
                    timer.setCancelText("No");
                    timer.setForced24hFormat();
                    timer.show(ScheduleVisit.this.getSupportFragmentManager(), "timePickerDialogFragment");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Start-date counterpart of onWhenEnd: it sets pickMode to start and opens the same calendar
     * and time picker chain, so onTimeSet stores the result as startTime and fills the startdate
     * field.
     */
    private void onWhenTap(final View view) {

        this.pickMode = "start";

        final Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTimeInMillis(System.currentTimeMillis());

        int year = localCalendar.get(Calendar.YEAR);
        int month = localCalendar.get(Calendar.MONTH);
        int day = localCalendar.get(Calendar.DAY_OF_MONTH);

        final int hour = localCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = localCalendar.get(Calendar.MINUTE);

        int newMinutes = localCalendar.get(Calendar.MINUTE);

        if(minute < 54){
            minute = newMinutes+5;
        }

        final int initialMinute = minute;

        CalendarDatePickerDialogFragment datePickerDialogFragment = new CalendarDatePickerDialogFragment();
        MonthAdapter.CalendarDay min = new MonthAdapter.CalendarDay(year,month,day);
        MonthAdapter.CalendarDay max = new MonthAdapter.CalendarDay((year+1),month,day);
        datePickerDialogFragment.setDateRange(min, max);
        datePickerDialogFragment.setThemeCustom(R.style.MyCalendarTheme);
        datePickerDialogFragment.show(getSupportFragmentManager(), "CALENDAR");
        datePickerDialogFragment.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                try {
                    dateText = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                    //do time
                    RadialTimePickerDialogFragment timer = new RadialTimePickerDialogFragment();
                    timer.setOnTimeSetListener(ScheduleVisit.this);
                    timer.setStartTime(hour, initialMinute);
                    timer.setPastMinutesLimit(0);
                    timer.setDoneText("Yes");
                    timer.setValidateDateTime(Calendar.getInstance());
                    timer.setThemeCustom(R.style.MyCustomBetterPickersDialogs);
                    timer.setCancelText("No");
                    timer.setForced24hFormat();
                    timer.show(ScheduleVisit.this.getSupportFragmentManager(), "timePickerDialogFragment");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Validates form JSON posted by the page, normalises the phone number and POSTs a schedule
     * request; the reply is handled in the HTTP callback, which stores the meeting locally and
     * closes the screen on success. A missing key makes getString throw, and the outer catch
     * swallows it, so such a submission does nothing visible.
     */
    public final void submitSchedule(JSONObject dataObj) {

        try {
            String name = dataObj.getString("name");
            String purpose = dataObj.getString("purpose");
            // Keeps only digits, so separators and a leading plus disappear: "+12 345-678" becomes
            // "12345678".
            String mobile = dataObj.getString("mobile").replaceAll("[^0-9]", "");
            String address = dataObj.getString("address");
            // The host number comes from the shared AppUtils instance, not from the form.
            String host = AppUtils.getInstance().hostMobile;
            String email = dataObj.getString("email");
            String schTime = dataObj.getString("start_date");
            String endTime = dataObj.getString("end_date");

            // Checked in the order date, name, phone; the first empty field shows its own snackbar
            // and stops the submission before anything is sent.
            if (schTime.equals("")) {
                AppUtils.getInstance().showSnackbar("Date and Time is missing", webView, this.getApplicationContext());
                return;
            }
            if (name.equals("")) {
                AppUtils.getInstance().showSnackbar("Name is missing", webView, this.getApplicationContext());
                return;
            }

            if (mobile.equals("")) {
                AppUtils.getInstance().showSnackbar("Phone number is missing", webView, this.getApplicationContext());
                return;
            }

            if (schTime.equals("") || name.equals("") || mobile.equals("")) {
                AppUtils.getInstance().showSnackbarWithColor("Date, Name, Phone required", webView, this.getApplicationContext(), R.color.colorPrimary);
            } else {
                //api submit
                if(mobile.length() == 12){
                    mobile = mobile.substring(2);
                }

                if(mobile.length() == 11){
                    mobile = mobile.substring(1);
                }

                try {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("vname", name);
                    dataJson.put("vreason", purpose);
                    dataJson.put("vphone", mobile);
                    dataJson.put("company", address);
                    dataJson.put("schdate", schTime);
                    dataJson.put("enddate", endTime);
                    dataJson.put("hostmb", host);
                    dataJson.put("email", email);
                    // visitTime is the last parsed pick, so it equals the end time when the end
                    // picker was used after the start picker.
                    dataJson.put("timestamp", visitTime);
                    dataJson.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                    dataJson.put("ismodify", this.isModify);
                    dataJson.put("sid", this.scheduleId);
                    // The whole original form object also travels as extra, including any fields
                    // not mapped to the named keys above.
                    dataJson.put("extra", dataObj);

                    // Posted to the UI thread because this method is reached from the JavaScript
                    // bridge, which does not run on the main thread.
                    runOnUiThread(new ShowProgressTask(this));

                    String baseUrl;
                    // The endpoint is schedule.php appended to the shared base URI from
                    // app.core.AppUtils.
                    Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                    builder.appendPath("schedule.php");
                    baseUrl = builder.build().toString();

                    // Effectively final copy of the normalised number, so the anonymous callback
                    // can use it.
                    final String mobileX = mobile;

                    HttpJsonClient client = new HttpJsonClient(baseUrl, dataJson.toString(), "POST", 8000, this.getApplicationContext());
                    client.send(new ResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {

                                JSONObject obj = new JSONObject(response);

                                String result = obj.getString("result");
                                String msg = obj.getString("msg");

                                // A non-success result shows the server's msg; a success whose
                                // type is neither insert nor update runs no branch, so no message
                                // appears and the screen stays open.
                                if (result.equals("success")) {
                                    String type = obj.getString("type");
                                    if (type.equals("insert")) {
                                        String visitId = obj.getString("rid"), id = obj.getString("id");
                                        // An insert stores a pending meeting with the server's rid
                                        // and id, the start time as text and the full form JSON,
                                        // then closes the activity with the server message.
                                        AppUtils.getInstance().getDatabase(getApplicationContext()).insertMeeting(name, address, "", "pending", id, mobileX, purpose, startTime + "", dataObj.toString(), visitId);
                                        //pending_visitor add and show message
                                        finishWithMessage(msg);
                                    }

                                    if (type.equals("update")) {
                                        String id = obj.getString("id");
                                        // An update rewrites the stored meeting found by the
                                        // server id, keeps it pending and then closes the
                                        // activity.
                                        AppUtils.getInstance().getDatabase(getApplicationContext()).updateMeeting(name, address, mobileX, purpose, "", "pending", id, startTime + "");
                                        finishWithMessage(msg);
                                    }

                                } else {
                                    showMessage(msg);
                                }

                            } catch (Exception e) {
                                // Reached when the reply is not JSON or lacks result, msg, type or
                                // the id fields it needs; a local database failure lands here too.
                                showMessage("Error in request, try again !");
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            showMessage(msg);
                        }
                    });

                } catch (Exception e) {
                    // Catches failures while building the request JSON or URI, before anything is
                    // sent.
                    runOnUiThread(new MessageRunnable(this, "Unknown error !"));
                }

            }

        } catch (Exception e) {
        }

    }

    //select contacts
    @Override
    public void onActivityResult(int mRequestCode, int mResultCode, Intent mdata) {
        // Only request code 1212 is handled; it is the code that openContactPicker and
        // onRequestPermissionsResult use to launch the phone picker.
        switch (mRequestCode) {
            case 1212:
                if (mResultCode == RESULT_OK) {
                    Cursor cursor = null;
                    try {
                        String phoneNo = null;
                        String nameChain = null;
                        String emailChain = null;
                        Uri uri = mdata.getData();
                        if (uri != null) {
                            // The returned uri points at a single phone row, so this cursor yields
                            // the picked number, display name and contact id.
                            cursor = getContentResolver().query(uri, null, null, null, null);
                        }
                        if (cursor != null && cursor.moveToFirst()) {
                            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                            int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                            phoneNo = cursor.getString(phoneIndex);
                            if (phoneNo != null) {
                                // After this the number holds only digits, so it can go into the
                                // single-quoted JavaScript below without escaping.
                                phoneNo = phoneNo.replaceAll("[^0-9]", "");
                            }
                            nameChain = cursor.getString(nameIndex);

                            //email
                            Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{cursor.getString(contactIdIndex)}, null);
                            // Takes the first email row for the same contact id, if there is one,
                            // and closes that cursor straight away.
                            emailChain = emails != null && emails.moveToFirst() ? emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)) : null;
                            if (emails != null) emails.close();

                            // Name and email pass through escapeJs because they sit inside
                            // single-quoted JavaScript strings; a null value is concatenated as
                            // the text null.
                            webView.loadUrl("javascript:setValues('name','" + escapeJs(nameChain) + "')");
                            webView.loadUrl("javascript:setValues('phone','" + phoneNo + "')");

                            // A contact email is written only if it contains @; when no email row
                            // exists, the Email.DATA column of the picked phone row is tried under
                            // the same rule.
                            if(emailChain != null){
                                if(emailChain.contains("@")){
                                    webView.loadUrl("javascript:setValues('email','" + escapeJs(emailChain) + "')");
                                }
                            }else{
                                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                if(email != null){
                                    if(email.contains("@")){
                                        webView.loadUrl("javascript:setValues('email','" + escapeJs(email) + "')");
                                    }
                                }
                            }
                        }

                        // The phone cursor is closed only on the normal path; an exception earlier
                        // skips this close and shows the exception message as a toast instead.
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again: it's becomes it\'s, and a\b becomes a\\b. Null passes through as null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    //for opening contact picker
    public final void openContactPicker() {
        // With the permission granted, the picker opens directly on phone rows and reports back to
        // onActivityResult with code 1212.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, 1212);
        } else {
            // Below API 23 neither branch runs, so a missing permission shows nothing at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    // When the system says a rationale is due, the permission is requested
                    // straight away with code 4443, and onRequestPermissionsResult opens the
                    // picker if it was granted.
                    androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 4443);
                } else {

                    // Otherwise a non-cancelable custom dialog explains the request; its two
                    // buttons get click handlers built from this activity and the dialog.
                    final Dialog dialog = new Dialog(this);
                    dialog.setCancelable(false);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.custom_dialog_layout);

                    TextView alertmessage = (TextView) dialog.findViewById(R.id.alerttext);
                    TextView messageText = (TextView) dialog.findViewById(R.id.yourmessage);
                    Button denyButton = (Button) dialog.findViewById(R.id.allowBtn);
                    Button allowButton = (Button) dialog.findViewById(R.id.denyBtn);


                    alertmessage.setTypeface(AppUtils.getInstance().getTypeface());
                    messageText.setTypeface(AppUtils.getInstance().getTypeface());
                    denyButton.setTypeface(AppUtils.getInstance().getTypeface());
                    allowButton.setTypeface(AppUtils.getInstance().getTypeface());

                    allowButton.setTextSize(17.0f);
                    denyButton.setTextSize(14.0f);


                    alertmessage.setText("Allow contact permission from settings !");
                    messageText.setText("Let's collaborate for better security, allow VisiApp to validate new visitor against your contact book. Tap on ALLOW to proceed.");
                    allowButton.setText("ALLOW");
                    denyButton.setText("DENY");
                    try {
                        // The color lookup sits in its own try so that a failure only leaves the
                        // default text color and the dialog is still shown.
                        denyButton.setTextColor(getResources().getColor(R.color.gray));
                    } catch (Exception e) {
                    }
                    denyButton.setOnClickListener(new DismissDialogClickListener(this, dialog));
                    allowButton.setOnClickListener(new RequestContactsClickListener(this, dialog));
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set status bar color
        try {
            // permitAll lifts StrictMode checks on the main thread, so disk and network work done
            // there is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            final Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
            // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays;
            // the whole window setup sits in a try, so any failure is skipped and creation goes
            // on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
        }

        //customize action bar
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setDisplayShowCustomEnabled(true);
            //enable custom layout
            actionBar.setCustomView(R.layout.action_bar_simple);
            actionBar.setDisplayHomeAsUpEnabled(true);
            TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.title_text);
            // Uses the app-type value schedule_title when it is not empty and SCHEDULE VISIT
            // otherwise; when it is used, the value is looked up twice.
            String title = (AppUtils.getInstance().getAppTypeValue("schedule_title", this.getApplicationContext()).equals("")) ? "SCHEDULE VISIT" : AppUtils.getInstance().getAppTypeValue("schedule_title", this.getApplicationContext());
            textView.setText(title);
            textView.setTypeface(AppUtils.getInstance().getTypeface());
        }


        // Without network, openSignup is called and no content view is set, so webView, loader and
        // progressDialog stay unassigned in this instance.
        if (!AppUtils.getInstance().hasNetwork) {
            new app.core.AppUtils().openSignup(this);
        } else {
            setContentView(R.layout.activity_webview);
            loader = (ProgressBar) findViewById(R.id.loader);
            loader.setVisibility(View.VISIBLE);
            webView = (WebView) findViewById(R.id.webview);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Each finished page hides the loader and, 300 ms later, calls the page's
                    // init(). In reschedule mode it sends rescheduleJson, which the delayed load
                    // step fills in the same pass that starts loading, before that page can
                    // finish.
                    loader.setVisibility(View.INVISIBLE);

                    if(view.getTitle() != null){
                        setTitle(view.getTitle());
                    }

                    //web load complete
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isReschedule) {
                                    try {
                                        JSONObject initData = new JSONObject();
                                        initData.put("start_date", "");
                                        initData.put("end_date", "");
                                        initData.put("name", "");
                                        initData.put("mobile", "");
                                        initData.put("address", "");
                                        initData.put("email", "");
                                        initData.put("purpose", "");
                                        // This JSON uses only double quotes and empty values, so
                                        // it fits inside the single-quoted init argument without
                                        // escaping.
                                        webView.loadUrl("javascript:init('" + initData.toString() + "')");
                                    } catch (Exception e) {
                                    }
                                } else {
                                    //reschedule mode
                                    webView.loadUrl("javascript:init('" + escapeJs(rescheduleJson) + "')");
                                }
                            }
                        }, 300);
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Any failed resource, not only the main page, hides progress and shows the
                    // network snackbar.
                    hideProgress();
                    AppUtils.getInstance().showSnackbar("Network connection error", webView, ScheduleVisit.this.getApplicationContext());
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // HTTP error responses only hide progress; the page keeps whatever it could
                    // load.
                    hideProgress();
                }
            });
            webView.setWebChromeClient(new WebChromeClient());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets the page load some insecure subresources while it is
                // served in a secure context.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            //js interface
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void callNative(String task, String callback) {

                    // Tasks other than calendar and contact are ignored, and so are calendar
                    // callbacks other than startdate and enddate.
                    switch (task) {
                        case "calendar":
                            if (callback.equals("startdate")) {
                                onWhenTap(webView);
                            } else {
                                if (callback.equals("enddate")) {
                                    onWhenEnd(webView);
                                }
                            }
                            break;
                        case "contact":
                            openContactPicker();
                            break;

                    }

                }

                @JavascriptInterface
                public void calendar(String callback) {

                    // Unlike callNative, an empty callback here produces a snackbar instead of
                    // being ignored.
                    if (!callback.equals("")) {
                        //do calendar

                        if (callback.equals("startdate")) {
                            onWhenTap(webView);
                        } else {
                            if (callback.equals("enddate")) {
                                onWhenEnd(webView);
                            }
                        }
                    } else {
                        AppUtils.getInstance().showSnackbar("Invalid field, try again !", webView, getApplicationContext());
                    }
                }
                //from form submit
                @JavascriptInterface
                public void performClick(String dataObj) {

                    // The start date is checked here before submitSchedule so that a missing one
                    // gets a start-specific message; malformed JSON or a missing start_date key is
                    // dropped without any message.
                    if (!dataObj.equals("")) {
                        try {
                            JSONObject formData = new JSONObject(dataObj);

                            String schTime = formData.getString("start_date");
                            if (schTime.equals("")) {
                                AppUtils.getInstance().showSnackbar("Meeting start date is empty !", webView, getApplicationContext());
                                return;
                            }
                            submitSchedule(formData);
                        } catch (Exception e) {
                        }
                    } else {
                        AppUtils.getInstance().showSnackbar("Invalid data, try again !", webView, getApplicationContext());
                    }
                }

            }, "android");
            //load the cached ui after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The cache holds the base64 text that fetchAndCacheUi downloaded, so it
                        // is loaded with base64 encoding; an empty or unreadable file sets
                        // uiLoadFailed so that the download is shown instead.
                        String base64CachedHtml = app.core.AppUtils.readFile(app.core.AppUtils.getCachedFile(getApplicationContext(), "schedule_ui"));
                        if (!base64CachedHtml.equals("")) {
                            webView.loadData(base64CachedHtml, "text/html; charset=UTF-8", "base64");
                            webView.getSettings().setJavaScriptEnabled(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                            }
                        } else {
                            uiLoadFailed = true;
                        }
                    } catch (Exception ee) {
                        uiLoadFailed = true;
                    }

                    if (getIntent() != null) {

                        // url is replaced only by a non-null extra, so when online the empty
                        // default is otherwise what reaches fetchAndCacheUi.
                        if (getIntent().getStringExtra("url") != null) {
                            url = getIntent().getStringExtra("url");
                        }

                        if (url != null) {

                            //check for internet connection
                            if (app.core.AppUtils.isNetworkConnected(ScheduleVisit.this.getApplicationContext())) {
                                //load from server and cache
                                fetchAndCacheUi(url);
                                webView.getSettings().setJavaScriptEnabled(true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                                }
                                webView.setNetworkAvailable(true);
                            } else {
                                //show no internet msg
                                if (webView != null) {
                                    AppUtils.getInstance().showSnackbar("No data connection !", webView, ScheduleVisit.this.getApplicationContext());
                                }
                            }

                        }


                        if (getIntent().getStringExtra("title") != null) {
                            // The title extra is wrapped in a white font tag and rendered through
                            // Html.fromHtml, replacing any title set by the page.
                            setTitle(Html.fromHtml("<font color='#ffffff'>" + getIntent().getStringExtra("title") + "</font>"));
                        }

                        // Reschedule data comes from the stored meeting row for the txid extra;
                        // its stored JSON is reused with start_date and end_date blanked, so new
                        // dates must be picked. Any failure leaves the form blank.
                        try {
                            //check for reschedule
                            if (getIntent().getBooleanExtra("isreschedule", false)) {
                                //mark reschedule
                                isReschedule = true;

                                String txid = getIntent().getStringExtra("txid");

                                Cursor meetingCursor = AppUtils.getInstance().getDatabase(ScheduleVisit.this.getApplicationContext()).getMeetingExtraByTxid(txid);

                                // Only the first matching row is used, and an empty result leaves
                                // rescheduleJson empty.
                                if (meetingCursor.moveToFirst()) {
                                    String extra = meetingCursor.getString(meetingCursor.getColumnIndex("extra"));
                                    if (extra != null) {
                                        JSONObject eData = new JSONObject(extra);
                                        //load extra in form
                                        eData.put("start_date", "");
                                        eData.put("end_date", "");
                                        rescheduleJson = eData.toString();
                                    }
                                }
                                meetingCursor.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }, 300);

            // Built once per creation with a spinner and a fixed message; DismissProgressRunnable
            // hides and dismisses it.
            progressDialog = new ProgressDialog(this, R.style.Theme_AppCompat_Light_Dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Wait...");
            progressDialog.setIndeterminate(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes any progress dialog and hides the loader.
        runOnUiThread(new DismissProgressRunnable(this));
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    //called by the time picker with the chosen hour and minute
    @Override
    public void onTimeSet(RadialTimePickerDialogFragment timePickerDialog, int hourOfDay, int minute) {


        try {
            // The pattern ends at minutes, so the appended :01 is left unparsed and seconds stay
            // 0; single-digit parts still parse, so 5/3/Y 9:7 gives 09:07 on day 5 of month 3 of
            // year Y.
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            visitTime = serverDateFormat.parse(dateText + " " + hourOfDay + ":" + minute + ":01").getTime();

            // A pick is accepted only if it is not earlier than now, and it is sent to the page
            // formatted as yyyy-MM-dd HH:mm:ss.
            if (visitTime >= System.currentTimeMillis()) {
                if (pickMode.equals("start")) {
                    startTime = visitTime;
                    webView.loadUrl("javascript:setValues('startdate','" + DateFormat.format("yyyy-MM-dd HH:mm:ss", visitTime).toString() + "')");
                } else {
                    if (pickMode.equals("end")) {
                        // End times must be strictly after startTime; while startTime is still 0,
                        // any accepted end time passes this check.
                        if (visitTime > startTime) {
                            webView.loadUrl("javascript:setValues('enddate','" + DateFormat.format("yyyy-MM-dd HH:mm:ss", visitTime).toString() + "')");
                        } else {
                            webView.loadUrl("javascript:setValues('enddate','')");
                            AppUtils.getInstance().showSnackbarWithColor("End time must be more than start !", webView, getApplicationContext(), R.color.colorAccent);
                        }
                    }
                }
            } else {
                //clear value
                if (pickMode.equals("start")) {
                    // A past pick clears the field for the current pick mode and shows the timing
                    // message.
                    webView.loadUrl("javascript:setValues('startdate','')");
                } else {
                    webView.loadUrl("javascript:setValues('enddate','')");
                }
                AppUtils.getInstance().showSnackbarWithColor("Visit time must be 5 min from current time !", webView, this.getApplicationContext(), R.color.colorAccent);
            }
        } catch (Exception sde) {
        }

    }

    public final void showMessage(final String msg) {
        // Posts MessageRunnable, which hides progress before showing the snackbar, so network
        // callbacks on any thread can call this.
        runOnUiThread(new MessageRunnable(this, msg));
    }

    //do when success
    public final void finishWithMessage(final String msg) {
        // On the UI thread it hides progress, toasts the server message, resets the page form to
        // empty values and then closes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                //clear schedule form
                try {
                    JSONObject initData = new JSONObject();
                    initData.put("start_date", "");
                    initData.put("end_date", "");
                    initData.put("name", "");
                    initData.put("phone", "");
                    initData.put("address", "");
                    initData.put("email", "");
                    initData.put("purpose", "");
                    webView.loadUrl("javascript:init('" + initData.toString() + "')");
                } catch (Exception e) {
                }
                finish();
            }
        });
    }

    //fetch html page from server and cache it
    public final void fetchAndCacheUi(String apiUrl) {
        //fetch ui-html
        JSONObject post = new JSONObject();
        // The GET request passes an empty JSON object as its body argument.
        HttpJsonClient htmlJsonClient = new HttpJsonClient(apiUrl, post.toString(), "GET", 8000, getApplicationContext());
        htmlJsonClient.send(new ResultCallback() {
            @Override
            public void onSuccess(final String result) {
                //set html cache
                try {
                    Context context = getApplicationContext();
                    // The response text overwrites the file schedule_ui in the private directory
                    // from getDir("vpic"); write failures are ignored and display still proceeds.
                    File dataFolder = context.getDir("vpic", Context.MODE_PRIVATE);
                    try {
                        File cacheFile = new File(dataFolder, "schedule_ui");
                        if (!cacheFile.exists()) {//file not exists
                            cacheFile.createNewFile();
                        }
                        FileOutputStream outputStream = new FileOutputStream(
                                cacheFile, false);
                        outputStream.write(result.getBytes());
                        outputStream.close();
                    } catch (IOException e) {

                    }

                } catch (Exception e) {

                }

                //show result in webview
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The download is displayed only when no cached page could be shown;
                        // otherwise the cached page stays on screen and the new text only replaces
                        // the file.
                        if (uiLoadFailed) {
                            webView.loadData(result, "text/html; charset=UTF-8", "base64");
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.setNetworkAvailable(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                            }
                        }
                    }
                });

            }

            @Override
            public void onFailure(final String msg) {
                showMessage(msg);
            }
        });

    }

    //function dismiss progress
    public final void hideProgress() {
        // Posts DismissProgressRunnable to the UI thread so that background callbacks can call
        // this.
        runOnUiThread(new DismissProgressRunnable(this));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //listeners for soft keyboard switch
    public void onGoalTap(View button) {
        // Shows the soft keyboard
        AppUtils.getInstance().fadeInOut(button);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so all menu selections count as handled, but only Home
        // closes the activity.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks the current permission state instead of grantResults and opens the picker with
        // code 1212 once it is granted; a denial does nothing.
        if (requestCode == 4443) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, 1212);
            }
        }

    }

}
