/*
 * Holds app-wide shared state in public fields and offers UI and system helpers, reached through
 * the lazily created singleton from getInstance. State covers call and host details, preferences,
 * database, typeface, tabs and a static progress dialog, and the helpers show snackbars, a
 * contacts-permission dialog, keyboards, fades, image and dial intents, a background network
 * check, JSON messages and MD5 hashes. Several getters (appTypeValues, deviceKey, androidId,
 * database) fill a cached field on first use and return it afterwards. getDeviceKey reads the
 * singleton's prefs field, so that field must already hold a SharedPreferences object. Most
 * helpers catch every exception and return an empty string or do nothing.
 */
package app.core.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import app.core.AppDatabase;
import app.core.BooleanCallback;
import app.schedule.ui.CommunityFragment;
import app.schedule.ui.HomeFragment;
import app.schedule.ui.NotificationFragment;
import app.schedule.ui.ScheduleFragment;
import app.schedule.ui.VisitorFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Random;

import org.json.JSONObject;

import wyse.cis.visi.R;

public class AppUtils {
    public String rating;
    public String callerName;
    public int tabCount;
    public String appType, androidId, callKey, callerFace, hostFace, accountId;
    public boolean hasNetwork = false, isPermissionAsked = false, isBlocked = false, isFirstLaunch, isRegistered = false;
    public JSONObject appTypeValues;
    public String callerMobile, hostName, hostMobile, hostCompany, callerCompany, callerMessage;
    public String callAction = "call";
    /**
     * Backing field for getInstance; it is public, so code that assigns it directly replaces the
     * shared object.
     */
    public static AppUtils instance = null;
    public boolean isCallActive;
    public Context appContext;
    public SharedPreferences prefs;
    public AppDatabase database;
    /**
     * Static, so it holds the dialog from the latest createProgress call whichever instance made
     * it.
     */
    public static ProgressDialog progressDialog;
    public Fragment[] tabs;
    public Typeface typeface;
    public Ringtone ringtone;
    public String deviceKey;
    public String visitorKey;
    public ConfigHolder configHolder;
    /**
     * Returns the string stored under ele in the cached JSON, loading that JSON on the first call
     * from the "settings" preferences key "apptypevalues". If the stored text does not parse,
     * appTypeValues stays null, the lookup throws and the outer catch returns an empty string; a
     * missing key ends the same way.
     */
    public String getAppTypeValue(String ele, Context context) {
        try {
            if (appTypeValues != null) {
                return appTypeValues.getString(ele);
            } else {
                try {
                    // Also replaces the shared prefs field with the "settings" preferences as a
                    // side effect.
                    prefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    appTypeValues = new JSONObject(prefs.getString("apptypevalues", ""));
                } catch (Exception e) {

                }
                return appTypeValues.getString(ele);
            }
        } catch (Exception e) {
        }
        return "";
    }
    /**
     * Opens the image at path in an external viewer; NEW_TASK lets a non-Activity context start
     * it. Any failure, such as no viewer app or a path outside the FileProvider's configured
     * roots, is ignored.
     */
    public void openImage(String path, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // Plain file URIs below API 24, a FileProvider content URI from API 24 on
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.parse("file://" + path), "image/*");
            } else {
                File file = new File(path);
                // The authority must match a provider declared in the manifest, or getUriForFile
                // throws and nothing opens.
                Uri contentUri = FileProvider.getUriForFile(context, "wyse.cis.visi.fileprovider", file);
                intent.setDataAndType(contentUri, "image/*");
                // Lets the receiving viewer open the content URI; without these grants it cannot
                // read it.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Treats null, the default value and empty as unknown, re-reading the "dkey" preference on
     * every call until a different value is stored; that value is then cached.
     */
    public String getDeviceKey() {
        if (deviceKey == null) {
            deviceKey = "7998";
        }
        if (deviceKey.equals("7998") || deviceKey.equals("")) {
            deviceKey = AppUtils.getInstance().prefs.getString("dkey", "7998");
        }
        return deviceKey;
    }

    public void setRating(String ratingVal) {
        this.rating = ratingVal;
    }

    /**
     * Snackbar.make throws when appView has no suitable parent; that and other failures are
     * ignored.
     */
    public void showSnackbar(String message, View appView, Context context) {
        try {
            Snackbar snackbar = Snackbar
                    .make(appView, message, Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary));
            snackbar.show();
        } catch (Exception e) {

        }
    }

    /**
     * colorId is a color resource id, resolved through ContextCompat.getColor, not an ARGB value.
     */
    public void showSnackbarWithColor(String message, View appView, Context context,int colorId) {
        try {
            Snackbar snackbar = Snackbar
                    .make(appView, message, Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), colorId));
            snackbar.show();
        } catch (Exception e) {

        }
    }


    /**
     * Home and VisitorsTab reuse static instance fields, creating the fragment on first request,
     * so later calls return the same object; the other three titles use each class's getInstance.
     * Titles match exactly and case-sensitively, so "home" falls through to the visitor fragment.
     */
    public Fragment  getTab(String title) {
        Fragment fragment;
        switch (title) {
            case "Home":
                if (HomeFragment.instance == null) {
                    HomeFragment.instance = new HomeFragment();
                }
                fragment = HomeFragment.instance;
                break;
            case "VisitorsTab":
                if (VisitorFragment.instance == null) {
                    VisitorFragment.instance = new VisitorFragment();
                }
                fragment = VisitorFragment.instance;
                break;
            case "NotificationTab":
                fragment = NotificationFragment.getInstance();
                break;
            case "UpcommingVisitorsTab":
                fragment = ScheduleFragment.getInstance();
                break;
            case "CommunityTab":
                fragment = CommunityFragment.getInstance();
                break;
            default:
                if (VisitorFragment.instance == null) {
                    VisitorFragment.instance = new VisitorFragment();
                }
                fragment = VisitorFragment.instance;
                break;
        }
        return fragment;
    }

    public boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Lazy creation under the class lock so concurrent first calls share one object.
     */
    public static synchronized AppUtils getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new AppUtils();
            return instance;
        }
    }

    /**
     * Only key is checked for an existing row; data is stored but plays no part
     * in the check.
     */
    public void saveIfMissing(AppDatabase db, String data, String key) {
        if (!db.hasHomeActivity(key)) {
            db.insertHomeActivity(data, key);
        }
    }

    // Looks up a static int field by name, falling back to the house icon
    public int getResourceId(String pVariableName, Class<?> pResourcename) {
        try {
            // getDeclaredField sees only fields declared on that class itself, not inherited ones.
            Field idField = pResourcename.getDeclaredField(pVariableName);
            // For a static field the argument to getInt is ignored. Example: a name with no
            // matching field throws and returns the house icon id.
            return idField.getInt(idField);
        } catch (Exception e) {
            return R.drawable.ic_house;
        }
    }

    public int randomId() {
        // Seeded from the current millisecond, so two calls in the same millisecond return the
        // same number.
        Random r = new Random(System.currentTimeMillis());
        // nextInt(999999) gives 0 to 999998, so results run from 100000 to 1099998 inclusive.
        return 100000 + r.nextInt(999999);
    }

    public String getAndroidId(Context context) {
        if (androidId == null) {
            // The context is only used on this first lookup; later calls return the cached id.
            androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Packs the arguments into one JSON object under short keys and returns its text; in org.json,
     * putting a null value removes the key, so null strings are left out of the output.
     */
    public String buildJsonMessage(String textMessage, String msgType, String imageUrl, boolean isAction, boolean actionButton, String expiry,String btnName,String smallImage,String nextPage) {
        try {
            JSONObject json = new JSONObject();
            json.put("text", textMessage);
            json.put("type", msgType);
            json.put("img", imageUrl);
            json.put("isaction", isAction);
            json.put("isbutton", actionButton);
            json.put("isexpire", expiry);
            json.put("btnname", btnName);
            json.put("smallimg", smallImage);
            json.put("nextpage", nextPage);
            return json.toString();
        } catch (Exception e) {

        }
        return "";
    }

    public void reset() {
    }

    public void setFlag(boolean val) {
    }

    public void logE(String message) {
    }

    public void logD(String message) {

    }
    public void logG(String message) {
    }
    public void logF(String message) {

    }
    /**
     * Shows a custom dialog asking for contacts access; one button requests READ_CONTACTS and
     * closes it, the other only closes it.
     */
    public void showPermissionDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        // Not cancelable, so back press and outside taps cannot close it; only the buttons dismiss
        // it.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background lets the layout's own shape and edges show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog_layout);
        TextView alertText = (TextView) dialog.findViewById(R.id.alerttext);
        TextView messageText = (TextView) dialog.findViewById(R.id.yourmessage);
        Button denyBtn = (Button) dialog.findViewById(R.id.allowBtn);
        Button allowBtn = (Button) dialog.findViewById(R.id.denyBtn);
        alertText.setTypeface(AppUtils.getInstance().getTypeface());
        messageText.setTypeface(AppUtils.getInstance().getTypeface());
        denyBtn.setTypeface(AppUtils.getInstance().getTypeface());
        allowBtn.setTypeface(AppUtils.getInstance().getTypeface());
        alertText.setText("Engage, Communicate and Collaborate !");
        messageText.setText("Let's collaborate for better security, allow VisiApp to validate new visitor against your contact book. Tap on ALLOW to proceed.");
        allowBtn.setText("ALLOW");
        denyBtn.setText("DENY");
        try {
            denyBtn.setTextColor(activity.getResources().getColor(R.color.gray));
        } catch (Exception e) {

        }
        denyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        allowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives in the activity's onRequestPermissionsResult under request
                // code 444, which that callback must check.
                requestPermission(activity, Manifest.permission.READ_CONTACTS, 444);
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Returns at once; the grant or denial is delivered later to the activity's permission
     * callback.
     */
    public void requestPermission(Activity activity, String permissionString, int requestCode) {
        ActivityCompat.requestPermissions(activity, new
                String[]{permissionString}, requestCode);
    }

    public boolean hasPermission(Context context,String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on a new thread, so the callback fires off the main thread and callers must switch
     * threads before touching views. It reports the active network's connected state, false when
     * there is no active network, and false on an exception.
     */
    public void checkNetwork(final Context context, final BooleanCallback statusListener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = false;
                try {
                    ConnectivityManager connec = (ConnectivityManager)context.getApplicationContext().getSystemService(context.CONNECTIVITY_SERVICE);
                    if(connec.getActiveNetworkInfo() != null) {
                        statusListener.onResult(connec.getActiveNetworkInfo().isConnected());
                        return;
                    }
                } catch (Exception e) {
                    statusListener.onResult(false);
                    return;
                }
                statusListener.onResult(connected);
            }
        });
        t.start();
    }

    public void fadeInOut(View view) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(500);
        fadeOut.setDuration(500);

        view.startAnimation(fadeOut);
        view.startAnimation(fadeIn);
    }

    /**
     * The view must be attached to a window for its token to target the right window.
     */
    public void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fades from 30% to full opacity over 500 ms.
     */
    public void fadeIn(View view) {
        Animation fadeIn = new AlphaAnimation(0.3f, 1.0f);
        fadeIn.setDuration(500);
        view.startAnimation(fadeIn);
    }

    public void showKeyboard(View view, Context context) {
        // The keyboard is only requested if the view takes focus; SHOW_IMPLICIT lets the system
        // decline.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public Intent dialIntent(String contactNumber) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contactNumber, null));
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or an
     * empty string if the digest fails.
     */
    public String md5(String s) {
        MessageDigest digest;
        StringBuffer hexString = null;
        String hash = "";
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toString((aMessageDigest & 0xFF) + 0x100, 16).substring(1));


        } catch (Exception e) {

        }
        if (hexString != null) {
            hash = hexString.toString();
        }
        return hash;
    }

    public synchronized Typeface getTypeface() {
       // May return null until typeface is assigned elsewhere.
       return typeface;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Builds a fresh spinner dialog on every call and replaces the static reference; it does not
     * dismiss the previous one, so callers should do that first. The dialog is not cancelable and
     * is not shown here.
     */
    public ProgressDialog createProgress(Context context) {
        if (progressDialog != null) {
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(context,R.style.Theme_AppCompat_Light_Dialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * The context is only used when the database is first created; later calls return the cached
     * object.
     */
    public synchronized AppDatabase getDatabase(Context context) {
        if (database != null) {
            return database;
        } else {
            database = new AppDatabase(context);
            return database;
        }
    }
}
