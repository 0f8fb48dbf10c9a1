/*
 * A long-lived Android service that keeps an ongoing notification in the foreground and listens
 * for a set of system and app broadcasts while it runs. onCreate registers one dynamic receiver.
 * An app-sent "RUNBG" broadcast makes that receiver call startForegroundNotification or
 * stopForeground. For "call" notifications, ACCEPT and DENY buttons fire "ALLOW_ME" and "DENY_ME"
 * broadcasts. The receiver also updates shared timeout flags on every broadcast. onDestroy and
 * onTaskRemoved tear down the receiver and socket, log the event and try to bring the service
 * back.
 */
package wyse.cis.visi;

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
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.common.LoadingDialog;

import app.core.LogWriter;
import app.core.AppUtils;

import java.net.Socket;

//***************************************************************************
public class IncomingCallReceiver extends Service {
    /**
     * Start of the activity window for the timeout check. While it stays at 0, the first broadcast
     * of any action already counts as timed out, because now minus 0 far exceeds the limit.
     */
    public long lastActivityTime = 0;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes.
     */
    public long timeoutMillis = 1000 * 60 * 30;
    /**
     * Written from the receiver callback on the main thread. inForeground mirrors the last "RUNBG"
     * status that was handled.
     */
    public boolean reconnecting = false, timedOut = false, inForeground = false;
    public String networkType = "";
    /**
     * Closed in onDestroy when non-null. Nothing in this class opens it.
     */
    public Socket socket;
    /**
     * Created lazily by onBind and then reused for every later bind.
     */
    public IBinder binder;

    //--------------------------------------------------------------------------
    public final BroadcastReceiver receiver = new BroadcastReceiver() {

        // Each branch tests the action separately rather than returning early. So the timeout
        // check at the end runs for every matched broadcast, including battery, screen and
        // phone-state events.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A broadcast without an action skips everything, including the timeout check.
            if (action == null) {
                return;
            }
            //***************************************
            if (action.equals("RUNBG")) {
                // If the "status" extra is missing, getStringExtra returns null and equals throws.
                // The empty catch swallows it, so neither the flag nor the notification changes.
                try {
                    final String status = intent.getStringExtra("status");
                    if (status.equals("true")) {
                        inForeground = true;
                        final String type = intent.getStringExtra("type");
                        // The call intent travels inside the broadcast as a Parcelable and is
                        // passed on unchanged.
                        final Intent callIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        startForegroundNotification(type, callIntent);
                    }
                    if (status.equals("false")) {
                        inForeground = false;
                        // true also removes the ongoing notification, not just the foreground
                        // state.
                        stopForeground(true);
                    }
                } catch (final Exception e) {

                }
            }
            //***************************************
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                try {
                    if (networkType.equals("")) {

                    }
                } catch (final Exception e) {
                    new LogWriter(IncomingCallReceiver.this.getClass().getName() + "," + e.getMessage(), IncomingCallReceiver.this);
                }
            }
            //***************************************
            final long now = System.currentTimeMillis();
            // Example: if lastActivityTime is 1,000 ms ago, nothing happens. At 1,800,000 ms or
            // more, timedOut is set and reconnecting is cleared. Neither flag is reset here, so
            // timedOut stays true until other code changes it.
            if (now - lastActivityTime >= timeoutMillis) {
                timedOut = true;
                reconnecting = false;

                if (networkType.equals("")) {

                }
            }
            //***************************************
        }
    };

    //--------------------------------------------------------------------------
    public final void startForegroundNotification(final String type, final Intent callIntent) {
        // Builds one ongoing notification and promotes the service with it. For type "call", it
        // shows the caller's name and company, a visitor image if one is cached, and ACCEPT and
        // DENY buttons. For any other type, it shows a fixed prompt that opens MainActivity. A
        // null type throws inside the try and is only logged.
        try {
            // Defaults used by every type except "call".
            String title = "VisiApp";
            String content = "tap to see your visitors";
            final Intent intent;
            PendingIntent acceptPendingIntent = null;
            PendingIntent denyPendingIntent = null;
            //***************************************
            if (type.equals("call")) {
                // Read from the app.core.ui.AppUtils singleton at build time, so those fields must
                // be filled before "RUNBG" arrives.
                title = app.core.ui.AppUtils.getInstance().callerName;
                content = app.core.ui.AppUtils.getInstance().callerCompany;
                //***************************************
                intent = new Intent(IncomingCallReceiver.this, DummyActivity.class);
                // DummyActivity gets the original call intent as an extra rather than as the
                // intent to launch.
                intent.putExtra(Intent.EXTRA_INTENT, callIntent);
                //***************************************
                final Intent allowIntent = new Intent("ALLOW_ME");
                // Both buttons use request code 12345. They still resolve to separate
                // PendingIntents because their actions differ, and intent matching compares
                // actions.
                acceptPendingIntent = PendingIntent.getBroadcast(IncomingCallReceiver.this, 12345, allowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                //***************************************
                final Intent denyIntent = new Intent("DENY_ME");
                denyPendingIntent = PendingIntent.getBroadcast(IncomingCallReceiver.this, 12345, denyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                //***************************************
            } else {
                // Non-call taps carry the current AppUtils.visitType so MainActivity can tell
                // which list to open.
                intent = new Intent(IncomingCallReceiver.this, MainActivity.class);
                intent.putExtra("type", AppUtils.visitType);
            }
            //***************************************
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP with
            // CLEAR_TOP reuses an existing instance instead of stacking a new one. The
            // PendingIntent built below uses request code 0 with FLAG_UPDATE_CURRENT, so a later
            // call replaces the extras of the one already pending for the same activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            //***************************************
            final PendingIntent pendingIntent = PendingIntent.getActivity(IncomingCallReceiver.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            //***************************************
            final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = null;
                if (type.equals("call")) {
                    Bitmap largeIcon;
                    // The cached visitor image is preferred. A missing cache entry or a failed
                    // decode both fall back to the launcher icon, so largeIcon is never null when
                    // it is scaled.
                    if (AppUtils.hasCachedFile(IncomingCallReceiver.this, app.core.ui.AppUtils.getInstance().visitorKey)) {
                        largeIcon = AppUtils.loadCachedBitmap(IncomingCallReceiver.this, app.core.ui.AppUtils.getInstance().visitorKey);
                        if (largeIcon == null) {
                            largeIcon = icon;
                        }
                    } else {
                        largeIcon = icon;
                    }

                    final Notification.Action accept = new Notification.Action.Builder(R.drawable.accept_access, "ACCEPT", acceptPendingIntent).build();
                    final Notification.Action deny = new Notification.Action.Builder(R.drawable.accept_access, "DENY", denyPendingIntent).build();
                    // On Android 8.0 and later a notification posted to a channel that doesn't
                    // exist is not shown, so the channel is ensured before the builder is given
                    // its id. The id "keep_alive" must match the one in ensureNotificationChannel.
                    ensureNotificationChannel();
                    // Large icons are scaled to 128×128 without filtering, which is cheaper but
                    // gives blockier results.
                    notification = new Notification.Builder(IncomingCallReceiver.this, "keep_alive")
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(R.drawable.whitelogo)
                            .setLargeIcon(Bitmap.createScaledBitmap(largeIcon, 128, 128, false))
                            .setContentIntent(pendingIntent).addAction(accept).addAction(deny)
                            .setOngoing(true)
                            .build();
                } else {

                    ensureNotificationChannel();
                    notification = new Notification.Builder(IncomingCallReceiver.this, "keep_alive")
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(R.drawable.whitelogo)
                            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .build();
                }
                // Always uses id 101, so each new call replaces the current foreground
                // notification instead of adding a second one.
                startForeground(101, notification);
            } else {
                // Below Android 8.0 no channel is used, and actions take a plain icon resource
                // instead of Notification.Action objects.
                Notification notification = null;
                if (type.equals("call")) {

                    Bitmap largeIcon;
                    if (AppUtils.hasCachedFile(IncomingCallReceiver.this, app.core.ui.AppUtils.getInstance().visitorKey)) {
                        largeIcon = AppUtils.loadCachedBitmap(IncomingCallReceiver.this, app.core.ui.AppUtils.getInstance().visitorKey);
                        if (largeIcon == null) {
                            largeIcon = icon;
                        }
                    } else {
                        largeIcon = icon;
                    }

                    // Unlike the other branches, the call image is passed at its original size
                    // here.
                    notification = new Notification.Builder(IncomingCallReceiver.this)
                            .setContentTitle(title).setContentText(content)
                            .setSmallIcon(R.drawable.whitelogo).setLargeIcon(largeIcon)
                            .setContentIntent(pendingIntent).addAction(R.drawable.ic_access_grant, "ACCEPT", acceptPendingIntent)
                            .addAction(R.drawable.ic_access_denied, "DENY", denyPendingIntent).setOngoing(true).build();
                } else {
                    notification = new Notification.Builder(IncomingCallReceiver.this)
                            .setContentTitle(title).setContentText(content)
                            .setSmallIcon(R.drawable.whitelogo).setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent).setOngoing(true).build();
                }
                startForeground(101, notification);
                Log.d("ForeGroundNotification", "ForeGroundNotification started");
            }
            //***************************************
        } catch (final Exception e) {
            // Failures are logged but not rethrown, so a broadcast that fails here leaves the
            // service running without a new notification.
            e.printStackTrace();
            //***************************************
            new LogWriter(LoadingDialog.buildLogMessage(IncomingCallReceiver.class, new StringBuilder(), ",", e), IncomingCallReceiver.this);
            //***************************************
        }
    }

    //--------------------------------------------------------------------------
    public final String ensureNotificationChannel() {
        // Creates the "keep_alive" channel on Android 8.0 and later and returns its id. Older
        // versions get the id back without any channel work. The same id is returned on failure,
        // so callers always get a usable string.
        try {
            String channelId = "keep_alive";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = "Messages";
                String description = "Inbox notification, missed call notification";
                // High importance lets notifications on this channel peek on screen and make
                // sound.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(description);

                // Enable LED light on the device (for devices with notification LED)
                channel.enableLights(true);
                channel.setLightColor(Color.RED);

                // Set vibration
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                // The pattern alternates wait and vibrate times in ms: wait 0, vibrate 1000, pause
                // 500, vibrate 1000.
                channel.enableVibration(true);

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists doesn't reset importance, lights or
                // vibration, so calling this before every notification is harmless.
                manager.createNotificationChannel(channel);
            }
            return channelId;
        } catch (final Exception e) {
            //***************************************
            new LogWriter(LoadingDialog.buildLogMessage(IncomingCallReceiver.class, new StringBuilder(), ",", e), IncomingCallReceiver.this);
            //***************************************
            return "keep_alive";
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public IBinder onBind(final Intent intent) {
        // Every client gets the same LocalBinder instance. It declares no methods, so a bound
        // client gets no handle to the service through it.
        if (binder == null) {
            binder = new LocalBinder();
        }
        //***************************************
        return binder;
        //***************************************
    }

    //--------------------------------------------------------------------------
    @Override
    public void onCreate() {
        //***************************************
        try {
            // Any exception, including one from lacking permission to write global settings, is
            // ignored so that setup continues.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                Settings.Global.putInt(getContentResolver(),
                        android.provider.Settings.Global.WIFI_SLEEP_POLICY, android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER);
            }
        } catch (final Exception ignored) {

        }
        //***************************************
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts all thread-policy checks for this process's main thread, so blocking
            // disk or network calls there won't be flagged.
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //***************************************
        final IntentFilter filter = new IntentFilter();
        // Every listed action reaches onReceive. Only "RUNBG" and connectivity changes have their
        // own branches; the rest only trigger the timeout check.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_PACKAGES_SUSPENDED);
        filter.addAction(Intent.ACTION_INSTALL_PACKAGE);
        filter.addAction("RUNBG");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // RUNBG comes from the app alone; below Android 13 ContextCompat guards it with the app's own permission
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        //***************************************
        try {
            // The job is scheduled on the application context so it isn't tied to this service's
            // lifetime. Failures are logged and the service still starts.
            AppUtils.scheduleSyncJob(IncomingCallReceiver.this.getApplicationContext());
        } catch (final Exception e) {
            //***************************************
            new LogWriter(LoadingDialog.buildLogMessage(IncomingCallReceiver.class, new StringBuilder(), ",", e), IncomingCallReceiver.this);
            //***************************************
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        // receiver is final and set at construction, so this always runs. It relies on onCreate
        // having registered it, or unregisterReceiver throws.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        final Intent restartService = new Intent("SERVICE_DESTROY");
        // Lets the "SERVICE_DESTROY" broadcast also reach receivers in packages that are in the
        // stopped state.
        restartService.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        restartService.addFlags(Intent.FLAG_RECEIVER_VISIBLE_TO_INSTANT_APPS);
        IncomingCallReceiver.this.sendBroadcast(restartService);
        try {
            // Close errors are ignored so that the final log line is still written.
            if (socket != null) {
                socket.close();
            }
        } catch (final Exception ignored) {
        }
        new LogWriter(IncomingCallReceiver.class.getName() + ",service destroyed", IncomingCallReceiver.this);
    }

    //--------------------------------------------------------------------------
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // If the system kills the process, it won't recreate the service on its own. Restarting
        // depends on onTaskRemoved or whoever handles "SERVICE_DESTROY".
        return START_NOT_STICKY;
    }

    //--------------------------------------------------------------------------
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        try {
            // When the app's task is swiped away, the service asks to be started again. On newer
            // Android versions this can be refused while the app is in the background; that
            // exception is caught and logged.
            final Intent serviceIntent = new Intent(IncomingCallReceiver.this, IncomingCallReceiver.class);
            startService(serviceIntent);
        } catch (final Exception e) {
            new LogWriter(LoadingDialog.buildLogMessage(IncomingCallReceiver.class, new StringBuilder(), ",", e), IncomingCallReceiver.this);
        }
        new LogWriter(IncomingCallReceiver.class.getName() + ",service destroyed", IncomingCallReceiver.this);
        // Called after the restart request, so the default task-removed handling still runs
        // whether or not the restart succeeded.
        super.onTaskRemoved(rootIntent);
    }

    //--------------------------------------------------------------------------
    public class LocalBinder extends Binder {
    }
//***************************************************************************
}
