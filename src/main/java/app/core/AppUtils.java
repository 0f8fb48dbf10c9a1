/*
 * Static helpers for the rest of the app: turning push data into notifications, saving and loading
 * bitmaps in a private "vpic" directory or an external folder, sending JSON over HTTPS with a
 * resend helper, Base64 and MD5 string encoding, network checks, and scheduling a periodic sync
 * job. The static fields host and scheme hold the server address; baseUriBuilder and
 * isHostReachable read host, and baseUriBuilder may overwrite scheme. showNotification chains
 * base64Decode, downloadBitmap and saveJpeg, so a "scheduled" push leaves its image under
 * bitmapName for later loadCachedBitmap or getCachedFile calls. The instance methods look up
 * accounts and redirect activities.
 */
package app.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import wyse.cis.visi.ActivityBlocked;
import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;
import wyse.cis.visi.SignupActivity;
import wyse.cis.visi.services.BindService;
import wyse.cis.visi.services.ForeGroundService;

public class AppUtils {

    public static String hostId;
    public static boolean allowed, enabled;
    /**
     * Passed as the "type" extra when a "vcheck" notification is tapped, so it must be set before
     * such a push arrives.
     */
    public static int visitType;
    /**
     * host is read by baseUriBuilder and isHostReachable; scheme is read by baseUriBuilder, which
     * may also rewrite it.
     */
    public static String host = "app-server.example", scheme="https", serverIp = "";

    public static int port = 5004;

    /**
     * Posts a high-importance notification that opens MainActivity and then wakes the device
     * briefly. imageData is a Base64-encoded image URL; when it is non-empty the image is
     * downloaded on the calling thread before anything is posted. Any exception, including a null
     * argument, ends the method silently with no notification.
     */
    public static void showNotification(String title, String message, String imageData, String type,String bitmapName, Context context)
    {
        try {
            String  CHANNEL_ID = "app_ch";
            Bitmap bitmap = null;
            // A null imageData throws here, so callers pass "" when there is no image.
            if(!imageData.equals("")){
                bitmap = downloadBitmap(base64Decode(imageData.trim()));
            }
            Intent intent = new Intent(context, MainActivity.class);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder nBuilder;
            // API 26+ needs a channel; creating one with an existing ID updates that channel
            // instead of adding another, so calling this for every push is fine.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                String name = "App Notifications";
                String desc = "App notifications";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(desc);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                // Android reads the pattern as delay, on, off, ...: start at once, then three 1000
                // ms buzzes with 500 ms pauses between them.
                mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000});
                mChannel.enableVibration(true);
                manager.createNotificationChannel(mChannel);

                nBuilder = new NotificationCompat.Builder(context,CHANNEL_ID);
            }
            else {
                nBuilder = new NotificationCompat.Builder(context,(String) null);
            }
            // type picks the tap action: "vcheck" flags a sync with the current visitType, and
            // "scheduled" flags a refresh with type 2, caches the image and broadcasts
            // SCHEDULED_VISIT_REFRESH. Any other value opens MainActivity with no extras.
            if (type.equals("vcheck")){
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("issync",true);
                intent.putExtra("type",visitType);
            }
            else if (type.equals("scheduled")){
                  intent = new Intent(context, MainActivity.class);
                  intent.putExtra("isrefresh",true);
                  intent.putExtra("type", 2);
                  if(bitmap != null) {
                      // Stored in the private vpic directory under bitmapName, so the screen
                      // refreshed by the broadcast below can load it by that name.
                      saveJpeg(context, bitmap, bitmapName);
                  }
                  context.sendBroadcast(new Intent("SCHEDULED_VISIT_REFRESH"));
            }
            // With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the earlier
            // MainActivity PendingIntent and replaces it with one that carries this call's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Falls back to the ic_face_new drawable when there was no image or the download
            // failed.
            nBuilder.setLargeIcon(bitmap == null ? BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_face_new) : bitmap);
            nBuilder.setContentIntent(pendingIntent);
            nBuilder.setSmallIcon(R.drawable.whitelogo);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
            }
            nBuilder.setContentText(message);
            nBuilder.setContentTitle(title);
            nBuilder.setSubText("Tap to view");
            nBuilder.setSound(soundUri);
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(message);
            nBuilder.setStyle(bigStyle);
            nBuilder.setAutoCancel(true);
            nBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            // The ID comes from the current time cast to int, keeping the low 32 bits, so each
            // call normally adds a new notification instead of replacing the last one.
            manager.notify((int) System.currentTimeMillis(), nBuilder.build());
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Acquired with a 999 ms timeout, so the lock releases itself without a release call.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, context.getPackageName() + ":Alert");
            wakeLock.acquire(999);
        }
        catch (Exception e){
        }
    }
    /**
     * Compares Build.MANUFACTURER to each listed name ignoring case. For example, "Xiaomi" becomes
     * "XIAOMI" and still matches "Xiaomi", so the upper-casing does not change the result. Returns
     * false on no match or on any exception.
     */
    public static boolean isKnownOemDevice()
    {
        try {
            String[] manufacturer = { "Zuk","intex","OPPO", "HUAWEI", "vivo", "Xiaomi", "LENOVO", "LeMobile", "asus", "LAVA", "OnePlus", "Letv", "GiONEE", "HMD Global" };
            String man = Build.MANUFACTURER.toUpperCase();
            for (String value : manufacturer) {
                if (value.equalsIgnoreCase(man)) {
                    return true;
                }
            }
        }
        catch (Exception e){
        }
        return false;
    }
    /**
     * Writes b as a quality-100 JPEG named picName into a hidden folder on shared external
     * storage, replacing any file of that name; loadSavedBitmap reads the same folder. Failures
     * are swallowed.
     */
    public static void saveBitmapExternal(Bitmap b, String picName){
        boolean mExternalStorageAvailable = false, mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        if(mExternalStorageAvailable && mExternalStorageWriteable){
            // The file is written only when this second check finds the state MEDIA_MOUNTED.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.visiagetBaseUripp";
                File f = new File(folderPath);
                if (!f.exists()) {
                    f.mkdirs();
                }
                try{
                    File file = new File(f, picName);
                    // Both branches end with FileOutputStream creating or truncating the file, so
                    // the old content is always replaced.
                    if(file.exists())
                        file.delete();
                    else
                        file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }
                catch (Exception e){
                }
            }
        }
    }
    /**
     * color is a color resource ID, resolved through ContextCompat.getColor, not an ARGB value.
     */
    public static void showSnackbar(String message, View view, Context context, int color){
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, color));
        snackbar.show();
    }
    /**
     * Draws the source through a clamped BitmapShader into a rounded rectangle the size of the
     * source; pixels is the corner radius on both axes. For example, a 100x100 bitmap with pixels
     * 50 becomes a circle.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        final RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        return output;
    }
    /**
     * Returns null for a null bitmap; otherwise scales to exactly w by h with filtering, without
     * keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h){
        if(bitmap != null){
            return Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return null;
    }
    public static Uri.Builder baseUriBuilder(){
        Uri.Builder builder = new Uri.Builder();
        // This rewrites the shared scheme field itself, so every later reader also sees "https";
        // any other value is used as it is.
        if(scheme.equals("http")){
            scheme = "https";
        }
        builder.scheme(scheme);
        builder.authority(host);
        builder.appendPath("api");
        builder.appendPath("v1");
        return builder;
    }
    /**
     * Joins versionName and versionCode with a dot, so name "3.0" and code 12 give "3.0.12". If
     * the package lookup fails it returns the fixed fallback string.
     */
    public static String getAppVersion(Context c){
        String v;
        try{
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            v = info.versionName + "." + info.versionCode ;
            return v;
        }
        catch (Exception e){
            v = "2.2.1";
            return v;
        }
    }
    /**
     * Joins the lines with their line breaks removed, so a file holding "a", newline, "b" reads as
     * "ab". A missing file gives "", and a read error returns whatever was read before it.
     */
    public static String readFile(File file) {
        String str = "";
        try {
            File absoluteFile = new File(file.getAbsolutePath());
            if (absoluteFile.exists()) {
                FileInputStream fIn = new FileInputStream(absoluteFile);
                BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
                String aDataRow;
                while ((aDataRow = myReader.readLine()) != null) {
                    str += aDataRow;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    /**
     * The MD5 is taken over the single-line Base64 form of value, not over value itself, so any
     * matching hash elsewhere must encode the same way first.
     */
    public static String encodeAndHash(String value){
        value = toBase64(value);
        return md5(value);
    }
    public static String encodeBase64(byte[] bytes)
    {
        // DEFAULT inserts line breaks every 76 characters and a trailing newline, unlike toBase64,
        // which strips them.
        return Base64.encodeToString(bytes,Base64.DEFAULT);
    }

    // Re-sends the body on a new connection until a 200 response or the retries run out
    public static HttpsURLConnection retryConnection(String body, HttpsURLConnection connection, int retry){
        // retry counts extra sends, so retry = 1 gives at most one resend. Timeouts, method and
        // the request's Content-Type are copied onto each new connection.
        if(connection != null) {
            int timeout;
            int readTimeout;
            String contentType;
            String method;
            // If any setting can't be read from the original connection, that connection is
            // returned unchanged with no resend.
            try {
                timeout = connection.getConnectTimeout();
                readTimeout = connection.getReadTimeout();
                contentType = connection.getRequestProperty("Content-Type");
                method = connection.getRequestMethod();
            }
            catch (Exception ex) {
                return connection;
            }
            while (true) {
                HttpsURLConnection conn;
                int code;
                try {
                    code = connection.getResponseCode();
                    // With retry = 1 and a first response of 500, one resend follows; if it
                    // answers 503, retry drops to 0 and the next pass returns that connection. The
                    // caller can therefore get a connection whose status is still not 200.
                    if (code == 200 || retry <= 0) {
                        return connection;
                    }
                    connection.disconnect();
                    // The new connection goes to the same URL as the previous one, cast to
                    // HttpsURLConnection.
                    conn = (HttpsURLConnection) new URL("" + connection.getURL()).openConnection();
                }
                catch (Exception ex) {
                    return connection;
                }
                try {
                    conn.setDoOutput(true);
                    conn.setAllowUserInteraction(false);
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(readTimeout);
                    conn.setRequestProperty("Content-Type", contentType);
                    // Accept is always set to JSON, whatever the original request sent.
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestMethod(method);
                    conn.connect();
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(body);
                    writer.close();
                    outputStream.close();
                    code = conn.getResponseCode();
                }
                catch (Exception ex) {
                    // If the resend fails, the new connection is returned, even though it may not
                    // be connected.
                    return conn;
                }
                if (code == 200) {
                    return conn;
                }
                retry--;
                connection = conn;
            }
        }
        return connection;
    }
    /**
     * Writes a quality-100 JPEG under name in the app-private vpic directory, replacing any
     * existing file. getDir creates the directory when it is missing, so the exists check normally
     * passes. Errors are swallowed, so the caller cannot tell whether the write worked.
     */
    public static void saveJpeg(Context context, Bitmap bitmap, String name) {
        try {
            File f = context.getDir("vpic", Context.MODE_PRIVATE);
            if (f.exists()) {
                File file = new File(f, name);
                if (file.exists()) {
                    file.delete();
                } else {
                    file.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
        }

    }
    public static void putStringPref(SharedPreferences preferences, String key, String token){
        try {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key, token);
            // apply makes the value visible to readers of these preferences at once but writes it
            // to disk in the background.
            edit.apply();
        }
        catch (Exception e){
        }
    }
    public static void rotateView(View view){
        // One full turn around the horizontal axis over one second.
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, "rotationX", 0.0f, 360f);
        animation.setDuration(1000);
        animation.start();
    }
    public static String md5(final String s) {
        final String MD5 = "MD5";
        StringBuffer hexString = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // The 0xFF mask maps a signed byte to 0–255, so -1 gives "ff" and not "ffffffff";
                // padding turns 0x0a into "0a", which keeps the result at 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
        } catch (Exception e) {
        }
        if (hexString != null) {
            return hexString.toString();
        }
        // Empty string only when the digest could not be computed.
        return "";
    }
    /**
     * Same delete-then-write flow as saveJpeg, but as PNG, for which the quality argument has no
     * effect.
     */
    public static void savePng(Context context,Bitmap bitmap, String imageName){
        try {
            File f = context.getDir("vpic", Context.MODE_PRIVATE);
            if (f.exists()) {
                File file = new File(f, imageName);
                if (file.exists()) {
                    file.delete();
                }
                else {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }
        }
        catch (Exception e){

        }
    }
    /**
     * Only checks that host resolves through DNS on the calling thread; no connection to the
     * server is opened. A resolved address prints as "name/address", so in practice the outcome of
     * getByName decides the result.
     */
    public static boolean isHostReachable()
    {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(host);
        }
        catch (Exception e) {
            return false;
        }
        return !inetAddress.toString().equals("");
    }
    public static boolean isNetworkConnected(Context context){
        try {
            // Returns true only when there is an active network and it reports connected; a
            // missing service or an exception gives false.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() != null) {
                return cm.getActiveNetworkInfo().isConnected();
            }
        }
        catch (Exception e){
        }
        return false;
    }
    /**
     * Checks for name in the private vpic directory where saveJpeg and savePng write.
     */
    public static boolean hasCachedFile(Context context, String name){
        boolean flag = false;
        try {
            File f = context.getDir("vpic", Context.MODE_PRIVATE);
            if (f.exists()) {
                File file = new File(f, name);
                if (file.exists()) {
                    flag = true;
                }
            }
        }
        catch (Exception e){
        }
        return flag;
    }
    /**
     * Returns the vpic file for name, or null when it does not exist or the lookup throws.
     */
    public static File getCachedFile(Context context, String name){
        File file = null;
        try {
            File f = context.getDir("vpic", Context.MODE_PRIVATE);
            if (f.exists()) {
                file = new File(f, name);
                if (!file.exists()) {
                    file = null;
                }
            }
        }
        catch (Exception e){
        }
        return file;
    }
    //convert from base64 encoding

    public static String base64Decode(String data)
    {
        // Decodes with the platform charset and removes newlines and outer spaces;
        // showNotification uses this to get an image URL back from push data.
        byte[] actualByte = Base64.decode(data,Base64.DEFAULT);
        String value = new String(actualByte);
        value = value.replaceAll("\n","");
        value = value.trim();
        return value;

    }
    /**
     * Schedules BindService as a periodic job that needs any network and survives reboots;
     * scheduling again with the same job ID replaces the earlier job. Below API 23 nothing is
     * scheduled.
     */
    public static void scheduleSyncJob(Context context){
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ComponentName serviceName = new ComponentName(context, BindService.class);
                JobInfo.Builder builder = new JobInfo.Builder(4382,serviceName);

                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 15 minutes is the shortest period the platform allows; the 5-minute flex
                    // lets the job run anywhere in the last 5 minutes of each period.
                    builder.setPeriodic(15 * 60 * 1000, 5 * 60 * 1000);
                }
                else {
                    builder.setPeriodic(15 * 60 * 1000);
                }
                // Failed runs are retried after 5 minutes, and the wait grows exponentially after
                // that.
                builder.setBackoffCriteria(5 * 60 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
                builder.setPersisted(true);
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                jobScheduler.schedule(builder.build());
            }
        }
        catch (Exception e){
            // The error is logged by constructing a LogWriter with the message and context.
            new LogWriter("Utility ," + e.getMessage(),context);
        }
    }
    /**
     * Starts ForeGroundService from the application context, as a foreground service where the
     * platform needs it.
     */
    public static void startServiceCompat(){
        // The context comes from the app.core.ui.AppUtils singleton, so callers don't pass one.
        Context context = app.core.ui.AppUtils.getInstance().appContext;
        ContextCompat.startForegroundService(context, new Intent(context, ForeGroundService.class));
    }
    /**
     * Decodes a vpic file; null when the file is missing, can't be decoded, or the lookup throws.
     */
    public static Bitmap loadCachedBitmap(Context context, String name){
        Bitmap bitmap = null;
        try {
            File f = context.getDir("vpic", Context.MODE_PRIVATE);
            if (f.exists()) {
                File file = new File(f, name);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
        }
        catch (Exception e){
        }
        return bitmap;
    }
    public static String toBase64(String data)
    {
        // Line breaks from DEFAULT are stripped, so "abc" gives the single line "YWJj".
        String b64 = Base64.encodeToString(data.getBytes(),Base64.DEFAULT);
        b64 = b64.replaceAll("\n","");
        b64 = b64.trim();
        return b64;
    }
    public static void sendStopBroadcast(Context context){
        // status is sent as the string "false", so receivers must read it as a String, not a
        // boolean.
        Intent intent = new Intent("RUNBG");
        intent.putExtra("status", "false");
        context.sendBroadcast(intent);
    }

    /**
     * Picks HttpURLConnection for an "http" URL and HttpsURLConnection otherwise, and decodes the
     * response on the calling thread. Returns null for an empty URL, an IOException, or data
     * BitmapFactory can't decode.
     */
    public static Bitmap downloadBitmap(String URL)
    {
        Bitmap bitmap = null;
        try {
            if(!URL.equals(""))
            {
                URL url = new URL(URL);
                if(url.getProtocol().equals("http")){
                    HttpURLConnection http = (HttpURLConnection) url.openConnection();
                    http.setDoInput(true);
                    http.connect();
                    InputStream inputStream = http.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
                else {
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    https.setDoInput(true);
                    https.connect();
                    InputStream inputStream = https.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            }
        }
        catch (IOException e){
            return bitmap;
        }
        return bitmap;
    }
    /**
     * Reads from the same external folder that saveBitmapExternal writes to; null when the folder
     * or file is missing.
     */
    public static Bitmap loadSavedBitmap(String imageName){
        Bitmap bitmap = null;
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.visiagetBaseUripp";
        File f = new File(folderPath);
        if (f.exists()) {
            File file = new File(f, imageName);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                return bitmap;
            }
        }
        return bitmap;
    }

    /**
     * Returns the first account whose type matches, ignoring case, or null when none does;
     * accounts with a null type are skipped.
     */
    public Account findAccount(Context context,String type) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        Account needed = null;
        for (Account account : accounts) {
            if (account.type != null && account.type.equalsIgnoreCase(type)) {
                needed = account;
                break;
            }
        }
        return needed;
    }
    public void redirectToBlocked(Activity activity){
        // The caller is finished so that back navigation does not return to it.
        activity.startActivity(new Intent(activity, ActivityBlocked.class));
        activity.finish();
    }

    public void openSignup(Activity activity){
        Intent intent = new Intent(activity, SignupActivity.class);
        intent.putExtra("REG_TYPE","login");
        activity.startActivity(intent);
        // The fade transition is set right after startActivity so it applies to this change of
        // screen.
        activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        activity.finish();
    }

}
