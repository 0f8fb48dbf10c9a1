/*
 * Shows a caller-info dialog built from the launching intent's extras. The dialog can appear over
 * the lock screen and wake the screen. It shows the caller's face, taken from a local cache or
 * downloaded by Picasso, and turns the background red for spam. The activity closes when a
 * CALL_FINISH broadcast arrives, and its dismiss listener is a FinishOnDismissListener bound to
 * this activity.
 */
package wyse.cis.visi;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.core.AppUtils;
import app.core.FinishOnDismissListener;
import app.core.ImageTarget;

public class CallerIdActivity extends Activity
{
    /**
     * The broadcast action that closes this screen. It is registered in onCreate and unregistered
     * in onDestroy.
     */
    public String callFinishAction = "CALL_FINISH";
    public Dialog dialog;
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(callFinishAction)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and above, finishAndRemoveTask also drops the task from the
                    // recents list.
                    finishAndRemoveTask();
                } else {
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the caller details out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        //REGISTER BROADCAST
        IntentFilter filter = new IntentFilter();
        filter.addAction(callFinishAction);
        // The receiver is registered before the dialog is built, so a CALL_FINISH broadcast that
        // arrives during setup still closes the screen.
        registerReceiver(finishReceiver, filter);
        //END OF REG BROADCAST

        if (getIntent() != null)
        {
            Intent intent = getIntent();
            // Missing string extras come back null and show as empty text. isSpam defaults to
            // false.
            String phnnumber = intent.getStringExtra("phone");
            String loc = intent.getStringExtra("loc");
            boolean isSpam = intent.getBooleanExtra("isSpam", false);
            String callType = intent.getStringExtra("type");
            String callerName  = intent.getStringExtra("name");
            String visiFaceId  = intent.getStringExtra("img");
            try
            {
                dialog = new Dialog(CallerIdActivity.this);
                // Back and a touch outside the dialog both dismiss it, which runs the dismiss
                // listener.
                dialog.setCancelable(true);
                //Hide title
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.caller_id);
                // These flags let the dialog show over the lock screen and turn the screen on when
                // a call arrives.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND);


                // The font file is the asset named by the appfont string resource.
                Typeface tf = Typeface.createFromAsset(getAssets(),getString(R.string.appfont));
                TextView nametxt = (TextView)dialog.findViewById(R.id.visitorname);
                TextView loctxt = (TextView)dialog.findViewById(R.id.caller_location);
                TextView ptxt = (TextView)dialog.findViewById(R.id.caller_ph_type);
                TextView utxt = (TextView)dialog.findViewById(R.id.usermobile);
                TextView bgtxt = (TextView)dialog.findViewById(R.id.caller_bg);
                ImageView vface = (ImageView) dialog.findViewById(R.id.visitorface);

                //  Load the caller face from cache or download it
                try{
                    Bitmap bitmap = null;
                    // The img extra is the cache key and, once base64-decoded, the download URL.
                    if (AppUtils.hasCachedFile(CallerIdActivity.this, visiFaceId)) {
                        // Getting cached bitmap
                        bitmap = AppUtils.loadCachedBitmap(CallerIdActivity.this, visiFaceId);

                        if (bitmap != null) {
                            // The cached image is scaled to 90x90 and rounded with radius 100. The
                            // source bitmap is recycled after the scaled copy is set.
                            Bitmap unroundedBitmap = AppUtils.scaleBitmap(bitmap, 90, 90);
                            vface.setImageBitmap(AppUtils.roundBitmap(unroundedBitmap, 100));
                            bitmap.recycle();
                        } else {
                            vface.setImageResource(R.drawable.ic_gray_face);
                        }
                    } else {
                        String visiFaceUrl = AppUtils.base64Decode(visiFaceId);
                        // Picasso loads asynchronously into an ImageTarget that is given the same
                        // id, the ImageView, a 90x90 size and the "SAVE_INTERNAL" mode.
                        Picasso.get().load(visiFaceUrl).into(new ImageTarget(CallerIdActivity.this, visiFaceId, vface, 90, 90, "", "SAVE_INTERNAL"));
                    }
                }
                catch(Exception e){
                    // Any failure while loading the image falls back to the gray placeholder face.
                    vface.setImageResource(R.drawable.ic_gray_face);
                }
                //  Finished setting visiface

                nametxt.setTypeface(tf);
                loctxt.setTypeface(tf);
                ptxt.setTypeface(tf);
                utxt.setTypeface(tf);
                //Put details in right place
                nametxt.setText(callerName);
                loctxt.setText(loc);
                utxt.setText(phnnumber);
                ptxt.setText(callType);
                // Non-spam calls keep the background from the layout.
                if(isSpam){
                    // Red background for spam callers
                    bgtxt.setBackgroundColor(getResources().getColor(R.color.bpDarker_red));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only on API 21 and above is the dialog created explicitly before show.
                    dialog.create();
                }
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnDismissListener(new FinishOnDismissListener(this));
                dialog.show();
            }
            catch(Exception e)
            {
                //
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // If unregistering fails, for example because the receiver was never registered, the catch
        // keeps onDestroy from crashing. Dismissing the dialog here stops its window from
        // outliving the activity.
        super.onDestroy();
        try
        {
            if(finishReceiver != null){
                unregisterReceiver(finishReceiver);
            }

            if (dialog != null)
            {
                dialog.dismiss();
            }
        }
        catch(Exception e)
        {
            //
        }
    }

}
