/*
 * Shows a rating screen for a visitor, built from the name, vk, mobile, hmobile and face intent
 * extras. The face image is read only from the local cache. The star bar updates a label and the
 * rating field. The rate button posts the JSON body {h, vk, mb, r} to rate.php under the base
 * server URI through RatingPoster. Any pause finishes the activity, so leaving the screen discards
 * an unsent rating.
 */
package wyse.cis.visi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.core.AppUtils;
import app.core.LogWriter;
import app.core.RatingPoster;

import org.json.JSONObject;

public class RatingActivity extends Activity {
    public TextView reviewText;
    public String mobile = "";
    public RatingBar ratingBar;
    /**
     * Last star value as a string. It starts at "4" to match the bar's initial 4 stars, then takes
     * forms like "3.5" from the listener.
     */
    public String rating = "4";
    public String visitorKey = "";
    /**
     * Shown when a post starts; hidden here when building the request fails, and hidden and
     * cancelled on pause.
     */
    public ProgressDialog progressDialog;
    public String hostMobile = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A setup failure is logged through LogWriter, and onCreate still continues to the rating
        // bar and dialog setup below.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Lets the screen light up and appear over the lock screen, and keeps it on while this
            // activity is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            // finally change the color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(ContextCompat.getColor(RatingActivity.this, R.color.colorPrimaryDark));
            }
            setContentView(R.layout.rating_activity);
            // Portrait is locked only below Android 8.0; from 8.0 on, orientation is left to the
            // manifest and the system.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            Button rateBtn = (Button) findViewById(R.id.ratebtn);
            final ImageView visitorFace = (ImageView) findViewById(R.id.visitorface);
            ratingBar = (RatingBar) findViewById(R.id.ratingBar);
            final TextView callerLocationName = (TextView) findViewById(R.id.caller_location);
            reviewText = (TextView) findViewById(R.id.reviewtext);

            callerLocationName.setTypeface(app.core.ui.AppUtils.getInstance().getTypeface());
            reviewText.setTypeface(app.core.ui.AppUtils.getInstance().getTypeface());

            Intent in = getIntent();
            String callerName = in.getStringExtra("name");
            visitorKey = in.getStringExtra("vk");
            mobile = in.getStringExtra("mobile");
            hostMobile = in.getStringExtra("hmobile");

            String imagePath = in.getStringExtra("face");
            callerLocationName.setText(callerName);
            // A null or empty path, a file that is not cached, or a failed decode each fall back
            // to the gray face. A cached image is scaled to 140×140 and then rounded with radius
            // 100.
            if (imagePath != null && !imagePath.equals("")) {
                if (AppUtils.hasCachedFile(getApplicationContext(), imagePath)) {
                    Bitmap b = AppUtils.loadCachedBitmap(getApplicationContext(), imagePath);

                    if (b != null) {
                        b = AppUtils.scaleBitmap(b, 140, 140);
                        b = AppUtils.roundBitmap(b, 100);
                        visitorFace.setImageBitmap(b);
                    } else {
                        visitorFace.setImageResource(R.drawable.ic_gray_face);
                    }
                } else {
                    visitorFace.setImageResource(R.drawable.ic_gray_face);
                }
            } else {
                visitorFace.setImageResource(R.drawable.ic_gray_face);
            }
        } catch (Exception ex) {
            new LogWriter(ex.getMessage(), RatingActivity.this);
        }
        // The initial 4 stars match rating's default "4". The listener is attached after this
        // call, so this setting does not change reviewText.
        this.ratingBar.setRating(4f);
        this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                reviewText.setText("");
                rating = String.valueOf(v);
                // The checks run in rising order and each match overwrites the text, so the
                // highest threshold reached wins: 3.0 gives "Okay" and 5.0 gives "Excellent". A
                // value strictly between 1 and 1.5, such as 1.2, matches none and leaves the label
                // empty.
                if (v <= 1) {
                    reviewText.setText("had bad experiance");
                }
                if (v >= 1.5) {
                    reviewText.setText("Not that good");
                }
                if (v >= 2.5) {
                    reviewText.setText("Okay");
                }
                if (v >= 3.5) {
                    reviewText.setText("Good");
                }
                if (v >= 4.5) {
                    reviewText.setText("Excellent");
                }
            }
        });

        progressDialog = new ProgressDialog(RatingActivity.this,
                R.style.Theme_AppCompat_Light_Dialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressDrawable(new ColorDrawable(
                getResources().getColor(R.color.colorPrimary)));
    }

    /**
     * Builds the JSON from the fields set in onCreate and the current rating, shows the dialog,
     * and starts RatingPoster on rate.php.
     */
    public void onRateBtn(View v) {
        app.core.ui.AppUtils.getInstance().fadeInOut(v);
        String url = "";
        try {
            JSONObject j = new JSONObject();
            j.put("h", hostMobile);
            j.put("vk", visitorKey);
            j.put("mb", mobile);
            j.put("r", rating);
            progressDialog.show();
            progressDialog.setMessage("Wait...");
            // appendPath adds "rate.php" as one encoded path segment after the base path.
            Uri.Builder b = AppUtils.baseUriBuilder();
            b.appendPath("rate.php");
            url = b.build().toString();
            String data = j.toString();
            new RatingPoster(
                    RatingActivity.this, url, data).start();
        } catch (Exception ex) {
            // This runs on the UI thread as a click handler, so runOnUiThread hides the dialog at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.hide();
                }
            });
            new LogWriter(ex.getMessage(), RatingActivity.this);
        }
    }

    @Override
    public void onPause() {
        // Any pause, such as the screen turning off or another screen coming on top, ends this
        // activity; the dialog is hidden and cancelled first so it is not left on a finishing
        // window.
        super.onPause();
        try {
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.cancel();

            }

        } catch (Exception ex) {

        }
        finish();
    }
}
