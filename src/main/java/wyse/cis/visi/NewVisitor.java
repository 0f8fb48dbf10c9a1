/*
 * Runs the visitor-detail screen opened from a link. After a stored login check, onCreate sets up
 * the views and a frame-cycling animation, and starts IncomingCallReceiver if it is not found
 * among the running services. If the intent's data URI has the same scheme and host as the base
 * server URI, onCreate adds the device id and the encoded and Base64 forms of the stored user
 * mobile to it and hands the result to VisitorLinkThread. The connectivity receiver repeats that
 * hand-off with the same url field when a network returns. callVisitor and
 * onRequestPermissionsResult share the number field and request code 3245: the first asks for
 * CALL_PHONE and the second dials once it is granted.
 */
package wyse.cis.visi;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.AnimationFrames;
import app.core.LogWriter;
import app.core.VisitorLinkThread;
import app.core.ui.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class NewVisitor extends AppCompatActivity {

    public TextView visitorNameText,companyText,msgText,timeText;
    public Button callButton,inAppButton;
    /**
     * Number dialled by callVisitor; while it is empty, both call paths show "Invalid number"
     * instead of dialling.
     */
    public String number="";
    public app.core.AppUtils helper;
    public Bitmap bitmap;
    /**
     * Checked before each VisitorLinkThread start; while it is true, neither onCreate nor the
     * connectivity receiver starts another load.
     */
    public boolean loading=false;
    public ImageView nameView,companyView,visitorFace;
    public ActionBar actionBar;
    /**
     * Full link built in onCreate from the intent data plus the uuid, authkey and u parameters;
     * the connectivity receiver sends this same value again.
     */
    public String url="";
    public CountDownTimer imageTimer;
    /**
     * Dials straight away when CALL_PHONE is held; otherwise it only requests the permission, and
     * onRequestPermissionsResult places the call. The fade and the log entry run in every case.
     */
    public void callVisitor(View view){
        AppUtils.getInstance().fadeInOut(view);
        if(!number.equals("")){
            if (ContextCompat.checkSelfPermission(NewVisitor.this,
                    Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                // ACTION_CALL places the call without a dialer confirmation step, which is why
                // CALL_PHONE must be granted before this line runs.
                Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
                startActivityForResult(in,111);
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(NewVisitor.this, new String[]{Manifest.permission.CALL_PHONE},3245);
            }
        }
        else{
            Toast.makeText(this,"Invalid number", Toast.LENGTH_SHORT).show();
        }
        new LogWriter("NewVisitorActivity,@callVisitor",NewVisitor.this);
    }
    /**
     * On each connectivity broadcast with an active network, the load starts again unless loading
     * is set; VisitorLinkThread resolves the server name off the main thread first. url is whatever
     * onCreate built, and stays empty if no link was accepted.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both conditions must hold, so a broadcast that reports a lost connection starts
            // nothing.
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && isOnline(NewVisitor.this)){
                if(!loading){
                    new VisitorLinkThread(NewVisitor.this,url,"").start();
                }
            }
        }
    };
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll keeps StrictMode from penalising network calls on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // FLAG_SECURE keeps this window's contents out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The filter is built here but only used after the login check, so a logged-out launch
        // never registers the receiver and onStop's unregister has nothing to remove.
        IntentFilter filter=new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);


        // Styling failures are ignored so the screen still opens with the default bars.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // clear FLAG_TRANSLUCENT_STATUS flag:
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(ContextCompat.getColor(NewVisitor.this, R.color.colorPrimaryDark));
            }
        }
        catch (Exception ex){

        }
        Context context = getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A missing key reads as "false", so a device that never logged in leaves at once. finish
        // plus return skips the layout, receiver, service and link handling below.
        String loginStatus=settings.getString("login", "false");

        if(loginStatus.equals("false")){
            finish();
            return;
        }

        setContentView(R.layout.activity_new_visitor);
        loading=false;
        // Font file name comes from a string resource and is loaded from assets; the same typeface
        // is applied to all four text views.
        Typeface myfnt=Typeface.createFromAsset(this.getAssets(),getString(R.string.appfont));
        helper=new app.core.AppUtils();
        // Registered only after the login check; onStop unregisters it and onRestart registers it again.
        this.registerReceiver(connectivityReceiver, filter);
        callButton=(Button)findViewById(R.id.callBtn);
        inAppButton=(Button)findViewById(R.id.inappbtn);
        visitorNameText=(TextView)findViewById(R.id.visitorNameText);
        companyText=(TextView)findViewById(R.id.companyText);
        msgText=(TextView)findViewById(R.id.msgTextView);
        timeText=(TextView)findViewById(R.id.timeText);
        visitorNameText.setText("");
        companyText.setText("");
        msgText.setText("");
        timeText.setText("");
        visitorNameText.setTypeface(myfnt);
        companyText.setTypeface(myfnt);
        msgText.setTypeface(myfnt);
        timeText.setTypeface(myfnt);
        nameView=(ImageView)findViewById(R.id.nameView);
        companyView=(ImageView)findViewById(R.id.compayView);
        final ImageView msgoutline=(ImageView)findViewById(R.id.msgoutline);

        visitorFace=(ImageView)findViewById(R.id.visitorFace);
        try {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("VISITOR DETAILS");
            }
        }
        catch(Exception ex){

        }
        // Runs for 50 s and ticks every 300 ms, about 166 ticks. onFinish does nothing, so the
        // name and company animation stops after that.
        imageTimer = new CountDownTimer(50000, 300) {
            // onTick is called every 300 milliseconds

            public int index=1;
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                try {
                    // Reads the int field named "a" plus index from AnimationFrames by reflection
                    // and uses it as a drawable id for both views. A failure skips index++, so the
                    // same frame name is tried again on the next tick.
                    Field field = AnimationFrames.class.getDeclaredField("a" + index);
                    nameView.setImageResource(field.getInt(field));
                    companyView.setImageResource(field.getInt(field));
                    index++;
                    if(index==5){
                        index=1;
                    }
                }
                catch (Exception ex){

                }

            }

            @Override
            public void onFinish() {

            }

        };
        imageTimer.start();
        boolean serviceRunning=false;
        // Finds IncomingCallReceiver by class name; if the lookup fails, serviceRunning stays
        // false and the service is started anyway.
        try {
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (IncomingCallReceiver.class.getName().equals(service.service.getClassName())) {
                    serviceRunning=true;
                    break;
                }
            }
        }
        catch(Exception ex){

        }
        if(!serviceRunning){
            // For a service that is already running, startService only delivers another start
            // command and does not create a second instance.
            final Intent serviceIntent = new Intent(NewVisitor.this, IncomingCallReceiver.class);
            NewVisitor.this.startService(serviceIntent);
        }
        Intent intent=getIntent();

        String action=intent.getAction();
        Uri data=intent.getData();
        String mobile="";
        // Takes the mobile of user row 1 for authkey and u; with no user rows, mobile stays empty.
        if(AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("user")>0) {
            Cursor cur = AppUtils.getInstance().getDatabase(getApplicationContext()).getUserById(1);
            cur.moveToFirst();
            mobile = cur.getString(cur.getColumnIndex("user_mobile"));
            cur.close();
        }
        if (data != null) {
            // isServerLink compares only scheme and host, so the link's path and query pass
            // through unchanged before the parameters are added.
            if(!data.toString().equals("") && isServerLink(data)){

                url=data.toString().trim();
                url=url+"&uuid="+AppUtils.getInstance().getAndroidId(getApplicationContext())+"&authkey="+ app.core.AppUtils.encodeAndHash(mobile)+"&u="+app.core.AppUtils.toBase64(mobile);
                if(!loading){
                    new VisitorLinkThread(NewVisitor.this, url,"").start();
                }
            }
            else{
                Toast.makeText(NewVisitor.this,"Invalid link",Toast.LENGTH_LONG).show();
            }
        }
        new LogWriter("NewVisitorActivity",NewVisitor.this);

    }
    /**
     * Opens MainActivity with the slide transition and finishes this screen, so back does not
     * return to it.
     */
    public void openApp(View view){
        AppUtils.getInstance().fadeInOut(view);
        new LogWriter("NewVisitorActivity,@openApp",NewVisitor.this);
        Intent in =new Intent(NewVisitor.this,MainActivity.class);
        startActivity(in);
        overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the CALL_PHONE request from callVisitor is handled; the permission is checked again
        // rather than read from grantResults.
        if (requestCode == 3245) {
            if(!number.equals("")){
                if (ContextCompat.checkSelfPermission(NewVisitor.this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
                    startActivityForResult(in,111);
                }
                // Denied: no call goes out, and the next tap on call asks again.
            }
            else{
                Toast.makeText(this,"Invalid number",Toast.LENGTH_SHORT).show();
                new LogWriter("NewVisitorActivity,Invalid numbe@onRequestPermissionsResult",NewVisitor.this);
            }
        }
        new LogWriter("NewVisitorActivity,@onRequestPermissionsResult",NewVisitor.this);
    }
    /**
     * Static entry point for the receiver; it just defers to this activity's hasActiveNetwork.
     */
    public static boolean isOnline(NewVisitor ctx) {
        return ctx.hasActiveNetwork();

    }
    /**
     * Paints the source through a clamped BitmapShader into a new bitmap of the same size and
     * config, filling only a rounded rectangle with 100 px corner radii. The corners stay
     * unpainted. For example, a 200×200 input comes out as a circle because the radius equals half
     * the side.
     */
    public final Bitmap roundBitmap(Bitmap bitmap){

        final int width = bitmap.getWidth();


        final int height = bitmap.getHeight();


        final Bitmap outputBitmap = Bitmap.createBitmap(width,

                height, bitmap.getConfig());


        final Canvas canvas = new Canvas(outputBitmap);

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        final RectF rect = new RectF(0, 0, width, height);

        canvas.drawRoundRect(rect, 100, 100, paint);


        return outputBitmap;

    }
    /**
     * Case-insensitive match of scheme and host against the base server URI. If the base has no
     * scheme or host, the result is false; if the link has no scheme or host,
     * equalsIgnoreCase(null) makes it false.
     */
    private boolean isServerLink(Uri link) {
        Uri base = app.core.AppUtils.baseUriBuilder().build();
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(link.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(link.getHost());
    }
    public final String decodeBase64(String base64String){
        // Base64.DEFAULT tolerates line breaks, and malformed input throws
        // IllegalArgumentException. The bytes are read with the platform charset, which is UTF-8
        // on Android.
        return new String(Base64.decode(base64String, Base64.DEFAULT));
    }
    /**
     * Blocking default GET on the calling thread. Returns null on any IOException, and
     * BitmapFactory also returns null for data that is not an image, so null covers both cases.
     */
    public final Bitmap downloadBitmap(String url) {
        Bitmap bitmap=null;
        try {
            URL cUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) cUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }catch (IOException ioe){
            return null;
        }
        return bitmap;
    }
    /**
     * Checks name resolution only, with no connection made. A successful lookup returns true, and
     * a resolution failure or any other exception returns false.
     */
    public final boolean isServerReachable() {
        try {
            InetAddress address=InetAddress.getByName("app-server.example");
            if(address.toString().equals("")){
                return false;
            }
            else{
                return true;
            }

        } catch (Exception e) { // Catch all exceptions
            return false;
        }

    }
    /**
     * Returns true only when an active network exists and reports connected. A null network, or
     * any exception from the service such as a missing permission, gives false.
     */
    public final boolean hasActiveNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm.getActiveNetworkInfo()!=null){
                return  cm.getActiveNetworkInfo().isConnected();
            }

        } catch (Exception ex) {

        }
        return false;
    }
    @Override
    public void onRestart() {
        super.onRestart();
        // Pairs with onStop: the receiver is registered again with a fresh filter for the same
        // single action.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    /**
     * The exception is swallowed for the case where onCreate finished before registering. onRestart
     * registers the receiver again when the screen comes back.
     */
    @Override
    public void onStop() {
        super.onStop();
        try{
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);

        }
        catch (Exception ex){

        }

    }

}
