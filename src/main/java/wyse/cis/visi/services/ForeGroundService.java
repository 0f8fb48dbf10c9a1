/*
 * A started service that makes itself foreground, with an ongoing notification, on request.
 * onCreate registers a receiver for many system actions, but only the app's "RUNBG" action is
 * acted on. A "status" of "true" builds the notification through showNotification, and "false"
 * removes it through stopForegroundCompat. For a "call" the notification shows the caller's name,
 * company and cached visitor image, and a tap opens DummyActivity with the forwarded intent;
 * otherwise a tap opens MainActivity. On Android O and later it uses the "keep_alive" channel
 * built by createKeepAliveChannel.
 */
package wyse.cis.visi.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.core.AppUtils;

import wyse.cis.visi.DummyActivity;
import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;

public class ForeGroundService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // registered once for the service's life (onDestroy unregisters it), not on every start;
        // RUNBG comes from this app alone, so other apps cannot hand the notification an intent
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_PACKAGES_SUSPENDED);
        intentFilter.addAction(Intent.ACTION_INSTALL_PACKAGE);
        intentFilter.addAction("RUNBG");
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ContextCompat.registerReceiver(this, actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
      // This must pair with the registration in onCreate; unregistering a receiver that was never
      // registered throws IllegalArgumentException.
      unregisterReceiver(actionReceiver);

    }

    /**
     * Kept as a field so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action=intent.getAction();
            if(action!=null) {
                // Every other registered action arrives here and is ignored.
                if (action.equals("RUNBG")) {
                    try {
                        // A missing "status" leaves value null, so equals throws into the empty
                        // catch and the broadcast does nothing.
                        String value = intent.getStringExtra("status");
                        if (value.equals("true")) {

                            String visitType= intent.getStringExtra("type");

                            // The forwarded intent, which may be null, is wrapped into the tap
                            // intent only for calls; visits do not use it.
                            Intent intentFcm=intent.getParcelableExtra(Intent.EXTRA_INTENT);

                          showNotification(visitType,intentFcm);
                        }

                        if (value.equals("false")) {
                            // Removes the notification and leaves the foreground state; the
                            // service itself keeps running.
                            stopForegroundCompat();
                        }
                    } catch (Exception e) {

                    }
                }  }
            }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {



        // If the process is killed, the system does not recreate the service until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Any failure, including a null visitOrCall, is swallowed by the outer catch, so
     * startForeground is never reached and no notification is posted.
     */
    public final void showNotification(String visitOrCall,Intent intent) {
        try {


            String contentTitle = "VisiApp";
            String contentText = "Tap to see visitor";
            Intent tapIntent = null;
            // A "call" takes its title and text from the caller fields of the ui AppUtils
            // singleton; anything else keeps the default title and "Tap to see visitor".
            if (visitOrCall.equals("call")) {

                contentTitle=app.core.ui.AppUtils.getInstance().callerName;
                contentText=app.core.ui.AppUtils.getInstance().callerCompany;
                tapIntent = new Intent(this, DummyActivity.class);
                // The incoming intent travels inside the tap intent as EXTRA_INTENT for
                // DummyActivity.
                tapIntent.putExtra(Intent.EXTRA_INTENT,intent);


                Intent allowIntent = new Intent("wyse.cis.visi.ALLOW");
                PendingIntent allowPendingIntent = PendingIntent.getBroadcast(this, 12345, allowIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent denyIntent = new Intent("wyse.cis.visi.DENY");
                PendingIntent denyPendingIntent = PendingIntent.getBroadcast(this, 12345, denyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {

                tapIntent = new Intent(this, MainActivity.class);
                // MainActivity receives the current AppUtils.visitType as "type", not the
                // visitOrCall argument.
                tapIntent.putExtra("type", AppUtils.visitType);
            }

            // NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // reuses an instance of the target already at the top, delivering the intent through
            // onNewIntent.
            tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            tapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            tapIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means each call rewrites the extras of the
            // same pending intent, so the latest tap target wins.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                // The launcher icon is the large icon for visits, and the fallback for calls when
                // no cached visitor image exists.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                Notification.Builder builder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (visitOrCall.equals("call")) {

                        Bitmap profileImage = icon;

                        // The cached visitor bitmap replaces the icon only when the file exists
                        // and decodes to a non-null bitmap.
                        if (AppUtils.hasCachedFile(this, app.core.ui.AppUtils.getInstance().visitorKey)) {
                            Bitmap bitmap = AppUtils.loadCachedBitmap(this,app.core.ui.AppUtils.getInstance().visitorKey);
                            if (bitmap != null)
                                profileImage = bitmap;
                        }

                        createKeepAliveChannel();
                        // On O and later the large icon is always scaled to 128 by 128 pixels,
                        // whatever its source size.
                        builder = new Notification.Builder(this, "keep_alive")
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setSmallIcon(R.drawable.whitelogo)
                                .setLargeIcon(Bitmap.createScaledBitmap(profileImage, 128, 128, false))
                                .setContentIntent(contentIntent);

                    } else {

                        createKeepAliveChannel();
                        builder = new Notification.Builder(this, "keep_alive")
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setSmallIcon(R.drawable.whitelogo)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(contentIntent);

                    }
                } else {
                    if (visitOrCall.equals("call")) {

                        Bitmap profileImage = icon;

                        if (AppUtils.hasCachedFile(this, app.core.ui.AppUtils.getInstance().visitorKey)) {
                            Bitmap bitmap = AppUtils.loadCachedBitmap(this,app.core.ui.AppUtils.getInstance().visitorKey);
                            if (bitmap != null)
                                profileImage = bitmap;
                        }
                        // Before O, the call branch passes the visitor image at its original size,
                        // while the visit branch below still scales the icon to 128 by 128.
                        builder = new Notification.Builder(this)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setSmallIcon(R.drawable.whitelogo)
                                .setLargeIcon(profileImage)
                                .setContentIntent(contentIntent);

                    } else {

                        builder = new Notification.Builder(this)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setSmallIcon(R.drawable.whitelogo)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(contentIntent);

                    }
                }
                // An ongoing notification cannot be swiped away by the user.
                builder.setOngoing(true);
                Notification notification = builder.build();
                int NOTIFICATION_ID = 101;

                // A fixed id makes repeated calls replace the single notification instead of
                // adding more. startForeground also moves the service into the foreground state.
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception e) {

            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns "keep_alive" on every path, even below O or after a failure. The builders above pass
     * the same literal id, so the two must stay equal.
     */
    public final String createKeepAliveChannel() {
        try{
        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String channelId = "keep_alive";
            // The user-visible name of the channel.
            CharSequence channelName="Messages";
            // The user-visible description of the channel.
            String channelDescription = "Inbox notification, missed call notification";
            // High importance lets this channel's notifications make sound and appear as heads-up.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Initializes NotificationChannel.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // The values are milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            // Adds NotificationChannel to system. Attempting to create an existing notification
            // channel with its original values performs no operation, so it's safe to perform the
            // below sequence.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        }catch(Exception e){}
        return  "keep_alive";


    }
    public void stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE exists from API 24; before that, the boolean form removes the
        // notification the same way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            stopForeground(true);
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }

    }
}
