/*
 * Activity that shows the host's details from the launching intent and the code stored in
 * settings. When a network is connected, it starts UpdateTask on a background thread. UpdateTask
 * makes a new code, registers it with the server and hands the screen refresh to ProfileUiUpdater.
 * A second request stores the socket IP and port and the kiosk id in the "settings" preferences.
 * Helpers given the activity or task, such as QrCodeGenerator, work on its public fields;
 * securityCode and qrBitmap are written off the UI thread.
 */
package wyse.cis.visi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.qrcode.QRCodeWriter;

import app.core.HttpJsonClient;
import app.core.KioskIdToastRunnable;
import app.core.LogWriter;
import app.core.MobileChangeListener;
import app.core.ProfileUiUpdater;
import app.core.ProgressRunnable;
import app.core.QrCodeGenerator;
import app.core.ResultCallback;
import app.core.ui.AppUtils;

import org.json.JSONObject;

/**
 * The host's profile: name, mobile and company from the extras, a new security code with its QR
 * image registered with getcode.php, sharing of that code, and a socket address and kiosk id
 * refresh through updateuser.php type=devicetk. Offline, the stored code and QR image are shown.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * securityCode starts empty and is replaced on the worker thread before registration. The
     * name, mobile and company come from extras and are null when an extra is missing.
     */
    public String securityCode = "", hostName, hostMobile, hostCompany;
    public Bitmap qrBitmap;
    public TextView securityCodeField;
    /**
     * The message view of the dialog shown after signup (extra testcall "true"); null otherwise.
     */
    public TextView dialogMessageView;
    public ProgressBar progressBar;
    public Button shareButton;
    /**
     * The "settings" preferences supply security_code and auth here and receive SERVER_IP,
     * SERVER_PORT and kioskid.
     */
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        prefs = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);

        hostName = getIntent().getStringExtra("hostName");
        hostMobile = getIntent().getStringExtra("hostMobile");
        hostCompany = getIntent().getStringExtra("hostCompany");

        ((TextView) findViewById(R.id.hostname)).setText(hostName);
        ((TextView) findViewById(R.id.hostmobile)).setText(hostMobile);
        ((TextView) findViewById(R.id.hostcompany)).setText(hostCompany);
        findViewById(R.id.mobilebtn).setOnClickListener(new MobileChangeListener(this));

        securityCodeField = (TextView) findViewById(R.id.securitycode);
        securityCodeField.setTypeface(AppUtils.getInstance().getTypeface());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        shareButton = (Button) findViewById(R.id.sharebtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.getInstance().fadeInOut(v);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The text is read from the field when tapped, so sharing before a new code
                // arrives sends the stored one, e.g. "Security code of <hostName>: 123456".
                share.putExtra(Intent.EXTRA_TEXT, "Security code of " + hostName + ": " + securityCodeField.getText().toString());
                startActivity(Intent.createChooser(share, "Share security code"));
            }
        });

        // The stored code and QR image show until a new code is registered.
        securityCodeField.setText(prefs.getString("security_code", ""));
        // The QR image is cached under the md5 of the mobile plus "_qr". Without that file the
        // share button stays hidden, though the stored code text is still shown.
        if (app.core.AppUtils.hasCachedFile(getApplicationContext(), AppUtils.getInstance().md5(hostMobile + "_qr"))) {
            ((ImageView) findViewById(R.id.qrcode)).setImageBitmap(
                    app.core.AppUtils.loadCachedBitmap(getApplicationContext(), AppUtils.getInstance().md5(hostMobile + "_qr")));
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }

        // Only the exact extra "true" shows this dialog. Its message starts as Wait..., and
        // dialogMessageView lets later code replace it. PROCEED opens MainActivity and closes this
        // screen.
        if ("true".equals(getIntent().getStringExtra("testcall"))) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Your security code")
                    .setMessage("Wait...")
                    .setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            startActivity(new Intent(ProfileActivity.this, MainActivity.class));
                            finish();
                        }
                    }).show();
            // An AlertDialog builds its views only when shown, so the message view is looked up
            // after show().
            dialogMessageView = (TextView) dialog.findViewById(android.R.id.message);
        }

        if (app.core.AppUtils.isNetworkConnected(getApplicationContext())) {
            new Thread(new UpdateTask(this)).start();
        } else {
            AppUtils.getInstance().showSnackbar("Please activate mobile data", shareButton, getApplicationContext());
        }
    }

    /**
     * Opens the sign-in screen, where the host continues with another mobile number.
     */
    public void onMobileChange(View view) {
        AppUtils.getInstance().fadeInOut(view);
        // openSignup is called on a new app.core.AppUtils instance, not on the
        // app.core.ui.AppUtils singleton used elsewhere; the two classes share a simple name but
        // sit in different packages.
        new app.core.AppUtils().openSignup(this);
    }

    /**
     * Runs on a worker thread. It makes a new code and its QR image, registers the code with
     * getcode.php (a success shows both through ProfileUiUpdater), then pulls the socket's address
     * and the kiosk id with updateuser.php type=devicetk and stores both (a changed id with
     * KioskIdToastRunnable).
     */
    public class UpdateTask implements Runnable {

        public final ProfileActivity activity;

        public UpdateTask(ProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The progress UI is started on the UI thread first, while code generation below runs
            // on this worker thread.
            activity.runOnUiThread(new ProgressRunnable(activity));
            activity.securityCode = "" + AppUtils.getInstance().randomId();
            // Cuts securityCode to six characters and draws qrBitmap.
            new QrCodeGenerator(activity, new QRCodeWriter()).run();
            // Both requests are built inside one try. An exception while building or sending the
            // first one skips the second and is only logged.
            try {
                JSONObject data = new JSONObject();
                // Only this body base64-encodes the mobile; the devicetk request below sends it
                // plain, both as uid and in its JSON.
                data.put("mobile", app.core.AppUtils.toBase64(activity.hostMobile));
                data.put("ps", activity.securityCode);
                data.put("src", "android");
                data.put("ver", "22154");
                data.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                builder.appendPath("getcode.php");
                builder.appendQueryParameter("type", "code");
                new HttpJsonClient(builder.build().toString(), data.toString(), "POST", 5000, getApplicationContext()).send(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            // Both checks must pass, e.g. {"output":"success","type":"code"}. Any
                            // other reply, including unparsable JSON or a missing key, falls
                            // through to onFailure with the fixed message.
                            if (jo.getString("output").equals("success") && jo.getString("type").equals("code")) {
                                activity.runOnUiThread(new ProfileUiUpdater(UpdateTask.this));
                                return;
                            }
                        } catch (Exception e) {
                        }
                        onFailure("Error getting secure code, try again !");
                    }

                    @Override
                    public void onFailure(final String error) {
                        // The UI changes are posted with runOnUiThread, so this works whichever
                        // thread HttpJsonClient uses to call back.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.progressBar.setVisibility(View.INVISIBLE);
                                AppUtils.getInstance().showSnackbar(error, activity.shareButton, getApplicationContext());
                            }
                        });
                    }
                });

                Uri.Builder url = app.core.AppUtils.baseUriBuilder();
                url.appendPath("updateuser.php");
                url.appendQueryParameter("type", "devicetk");
                url.appendQueryParameter("uid", activity.hostMobile);
                JSONObject infoJson = new JSONObject();
                // FirebaseInstanceId.getToken returns null until a token exists, and putting null
                // into a JSONObject removes the key, so the body then has no notification field.
                infoJson.put("notification", FirebaseInstanceId.getInstance().getToken());
                infoJson.put("mobile", activity.hostMobile);
                infoJson.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                infoJson.put("ver", "22154");
                infoJson.put("devicetype", "android");
                // auth falls back to the same value as ver when none is stored.
                infoJson.put("auth", activity.prefs.getString("auth", "22154"));
                new HttpJsonClient(url.build().toString(), infoJson.toString(), "POST", 10000, getApplicationContext()).send(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            // ip, port and kioskid are read in turn, and a missing one throws into
                            // the empty catch after any earlier stores. For example, a reply
                            // without kioskid still updates SERVER_IP and SERVER_PORT.
                            if (jo.getString("output").equals("success")) {
                                app.core.AppUtils.putStringPref(activity.prefs, "SERVER_IP", jo.getString("ip"));
                                app.core.AppUtils.putStringPref(activity.prefs, "SERVER_PORT", jo.getString("port"));
                                String kioskId = jo.getString("kioskid");
                                // Only a changed id is written to the preferences and the user row
                                // and announced with the toast. A first id differs from the empty
                                // default and so counts as a change.
                                if (!activity.prefs.getString("kioskid", "").equals(kioskId)) {
                                    app.core.AppUtils.putStringPref(activity.prefs, "kioskid", kioskId);
                                    AppUtils.getInstance().getDatabase(getApplicationContext()).updateRecord("user", activity.hostMobile, "user_mobile", "kioskid", kioskId);
                                    activity.runOnUiThread(new KioskIdToastRunnable(UpdateTask.this));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
            } catch (Exception e) {
                // A Class concatenates as "class " plus its full name, so the log text is that, a
                // comma, then the exception's toString().
                new LogWriter(ProfileActivity.class + "," + e, activity);
            }
        }
    }
}
