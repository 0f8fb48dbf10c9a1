/*
 * Shows one visit record passed in through the launching intent's string extras and offers actions
 * on that visitor: messaging, calling, rating, deleting a scheduled meeting, issuing an exit code,
 * and a report/block/always-allow panel. onCreate copies the visit key, host mobile, pin, exit
 * code, mobile, name, company and face into instance fields. The later click handlers read those
 * fields, so they depend on onCreate having passed the network check. Server calls run through
 * VisitorExitThread and HttpJsonClient while the shared AppUtils progress dialog is showing, and
 * submitReport updates the local blocked and preapproved tables from the server's reply. The
 * activity finishes itself whenever it is paused.
 */
package wyse.cis.visi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.BlockClickListener;
import app.core.HttpJsonClient;
import app.core.LogWriter;
import app.core.ReportClickListener;
import app.core.ResultCallback;
import app.core.VisitorExitThread;
import app.core.WhitelistClickListener;
import app.core.ui.AppUtils;

import java.security.SecureRandom;

import org.json.JSONObject;

public class VisitorDetails extends Activity {
    /**
     * countryCode starts as 91 and is replaced in onCreate by the code from the user_country table
     * when that table has rows; it is prefixed to the mobile number only for the WhatsApp link,
     * never for SMS or calls.
     */
    public String visitorMobile="",visitorName="",company="",visitorFace="",countryCode="91";
    public String hostMobile="";
    public String visitKey="";
    public String pin="";
    /**
     * Holds the exit code, either read from the exitcode extra or drawn by onVisitExit; an empty
     * value means no code has been issued, and -1 is displayed as EC.
     */
    public String exitCode="";
    public Button visitExitBtn;
    /**
     * allowButton and blockButton are assigned only in showActionPanel; submitReport's success
     * handler relabels them, so it relies on the panel having been opened first.
     */
    public Button allowButton;
    public Button blockButton;
    public TextView exitCodeText;
    /**
     * Opens a WhatsApp chat when the WhatsApp package has a launch intent, otherwise the SMS app
     * addressed to the bare mobile; any exception on the WhatsApp path falls back to the same SMS
     * intent and logs the original error after that attempt.
     */
    public void messageNow(View v){
        AppUtils.getInstance().fadeInOut(v);
        String cleanNumber=visitorMobile;
        try {
            if (getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null) {
                String text = "Hi";
                // The message carries the exit code only when the exit code view shows something
                // other than empty or 0000; otherwise it is just a greeting.
                if(!exitCodeText.getText().toString().equals("") && !exitCodeText.getText().toString().equals("0000")) {
                    text="Dear "+visitorName+", exit code "+exitCode+" for your visit at "+company+", shared via VisiApp for more info about this feature visit http://visitor-app.example";
                }
                // Example: countryCode 91 and mobile 9876543210 give phone=919876543210 in the
                // link.
                String toNumber = countryCode + cleanNumber;
                Intent sendIntent = new Intent("android.intent.action.VIEW");

                // Only spaces are escaped before the text is appended to the query string; other
                // characters go into Uri.parse as they are.
                text=text.replace(" ","%20");
                sendIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + toNumber + "&text=" + text));
                startActivity(sendIntent);
            } else {
                try {
                    Intent smsIntent = new Intent("android.intent.action.VIEW", Uri.parse("sms:"));
                    // Below Android O the intent also gets the legacy mms-sms MIME type; setType
                    // clears the sms: data given in the constructor, so on those versions the app
                    // is chosen by type plus the address extra.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        smsIntent.setType("vnd.android-dir/mms-sms");
                    }
                    smsIntent.putExtra("address", cleanNumber);
                    startActivity(smsIntent);
                }catch (Exception e2){
                    new LogWriter(getClass().getName()+","+e2.getMessage(),VisitorDetails.this);
                }
            }
        } catch (Exception e) {
            // Same SMS fallback as the else branch above, reached when anything in the WhatsApp
            // attempt throws.
            try {
                Intent smsIntent = new Intent("android.intent.action.VIEW", Uri.parse("sms:"));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    smsIntent.setType("vnd.android-dir/mms-sms");
                }
                smsIntent.putExtra("address", cleanNumber);
                startActivity(smsIntent);

            }catch (Exception e2){
                new LogWriter(getClass().getName()+","+e2.getMessage(),VisitorDetails.this);
            }
            new LogWriter(getClass().getName()+","+e.getMessage(),VisitorDetails.this);
        }


    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup removes the title bar and adds flags that turn the screen on, dismiss the
        // keyguard and show over the lock screen; a failure is only logged, and if logging also
        // fails onCreate returns before any layout is set.
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Window window = VisitorDetails.this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            // Status bar colour is set from M upward.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
            // Orientation is locked to portrait only below Android O.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }catch(Exception e){
            try{
                new LogWriter(getClass().getName()+","+e.getMessage(),VisitorDetails.this);
            }catch(Exception e2){
                return;
            }
        }
        try{
            // Without network the signup flow is opened and nothing else is set up, so every field
            // keeps its empty default and no layout is inflated.
            if(!AppUtils.getInstance().hasNetwork){
                new app.core.AppUtils().openSignup(VisitorDetails.this);
                return;
            }else{
                setContentView(R.layout.visitor_details);

                // The shared progress dialog is created for this activity here; onVisitExit,
                // submitReport and hideProgressDialog all use that same instance.
                AppUtils.getInstance().createProgress(VisitorDetails.this);
                visitExitBtn=(Button)findViewById(R.id.visitexitBtn);
                final Button interestButton=(Button)findViewById(R.id.onRate);
                final Button delbtn=(Button)findViewById(R.id.delbtn);
                ((Button)findViewById(R.id.info)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.getInstance().fadeInOut(view);
                        showActionPanel(VisitorDetails.this);
                    }
                });
                final ImageView visitorimg=(ImageView)findViewById(R.id.visitorface);
                final ImageView callStatusImage=(ImageView)findViewById(R.id.callCateogry_);
                final TextView visitorMsg=(TextView)findViewById(R.id.visitor_msg_);
                visitorMsg.setTypeface(AppUtils.getInstance().getTypeface());
                final TextView visitorMobileText=(TextView)findViewById(R.id.visitorMobileText);
                visitorMobileText.setTypeface(AppUtils.getInstance().getTypeface());
                final TextView visitorName=(TextView)findViewById(R.id.caller_location);
                visitorName.setTypeface(AppUtils.getInstance().getTypeface());
                final TextView visitorFrom=(TextView)findViewById(R.id.visitor_From);
                visitorFrom.setTypeface(AppUtils.getInstance().getTypeface());
                final TextView visitorTime=(TextView)findViewById(R.id.visitor_time_);
                visitorTime.setTypeface(AppUtils.getInstance().getTypeface());
                final TextView visitorActionName=(TextView)findViewById(R.id.visitor_action_);
                visitorActionName.setTypeface(AppUtils.getInstance().getTypeface());
                exitCodeText=(TextView)findViewById(R.id.exitCodeText);
                exitCodeText.setTypeface(AppUtils.getInstance().getTypeface());
                try{
                    // Every value is read as a string extra; a missing callstatus, exitcode, msg
                    // or vaction throws inside this try, which logs the error and leaves the
                    // remaining views unfilled.
                    final Intent mIntent=getIntent();
                    visitKey=mIntent.getStringExtra("vk");
                    hostMobile=mIntent.getStringExtra("hmobile");
                    pin=mIntent.getStringExtra("ps");
                    exitCode=mIntent.getStringExtra("exitcode");
                    String callStatus=mIntent.getStringExtra("callstatus");
                    // For an allowed visit, an empty exit code keeps the exit button visible so a
                    // code can be issued; a non-empty code hides the button and shows the code,
                    // with -1 rendered as a gray EC.
                    if(callStatus.equals("allow")){
                        if(exitCode.equals("")){
                            visitExitBtn.setVisibility(View.VISIBLE);
                            exitCode="";
                        }else{
                            visitExitBtn.setVisibility(View.INVISIBLE);
                            exitCodeText.setText(exitCode);
                            exitCodeText.setVisibility(View.VISIBLE);
                            if(exitCode.equals("-1")){
                                exitCodeText.setText("EC");
                                exitCodeText.setTextColor(getResources().getColor(R.color.gray));
                            }
                        }
                    }
                    // A scheduled visit swaps the rating button for the delete button.
                    if(callStatus.equals("scheduled")){
                        interestButton.setVisibility(View.INVISIBLE);
                        delbtn.setVisibility(View.VISIBLE);
                    }
                    visitorMobile=mIntent.getStringExtra("mobile");
                    this.visitorName=mIntent.getStringExtra("name");
                    company=mIntent.getStringExtra("company");
                    visitorFace=mIntent.getStringExtra("face");
                    // vaction arrives as a numeric string; a non-numeric value throws
                    // NumberFormatException, caught by the surrounding try.
                    int action=Integer.valueOf(mIntent.getStringExtra("vaction"));
                    String msg=mIntent.getStringExtra("msg");
                    String time=mIntent.getStringExtra("tim");
                    String name=mIntent.getStringExtra("status");
                    visitorActionName.setText(name);
                    visitorName.setText(this.visitorName);
                    visitorFrom.setText(company);
                    visitorMobileText.setText(visitorMobile);
                    visitorTime.setText(time);
                    visitorMsg.setText(msg);
                    if (msg.equals("")) {
                        visitorMsg.setText("no any message");
                    }
                    boolean showStatusImage=true;
                    // The action number is reused to hold a drawable id: 0 terminated, 1 denied, 3
                    // allowed. Any other value is passed to setImageResource unchanged, and any
                    // exception from that call is ignored.
                    switch (action) {
                        case 0:
                            action=R.drawable.terminate_call_ellipse;
                            break;
                        case 1:
                            action=R.drawable.denied_ring;
                            break;
                        case 2:
                            // action 2 keeps the layout's own status image
                            showStatusImage=false;
                            break;
                        case 3:
                            action=R.drawable.allow_ring;
                            break;
                    }
                    if(showStatusImage){
                        try{
                            callStatusImage.setImageResource(action);
                        }catch(Exception e){}
                    }
                    // The face comes from a cached file named by the face extra; a null or empty
                    // name, a missing file or a bitmap that fails to load each fall back to the
                    // gray face drawable.
                    if(visitorFace!=null) {
                        if (!visitorFace.equals("")) {
                            boolean hasFile = app.core.AppUtils.hasCachedFile(VisitorDetails.this, visitorFace);
                            if (hasFile) {
                                Bitmap b = app.core.AppUtils.loadCachedBitmap(VisitorDetails.this, visitorFace);
                                if (b != null) {
                                    // The loaded bitmap is scaled to 140 by 140 and rounded with
                                    // 100 before display; only the original is recycled
                                    // afterwards, while the derived bitmap stays in the view.
                                    Bitmap out = app.core.AppUtils.scaleBitmap(b, 140, 140);
                                    Bitmap rounded = app.core.AppUtils.roundBitmap(out, 100);
                                    visitorimg.setImageBitmap(rounded);
                                    if (!b.isRecycled()) {
                                        b.recycle();
                                    }
                                }else{
                                    visitorimg.setImageResource(R.drawable.ic_gray_face);
                                }
                            } else {
                                visitorimg.setImageResource(R.drawable.ic_gray_face);
                            }
                        } else {
                            visitorimg.setImageResource(R.drawable.ic_gray_face);
                        }
                    }else{
                        visitorimg.setImageResource(R.drawable.ic_gray_face);
                    }
                }catch(Exception e){
                    new LogWriter(e.getMessage(),VisitorDetails.this);
                }
            }
        }catch(Exception e){
            return;
        }
        try{
            try{
                // countryCode keeps its default unless user_country has rows, in which case the
                // first row of the descending query supplies the code column.
                int rowCount=AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("user_country");
                if(rowCount>0){
                    Cursor cn=AppUtils.getInstance().getDatabase(getApplicationContext()).queryTableDescending("user_country");
                    cn.moveToFirst();
                    countryCode=cn.getString(cn.getColumnIndex("code"));
                    cn.close();
                }
            }catch(Exception e){
                new LogWriter(e.getMessage(),VisitorDetails.this);
            }
        }catch(Exception logError){
        }
    }
    /**
     * Hides the extra view, shows the action panel and labels its three buttons from local state:
     * BLOCK becomes UNBLOCK when the visit key is in the blocked table, and ALWAYS ALLOW becomes
     * APPROVAL REQ when the mobile is preapproved. The block and allow buttons are stored on the
     * activity so submitReport can relabel them after a server reply.
     */
    public static void showActionPanel(final VisitorDetails act){
        act.findViewById(R.id.extraview).setVisibility(View.GONE);
        act.findViewById(R.id.visitor_action).setVisibility(View.VISIBLE);
        act.findViewById(R.id.reportinput).setVisibility(View.INVISIBLE);
        AppUtils.getInstance().fadeInOut(act.findViewById(R.id.visitor_action));
        final Button report=(Button)act.findViewById(R.id.btn1);
        act.blockButton=(Button)act.findViewById(R.id.btn2);
        act.allowButton=(Button)act.findViewById(R.id.btn0);
        report.setText("REPORT");
        act.blockButton.setText("BLOCK");
        act.allowButton.setText("ALWAYS ALLOW");
        report.setTypeface(AppUtils.getInstance().getTypeface());
        act.blockButton.setTypeface(AppUtils.getInstance().getTypeface());
        act.allowButton.setTypeface(AppUtils.getInstance().getTypeface());
        if(AppUtils.getInstance().getDatabase(act.getApplicationContext()).isBlocked(act.visitKey)) {
            act.blockButton.setText("UNBLOCK");
        }
        if(AppUtils.getInstance().getDatabase(act.getApplicationContext()).isPreapproved(act.visitorMobile)){
            act.allowButton.setText("APPROVAL REQ");
        }
        act.allowButton.setOnClickListener(new WhitelistClickListener(act));
        report.setOnClickListener(new ReportClickListener(act));
        act.blockButton.setOnClickListener(new BlockClickListener(act));
    }
    /**
     * Draws a new exit code and sends it with the host mobile, visit key and pin to co.php;
     * VisitorExitThread is given the activity, URL and JSON body while the progress dialog shows.
     */
    public void onVisitExit(View v){
        AppUtils.getInstance().fadeInOut(v);
        int minCode = 1000;
        int codeRange = 9000;
        SecureRandom rd=new SecureRandom();
        // nextInt(9000) returns 0 to 8999, so the code is 1000 to 9999 and always four digits; a
        // draw of 234 gives 1234.
        exitCode=(minCode + rd.nextInt(codeRange))+"";
        if(exitCode.equals("")){
            exitCode=(minCode + new SecureRandom().nextInt(codeRange))+"";
        }
        if(exitCode.equals("0000")) {
            exitCode=(minCode + new SecureRandom().nextInt(codeRange))+"";
        }
        try {
            // Without a visit key nothing is sent and only an error toast appears, although
            // exitCode already holds the new value.
            if (!visitKey.equals("")) {
                JSONObject exitData=new JSONObject();
                exitData.put("h",hostMobile);
                exitData.put("vk",visitKey);
                exitData.put("ps",pin);
                exitData.put("coc",exitCode);
                // The request URL is the shared base URI with co.php appended as a path segment.
                Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                builder.appendPath("co.php");
                String sendurl=builder.build().toString();
                String data=exitData.toString();
                AppUtils.getInstance().getProgressDialog().show();
                (new VisitorExitThread(this,sendurl,data)).start();
            }else{
                VisitorDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(VisitorDetails.this,"Error in visitor out",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }catch(Exception e){
            new LogWriter(getClass().getName()+","+e.getMessage(),VisitorDetails.this);
        }
    }
    /**
     * Static entry points let code holding only the activity reference reach submitReport and the
     * dialog dismissal.
     */
    public static void sendReport(VisitorDetails det,String Type,String data){
        det.submitReport(Type,data);
    }
    public static void dismissProgress(VisitorDetails det){
        det.hideProgressDialog();
    }
    /**
     * Hiding and cancelling are posted to the UI thread, so this can be called from network
     * callbacks and from onPause alike.
     */
    public final void hideProgressDialog(){
        VisitorDetails.this.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.getInstance().getProgressDialog().hide();
                AppUtils.getInstance().getProgressDialog().cancel();
            }
        });
    }
    /**
     * Posts vk, h, mb, type and report to report.php with an 8000 timeout. On a success result it
     * applies the reply by type: block toggles the local blocked entry and relabels the block
     * button, whitelist does the same for preapproved visitors and the allow button, and report
     * closes the activity.
     */
    public final void submitReport(final String aType,final String text) {
        try {
            AppUtils.getInstance().getProgressDialog().setMessage("Wait..");
            AppUtils.getInstance().getProgressDialog().show();
            Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
            builder.appendPath("report.php");
            JSONObject theData = new JSONObject();
            theData.put("vk", visitKey);
            theData.put("h", hostMobile);
            theData.put("mb", visitorMobile);
            theData.put("type", aType);
            theData.put("report", text);
            HttpJsonClient client = new HttpJsonClient(builder.build().toString(), theData.toString(), "POST", 8000, getApplicationContext());
            client.send(new ResultCallback() {
                @Override
                public void onSuccess(final String response) {
                    VisitorDetails.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(response);
                                // A result other than success shows nothing; a malformed reply or
                                // a missing key throws and is dropped by the empty catch below.
                                String result = json.getString("result");
                                if (result.equals("success")) {
                                    Toast.makeText(VisitorDetails.this.getApplicationContext(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                                    if (aType.equals("block")) {
                                        String btnType=json.getString("btntype");
                                        // btntype 0 inserts a local blocked entry stamped with the
                                        // current milliseconds; any other value deletes it, and
                                        // the button then takes the label sent in btnname.
                                        if(btnType.equals("0")) {
                                            AppUtils.getInstance().getDatabase(VisitorDetails.this.getApplicationContext()).insertBlockedVisitor(visitKey,""+System.currentTimeMillis());
                                        }else{
                                            AppUtils.getInstance().getDatabase(VisitorDetails.this.getApplicationContext()).deleteBlockedVisitor(visitKey);
                                        }
                                        blockButton.setText(json.getString("btnname"));
                                    }
                                    if (aType.equals("report")) {
                                        finish();
                                    }
                                    if (aType.equals("whitelist")) {
                                        String btnType=json.getString("btntype");
                                        // Same toggle as for block, keyed on the visitor mobile in
                                        // the preapproved table instead of the visit key.
                                        if(btnType.equals("0")) {
                                            AppUtils.getInstance().getDatabase(VisitorDetails.this.getApplicationContext()).insertPreapprovedVisitor(visitorMobile,""+System.currentTimeMillis());
                                        }else{
                                            AppUtils.getInstance().getDatabase(VisitorDetails.this.getApplicationContext()).deletePreapprovedVisitor(visitorMobile);
                                        }
                                        allowButton.setText(json.getString("btnname"));
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    });
                    // Dismissal runs on the network callback's thread right after the UI work is
                    // posted; hideProgressDialog posts its own UI task, which runs after the one
                    // above.
                    dismissProgress(VisitorDetails.this);
                }
                @Override
                public void onFailure(final String response) {
                    VisitorDetails.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // On failure the raw response text is shown as the toast and the
                            // dialog is dismissed.
                            Toast.makeText(VisitorDetails.this.getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                            dismissProgress(VisitorDetails.this);
                        }
                    });
                }
            });
        }catch(Exception e){
            // If building or sending the request throws, the dialog shown above is closed again.
            hideProgressDialog();
        }
     }
    /**
     * Calls only when the mobile is non-empty and CALL_PHONE is granted: above M through the
     * AppUtils dial intent, at M or below with a direct call intent on a tel: URI. Without the
     * permission it requests it with code 4343.
     */
    public void callNow(View v) {
        AppUtils.getInstance().fadeIn(v);
        if(!visitorMobile.equals("")) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
                    Intent popup=AppUtils.getInstance().dialIntent(visitorMobile);
                    startActivity(popup);
                } else {
                    Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + visitorMobile));
                    startActivity(callIntent);
                }
            }else {
                AppUtils.getInstance().requestPermission(VisitorDetails.this,Manifest.permission.CALL_PHONE,4343);
            }
        }
    }
    /**
     * Deletes the local meeting row for the visit key; a positive count means a row was removed,
     * so a REFRESH broadcast is sent before finishing, otherwise an error toast is shown.
     */
    public void onDelBtn(View v){
        AppUtils.getInstance().fadeInOut(v);
        int res=AppUtils.getInstance().getDatabase(getApplicationContext()).deleteMeeting(visitKey).intValue();
        if(res>0){
            Toast.makeText(VisitorDetails.this,"Meeting has been deleted.", Toast.LENGTH_SHORT).show();
            Intent refresh=new Intent("REFRESH");
            VisitorDetails.this.sendBroadcast(refresh);
            finish();
        }else{
            Toast.makeText(VisitorDetails.this,"Error in delete.", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        hideProgressDialog();
        finish();
    }
    /**
     * Hands the stored name, face, visit key, mobile and host mobile to RatingActivity, then
     * closes this screen.
     */
    public void onRate(View v){
        AppUtils.getInstance().fadeInOut(v);
        Intent intent=new Intent(VisitorDetails.this,RatingActivity.class);
        intent.putExtra("name",visitorName);
        intent.putExtra("face",visitorFace);
        intent.putExtra("vk",visitKey);
        intent.putExtra("mobile",visitorMobile);
        intent.putExtra("hmobile",hostMobile);
        startActivity(intent);
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode== 555) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                Intent smsIntent = new Intent("android.intent.action.VIEW");
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", visitorMobile);
                startActivity(smsIntent);
            }
        }
        if (requestCode== 222) {
            Intent popup;
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                popup=new Intent("CALL");
                popup.putExtra("phone",visitorMobile);
            }else {
                popup = new Intent("android.intent.action.DIAL");
                popup.setData(Uri.parse("tel:" + visitorMobile));
            }
            sendBroadcast(popup);
        }
    }
}
