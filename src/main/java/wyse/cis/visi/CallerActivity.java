/*
 * Runs the incoming-visitor call screen. It shows the caller held in the shared AppUtils
 * singleton, rings, and ends with an allow, deny, reply-message or phone-call response sent over
 * the socket as colon-joined action:data text. onCreate reads the caller and host settings,
 * records a "receive" visitor row, starts the ringtone unless dnd is "1", and starts the
 * auto-response and call-timeout timers. onResume registers the broadcast receiver, sends REC and
 * asks the server whether the call is still valid. Each outcome writes the visitor row, sends ALW,
 * DEC or END and goes through endCall. The static app.core.AppUtils.allowed flag links these paths
 * to onCreate and onDestroy, so when it is set matters.
 */
package wyse.cis.visi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import app.core.CallEndHandler;
import app.core.CallErrorHandler;
import app.core.CallTimer;
import app.core.CloseDialogClickListener;
import app.core.ImageTarget;
import app.core.LogWriter;
import app.core.SendReplyClickListener;
import app.core.SessionCallback;
import app.core.SocketClient;
import app.core.VolleyManager;
import app.core.ui.AppUtils;

import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

import wyse.cis.visi.services.BackgroundIntentService;

/**
 * Two helpers are in play: the imported AppUtils is an instance reached through getInstance() that
 * holds the per-call state (caller, keys, ringtone, database), while app.core.AppUtils is called
 * statically for the allowed flag, image caching, base64 and broadcasts.
 */
public class CallerActivity extends Activity {

    public Typeface typeface;
    public ImageView callerImage, connectingImage;
    public TextView callTimerView, localNameView, callerTextView;
    /**
     * Counts down the 60 seconds shown while the outgoing phone call is placed; each new call
     * setup cancels the previous timer before replacing it.
     */
    public CountDownTimer callDurationTimer = null;
    public Animation slideLeftAnimation;
    /**
     * A 120-second CallTimer started as the last step of onCreate; every user action (answer,
     * message, allow, deny) and onDestroy cancel it through cancelCallTimeout.
     */
    public CountDownTimer callTimeoutTimer = null;
    /**
     * A 60-second timer that applies the autoallow or autodeny setting on its fourth tick and ends
     * the call with END when it finishes; onStop cancels and clears it.
     */
    public CountDownTimer autoResponseTimer = null;
    public Button callButton;
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    /**
     * Guards onCallReceive so a second tap does not place a second call; only a missing call
     * permission sets it back to false.
     */
    public boolean callStarted = false;
    /**
     * Set in onCreate to the current millisecond time and passed as a string to every
     * updateVisitorAction and insertVisitor call this screen makes, so all outcomes of one call
     * use the same time value.
     */
    public long callStartTime = 0;
    public ProgressBar faceLoader;
    public boolean imageLoaded = false;
    /**
     * Ticks of the CallTimer so far; on the sixth the full image is requested.
     */
    public int callTimerTicks = 0;
    /**
     * Suggestions offered in the reply dialog opened by onMsg whenever customMessages is null.
     */
    public final static String defaultMessages[] = {"busy, wait for some time", "Yes please come inside", "Not in office", "Not in home, please come later", "I am busy today", "Can't meet now. What's up?", "I'll call you right back.", "I am in office", "I am at home", "Welcome", "meet me tomorrow"};
    /**
     * Static, so an array assigned here anywhere in the process replaces defaultMessages in every
     * later reply dialog.
     */
    public static String customMessages[] = null;
    /**
     * Indexes stored with the visitor row for the deny, receive and allow outcomes; onCreate sets
     * them back to 0, 1 and 3 before any row is written.
     */
    public int denyReplyIndex = 0;
    public int receiveReplyIndex = 1;
    public int allowReplyIndex = 3;
    /**
     * Decoded face URL with a time query, set in onCreate only when no cached image exists;
     * resizeVisitorPic derives the full-size URL from it, so while it stays empty no full image is
     * requested.
     */
    public String fullImageUrl = "";

    /**
     * Read from the user row or the settings preferences; only the values "autoallow" and
     * "autodeny" make the auto-response timer act.
     */
    public String autoResponse="";
    /**
     * Reply text kept in base64; the auto-response path decodes it for the visitor row but sends
     * it over the socket as stored.
     */
    public String aboutText="";
    /**
     * Holds the reply returned by the message screen; showVisitorMessage overwrites it with its
     * base64 form, which is what ALW and DEC then carry.
     */
    public String message = "";

    /**
     * Turns broadcasts into call actions: ALLOW_ME and DENY_ME run the allow or deny outcome
     * without a confirm dialog, END ends the call and returns to MainActivity, and screen-off only
     * silences the ringtone. The other actions registered in onResume reach this method but match
     * no branch.
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action!=null){

                if(action.equals("ALLOW_ME")){
                    showAllowDialog(false);
                }

                if(action.equals("DENY_ME")){
                    showDenyDialog(false);
                }

                //end the call
                if(action.equals("END")){
                    // endCall(true) also sends END to the server; MainActivity is then opened
                    // before this screen finishes.
                    endCall(true);
                    openMainActivity();
                    finish();
                }

                if(action.equals(Intent.ACTION_SCREEN_OFF)){
                    stopRingtone();
                }

                // Either load result hides the loading spinner; only success marks imageLoaded.
                if(action.equals("IMAGE_LOAD_FAILED")  || action.equals("IMAGE_LOAD_SUCCESS")){
                    if(action.equals("IMAGE_LOAD_SUCCESS")){
                        imageLoaded = true;
                    }
                    if(faceLoader!=null){
                        faceLoader.clearAnimation();
                        faceLoader.setVisibility(View.INVISIBLE);
                    }
                }

                if(action.equals("LOAD_FULL_IMG")){
                    try {
                        // A non-square shape makes resizeVisitorPic fetch the full image at 200 by
                        // 200 instead of screen size; any exception from the resize is dropped.
                        picShape = "oval";
                        resizeVisitorPic(callerImage);
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    /**
     * Common exit for every outcome: silences the ringtone and resets shared call state,
     * optionally tells the server with END, broadcasts stop, then finishes. Paths that have
     * already sent ALW or DEC pass false, so the server does not also get END for the same call.
     */
    public final void endCall(boolean sendBroadcast){
        stopRingtone();
        AppUtils.getInstance().isCallActive = false;
        if(sendBroadcast) {
            // The END payload is hostMobile:RECEIVER_END:callKey:visitorKey.
            sendSocketMessage("END", AppUtils.getInstance().hostMobile + ":" + "RECEIVER_END" + ":" + AppUtils.getInstance().callKey + ":" + AppUtils.getInstance().visitorKey);
        }
        // sendStopBroadcast is also called from onStop, so it runs a second time when the finished
        // activity stops.
        app.core.AppUtils.sendStopBroadcast(getApplicationContext());
        finish();

    }


    /**
     * Deny outcome without reply text: saves a "reject" row with denyReplyIndex, plays the
     * notification sound, sends DEC carrying the base64 of NO_MESSAGE, ends the call and opens
     * AccessActivity with type denied.
     */
    public final void denyCall(){

        // The update is tried first and a zero return means nothing was updated, so a new row is
        // inserted; an empty visitor table skips straight to the insert with the same values.
        if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("visitor") >0){
            if(AppUtils.getInstance().getDatabase(getApplicationContext()).updateVisitorAction(callStartTime+"",denyReplyIndex+"",AppUtils.getInstance().callerMessage,"reject") == 0){
                AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,denyReplyIndex,AppUtils.getInstance().callerMessage, AppUtils.getInstance().visitorKey,"",callStartTime+"","reject");
            }
        }
        else{
            AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,denyReplyIndex,AppUtils.getInstance().callerMessage, AppUtils.getInstance().visitorKey,"",callStartTime+"","reject");
        }

        try{
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone defRingtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            // getRingtone can return null, which throws here; the exception is only logged and the
            // deny continues.
            defRingtone.play();
        }catch (Exception e){
            new LogWriter(e.getMessage(),this);
        }
        //send socket DENY message
        sendSocketMessage("DEC",AppUtils.getInstance().callKey + ":" + app.core.AppUtils.toBase64("NO_MESSAGE") + ":"+AppUtils.getInstance().visitorKey);
        // false because DEC has already told the server; endCall also finishes this activity, but
        // the code below still runs to start AccessActivity.
        endCall(false);

        try{
            // The receiver may already be unregistered, for example after a second outcome path;
            // the exception is only logged.
            unregisterReceiver(actionReceiver);
        }catch (Exception e){
            new LogWriter(e.getMessage(),this);
        }


        //start AccessActivity
        Intent i = new Intent(CallerActivity.this, AccessActivity.class);
        i.putExtra("type", "denied");
        i.putExtra("mobile", AppUtils.getInstance().callerMobile);
        i.putExtra("vName",AppUtils.getInstance().callerName);
        i.putExtra("face","");
        i.putExtra("vk",AppUtils.getInstance().visitorKey);
        i.putExtra("hmobile",AppUtils.getInstance().hostMobile);

        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);

        // finishAffinity finishes this activity and those below it in the task with the same
        // affinity, so the caller screen cannot be returned to with back.
        finishAffinity();
    }


    /**
     * Posts a tappable notification that opens MainActivity with the visit type. The long id is
     * cast to int, keeping its low 32 bits; callers pass System.currentTimeMillis(), so
     * notifications posted at different times get different ids instead of replacing each other.
     * Any failure clears isCallActive and is logged.
     */
    public final void showNotification(String msg,String body,Bitmap b,long id){
        try {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Built on the keep_alive channel; from Android 8 a notification is only shown if a
            // channel with that id already exists.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "keep_alive");

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("type", app.core.AppUtils.visitType);
            PendingIntent mainIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,0);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            builder.setLargeIcon(b);
            builder.setContentIntent(mainIntent);
            builder.setSmallIcon(R.drawable.whitelogo);

            // The accent color is set only on Lollipop and later, the first level above
            // KITKAT_WATCH.
            if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                builder.setColor(getResources().getColor(R.color.colorPrimary));
            }

            builder.setContentText(body);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setContentTitle(msg);
            builder.setSubText("Tap to view");
            builder.setSound(soundUri);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);

            NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
            big.bigText(body);

            builder.setStyle(big);
            Notification n = builder.build();
            if (notificationManager != null) {
                // notify is skipped when the system service is unavailable.
                notificationManager.notify((int) id, n);
            }
        } catch (Exception e) {
            AppUtils.getInstance().isCallActive = false;
            new LogWriter(e.getMessage(),this);
        }
    }

    // Start ring tone for call
    public final void startRingtone(){
        // Chooses the saved ringtone, else a valid system ringtone, else the default ringtone URI,
        // stores it in the shared AppUtils so stopRingtone can reach it from any path, and plays
        // it unless it is already playing. Every exception is swallowed, so a failure means the
        // call is silent rather than the screen closing.
        try {

            //check audioManager
            if(audioManager == null) {
                audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // Stored so that stopRingtone can abandon it and the focus listener can request it
                // again on Android 8 and later.
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
            }

            String ringtoneStr = getSharedPreferences("settings",Context.MODE_PRIVATE).getString("ringtone","");
            Uri ringtoneUri ;
            if(ringtoneStr.equals("")){
                ringtoneUri = RingtoneManager.getValidRingtoneUri(getApplicationContext());
            }else{
                ringtoneUri = Uri.parse(ringtoneStr);
            }

            // Both the parsed preference and getValidRingtoneUri can give null; the default
            // ringtone URI is then used instead.
            if(ringtoneUri == null){
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                AppUtils.getInstance().ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            }else{
                AppUtils.getInstance().ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            }

            // A ringtone that is already playing is not restarted, so calling this twice does not
            // double the sound.
            if(AppUtils.getInstance().ringtone != null && !AppUtils.getInstance().ringtone.isPlaying()){
                AppUtils.getInstance().ringtone.play();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on any audio focus change: when music is playing it requests focus again, transiently
     * on STREAM_MUSIC before Android 8 and with the stored request from Android 8 on. With no
     * stored request on newer versions it does nothing.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if(audioManager == null){
                audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }

            if(audioManager !=null) {
                if (audioManager.isMusicActive()) {
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    } else {
                        if (audioFocusRequest != null) {
                            audioManager.requestAudioFocus(audioFocusRequest);
                        }
                    }
                }
            }
        }
    };

    //stop ringtone for call
    public final void stopRingtone(){
        // Abandons focus first, using the listener before Android 8 and the stored request after,
        // so the call matches how focus was set up; failures are ignored so the ringtone is still
        // stopped below.
        try {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if(audioManager !=null && audioFocusListener != null){
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            } else {
                if(audioFocusRequest!=null) {
                    if(audioManager !=null){
                        audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    }
                }
            }
        } catch (Exception e) {
        }

        try {
            // Only a playing ringtone is stopped and cleared; one that exists but is not playing
            // stays in the singleton.
            if (AppUtils.getInstance().ringtone != null && AppUtils.getInstance().ringtone.isPlaying()) {
                AppUtils.getInstance().ringtone.stop();
                AppUtils.getInstance().ringtone = null;
            }
        } catch (Exception e) {
        }

        // reset runs on every stop, including from onCallReceive, onMsg, onStop and the screen-off
        // broadcast, not only when the call ends.
        AppUtils.getInstance().reset();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 777 returns a reply typed on another screen; only RESULT_OK shows it with the allow and
        // deny choices.
        if (requestCode == 777) {
            if (resultCode == Activity.RESULT_OK) {
                message=data.getStringExtra("message");
                showVisitorMessage(message);
            }
        }

        // 999 is also the permission request code used below and in onCallReceive; this branch
        // repeats the call setup of onCallReceive: MCL to the server, hide the buttons, a fresh
        // 60-second timer, then dial or ask for the permission again.
        if(requestCode == 999){
            sendSocketMessage("MCL",AppUtils.getInstance().callKey + ":"+AppUtils.getInstance().visitorKey);

            try {

                callButton.startAnimation(slideLeftAnimation);
                callerTextView.startAnimation(slideLeftAnimation);
                callButton.setVisibility(View.INVISIBLE);
                callerTextView.setVisibility(View.INVISIBLE);

                if (callDurationTimer != null) {
                    callDurationTimer.cancel();
                }

                // Shows the remaining seconds without padding: 59000 ms left reads 00:59, 5000 ms
                // left reads 00:5.
                callDurationTimer = new CountDownTimer(60000L, 1000) {

                    public void onTick(long millisUntilFinished) {
                        if (callTimerView != null) {
                            callTimerView.setText("00:" + (millisUntilFinished / 1000));
                        }
                    }

                    public void onFinish() {
                        if (callTimerView != null) {
                            callTimerView.setText("Call time exceed");
                        }
                    }
                };
                callDurationTimer.start();


                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + AppUtils.getInstance().callerMobile));
                    // Result code 888 is not checked in onActivityResult, so the return from the
                    // phone call has no effect on this screen.
                    startActivityForResult(callIntent, 888);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 999);
                }
            } catch (Exception e) {
                new LogWriter(e.getMessage(),this);
            }
        }


    }



    //this method when user start a call
    public void onCallReceive(View v){

        //fade in out button
        AppUtils.getInstance().fadeInOut(v);

        //cancel the call timeout
        cancelCallTimeout();

        ((ImageView) findViewById(R.id.connectingImg)).setVisibility(View.INVISIBLE);

        //stop ringtone
        stopRingtone();


        //start call only if it has not been started yet
        if(!callStarted){
            // Set before the permission check and cleared again only when the permission is
            // missing, so after a refused permission a later tap can retry.
            callStarted = true;
            callTimerView = (TextView) findViewById(R.id.callText);


            // Loaded only here, so slideLeftAnimation stays null until the call button is first
            // pressed.
            slideLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slideleft);
            //check permission for call
            if(ContextCompat.checkSelfPermission(CallerActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){

                //send MCL message
                sendSocketMessage("MCL",AppUtils.getInstance().callKey + ":"+AppUtils.getInstance().visitorKey);

                // The call button and caller text slide out and become invisible, so the call
                // cannot be started again from the screen.
                callButton.startAnimation(slideLeftAnimation);
                callerTextView.startAnimation(slideLeftAnimation);
                callButton.setVisibility(View.INVISIBLE);
                callerTextView.setVisibility(View.INVISIBLE);

                callStarted = true;
                if(callDurationTimer!=null){
                    callDurationTimer.cancel();
                }

                // Replaces any earlier duration timer; ticks read the same 00:N format as in
                // onActivityResult, ending with "Call time exceed" after 60 seconds.
                callDurationTimer = new CountDownTimer(60000L, 1000) {
                    public void onTick(long millisUntilFinished) {
                        callTimerView.setText("00:" + (millisUntilFinished / 1000));
                    }

                    public void onFinish() {
                        callTimerView.setText("Call time exceed");
                    }
                };
                callDurationTimer.start();

                // Up to Android 7 the call is placed directly with ACTION_CALL and result code
                // 888; later versions start the intent returned by AppUtils.dialIntent for the
                // caller's number.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + AppUtils.getInstance().callerMobile));
                    startActivityForResult(callIntent, 888);
                }
                else{
                    AppUtils.getInstance().dialIntent(AppUtils.getInstance().callerMobile);
                    startActivity(AppUtils.getInstance().dialIntent(AppUtils.getInstance().callerMobile));
                }
            }else{
                // The permission answer comes back with request code 999; callStarted is cleared
                // so the call button works again.
                callStarted = false;
                ActivityCompat.requestPermissions(CallerActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 999);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags are added even before super.onCreate. If a response was already given
        // (allowed set), or the visitor key is empty or null, the screen hands over to
        // MainActivity without ringing or writing a visitor row.
        hideUi();
        super.onCreate(savedInstanceState);

        // permitAll lifts StrictMode checks for this thread, so disk and network work on the main
        // thread, such as the database reads below, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // FLAG_SECURE keeps the caller details out of screenshots and non-secure displays.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // While allowed is set, a repeated call opens MainActivity with the task cleared and this
        // screen finishes at once.
        if(app.core.AppUtils.allowed){
            //if user already allowed and call comming again
            Intent intent = new Intent(CallerActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }else{
            try{
                // A null visitor key throws and is caught below, so both empty and null keys
                // leave for MainActivity.
                if (AppUtils.getInstance().visitorKey.equals("")) {
                    openMainActivity();
                    finish();
                    return;
                }
            }catch (Exception e){
                openMainActivity();
                finish();
                return;
            }

            //setting socket listener (for END from server)
            SocketClient.getInstance().listener = socketListener;
            setContentView(R.layout.activity_caller);

            if(typeface == null){
                typeface = Typeface.createFromAsset(getAssets(), getString(R.string.appfont));
            }

            callButton = findViewById(R.id.callBtn);
            faceLoader = findViewById(R.id.faceloader);

            //default index
            allowReplyIndex =3;
            denyReplyIndex = 0;
            receiveReplyIndex = 1;

            //status bar colors
            try {
                Window w = getWindow();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    w.setStatusBarColor(ContextCompat.getColor(this, R.color.statusDarkGray));
                }
            }
            catch (Exception e){
                new LogWriter(e.getMessage(),this);
            }

            final TextView callerNameView = findViewById(R.id.callerName);
            final TextView callerNumberView = findViewById(R.id.callerNumber);
            final TextView callerCompanyView = findViewById(R.id.callerCompany);
            final TextView callTextView = findViewById(R.id.callText);
            localNameView = findViewById(R.id.localName);
            callerTextView = findViewById(R.id.callerTexview);
            final TextView ratingTextView = findViewById(R.id.ratingText);

            callerImage = findViewById(R.id.callerImg);
            final ImageView verifiedImage =  findViewById(R.id.varifiedimg);

            final ImageView ratingStartImage =  findViewById(R.id.ratingStartImg);

            //set app font to all of the above texviews
            callerNameView.setTypeface(typeface);
            callerNumberView.setTypeface(typeface);
            callerCompanyView.setTypeface(typeface);
            callTextView.setTypeface(typeface);
            localNameView.setTypeface(typeface);

            callerTextView.setTypeface(typeface);
            ratingTextView.setTypeface(typeface);

            ratingTextView.setVisibility(View.INVISIBLE);
            ratingStartImage.setVisibility(View.INVISIBLE);
            callStartTime = System.currentTimeMillis();
            faceLoader.setIndeterminate(true);
            // The indeterminate spinner is tinted with the primary color and stays visible until
            // an image broadcast or a cached bitmap hides it.
            faceLoader.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
            faceLoader.setVisibility(View.VISIBLE);
            faceLoader.animate();
            try{
                // Rating text and star stay hidden unless the shared rating is non-null.
                if(AppUtils.getInstance().rating!=null){
                    ratingTextView.setVisibility(View.VISIBLE);
                    ratingStartImage.setVisibility(View.VISIBLE);
                    ratingTextView.setText(AppUtils.getInstance().rating);
                }
            }catch (Exception e){
                new LogWriter(e.getMessage(),this);
            }

            //load verified user photo
            try {
                if(AppUtils.getInstance().callerFace!=null){


                    if(!AppUtils.getInstance().callerFace.equals("")){
                        try {
                            // A cached image stored under the visitor key is shown directly.
                            // Otherwise the URL decoded from callerFace is fetched at 200 by 200 with
                            // "_thumb" removed, and the time query keeps an older copy from being
                            // served.
                            if(!app.core.AppUtils.hasCachedFile(getApplicationContext(),AppUtils.getInstance().visitorKey)) {
                                //keep the url for loading the full image later
                                fullImageUrl = app.core.AppUtils.base64Decode(AppUtils.getInstance().callerFace)+"?"+System.currentTimeMillis();

                                Picasso.get().load(fullImageUrl.replace("_thumb","")).into(new ImageTarget(this, AppUtils.getInstance().visitorKey, callerImage,200,200,"","SAVE_INTERNAL"));
                            }else{
                                // A cached bitmap is shown at once, rounded with radius 100, and
                                // the spinner is hidden without waiting for a broadcast.
                                Bitmap bmp = app.core.AppUtils.loadCachedBitmap(getApplicationContext(),AppUtils.getInstance().visitorKey);
                                if(bmp!=null) {
                                    try {
                                        faceLoader.clearAnimation();
                                        faceLoader.setVisibility(View.INVISIBLE);
                                        callerImage.setImageBitmap(app.core.AppUtils.roundBitmap(bmp,100));
                                        AppUtils.getInstance().fadeInOut(callerImage);
                                    } catch (Exception e) {
                                        new LogWriter(e.getMessage(),this);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //a failed photo load does not stop the visitor entry
                        }
                    }
                }

                //new visitor entry
                if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("visitor") >0){
                    //update the entry, insert it if nothing was updated
                    if(AppUtils.getInstance().getDatabase(getApplicationContext()).updateVisitorAction(callStartTime+"",receiveReplyIndex+"",AppUtils.getInstance().callerMessage,"receive") == 0){
                        AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,receiveReplyIndex,AppUtils.getInstance().callerMessage, AppUtils.getInstance().visitorKey,"",callStartTime+"","receive");
                    }
                }
                else{
                    AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,receiveReplyIndex,AppUtils.getInstance().callerMessage, AppUtils.getInstance().visitorKey,"",callStartTime+"","receive");
                }
            } catch (Exception e) {
                new LogWriter(e.getMessage(),this);
            }

            try{
                // A null callerMobile or callerCompany throws here and leaves the remaining fields
                // unset.
                callerNameView.setText(AppUtils.getInstance().callerName);
                callerNumberView.setText(AppUtils.getInstance().callerMobile.trim());
                callerCompanyView.setText(AppUtils.getInstance().callerCompany.trim());
            }catch (Exception e){
            }


            connectingImage = findViewById(R.id.connectingImg);

            if(AppUtils.getInstance().callerMessage!=null){
                // The same callerMessage text is also written into every visitor row for this call.
                callTextView.setText(AppUtils.getInstance().callerMessage);
            }

            try {
                String dnd;
                try {
                    // User row 1 supplies dnd, the auto response, the about text and the mobile
                    // number kept as hostMobile. Any failure falls back to the "settings"
                    // preferences, with empty about text.
                    if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("user") > 0) {
                        // A cursor whose moveToFirst throws IllegalStateException is replaced by a
                        // fresh query of user 1.
                        Cursor c = AppUtils.getInstance().getDatabase(getApplicationContext()).getUserById(1);

                        try{
                            c.moveToFirst();
                        }catch (IllegalStateException nex){
                            c = AppUtils.getInstance().getDatabase(getApplicationContext()).getUserById(1);
                        }

                        // An empty cursor or a missing column throws into the catch below, which
                        // then takes dnd, autoresp and the host mobile from the settings
                        // preferences.
                        dnd = c.getString ( c.getColumnIndex("dnd") );
                        autoResponse = c.getString ( c.getColumnIndex("autoresp") );
                        aboutText = c.getString ( c.getColumnIndex("about") );
                        AppUtils.getInstance().hostMobile =c.getString ( c.getColumnIndex("user_mobile") );

                        c.close();
                    } else {
                        // With no user row, dnd is empty so the ringtone plays, while
                        // autoResponse, aboutText and hostMobile keep their earlier values.
                        dnd = "";
                    }
                } catch (Exception e) {
                    //fall back to the saved settings
                    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    AppUtils.getInstance().hostMobile = prefs.getString("USER_MOBILE", "");
                    autoResponse = prefs.getString("autoresp", "");
                    dnd = prefs.getString("dnd", "");
                    aboutText = "";
                }

                //we don't want to start ringtone if it is DND
                try {
                    // Only the exact text "1" silences the call; any other value, including empty,
                    // rings.
                    if(!dnd.equals("1")) {
                        startRingtone();
                    }
                }catch (Exception e){
                    new LogWriter(e.getMessage(),this);
                }

                //cancel if already started
                //auto allow deny choosen from settings
                if(callTimerView == null)
                    callTimerView = (TextView) findViewById(R.id.callText);

                // An earlier auto-response timer is cancelled so only one can act on this call.
                if(autoResponseTimer!=null) {
                    autoResponseTimer.cancel();
                    autoResponseTimer = null;
                }

                // Counts 60 seconds at one-second ticks, pulsing the connecting image on every
                // tick.
                autoResponseTimer = new CountDownTimer(60000L, 1000) {
                    public int tickCount = 0;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        AppUtils.getInstance().fadeInOut(connectingImage);
                        // Acts once, on the fourth tick (tickCount 3); CountDownTimer ticks first
                        // at start, so this is about three seconds in. With no auto response set
                        // nothing happens until onFinish.
                        if(tickCount==3) {

                            // actionReply is the decoded about text for the database; with no
                            // about text it stays empty, while the socket message then carries the
                            // plain default set below.
                            String actionReply="";
                            if(!aboutText.equals("")) {
                                aboutText = aboutText.replaceAll("\n", "").trim();
                                actionReply = app.core.AppUtils.base64Decode(aboutText);
                            }

                            // Auto allow: saves an "allow" row with the reply appended to the
                            // caller message, sends ALW with aboutText, ends without END, sets
                            // allowed so onDestroy posts no missed notice, then notifies and
                            // finishes.
                            if(autoResponse.equals("autoallow")){

                                if(aboutText.equals("")) {
                                    aboutText = "Auto respond from host";
                                }

                                //insert an entry to db
                                if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("visitor") >0){
                                    if(AppUtils.getInstance().getDatabase(getApplicationContext()).updateVisitorAction(callStartTime+"",allowReplyIndex+"",AppUtils.getInstance().callerMessage+"\n\nreply: "+actionReply,"allow") == 0){
                                        AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,allowReplyIndex, AppUtils.getInstance().callerMessage+"\n\nreply: "+actionReply, AppUtils.getInstance().visitorKey,"",callStartTime+"","allow");
                                    }
                                }
                                else{
                                    AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,allowReplyIndex, AppUtils.getInstance().callerMessage+"\n\nreply: "+actionReply, AppUtils.getInstance().visitorKey,"",callStartTime+"","allow");
                                }

                                //send allow message to server
                                sendSocketMessage("ALW",AppUtils.getInstance().callKey + ":"+aboutText+":"+AppUtils.getInstance().visitorKey);

                                endCall(false);
                                app.core.AppUtils.allowed = true;

                                //show a notification to user
                                showNotification(AppUtils.getInstance().callerName,"Visit auto allowed to  "+AppUtils.getInstance().callerCompany,app.core.AppUtils.loadCachedBitmap(getApplicationContext(),AppUtils.getInstance().visitorKey),System.currentTimeMillis());
                                // Finishing leads to onStop, which cancels this timer, so no later
                                // tick or onFinish runs.
                                finish();
                            }

                            // Auto deny mirrors auto allow with a "reject" row, denyReplyIndex and
                            // DEC; the two values cannot both match, so at most one branch runs.
                            if(autoResponse.equals("autodeny")){

                                if(aboutText.equals("")) {
                                    aboutText = "auto respond from host";
                                }

                                //insert an entry to db
                                if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("visitor") >0){
                                    if(AppUtils.getInstance().getDatabase(getApplicationContext()).updateVisitorAction(callStartTime+"",denyReplyIndex+"",AppUtils.getInstance().callerMessage+"\n\nreply: "+actionReply,"reject") == 0){
                                        AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,denyReplyIndex, AppUtils.getInstance().callerMessage+"\n\nreply: "+actionReply, AppUtils.getInstance().visitorKey,"",callStartTime+"","reject");
                                    }
                                }
                                else{
                                    AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,denyReplyIndex, AppUtils.getInstance().callerMessage+"\n\nreply: "+actionReply, AppUtils.getInstance().visitorKey,"",callStartTime+"","reject");
                                }

                                //send deny message to server
                                sendSocketMessage("DEC",AppUtils.getInstance().callKey + ":"+aboutText+":"+AppUtils.getInstance().visitorKey);
                                endCall(false);
                                app.core.AppUtils.allowed = true;


                                //show a notification to user
                                showNotification(AppUtils.getInstance().callerName,"Visit auto denied to  "+AppUtils.getInstance().callerCompany,app.core.AppUtils.loadCachedBitmap(getApplicationContext(),AppUtils.getInstance().visitorKey),System.currentTimeMillis());
                                finish();
                            }

                        }
                        tickCount++;
                    }

                    // Reached only when no auto response ended the call and nothing cancelled the
                    // timer within 60 seconds; the server is told with END.
                    public void onFinish() {
                        endCall(true);
                    }
                }.start();

            } catch (Exception e) {
                new LogWriter(e.getMessage(),this);
            }

            // Marked active only after setup; onResume sets it again and the outcome paths clear
            // it.
            AppUtils.getInstance().isCallActive = true;
            // Started last; 120 seconds in one-second steps.
            callTimeoutTimer = new CallTimer(this, 120000L, 1000L);
            callTimeoutTimer.start();
        }
    }

    //to show user about the missed visitor
    @Override
    public void onDestroy() {
        // Clears the active flag, stops the timeout and unregisters the receiver. For an
        // unanswered call it posts the missed-visitor notice and sends END, then empties the
        // caller fields and closes the socket.
        super.onDestroy();
        try{
            AppUtils.getInstance().isCallActive = false;
            //cancel pending call timeout
            cancelCallTimeout();
        }catch (Exception e){
            new LogWriter(e.getMessage(),getApplicationContext());
        }


        try {
            if(actionReceiver!=null) {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here; allowCall and denyCall may already have unregistered it.
                unregisterReceiver(actionReceiver);
            }
        }catch (IllegalArgumentException e){

        }

        // app.core.AppUtils.allowed is set by every allow, deny and auto response path. So only a call
        // left unanswered posts the missed-visitor notice and sends the HOST_APP_CLOSE end
        // message.
        try{
            if(!app.core.AppUtils.allowed){
                if(AppUtils.getInstance().callerName!=null && !AppUtils.getInstance().callerName.equals("")){
                    // The notice needs a non-empty callerName, while the END message below is sent
                    // in either case.
                    showNotification(AppUtils.getInstance().callerName,"Missed visitor from "+AppUtils.getInstance().callerCompany,app.core.AppUtils.loadCachedBitmap(this,AppUtils.getInstance().visitorKey),System.currentTimeMillis());
                }

                // Example payload: END:<hostMobile>:HOST_APP_CLOSE:<callKey>:<visitorKey>. If the
                // socket is down, sendSocketMessage only retries after 1.5 seconds, after the
                // disconnect below has already run.
                sendSocketMessage("END",AppUtils.getInstance().hostMobile + ":"+"HOST_APP_CLOSE" + ":" + AppUtils.getInstance().callKey + ":"+AppUtils.getInstance().visitorKey);
            }

            //reset for the next call
            AppUtils.getInstance().callerFace = null;
            // With the key emptied, a later onCreate without a new key goes straight to
            // MainActivity.
            AppUtils.getInstance().visitorKey = "";
            AppUtils.getInstance().callerName = "";
            AppUtils.getInstance().callerCompany = "";
            AppUtils.getInstance().callerMobile = "";

            //close the socket
            SocketClient.getInstance().disconnect();
            SocketClient.getInstance().listener = null;
        }catch (Exception e){
            new LogWriter(e.getMessage(),this);
        }

    }



    public void onMsg(View view){
        //fade in out button
        AppUtils.getInstance().fadeInOut(view);

        //cancel the call timeout, user clicked a button
        cancelCallTimeout();

        //send a message to server that user clicked msg button
        sendSocketMessage("MSG",AppUtils.getInstance().callKey+":"+AppUtils.getInstance().visitorKey);

        //stop ringtone
        stopRingtone();

        // Reply dialog shown over the lock screen: MSG is sent and the ringtone stopped before it
        // opens, and SendReplyClickListener and CloseDialogClickListener handle its two buttons.
        final Dialog dialog = new Dialog(CallerActivity.this);

        // Not cancelable, so back and outside taps do not close it; only its buttons do.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(dialog.getWindow()!=null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.activity_message);
        // Dialog window flags let it show and turn the screen on over the lock screen, like the
        // activity's own window.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Button btnSendMsg = dialog.findViewById(R.id.sendBtn);
        Button btnCncl = dialog.findViewById(R.id.cancelbtn);
        btnCncl.setTypeface(typeface);
        btnSendMsg.setTypeface(typeface);

        ArrayAdapter<String> adapter = null;
        // Custom messages, when set, replace the defaults rather than being added to them.
        if(customMessages!=null){
            adapter = new ArrayAdapter<>(this,R.layout.auto_complete_list,customMessages);
        }else{
            adapter = new ArrayAdapter<>(this,R.layout.auto_complete_list,defaultMessages);
        }

        AutoCompleteTextView myAutoComplete = dialog.findViewById(R.id.textMsg);
        myAutoComplete.setTypeface(typeface);
        myAutoComplete.setAdapter(adapter);


        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                myAutoComplete.setShowSoftInputOnFocus(true);
            }
            // Focus and keyboard are requested twice, here and just before show; failures here are
            // only logged.
            myAutoComplete.requestFocus();
            AppUtils.getInstance().showKeyboard(myAutoComplete,getApplicationContext());
        }catch (Exception e){
            new LogWriter(e.getMessage(),this);
        }

        btnSendMsg.setOnClickListener(new SendReplyClickListener(this, myAutoComplete, dialog));
        btnCncl.setOnClickListener(new CloseDialogClickListener(this, dialog));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        // Keeps the keyboard visible while the dialog is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        myAutoComplete.requestFocus();
        dialog.show();
    }


    /**
     * Handles server messages for this call; only END acts, and the CALL_INIT case, onOpen and
     * onClose do nothing.
     */
    public final SessionCallback socketListener =  new SessionCallback() {
        @Override
        public void onMessage(IoSession session, String message) {
            if (message != null) {
                // The first three characters pick the case, so a message must have at least three.
                // Example: END:k with k this visitor's key (longer than 13 characters) ends the
                // call without sending END back; END:abc is ignored because abc has only three
                // characters.
                switch (message.substring(0, 3)) {
                    case "END":
                        //end the call when it is for this visitor or for all
                        String fields[] = message.split(":");
                        if (fields.length > 1) {

                            // Only a second field longer than 13 characters is matched. It ends
                            // the call when it equals this visitor's key or the fixed value
                            // below; missing or shorter fields are ignored.
                            if(fields[1].length()>13) {
                                if (AppUtils.getInstance().visitorKey.equals(fields[1])) {
                                    AppUtils.getInstance().logD("END");
                                    AppUtils.getInstance().isCallActive = false;
                                    // false because the server started the end, so no END is
                                    // echoed back.
                                    endCall(false);
                                }
                                else if(fields[1].equals("00000000000000000")){
                                    AppUtils.getInstance().logD("END");
                                    AppUtils.getInstance().isCallActive = false;
                                    endCall(false);
                                }
                            }
                        }
                        break;
                    case "CALL_INIT":
                        break;
                }
            }
        }

        @Override
        public void onClose(IoSession session) {

        }

        @Override
        public void onOpen(IoSession session) {

        }
    };

    //shows the visitor's message with allow and deny choices
    public final void showVisitorMessage(final String msg){
        // Shows the visitor's reply text with allow and deny; an empty text shows nothing and the
        // call keeps ringing. The database row gets the plain text after "reply:", while the
        // message field becomes its base64 form for ALW or DEC.
        message = msg;
        if(!message.equals("")){
            final Dialog msgDialog = new Dialog(this);
            msgDialog.setCancelable(false);
            msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            msgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            msgDialog.setContentView(R.layout.custom_dialog_layout);
            final TextView alText = msgDialog.findViewById(R.id.alerttext);
            final TextView yourMessage = msgDialog.findViewById(R.id.yourmessage);
            final Button allow = msgDialog.findViewById(R.id.allowBtn);
            final Button deny = msgDialog.findViewById(R.id.denyBtn);

            allow.setTextColor(getResources().getColor(R.color.colorPrimary));
            deny.setTextColor(getResources().getColor(R.color.colorAccent));

            alText.setTypeface(typeface);
            yourMessage.setTypeface(typeface);
            allow.setTypeface(typeface);
            deny.setTypeface(typeface);

            yourMessage.setText(message);
            message = app.core.AppUtils.toBase64(!message.equals("") ? message : "NO_MESSAGE");
            msgDialog.show();

            // Allow saves an "allow" row, sends ALW with the base64 text, ends without END, sets
            // allowed and opens AccessActivity with type grant.
            allow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgDialog.dismiss();

                    //insert an entry to db
                    if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("visitor") >0){
                        if(AppUtils.getInstance().getDatabase(getApplicationContext()).updateVisitorAction(callStartTime+"",allowReplyIndex+"",AppUtils.getInstance().callerMessage+"\n\nreply: "+msg,"allow") == 0){
                            AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,allowReplyIndex, AppUtils.getInstance().callerMessage+"\n\nreply: "+msg, AppUtils.getInstance().visitorKey,"",callStartTime+"","allow");
                        }
                    }else{
                        AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,allowReplyIndex, AppUtils.getInstance().callerMessage+"\n\nreply: "+msg, AppUtils.getInstance().visitorKey,"",callStartTime+"","allow");
                    }

                    sendSocketMessage("ALW",AppUtils.getInstance().callKey + ":" + message + ":"+AppUtils.getInstance().visitorKey);
                    endCall(false);
                    app.core.AppUtils.allowed = true;

                    Intent i = new Intent(CallerActivity.this, AccessActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type","grant");
                    i.putExtra("mobile", AppUtils.getInstance().callerMobile);
                    i.putExtra("vName",AppUtils.getInstance().callerName);
                    i.putExtra("face","");
                    i.putExtra("vk",AppUtils.getInstance().visitorKey);
                    i.putExtra("hmobile",AppUtils.getInstance().hostMobile);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
                    finishAffinity();
                }
            });

            // Deny follows the same steps with a "rejectmsg" row, denyReplyIndex, DEC and type
            // denied.
            deny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgDialog.dismiss();

                    //insert an entry to db
                    if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("visitor") >0){
                        if(AppUtils.getInstance().getDatabase(getApplicationContext()).updateVisitorAction(callStartTime+"",denyReplyIndex+"",AppUtils.getInstance().callerMessage+"\n\nreply: "+msg,"rejectmsg") == 0){
                            AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,denyReplyIndex, AppUtils.getInstance().callerMessage+"\n\nreply: "+msg, AppUtils.getInstance().visitorKey,"",callStartTime+"","rejectmsg");
                        }
                    }else{
                        AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,denyReplyIndex, AppUtils.getInstance().callerMessage+"\n\nreply: "+msg, AppUtils.getInstance().visitorKey,"",callStartTime+"","rejectmsg");
                    }

                    sendSocketMessage("DEC",AppUtils.getInstance().callKey + ":" + message + ":"+AppUtils.getInstance().visitorKey);
                    endCall(false);
                    app.core.AppUtils.allowed = true;

                    Intent i = new Intent(CallerActivity.this, AccessActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("type","denied");
                    i.putExtra("mobile", AppUtils.getInstance().callerMobile);
                    i.putExtra("vName",AppUtils.getInstance().callerName);
                    i.putExtra("face","");
                    i.putExtra("vk",AppUtils.getInstance().visitorKey);
                    i.putExtra("hmobile",AppUtils.getInstance().hostMobile);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
                    finishAffinity();
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-adds the window flags and marks the call active each time the screen comes back.
        hideUi();
        AppUtils.getInstance().isCallActive = true;

        //register receiver here
        IntentFilter intentFilter = new IntentFilter();
        // Custom actions and several system actions are registered, but onReceive acts only on the
        // custom ones and SCREEN_OFF.
        intentFilter.addAction("END");
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("IMAGE_LOAD_SUCCESS");
        intentFilter.addAction("IMAGE_LOAD_FAILED");
        intentFilter.addAction("LOAD_FULL_IMG");


        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);

        intentFilter.addAction("ALLOW_ME");
        intentFilter.addAction("DENY_ME");
        // From Android 13 the receiver is not exported, so END, ALLOW_ME and the other custom
        // actions reach it only when sent from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver,intentFilter);
        }

        //notify host that receiver is opened
        sendSocketMessage("REC",AppUtils.getInstance().callKey + ":"+AppUtils.getInstance().visitorKey);

        // Only for a callAction of "call" or empty; the request carries vk=<visitorKey> and
        // action=REC, and CallEndHandler or CallErrorHandler receive the reply.
        if(AppUtils.getInstance().callAction.equals("call") || AppUtils.getInstance().callAction.equals("")){
            //check on the server that the call is still valid
            String vk = AppUtils.getInstance().visitorKey;
            Uri.Builder url = app.core.AppUtils.baseUriBuilder();
            url.appendPath("callstate.php");
            url.appendQueryParameter("vk", vk);
            url.appendQueryParameter("action", "REC");

            Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(url.build().toString(), new JSONObject(), new CallEndHandler(this), new CallErrorHandler(this));
            // Uncached so each check reaches the server; the tag lets onStop cancel a pending
            // check.
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setShouldRetryServerErrors(true);
            jsonObjectRequest.setTag("CHECK_CALL_VALIDITY");
            VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjectRequest);
        }

    }

    /**
     * Set once a cached bitmap has been shown at screen size; while false, each call of
     * resizeVisitorPic repeats the resize.
     */
    public boolean picResized = false;
    /**
     * "square" sizes the full image to the screen; any other value, such as the "oval" set by
     * LOAD_FULL_IMG, uses 200 by 200.
     */
    public String picShape = "square";
    /**
     * Set once the full-size request has been made, so at most one is made per screen.
     */
    public boolean fullImageLoaded = false;
    /**
     * Enlarges the caller image to the display size using the cached bitmap, then requests the
     * full-size image once; the view argument is not read. Any exception is logged with the class
     * name.
     */
    public void resizeVisitorPic(View view){
        try {
            if(!picResized) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                // Layout params span the whole display in pixels, e.g. 1080 by 2340 on such a
                // screen.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

                if(app.core.AppUtils.hasCachedFile(getApplicationContext(),AppUtils.getInstance().visitorKey)) {
                    Bitmap bitmap = app.core.AppUtils.loadCachedBitmap(getApplicationContext(),AppUtils.getInstance().visitorKey);
                    if(callerImage !=null && bitmap!=null) {
                        callerImage.setLayoutParams(params);
                        callerImage.setImageBitmap(bitmap);
                    }
                    else if(bitmap!=null){
                        callerImage.setLayoutParams(params);
                        callerImage = (ImageView) findViewById(R.id.callerImg);
                        callerImage.setImageBitmap(bitmap);
                    }

                    if(callerImage !=null){
                        callerImage.requestLayout();
                    }

                    AppUtils.getInstance().fadeInOut(callerImage);
                    picResized = true;
                }

                if(fullImageUrl!=null) {
                    if(!fullImageLoaded) {

                        // Example: x/abc_thumb.jpg?123 splits into x/abc and ?123, giving
                        // x/abc.jpg? plus the current time. A URL without _thumb.jpg, or with
                        // nothing after it, gives one part and nothing is requested.
                        String[] parts = fullImageUrl.split("_thumb.jpg");
                        if(parts.length>1) {
                            fullImageUrl = parts[0] + ".jpg?" + System.currentTimeMillis();
                            if (callerImage != null) {
                                callerImage = (ImageView) findViewById(R.id.callerImg);
                            }

                            if (!picShape.equals("square")) {
                                width = 200;
                                height = 200;
                            }

                            // Loaded through ImageTarget with the visitor key and SAVE_INTERNAL,
                            // the same way as the thumbnail load in onCreate.
                            Picasso.get().load(fullImageUrl).into(new ImageTarget(this, AppUtils.getInstance().visitorKey, callerImage,width,height,picShape,"SAVE_INTERNAL"));
                            fullImageLoaded = true;
                        }
                    }
                }
            }
        }catch (Exception e){

            String errorMsg = CallerActivity.class + "," + e;
            new LogWriter(errorMsg,this);
        }
    }


    /**
     * Confirms an allow. With withDialog false, as from the ALLOW_ME broadcast, allowCall runs at
     * once; otherwise the dialog is shown and its Allow button runs it. allowed is set, the
     * timeout cancelled and the ringtone stopped before any choice, so pressing No leaves the call
     * silent and counted as answered.
     */
    public final void showAllowDialog(boolean withDialog){

        app.core.AppUtils.allowed = true;
        cancelCallTimeout();
        stopRingtone();

        final Dialog alDialog = new Dialog(this);
        alDialog.setCancelable(false);
        alDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alDialog.setContentView(R.layout.allow_deny_small);
        final TextView alText = alDialog.findViewById(R.id.alerttext);
        final Button allow = alDialog.findViewById(R.id.allowBtn);
        final Button deny = alDialog.findViewById(R.id.denyBtn);

        deny.setText("No");
        allow.setText("Allow");

        deny.setBackgroundResource(R.drawable.semi_round);
        deny.setTextColor(getResources().getColor(R.color.bpDark_gray));
        allow.setTextColor(getResources().getColor(R.color.colorPrimary));
        allow.setBackgroundResource(R.drawable.semi_round_primary);

        alText.setTypeface(typeface);
        allow.setTypeface(typeface);
        deny.setTypeface(typeface);

        alText.setText("Confirm allow");

        if(withDialog){
            alDialog.show();
        }else{
            allowCall();
        }

        // Listeners are attached after the show or direct allow; on the direct path the dialog is
        // never shown, so they never fire.
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alDialog.dismiss();
                allowCall();
            }
        });

        //when user says "No" in allow pop up
        deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alDialog.dismiss();
            }
        });

        // isCallActive is cleared whether or not the allow is confirmed.
        AppUtils.getInstance().isCallActive = false;
    }

    /**
     * Allow outcome without reply text: saves an "allow" row, plays the notification sound, sends
     * ALW with the base64 of NO_MESSAGE, ends without END and opens AccessActivity with type
     * grant. allowed is not set here; showAllowDialog sets it beforehand.
     */
    public final void allowCall(){
        //insert an entry to db
        if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("visitor") >0){
            if(AppUtils.getInstance().getDatabase(getApplicationContext()).updateVisitorAction(callStartTime+"",allowReplyIndex+"",AppUtils.getInstance().callerMessage,"allow") == 0){
                AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,allowReplyIndex,AppUtils.getInstance().callerMessage, AppUtils.getInstance().visitorKey,"",callStartTime+"","allow");
            }
        }else{
            AppUtils.getInstance().getDatabase(getApplicationContext()).insertVisitor(AppUtils.getInstance().callerName, AppUtils.getInstance().callerCompany, AppUtils.getInstance().callerMobile, AppUtils.getInstance().visitorKey,allowReplyIndex,AppUtils.getInstance().callerMessage, AppUtils.getInstance().visitorKey,"",callStartTime+"","allow");
        }


        try{
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone defRingtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            defRingtone.play();
        }catch (Exception e){
            new LogWriter(e.getMessage(),this);
        }

        //send socket ALLOW message
        sendSocketMessage("ALW",AppUtils.getInstance().callKey + ":" + app.core.AppUtils.toBase64("NO_MESSAGE") + ":"+AppUtils.getInstance().visitorKey);
        // false because ALW has already told the server about the outcome.
        endCall(false);

        try{
            unregisterReceiver(actionReceiver);
        }catch (Exception e){
            new LogWriter(e.getMessage(),this);
        }


        //open the access activity
        Intent i = new Intent(CallerActivity.this, AccessActivity.class);
        i.putExtra("type","grant");
        i.putExtra("mobile", AppUtils.getInstance().callerMobile);
        i.putExtra("vName",AppUtils.getInstance().callerName);
        i.putExtra("face","");
        i.putExtra("vk",AppUtils.getInstance().visitorKey);
        i.putExtra("hmobile",AppUtils.getInstance().hostMobile);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(i);
        overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);

        finishAffinity();
    }

    /**
     * Deny counterpart of showAllowDialog: the dialog's allow button is relabelled Deny and runs
     * denyCall, while No only dismisses. allowed, the timeout and the ringtone are handled the
     * same way before any choice.
     */
    public final void showDenyDialog(boolean withDialog){
        app.core.AppUtils.allowed = true;
        cancelCallTimeout();
        stopRingtone();
        final Dialog alDialog = new Dialog(this);
        alDialog.setCancelable(false);
        alDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alDialog.setContentView(R.layout.allow_deny_small);
        final Button allow = alDialog.findViewById(R.id.allowBtn);
        final Button deny = alDialog.findViewById(R.id.denyBtn);

        deny.setText("No");

        deny.setBackgroundResource(R.drawable.semi_round);
        allow.setText("Deny");
        allow.setBackgroundResource(R.drawable.semi_round_red);
        allow.setTextColor(getResources().getColor(R.color.colorAccent));
        deny.setTextColor(getResources().getColor(R.color.bpDark_gray));

        final TextView alText = alDialog.findViewById(R.id.alerttext);
        alText.setTypeface(typeface);
        allow.setTypeface(typeface);
        deny.setTypeface(typeface);
        alText.setText("Confirm deny");

        if(withDialog){
            alDialog.show();
        }else{
            denyCall();
        }

        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //user confirmed for Deny
                alDialog.dismiss();
                denyCall();
            }
        });

        deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //never mind it is not a deny action
                alDialog.dismiss();
            }
        });

        AppUtils.getInstance().isCallActive = false;
    }

    //send socket message
    public final void sendSocketMessage(final String action, final String data){

        // Joins action and data with a colon, e.g. MCL:<callKey>:<visitorKey>. When the socket is
        // down it asks the background service to open a connection and retries once after 1.5
        // seconds; if still not connected, the message is not sent.
        final String message = action+":"+data;
        if(SocketClient.getInstance().connected){
            SocketClient.getInstance().sendMessage(message);
        }else{
            startService(new Intent(CallerActivity.this, BackgroundIntentService.class).putExtra("type", "open_connection"));
            // Handler() binds to the calling thread's looper, so this must be called from a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(SocketClient.getInstance().connected) {
                        SocketClient.getInstance().sendMessage(message);
                    }
                }
            }, 1500);
        }

    }

    //cancel the call timeout
    public final void cancelCallTimeout(){
        // Cancelling a timer that has already finished has no effect; any exception is ignored.
        try {
            if(callTimeoutTimer!=null){
                callTimeoutTimer.cancel();
            }
        }catch (Exception e){
        }
    }

    //show over the lock screen, turn the screen on and keep it on
    public final void hideUi(){
        try {
            // Turns the screen on, shows over and dismisses the lock screen, and keeps the screen
            // awake; onCreate, onResume and focus changes add the flags again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (Exception e){
            new LogWriter(CallerActivity.class + ",hideUi," + e,this);
        }
    }

    public final void openMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the top and delivers the
        // intent to it rather than creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    public void onAccept(View view) {
        // Button handler: unlike the ALLOW_ME broadcast, it shows the confirm dialog first.
        AppUtils.getInstance().fadeInOut(view);
        showAllowDialog(true);
    }

    /**
     * Empty, so back does nothing; the screen is left only through its buttons, the timers or an
     * END.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    public void onReject(View view) {
        // Button handler: shows the deny confirmation first.
        AppUtils.getInstance().fadeInOut(view);
        showDenyDialog(true);
    }


    @Override
    public void onStop() {
        // Stopping the screen silences it, cancels a pending validity check and the auto-response
        // timer.
        super.onStop();

        try{
            if(faceLoader!=null) {
                faceLoader.clearAnimation();
            }
            app.core.AppUtils.sendStopBroadcast(getApplicationContext());
            stopRingtone();

        }catch (Exception e){
            new LogWriter(e.getMessage(),this);
        }

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll("CHECK_CALL_VALIDITY");

        //cut off the auto allow etc.
        if(autoResponseTimer!=null){
            // Once the screen stops, this timer can no longer allow, deny or send END for the
            // call.
            autoResponseTimer.cancel();
            autoResponseTimer = null;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes, for example after a dialog closes, add the window flags again.
        hideUi();
    }
}
