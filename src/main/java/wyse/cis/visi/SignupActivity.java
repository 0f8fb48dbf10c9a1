/*
 * Runs a phone sign-in and registration screen as a four-stage form kept in step: 1 takes the
 * mobile number, 2 the name, 3 an account key checked by checkAccountId, and 4 the passcode that
 * posts a login or a registration. onSignUp handles every button press; it copies the inputs into
 * the shared AppUtils singleton and advances step. Replies arrive in SignupCallback for login.php
 * and in SignupResultHandler for reguser.php; both store keys in prefs and the database, then hand
 * off to runnables. showOrganizationDialog fills the department, house and user-type ids used at
 * registration.
 */
package wyse.cis.visi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.firebase.iid.FirebaseInstanceId;

import app.core.BooleanCallback;
import app.core.DisableFlagClickListener;
import app.core.EnableFlagClickListener;
import app.core.HttpJsonClient;
import app.core.LogWriter;
import app.core.OtpSentRunnable;
import app.core.ResultCallback;
import app.core.SignupCompleteTask;
import app.core.SignupSlideRunnable;
import app.core.SignupSwitchRunnable;
import app.core.SignupTask;
import app.core.VolleyManager;
import app.core.WrongPasscodeRunnable;
import app.core.ui.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the selection listener for the country-code spinner, which
 * populateCountryCodes wires to it. The organization dialog's spinners use their own anonymous
 * listeners instead.
 */
public class SignupActivity extends Activity implements AdapterView.OnItemSelectedListener {

    public EditText mobileInput;
    public EditText userNameInput;
    public EditText companyInput;
    public EditText passcodeInput;
    public TextView forgotPasscodeText;
    public Animation slideAnimation;
    public Button signupButton;
    public InputMethodManager inputMethodManager;
    /**
     * Read from the REG_TYPE extra. "login", in any case, sends step 1 to a confirmation dialog
     * and step 4 to login.php. Any other value walks through name and account key to registration.
     * "A" also prefills the name, and SignupCallback changes the value to "R" when the check reply
     * is "false".
     */
    public String regType;
    public Spinner countryCodeSpinner;
    /**
     * Built once in onCreate and reused. The helpers hide and show this one instance rather than
     * dismissing it, and only onStop cancels it.
     */
    public ProgressDialog progressDialog;
    /**
     * houseAdapter is built on this list, so it is cleared and refilled in place. Handing the
     * adapter a new list would leave the sub-department spinner showing old entries.
     */
    public final ArrayList<String> houseNames = new ArrayList<>();
    /**
     * Backs the user-type spinner's adapter. Position 0 holds the hint, so row i+1 matches
     * usertypes entry i.
     */
    public final ArrayList<String> userTypeNames = new ArrayList<>();
    /**
     * Maps a house name to its id for the currently chosen building and is rebuilt on each
     * building change. If two houses of one building share a name, the later id overwrites the
     * earlier, so both spinner rows resolve to that id.
     */
    public final HashMap<String, String> houseIdByName = new HashMap<>();
    public ArrayAdapter<String> houseAdapter;
    public Spinner subDeptSpinner;

    /**
     * Current stage for onSignUp: 1 mobile, 2 name, 3 account key, 4 passcode. Server callbacks
     * and showPasscodeEntry also set it to 4, so that the next press submits.
     */
    public int step = 1;
    public String passcode = "";
    public String userId = "";
    public String emails = "";
    public String osVersion;
    public String deviceModel;
    public String manufacturer;
    /**
     * FirebaseInstanceId.getToken can return null before a token exists. org.json's put with a
     * null value removes the key, so the "notification" field is then absent from the request
     * body.
     */
    public String fcmToken = "";
    public String timeZone = "";
    public String netType = "";
    /**
     * Defaults used until the country spinner reports a selection. The selection made at the end
     * of populateCountryCodes normally overwrites both.
     */
    public String countryCode = "91";
    public String countryIso = "IN";
    /**
     * "0" means nothing chosen. The organization dialog fills these from its spinners and resets
     * deptId and subDeptId to "0" when a hint row is picked; registration sends them as deptid,
     * subdept and usertype.
     */
    public String deptId = "0";
    public String subDeptId = "0";
    public String userType = "0";
    /**
     * Replaced by the apptype value that checkAccountId receives, and sent as "apptype" in the
     * registration body.
     */
    public String appType = "company";
    public int attemptCount = 0;
    /**
     * Shortest number accepted at step 1; onCreate raises it to 10 for Indian time zones. For
     * example, "98765" has 5 characters and is rejected even at the default of 7.
     */
    public int minMobileLength = 7;
    /**
     * Gate read by sendCheckRequest; while it is false, that method sends nothing.
     */
    public boolean isReady = false;

    /**
     * Hides the spinner and keyboard first, then cancels every queued request tagged
     * SIGNIN_REQUEST. Volley does not deliver replies for cancelled requests, so their listeners
     * do not run after the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissProgressAndKeyboard();
        VolleyManager.getInstance(this.getApplicationContext()).getRequestQueue().cancelAll("SIGNIN_REQUEST");
    }

    /**
     * Unlike the helpers, which only hide the dialog, leaving the screen cancels it; any exception
     * from that call is swallowed.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (this.progressDialog != null)
                this.progressDialog.cancel();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen with no title bar. FLAG_SECURE keeps the window content out of screenshots
        // and off non-secure displays; a failure here leaves the default window.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception ignored) {
        }

        setContentView(R.layout.activity_signup);
        // Loads the app font into the shared AppUtils singleton, so that the getTypeface calls
        // below and in later dialogs find it.
        AppUtils.getInstance().typeface = Typeface.createFromAsset(getAssets(), getString(R.string.appfont));

        // Device facts are captured once here and then copied into every check, login and
        // registration body.
        osVersion = Build.VERSION.SDK_INT + "";
        deviceModel = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        timeZone = tz.getID();
        Context context = getApplicationContext();
        String netType = "wifi";
        // Maps the telephony network type to a coarse label. GPRS, EDGE, CDMA, iDEN and 1xRTT give
        // "2G"; the UMTS, EVDO, HSPA and eHRPD family gives "3G"; LTE gives "4G". Any other value,
        // including unknown, gives "Wifi", and if the call throws, the initial "wifi" stays.
        try {
            switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    netType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    netType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = "4G";
                    break;
                default:
                    netType = "Wifi";
            }
        } catch (Exception ignored) {
        }
        // The local variable shadows the field inside the switch, so this is the one place the
        // label reaches netType.
        this.netType = netType;

        try {
            Window window = getWindow();
            // Each status-bar call runs only on the API level that supports it. Any exception
            // leaves the default look and does not stop setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        } catch (Exception ignored) {
        }

        this.countryCodeSpinner = findViewById(R.id.ccode);
        this.mobileInput = findViewById(R.id.mobileNumber);

        // Both Indian time-zone IDs raise the minimum to 10 and cap the field at 10 characters, so
        // exactly 10 digits are needed to pass step 1 there.
        if (timeZone.equalsIgnoreCase("Asia/Calcutta") || timeZone.equalsIgnoreCase("Asia/Kolkata")) {
            this.minMobileLength = 10;
            this.mobileInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(minMobileLength)});
        }
        this.userNameInput = findViewById(R.id.userName);
        this.companyInput = findViewById(R.id.companyText);
        this.companyInput.setText("");
        this.passcodeInput = findViewById(R.id.passCode);
        this.forgotPasscodeText = findViewById(R.id.forgotPasscodeText);
        this.signupButton = findViewById(R.id.signupBtn);

        this.mobileInput.setTypeface(AppUtils.getInstance().getTypeface());
        this.userNameInput.setTypeface(AppUtils.getInstance().getTypeface());
        this.companyInput.setTypeface(AppUtils.getInstance().getTypeface());
        this.passcodeInput.setTypeface(AppUtils.getInstance().getTypeface());
        this.forgotPasscodeText.setTypeface(AppUtils.getInstance().getTypeface());

        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard once when the screen opens, guarded because the service lookup
        // may return null.
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        }

        final Intent intent = getIntent();
        // equalsIgnoreCase is called on the extra directly, so the launching intent must carry
        // REG_TYPE.
        this.regType = intent.getStringExtra("REG_TYPE");
        // For "A", the incoming name goes into hostName and is shown in the name field, and the
        // incoming userId is kept on the activity; the other profile extras are read into locals
        // only.
        if (this.regType.equalsIgnoreCase("A")) {
            // hostName holds the user's name throughout this class.
            AppUtils.getInstance().hostName = intent.getStringExtra("userName");
            String userDob = intent.getStringExtra("userDob");
            this.userId = intent.getStringExtra("userId");
            String userGender = intent.getStringExtra("userGender");
            String userPinCode = intent.getStringExtra("userPinCode");
            String userAddress = intent.getStringExtra("userAddress");

            this.userNameInput.setText(AppUtils.getInstance().hostName);
        }

        // Not cancelable, so a tap outside cannot dismiss it while a request is in flight; it is
        // shown with the fixed "Wait..." text.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage("Wait...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.setIndeterminate(false);
        // A failure while building the country list is swallowed, leaving countryCode "91" and
        // countryIso "IN" in force.
        try {
            populateCountryCodes();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the "check" login request with device details, but only once isReady is true. The
     * number comes from hostMobile, which onSignUp fills. In sendSigninRequest, "success" moves to
     * the passcode step and "false" switches regType to "R".
     */
    public final void sendCheckRequest() {
        try {
            if (isReady) {
                JSONObject checkObj = new JSONObject();
                checkObj.put("os", this.osVersion);
                checkObj.put("type", "android");
                // The same fixed "ver" value goes in both the query and the body of the check,
                // login and registration requests.
                checkObj.put("ver", "22154");
                checkObj.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                checkObj.put("device", this.deviceModel);
                checkObj.put("maf", this.manufacturer);
                checkObj.put("notification", this.fcmToken);
                checkObj.put("net_type", this.netType);
                checkObj.put("timezone", this.timeZone);
                checkObj.put("emails", this.emails);
                checkObj.put("ccode", this.countryCode);
                checkObj.put("ccname", this.countryIso);
                this.showProgressAndHideKeyboard();
                // The query carries the mobile number, an empty pin, type=check and the version.
                // SignupCallback branches on the reply's type field, expecting "check" for this
                // request.
                Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                builder.appendPath("login.php");
                builder.appendQueryParameter("mobile", AppUtils.getInstance().hostMobile);
                builder.appendQueryParameter("pin", "");
                builder.appendQueryParameter("type", "check");
                builder.appendQueryParameter("ver", "22154");
                this.sendSigninRequest(builder.build().toString(), checkObj);
            }
        } catch (Exception e) {
            // Any JSON or URL-building failure hides the spinner and writes the message to the
            // log.
            this.dismissProgressAndKeyboard();
            new LogWriter(e.getMessage(), this);
        }
    }

    /**
     * Requests a passcode reset for the typed number. It applies a fixed 7-character minimum
     * rather than minMobileLength, so "1234567" is sent even under an Indian time zone, while
     * "12345" only produces the toast. The reply is handled by SignupCallback, where success with
     * type "forgot" runs OtpSentRunnable.
     */
    public void onResetPasscode(View view) {
        AppUtils.getInstance().fadeInOut(view);
        AppUtils.getInstance().hostMobile = mobileInput.getText().toString().trim();
        if (AppUtils.getInstance().hostMobile == null || AppUtils.getInstance().hostMobile.length() < 7) {
            Toast.makeText(getApplicationContext(), "INVALID MOBILE NUMBER ", Toast.LENGTH_SHORT).show();
        } else {
            try {
                if (progressDialog != null) this.progressDialog.show();
                Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                builder.appendPath("login.php");
                builder.appendQueryParameter("mobile", AppUtils.getInstance().hostMobile);
                builder.appendQueryParameter("pin", "");
                builder.appendQueryParameter("type", "forgot");
                builder.appendQueryParameter("ver", "22154");
                builder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                // The body is empty; the number, type, version and device id all travel in the
                // query string.
                this.sendSigninRequest(builder.build().toString(), new JSONObject());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each press re-reads all four inputs into AppUtils and passcode, refreshes the push token,
     * hides any spinner, and then acts on step. A failed length check returns silently with step
     * unchanged, so the user corrects the field and presses again.
     */
    public void onSignUp(final View v) {
        AppUtils.getInstance().fadeInOut(v);
        // In this class hostMobile holds the mobile number and accountId holds the account key.
        AppUtils.getInstance().hostMobile = mobileInput.getText().toString().trim();
        AppUtils.getInstance().hostName = userNameInput.getText().toString().trim();
        AppUtils.getInstance().accountId = companyInput.getText().toString().trim();
        this.passcode = passcodeInput.getText().toString().trim();

        try {
            // If the token fetch throws, the exception is ignored and fcmToken keeps its previous
            // value.
            fcmToken = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
        }

        dismissProgressAndKeyboard();
        switch (step) {
            case 1:
                // Step 1 requires at least minMobileLength characters after trimming. For example,
                // with minMobileLength 10, "987654321" (9 characters) returns without any message.
                if (AppUtils.getInstance().hostMobile == null || AppUtils.getInstance().hostMobile.length() < minMobileLength) {
                    return;
                }

                // Registration moves to step 2 and slides the mobile field out and the name field
                // in. Login stays at step 1 and asks the user to confirm the number with its
                // country code, for example "is it correct? +91 9876543210"; the YES and NO
                // listeners receive the activity.
                if (!regType.equalsIgnoreCase("login")) {
                    ++step;
                    slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slideleft);

                    this.mobileInput.startAnimation(slideAnimation);
                    this.mobileInput.setVisibility(View.INVISIBLE);

                    slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein);
                    this.userNameInput.startAnimation(slideAnimation);
                    this.userNameInput.setVisibility(View.VISIBLE);
                } else {
                    String info = "is it correct? +" + this.countryCode + " " + AppUtils.getInstance().hostMobile;
                    try {
                        // The message view and buttons exist only after show(), so the styling
                        // follows it. A failure while styling is logged but leaves the dialog up.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder.setMessage(info);
                        builder.setPositiveButton("YES", new EnableFlagClickListener(this));
                        builder.setNegativeButton("NO", new DisableFlagClickListener(this));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().getAttributes();
                        }
                        dialog.setCanceledOnTouchOutside(false);
                        try {
                            TextView textView = dialog.findViewById(android.R.id.message);
                            textView.setTypeface(AppUtils.getInstance().getTypeface());
                            textView.setTextSize(16);
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                            }
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray));
                        } catch (Exception ex) {
                            new LogWriter("confirmMobile, " + ex.getMessage(), this);
                        }
                    } catch (Exception e) {
                        new LogWriter("confirmMobile," + e.getMessage(), this);
                    }
                }
                // Closes the keyboard on both paths once the step-1 work is done.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case 2:
                // Step 2 needs a name of at least 3 characters: "Al" is rejected, while "Ali"
                // moves on to step 3.
                if (AppUtils.getInstance().hostName == null || AppUtils.getInstance().hostName.length() < 3) {
                    return;
                }
                // Step 3 slides the name field out and the reused company field in, labelled for
                // the account key.
                this.step = 3;
                slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slideleft);

                this.userNameInput.startAnimation(slideAnimation);
                this.userNameInput.setVisibility(View.INVISIBLE);

                slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein);
                this.companyInput.startAnimation(slideAnimation);
                this.companyInput.setVisibility(View.VISIBLE);
                // The company field is reused for the account key, which is stored in accountId.
                this.companyInput.setHint("ACCOUNT KEY");
                // Forces the keyboard open so the key can be typed at once.
                this.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            case 3:
                // Step 3 needs a key of at least 3 characters. The network probe is asynchronous,
                // so step does not advance here; checkAccountId sets it to 4 when the server
                // accepts the key.
                if (AppUtils.getInstance().accountId == null || AppUtils.getInstance().accountId.length() < 3) {
                    return;
                }
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // The probe's callback thread is not fixed by this code, so both outcomes are
                // posted to the UI thread before views are touched or the check starts.
                AppUtils.getInstance().checkNetwork(getApplicationContext(), new BooleanCallback() {
                    @Override
                    public void onResult(final boolean hasNetwork) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (hasNetwork) {
                                    checkAccountIdOnUi(SignupActivity.this, AppUtils.getInstance().accountId);
                                } else {
                                    AppUtils.getInstance().showSnackbarWithColor("No data connection !", companyInput, getApplicationContext(), R.color.colorAccent);
                                }
                            }
                        });
                    }
                });
                break;
            case 4:
                // Step 4 needs a passcode of at least 4 characters: "123" is rejected, "1234" is
                // sent.
                if (passcode.equals("") || passcode.length() < 4 || AppUtils.getInstance().accountId == null) {
                    return;
                }

                // Registration posts everything gathered to reguser.php. "company" is hostCompany,
                // which the organization dialog sets to the chosen sub-department name.
                // "accountid" is the key entered at step 3.
                if (!regType.equalsIgnoreCase("login")) {
                    // Hides the input fields while the registration request runs.
                    this.passcodeInput.setVisibility(View.INVISIBLE);
                    this.mobileInput.setVisibility(View.INVISIBLE);
                    this.companyInput.setVisibility(View.INVISIBLE);
                    this.step = 4;
                    try {
                        JSONObject signupObj = new JSONObject();
                        signupObj.put("name", AppUtils.getInstance().hostName);
                        signupObj.put("company", AppUtils.getInstance().hostCompany);
                        signupObj.put("accountid", AppUtils.getInstance().accountId);
                        signupObj.put("mobile", AppUtils.getInstance().hostMobile);
                        signupObj.put("pin", this.passcode);
                        // Fixed fields: about is empty, autoresp and isVisible are "false", and
                        // emails is always empty here, unlike login, which sends the emails field.
                        signupObj.put("about", "");
                        signupObj.put("autoresp", "false");
                        signupObj.put("ver", "22154");
                        signupObj.put("os", this.osVersion);
                        signupObj.put("type", "android");
                        signupObj.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                        signupObj.put("device", this.deviceModel);
                        signupObj.put("maf", this.manufacturer);
                        signupObj.put("notification", this.fcmToken);
                        signupObj.put("net_type", netType);
                        signupObj.put("timezone", this.timeZone);
                        signupObj.put("emails", "");
                        signupObj.put("ccode", this.countryCode);
                        signupObj.put("ccname", this.countryIso);
                        signupObj.put("apptype", appType);
                        signupObj.put("deptid", this.deptId);
                        signupObj.put("subdept", this.subDeptId);
                        signupObj.put("usertype", this.userType);
                        signupObj.put("isVisible", "false");

                        this.showProgressAndHideKeyboard();
                        Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                        builder.appendPath("reguser.php");
                        builder.appendQueryParameter("ver", "22154");
                        // The URL and body are captured as finals so the asynchronous probe
                        // callback can send exactly the same request later.
                        final String url = builder.build().toString();
                        final JSONObject object = signupObj;
                        // hasNetwork is a cached flag: successful replies set it true and a
                        // NetworkError sets it false. When it is true the request goes straight
                        // out. Otherwise a fresh probe runs first, and if it finds no network the
                        // spinner is hidden and a snackbar shown, with nothing sent.
                        if (AppUtils.getInstance().hasNetwork) {
                            sendAccountRequest(url, object);
                        } else {
                            AppUtils.getInstance().checkNetwork(getApplicationContext(), new BooleanCallback() {
                                @Override
                                public void onResult(final boolean hasNetwork) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (hasNetwork) {
                                                sendAccountRequestOnUi(SignupActivity.this, url, object);
                                            } else {
                                                dismissProgress(SignupActivity.this);
                                                AppUtils.getInstance().showSnackbarWithColor("No data connection !", companyInput, getApplicationContext(), R.color.colorAccent);
                                            }
                                        }
                                    });
                                }
                            });
                        }

                    } catch (Exception e) {
                        this.dismissProgressAndKeyboard();
                        new LogWriter(e.getMessage(), this);
                    }
                } else {
                    // Login sends the passcode as "pin" in the body of login.php, with the
                    // device details. sendSigninRequest handles the reply.
                    try {
                        JSONObject signupObj = new JSONObject();
                        signupObj.put("os", this.osVersion);
                        signupObj.put("type", "android");
                        signupObj.put("ver", "22154");
                        signupObj.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                        signupObj.put("autoresp", "false");
                        signupObj.put("device", this.deviceModel);
                        signupObj.put("maf", this.manufacturer);
                        signupObj.put("notification", this.fcmToken);
                        signupObj.put("net_type", netType);
                        signupObj.put("timezone", this.timeZone);
                        signupObj.put("emails", this.emails);
                        signupObj.put("ccode", this.countryCode);
                        signupObj.put("ccname", this.countryIso);
                        signupObj.put("pin", this.passcode);
                        this.showProgressAndHideKeyboard();
                        Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                        builder.appendPath("login.php");
                        builder.appendQueryParameter("mobile", AppUtils.getInstance().hostMobile);
                        builder.appendQueryParameter("type", "login");
                        builder.appendQueryParameter("ver", "22154");
                        final String url = builder.build().toString();
                        final JSONObject object = signupObj;

                        // Same cached-flag shortcut as the registration branch, for login.php; on
                        // the probe path the request reaches sendSigninRequest through
                        // sendLoginRequestOnUi.
                        if (AppUtils.getInstance().hasNetwork) {
                            this.sendSigninRequest(url, object);
                        } else {
                            AppUtils.getInstance().checkNetwork(getApplicationContext(), new BooleanCallback() {
                                @Override
                                public void onResult(final boolean hasNetwork) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (hasNetwork) {
                                                sendLoginRequestOnUi(SignupActivity.this, url, object);
                                            } else {
                                                dismissProgress(SignupActivity.this);
                                                AppUtils.getInstance().showSnackbarWithColor("No data connection !", companyInput, getApplicationContext(), R.color.colorAccent);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    } catch (Exception e) {
                        this.dismissProgressAndKeyboard();
                        new LogWriter(e.getMessage(), this);
                    }
                }
                break;
        }
    }

    /**
     * Posts the registration body. On "success", the returned key becomes the auth key in memory,
     * in the database, and in both the "dkey" and "auth" prefs, and then SignupCompleteTask
     * runs. Any other result shows a gateway error.
     */
    public final void sendAccountRequest(final String url, final JSONObject object) {

        // Volley's JsonObjectRequest uses POST when a body is given, so the registration JSON is
        // posted to reguser.php. Successful replies go to SignupResultHandler.
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(url,
                object,
                new SignupResultHandler(this), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Maps the Volley error class to a user message. Only the NetworkError branch also
                // clears hasNetwork, so the next submit probes again before sending. Every branch
                // ends with the spinner hidden and a plain snackbar on the company field.
                String message = null;
                if (error instanceof NetworkError) {
                    AppUtils.getInstance().hasNetwork = false;
                    message = "Cannot connect to Internet, please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet, Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    message = "Cannot connect to Internet. Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                } else {
                    message = "Unknown error";
                }

                dismissProgress(SignupActivity.this);
                AppUtils.getInstance().showSnackbar(message, companyInput, getApplicationContext());
            }
        });

        // No response caching, server errors are retried under the request's retry policy, and the
        // shared SIGNIN_REQUEST tag lets onPause cancel it.
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setShouldRetryServerErrors(true);
        jsonObjReq.setTag("SIGNIN_REQUEST");
        VolleyManager.getInstance(this.getApplicationContext()).getRequestQueue().add(jsonObjReq);

    }

    /**
     * The reguser.php reply of sendAccountRequest. SignupCompleteTask reads the activity from it.
     */
    public class SignupResultHandler implements Response.Listener<JSONObject> {
        public final SignupActivity activity;

        public SignupResultHandler(SignupActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                if (response != null) {
                    // Any reply at all shows the network works, so hasNetwork is set before
                    // parsing begins.
                    AppUtils.getInstance().hasNetwork = true;

                    // org.json's getString throws when a key is missing, so result, type, kioskid,
                    // location, blockstatus and text are all required. A missing one skips to the
                    // catch, which shows "Error in request".
                    final String status = response.getString("result");
                    response.getString("type");
                    String kioskId = response.getString("kioskid");
                    String location = response.getString("location");

                    String blocStatus = response.getString("blockstatus");
                    String text = response.getString("text");
                    if (status.equals("success")) {
                        // The database is rekeyed first, then the key goes into memory and both
                        // prefs. An exception anywhere in this block is swallowed and
                        // SignupCompleteTask still runs, with only the writes made before the
                        // failure in place.
                        try {
                            String deviceKey = response.getString("key");
                            AppUtils.getInstance().getDatabase(getApplicationContext()).rekeyDatabase(deviceKey);
                            AppUtils.getInstance().deviceKey = deviceKey;
                            app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "dkey", deviceKey);
                            app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "auth", deviceKey);
                            // The apptype from this reply overwrites the value checkAccountId
                            // stored earlier under the same pref.
                            app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "apptype", response.getString("apptype"));
                            AppUtils.getInstance().appType = response.getString("apptype");
                            if (response.getString("custom_app") != null) {
                                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "custom_app", response.getString("custom_app"));
                            }
                        } catch (Exception ignored) {
                        }

                        // SignupCompleteTask receives this handler, whose activity field gives it
                        // access to the screen.
                        runOnUiThread(new SignupCompleteTask(this, blocStatus, kioskId, location, text));

                    } else {//failed
                        dismissProgress(SignupActivity.this);
                        AppUtils.getInstance().showSnackbarWithColor("Error in gateway, try again !", companyInput, getApplicationContext(), R.color.colorAccent);
                    }
                } else {//failed
                    dismissProgress(SignupActivity.this);
                    AppUtils.getInstance().showSnackbarWithColor("Network error !", companyInput, getApplicationContext(), R.color.colorAccent);
                }

            } catch (Exception e) {
                dismissProgress(SignupActivity.this);
                AppUtils.getInstance().showSnackbarWithColor("Error in request, try again !", companyInput, getApplicationContext(), R.color.colorAccent);
            }

        }
    }

    /**
     * Posts login.php requests built by sendCheckRequest, onResetPasscode and the login branch of
     * onSignUp, and routes replies to SignupCallback. Unlike registration, server errors are not
     * retried. Because all of these share the SIGNIN_REQUEST tag, onPause cancels them together.
     */
    public final void sendSigninRequest(final String url, final JSONObject object) {

        Request<JSONObject> jsonObjReq = new JsonObjectRequest(url,
                object,
                new SignupCallback(this), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error-to-message mapping as sendAccountRequest, without a separate
                // NoConnectionError branch. The snackbar here is shown in the accent color.
                String message = null;
                if (error instanceof NetworkError) {
                    AppUtils.getInstance().hasNetwork = false;
                    message = "Cannot connect to Internet, please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet, Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                } else {
                    message = "Unknown error";
                }

                dismissProgress(SignupActivity.this);
                AppUtils.getInstance().showSnackbarWithColor(message, companyInput, getApplicationContext(), R.color.colorAccent);
            }
        });

        jsonObjReq.setShouldCache(false);
        jsonObjReq.setShouldRetryServerErrors(false);
        jsonObjReq.setTag("SIGNIN_REQUEST");
        VolleyManager.getInstance(this.getApplicationContext()).getRequestQueue().add(jsonObjReq);
    }

    /**
     * The login.php reply of sendSigninRequest. SignupTask and the signup runnables read the
     * activity from it.
     */
    public class SignupCallback implements Response.Listener<JSONObject> {
        public final SignupActivity activity;

        public SignupCallback(SignupActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                if (response != null) {
                    AppUtils.getInstance().hasNetwork = true;
                    // result and type are both required, and together they pick the branch.
                    // success/login completes a login and success/forgot confirms a reset.
                    // false/pin reports a wrong passcode, and the two check outcomes follow
                    // sendCheckRequest; any other pair shows "Invalid request".
                    final String status = response.getString("result");
                    String type = response.getString("type");

                    // A successful login copies the returned profile into AppUtils:
                    // hostMobile becomes the server's mobile value, hostCompany the
                    // company, and hostFace the image name. The key is saved as
                    // "auth" and "dkey" before SignupTask runs.
                    if (status.equals("success") && type.equals("login")) {

                        String text = response.getString("about");
                        String imgname = response.getString("img");
                        String kioskId = response.getString("kioskid");
                        String deviceKey = response.getString("key");
                        String location = response.getString("location");

                        String blocStatus = response.getString("blockstatus");
                        String mobile = response.getString("mobile");

                        // The server's profile replaces the values typed during the steps,
                        // including the mobile number from step 1.
                        AppUtils.getInstance().hostMobile = mobile;
                        AppUtils.getInstance().hostCompany = response.getString("company");
                        AppUtils.getInstance().hostName = response.getString("name");
                        AppUtils.getInstance().hostFace = imgname;
                        AppUtils.getInstance().isFirstLaunch = false;
                        // isBlocked is true only for the exact text "true"; "TRUE" or "1" leave it
                        // false.
                        AppUtils.getInstance().isBlocked = blocStatus.equals("true");
                        // The key goes to "auth" first, then blockstatus, then the database rekey
                        // and "dkey". A failure midway leaves the earlier writes in place and
                        // lands in the catch, which shows "Error in login".
                        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "auth", deviceKey);
                        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "blockstatus", blocStatus);
                        AppUtils.getInstance().getDatabase(getApplicationContext()).rekeyDatabase(deviceKey);
                        AppUtils.getInstance().deviceKey = deviceKey;
                        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "dkey", deviceKey);
                        // Calls updateAccountStatus with 1 when the account table already has
                        // rows; otherwise it inserts a new status row.
                        if (AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("account") > 0) {
                            AppUtils.getInstance().getDatabase(getApplicationContext()).updateAccountStatus(1, blocStatus);
                        } else {
                            AppUtils.getInstance().getDatabase(getApplicationContext()).insertAccountStatus(blocStatus);
                        }

                        // getString throws for absent keys, so a reply without custom_app or
                        // apptype ends in the catch, after the key has already been stored.
                        if (response.getString("custom_app") != null) {
                            app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "custom_app", response.getString("custom_app"));
                        }
                        if (response.getString("apptype") != null) {
                            app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "apptype", response.getString("apptype"));
                            AppUtils.getInstance().appType  = response.getString("apptype");
                        }

                        runOnUiThread(new SignupTask(this, imgname, text, kioskId, location, deviceKey, blocStatus));
                        return;

                    } else if (status.equals("success") && type.equals("check")) {
                        step = 4;
                        runOnUiThread(new SignupSlideRunnable(this));
                        return;

                    } else if (status.equals("false") && type.equals("check")) {
                        regType = "R";
                        runOnUiThread(new SignupSwitchRunnable(this));
                        return;

                    } else if (status.equals("success") && type.equals("forgot")) {
                        runOnUiThread(new OtpSentRunnable(this));
                        return;
                    } else if (status.equals("false") && type.equals("pin")) {
                        // A wrong passcode keeps the form on step 4, so the next press sends the
                        // login again with the retyped passcode.
                        step = 4;
                        dismissProgressAndKeyboard();
                        runOnUiThread(new WrongPasscodeRunnable(this));
                        return;
                    } else {
                        AppUtils.getInstance().showSnackbarWithColor("Invalid request, try after sometime.", companyInput, getApplicationContext(), R.color.bpRed);
                    }
                } else {
                    AppUtils.getInstance().showSnackbarWithColor("Error in request 500", companyInput, getApplicationContext(), R.color.bpRed);
                }
                // Reached only after the two error snackbars, because every handled reply returns
                // earlier; of those, only the wrong-passcode branch hides the spinner itself.
                dismissProgressAndKeyboard();
            } catch (Exception e) {
                // The raw exception message is toasted first, then the spinner is hidden and a
                // generic snackbar follows.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                dismissProgress(SignupActivity.this);
                AppUtils.getInstance().showSnackbarWithColor("Error in login !", companyInput, getApplicationContext(), R.color.colorAccent);
            }
        }
    }

    /**
     * These static forwarders let anonymous callbacks call instance methods on an explicit
     * activity; each one only delegates.
     */
    public static void dismissProgress(SignupActivity activity) {
        activity.dismissProgressAndKeyboard();
    }

    public static void showOrganizationDialogOnUi(SignupActivity activity, String orgName, JSONArray departments,
                                             JSONArray houses, JSONArray userTypes,
                                             String deptHint, String subDeptHint, String userTypeHint) {
        activity.showOrganizationDialog(orgName, departments, houses, userTypes, deptHint, subDeptHint, userTypeHint);
    }

    public static void checkAccountIdOnUi(SignupActivity activity, String accountId) {
        activity.checkAccountId(accountId);
    }

    public static void sendAccountRequestOnUi(SignupActivity activity, String url, JSONObject object) {
        activity.sendAccountRequest(url, object);
    }

    public static void sendLoginRequestOnUi(SignupActivity activity, String url, JSONObject object) {
        activity.sendSigninRequest(url, object);
    }

    /**
     * Checks the account key at checkacid.php along with the device id, using an empty POST body.
     * A success reply stores apptype and the key as "acid" and opens the organization dialog. A
     * reply with type "0" skips the dialog and goes straight to passcode entry, and any other
     * reply shows its msg text. A null key instead flashes "Invalid code" for 2 seconds.
     */
    public final void checkAccountId(final String acountId) {
        if (acountId != null) {
            Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
            builder.appendPath("checkacid.php");
            builder.appendQueryParameter("cid", acountId);
            builder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
            final String url = builder.build().toString();
            String payload = "";
            // The spinner is hidden before the request goes out, so nothing shows progress while
            // the check runs.
            dismissProgressAndKeyboard();
            HttpJsonClient httpJsonClient = new HttpJsonClient(url, payload, "POST", 10000, getApplicationContext());
            httpJsonClient.send(new ResultCallback() {
                @Override
                public void onSuccess(String json) {
                    // A null body does nothing: no message and no step change.
                    if (json != null) {
                        try {
                            final JSONObject response = new JSONObject(json);
                            String status = response.getString("result");
                            if (status.equals("success")) {
                                final String name = response.getString("name");
                                appType = response.getString("apptype");
                                if (AppUtils.getInstance().prefs != null) {
                                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "apptype", appType);
                                    app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "acid", acountId);
                                }
                                dismissProgressAndKeyboard();

                                // Dialog construction is posted to the UI thread because this
                                // callback's thread is not fixed here. A missing array or hint key
                                // inside is swallowed, and then no dialog appears even though step
                                // is already 4.
                                runOnUiThread(new java.lang.Runnable() {
                                    public void run() {
                                        try {
                                            showOrganizationDialogOnUi(SignupActivity.this, name,
                                                    response.getJSONArray("buildings"),
                                                    response.getJSONArray("houses"),
                                                    response.getJSONArray("usertypes"),
                                                    response.getString("spinner_1"),
                                                    response.getString("spinner_2"),
                                                    response.getString("spinner_3"));
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                                // Set right after posting, so once Proceed reveals the passcode
                                // field, the next onSignUp press takes the step-4 path.
                                step = 4;
                            } else if (response.getString("type").equals("0")) {
                                runOnUiThread(new java.lang.Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // userType is set to "company" here instead of a
                                            // picked id, and that is what registration sends as
                                            // usertype.
                                            appType = response.getString("apptype");
                                            userType = "company";
                                            if (AppUtils.getInstance().prefs != null) {
                                                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "apptype", appType);
                                            }
                                            showPasscodeEntry();
                                            step = 4;
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });

                            } else {
                                AppUtils.getInstance().showSnackbarWithColor(response.getString("msg"), companyInput, getApplicationContext(), R.color.colorAccent);
                            }
                            // Runs after all three branches, so the spinner is hidden whatever the
                            // reply said.
                            dismissProgress(SignupActivity.this);

                        } catch (Exception e) {
                            dismissProgress(SignupActivity.this);
                            AppUtils.getInstance().showSnackbarWithColor("Error in Singup", companyInput, getApplicationContext(), R.color.colorAccent);
                        }
                    }
                }

                @Override
                public void onFailure(String error) {
                    AppUtils.getInstance().showSnackbarWithColor("Error in Singup, try again !", companyInput, getApplicationContext(), R.color.colorAccent);
                    dismissProgressAndKeyboard();
                }
            });
        } else {
            // The Handler is created inside this UI-thread runnable, so the text clear 2000 ms
            // later also runs on the UI thread.
            runOnUiThread(new java.lang.Runnable() {
                public void run() {
                    forgotPasscodeText.setVisibility(View.VISIBLE);
                    forgotPasscodeText.setText("Invalid code, try again !");
                    new Handler().postDelayed(new java.lang.Runnable() {
                        public void run() {
                            forgotPasscodeText.setText("");
                        }
                    }, 2000);
                }
            });
        }
    }

    /**
     * Writes the pair only when the user_country table is empty, so the first call wins and later
     * calls change nothing. Errors from the count or the insert are logged.
     */
    public final void saveUserCountry(String key, String value) {
        try {
            if (AppUtils.getInstance().getDatabase(this.getApplicationContext()).countRows("user_country") == 0) {
                try {
                    AppUtils.getInstance().getDatabase(this.getApplicationContext()).insertUserCountry(key, value);
                } catch (Exception ex) {
                    new LogWriter(ex.getMessage(), this);
                }
            }
        } catch (Exception ex) {
            new LogWriter(ex.getMessage(), this);
        }
    }

    /**
     * Builds a non-cancelable dialog with three cascading spinners: building, then house, then
     * user type. Row 0 of each is a hint, so JSON index equals position minus 1. Only the building
     * spinner is visible at first; a real building reveals houses, and a real house reveals user
     * types. Proceed is refused while userType is still "0".
     */
    public final void showOrganizationDialog(final String orgName, final JSONArray buildings, final JSONArray houses, final JSONArray usertypes,
                                        String deptHint, String subDeptHint, String userTypeHint) {

        final Dialog dialog = new Dialog(SignupActivity.this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the custom layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_signup);
        ArrayList<String> list = new ArrayList<String>();

        final TextView orgNameText = (TextView) dialog.findViewById(R.id.orgname);
        final Spinner buildingSpinner = (Spinner) dialog.findViewById(R.id.dept_name);
        // Kept in a field because the building listener resets and shows it.
        subDeptSpinner = (Spinner) dialog.findViewById(R.id.sub_dept);
        final Spinner userTypeSpinner = (Spinner) dialog.findViewById(R.id.usertype);
        subDeptSpinner.setVisibility(View.INVISIBLE);
        userTypeSpinner.setVisibility(View.INVISIBLE);

        // Listeners are attached before the adapters exist. Spinners report their selection once
        // adapters are set and the dialog lays out, and by then houseAdapter has been assigned.
        userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                try {
                    if (adapterView.getChildAt(0) != null)
                        ((TextView) adapterView.getChildAt(0)).setTextColor(0xFF555555);
                    // At position 0 (the hint), getJSONObject(-1) throws, the catch swallows it,
                    // and userType keeps its earlier value. Position 2 reads usertypes entry 1.
                    userType = usertypes.getJSONObject(pos - 1).getString("id");
                } catch (Exception ex) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        buildingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                try {
                    if (adapterView.getChildAt(0) != null)
                        ((TextView) adapterView.getChildAt(0)).setTextColor(0xFF555555);
                    if (pos != 0) {
                        // deptId keeps the last building picked; selecting the hint again clears it
                        // and the house.
                        deptId = buildings.getJSONObject(pos - 1).getString("id");
                        // Example: building row 1 with id "5", and houses {buildingid "5", id
                        // "12", name "A-1"} and {buildingid "6", …}. Picking that row sets deptId
                        // "5", houseNames to [hint, "A-1"], and maps "A-1" to "12"; the building
                        // "6" house is left out.
                        houseNames.clear();
                        houseIdByName.clear();
                        houseNames.add(subDeptHint);
                        for (int i = 0; i < houses.length(); i++) {
                            if (houses.getJSONObject(i).getString("buildingid").equals(deptId)) {
                                houseNames.add(houses.getJSONObject(i).getString("name"));
                                houseIdByName.put(houses.getJSONObject(i).getString("name"), houses.getJSONObject(i).getString("id"));
                            }
                        }
                        if (houseNames.size() > 0) {
                            // The adapter wraps houseNames itself, so notifying it is enough to
                            // show the refilled list.
                            houseAdapter.notifyDataSetChanged();
                            // back to the hint, so a house of the earlier building is not kept
                            subDeptSpinner.setSelection(0);
                            subDeptSpinner.setVisibility(View.VISIBLE);
                        }
                    } else {//selected none
                        // Picking the building hint clears both ids and hides the house spinner,
                        // while userType and the user-type spinner's visibility stay as they were.
                        deptId = "0";
                        subDeptId = "0";
                        subDeptSpinner.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ignored) {

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        subDeptSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if (adapterView.getChildAt(0) != null)
                    ((TextView) adapterView.getChildAt(0)).setTextColor(0xFF555555);
                try {
                    if (pos > 0) {
                        // hostCompany takes the house name. It is used to look up subDeptId and is
                        // sent as "company" at registration.
                        AppUtils.getInstance().hostCompany = houseNames.get(pos);
                        // Continuing the example, picking "A-1" sets hostCompany to "A-1" and
                        // subDeptId to "12", then shows the user-type spinner.
                        subDeptId = houseIdByName.get(AppUtils.getInstance().hostCompany);

                        userTypeSpinner.setVisibility(View.VISIBLE);
                    } else {
                        // Back at the hint, the house id is cleared and the user-type spinner
                        // hidden; userType keeps any earlier pick.
                        subDeptId = "0";
                        userTypeSpinner.setVisibility(View.INVISIBLE);
                    }


                } catch (Exception ignored) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Building rows are the hint followed by each building name in JSON order. A malformed
        // entry stops the loop, keeping the rows added so far.
        list.add(deptHint);
        try {
            for (int i = 0; i < buildings.length(); i++) {
                list.add(buildings.getJSONObject(i).getString("name"));
            }
        } catch (Exception ignored) {
        }

        // Cleared and refilled each time the dialog opens, so a second opening does not append to
        // the first list.
        userTypeNames.clear();
        userTypeNames.add(userTypeHint);
        try {
            for (int i = 0; i < usertypes.length(); i++) {
                userTypeNames.add(usertypes.getJSONObject(i).getString("name"));
            }
        } catch (Exception ex) {
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinnerlayout, list);
        houseAdapter = new ArrayAdapter<String>(this, R.layout.spinnerlayout, houseNames);
        final ArrayAdapter<String> userTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinnerlayout, userTypeNames);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        houseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        buildingSpinner.setAdapter(dataAdapter);
        subDeptSpinner.setAdapter(houseAdapter);
        userTypeSpinner.setAdapter(userTypeAdapter);

        // Both spinners start on their hint rows.
        buildingSpinner.setSelection(0);
        subDeptSpinner.setSelection(0);

        final Button proceedButton = (Button) dialog.findViewById(R.id.proceedbtn);

        orgNameText.setTypeface(AppUtils.getInstance().getTypeface());
        orgNameText.setText(orgName);

        orgNameText.setVisibility(View.VISIBLE);
        proceedButton.setVisibility(View.VISIBLE);

        proceedButton.setTypeface(AppUtils.getInstance().getTypeface());
        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // userType is the only thing checked before proceeding. Building and house may be
                // left unchosen, and then deptid and subdept go out as "0".
                if (userType.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Select user type", Toast.LENGTH_SHORT).show();
                } else {

                    // Slides the account-key field out and the passcode field in; when not logging
                    // in, it labels the field for setting a new 4-digit passcode. step was already
                    // set to 4 by checkAccountId.
                    runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            Animation deptSlide = AnimationUtils.loadAnimation(SignupActivity.this, R.anim.slideleft);

                            companyInput.startAnimation(deptSlide);
                            companyInput.setVisibility(View.INVISIBLE);

                            Animation regSlide = AnimationUtils.loadAnimation(SignupActivity.this, R.anim.slidein);
                            passcodeInput.startAnimation(regSlide);
                            passcodeInput.setVisibility(View.VISIBLE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                            if (!regType.equalsIgnoreCase("login")) {
                                passcodeInput.setHint("SET PASSCODE");

                                forgotPasscodeText.setVisibility(View.VISIBLE);
                                forgotPasscodeText.setEnabled(false);
                                forgotPasscodeText.setText("Set 4 digit password");
                            }
                        }
                    });
                    // The dialog closes only after a user type is chosen; otherwise it stays open
                    // behind the toast.
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Performs the same slide as the dialog's Proceed button, for accounts that need no
     * organization choice, and sets step to 4 itself.
     */
    public final void showPasscodeEntry() {
        runOnUiThread(new java.lang.Runnable() {
            public void run() {
                Animation deptSlide = AnimationUtils.loadAnimation(SignupActivity.this, R.anim.slideleft);

                companyInput.startAnimation(deptSlide);
                companyInput.setVisibility(View.INVISIBLE);

                Animation regSlide = AnimationUtils.loadAnimation(SignupActivity.this, R.anim.slidein);
                passcodeInput.startAnimation(regSlide);
                passcodeInput.setVisibility(View.VISIBLE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                if (!regType.equalsIgnoreCase("login")) {
                    passcodeInput.setHint("SET PASSCODE");

                    forgotPasscodeText.setVisibility(View.VISIBLE);
                    forgotPasscodeText.setEnabled(false);
                    forgotPasscodeText.setText("Set 4 digit password");
                }
                step = 4;
            }
        });
    }

    /**
     * Posts to the UI thread, so network callbacks can call it from any thread. It hides rather
     * than dismisses the shared dialog, so showProgressAndHideKeyboard can show it again. The
     * keyboard is closed through the passcode field's window token.
     */
    public final void dismissProgressAndKeyboard() {
        runOnUiThread(new java.lang.Runnable() {
            public void run() {
                if (progressDialog != null)
                    progressDialog.hide();
                // The keyboard call needs passcodeInput for its token, and is skipped until
                // onCreate has assigned it.
                if (inputMethodManager != null && passcodeInput != null) {
                    inputMethodManager.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);
                }
            }
        });

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        try {
            // Rows look like "IN-91": splitting on "-" gives countryIso "IN" and countryCode "91",
            // later shown after "+" and sent as ccode. An empty row leaves both fields alone. A
            // row with no "-" sets countryIso, then throws at index 1, and that exception is
            // swallowed.
            String selectedItem = parent.getItemAtPosition(pos).toString();
            if (!selectedItem.equals("")) {
                countryIso = selectedItem.split("-")[0];
                countryCode = selectedItem.split("-")[1];
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Tints the spinner background white, makes this activity its listener, and fills it with rows
     * of the form "ISO-code".
     */
    public final void populateCountryCodes() {
        this.countryCodeSpinner.getBackground().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        this.countryCodeSpinner.setOnItemSelectedListener(this);
        ArrayList<String> list = new ArrayList<String>();
        list.add("AF-93");
        list.add("AL-355");
        list.add("BT-975");
        list.add("BR-55");
        list.add("BR-55");
        list.add("BL-590");
        list.add("CA-1");
        list.add("CN-86");
        list.add("CO-57");
        list.add("CO-57");
        list.add("CU-53");
        list.add("CZ-420");
        list.add("DK-45");
        list.add("DE-49");
        list.add("EG-20");
        list.add("EE-372");
        list.add("ET-251");
        list.add("EE-372");
        list.add("FJ-679");
        list.add("FI-358");
        list.add("FR-33");
        list.add("GF-594");
        list.add("GA-241");
        list.add("GM-220");
        list.add("GE-995");
        list.add("GH-233");
        list.add("GI-350");
        list.add("GR-30");
        list.add("GL-299");
        list.add("GD-1473");
        list.add("GP-590");
        list.add("GU-1671");
        list.add("GT-502");
        list.add("GG-44");
        list.add("GN-224");
        list.add("GW-245");
        list.add("GY-592");
        list.add("HT-509");
        list.add("HM-\t672");
        list.add("HN-504");
        list.add("HK-852");
        list.add("HU-36");
        list.add("IO-246");
        list.add("IO-246");
        list.add("IS-354");
        list.add("IN-91");
        list.add("ID-62");
        list.add("IR-98");
        list.add("IQ-964");
        list.add("IE-353");
        list.add("IM-44");
        list.add("IL-972");
        list.add("IT-39");
        list.add("JM-1876");
        list.add("JP-81");
        list.add("JE-44");
        list.add("JO-962");
        list.add("KZ-7");
        list.add("KE-254");
        list.add("KI-686");
        list.add("KP-850");
        list.add("KR-82");
        list.add("KN-1869");
        list.add("KW-965");
        list.add("KG-996");
        list.add("KH-855");
        list.add("KH-855");
        list.add("LA-856");
        list.add("LV-371");
        list.add("LB-961");
        list.add("LS-266");
        list.add("LR-231");
        list.add("LY-218");
        list.add("LI-423");
        list.add("LT-370");
        list.add("LU-352");
        list.add("MO-853");
        list.add("MK-389");
        list.add("MG-261");
        list.add("MW-265");
        list.add("MY-60");
        list.add("MV-960");
        list.add("ML-223");
        list.add("MT-356");
        list.add("MH-692");
        list.add("MQ-596");
        list.add("MR-222");
        list.add("MU-230");
        list.add("MX-52");
        list.add("MD-373");
        list.add("MC-377");
        list.add("MN-976");
        list.add("ME-382");
        list.add("MS-1664");
        list.add("MA-212");
        list.add("MZ-258");
        list.add("MM-95");
        list.add("NA-264");
        list.add("NR-674");
        list.add("NP-977");
        list.add("NL-31");
        list.add("NC-687");
        list.add("NZ-64");
        list.add("NI-505");
        list.add("NE-227");
        list.add("NG-234");
        list.add("NU-683");
        list.add("NF-672");
        list.add("MP-1670");
        list.add("NO-47");
        list.add("OM-968");
        list.add("PK-92");
        list.add("PW-680");
        list.add("PS-970");
        list.add("PA-507");
        list.add("PG-675");
        list.add("PY-595");
        list.add("PE-51");
        list.add("PH-63");
        list.add("PN-870");
        list.add("PL-48");
        list.add("PT-351");
        list.add("PR-1");
        list.add("PF-689");
        list.add("QA-974");
        list.add("RO-40");
        list.add("RU-7");
        list.add("RW-250");
        list.add("RE-262");
        list.add("SH-290");
        list.add("TF-262");
        list.add("VA-379");
        list.add("YT-262");
        list.add("FM-691");
        list.add("LC-1758");
        list.add("MF-590");
        list.add("PM-508");
        list.add("VC-1784");
        list.add("WS-685");
        list.add("SM-378");
        list.add("ST-239");
        list.add("SA-966");
        list.add("SN-221");
        list.add("RS-381");
        list.add("SC-248");
        list.add("SL-232");
        list.add("SG-65");
        list.add("SX-1721");
        list.add("SK-421");
        list.add("SI-386");
        list.add("SB-677");
        list.add("SO-252");
        list.add("ZA-27");
        list.add("GS-500");
        list.add("SS-211");
        list.add("ES-34");
        list.add("LK-94");
        list.add("SD-249");
        list.add("SR-597");
        list.add("SJ-47");
        list.add("SZ-268");
        list.add("SE-46");
        list.add("CH-41");
        list.add("SY-963");
        list.add("TW-886");
        list.add("TJ-992");
        list.add("TZ-255");
        list.add("TH-66");
        list.add("TL-670");
        list.add("TG-228");
        list.add("TK-690");
        list.add("TO-676");
        list.add("TT-1868");
        list.add("TN-216");
        list.add("TR-90");
        list.add("TM-993");
        list.add("TC-1649");
        list.add("TV-688");
        list.add("UG-256");
        list.add("UA-380");
        list.add("AE-971");
        list.add("GB-44");
        list.add("US-1");
        list.add("UM-1");
        list.add("UY-598");
        list.add("UZ-998");
        list.add("VU-678");
        list.add("VE-58");
        list.add("VN-84");
        list.add("VG-1284");
        list.add("VI-1340");
        list.add("WF-681");
        list.add("EH-212");
        list.add("YE-967");
        list.add("ZM-260");
        list.add("ZW-263");
        // Sorted as plain strings, which orders rows by their two-letter prefix and places
        // identical rows next to each other.
        Collections.sort(list);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.spinnerlayout, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.countryCodeSpinner.setAdapter(dataAdapter);
        // Starts on the row at sorted index 53. The resulting selection event replaces the
        // countryCode and countryIso defaults with that row's values.
        this.countryCodeSpinner.setSelection(53);
    }

    /**
     * The UI-thread counterpart of dismissProgressAndKeyboard: it shows the shared dialog and
     * closes the keyboard before a request is sent.
     */
    public final void showProgressAndHideKeyboard() {
        runOnUiThread(new java.lang.Runnable() {
            public void run() {
                if (progressDialog != null) progressDialog.show();
                if (inputMethodManager != null && passcodeInput != null) {
                    inputMethodManager.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);
                }
            }
        });
    }
}
