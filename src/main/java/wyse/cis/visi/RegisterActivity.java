/*
 * Entry screen that slides its logo down on start. Each button first plays a short fade on the
 * tapped view, then opens SignupActivity with a REG_TYPE extra and finishes, so back does not lead
 * here again. regType starts at "A"; onLogin and onRegularSignup overwrite it, but both finish
 * right after, so onGoClick sends "A" unless one of them ran first.
 */
package wyse.cis.visi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Entry screen. onLogin passes REG_TYPE "login" and onRegularSignup passes "R" to SignupActivity;
 * onGoClick passes regType ("A").
 */
public class RegisterActivity extends Activity implements AdapterView.OnItemSelectedListener {

    public ImageView logoImage;
    /**
     * Sent as REG_TYPE; onGoClick uses whatever value this field holds.
     */
    public String regType="A";
    /**
     * Fades the view in over 500 ms, then fades it out over the next 500 ms, about one second in
     * all. AnimationSet(false) keeps each part's own interpolator, and with no fill-after the view
     * ends at full opacity.
     */
    public final void playFadeAnimation(View v){
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(500);

        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setStartOffset(500);
        fadeOutAnimation.setDuration(500);

        // one set plays both: a second startAnimation would replace the first
        AnimationSet fadeAnimation = new AnimationSet(false);
        fadeAnimation.addAnimation(fadeInAnimation);
        fadeAnimation.addAnimation(fadeOutAnimation);
        v.startAnimation(fadeAnimation);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature must come before setContentView or it throws, which is why both
            // window calls precede the layout.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (Exception ex){

        }
        try {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(ContextCompat.getColor(RegisterActivity.this,R.color.colorPrimaryDark));
            }
        }
        catch (Exception ex){

        }

        setContentView(R.layout.activity_register);
        logoImage=(ImageView)findViewById(R.id.logoimg);
        Animation slideDownAnimation= AnimationUtils.loadAnimation(RegisterActivity.this,R.anim.slidedown);
        // Keeps the logo at the animation's end position instead of snapping back.
        slideDownAnimation.setFillAfter(true);
        logoImage.startAnimation(slideDownAnimation);
    }
    /**
     * Sets regType to "login" before the extra is written, so SignupActivity receives "login".
     */
    public void onLogin(View v){
        RegisterActivity.this.playFadeAnimation(v);
        regType="login";
        Intent in=new Intent(RegisterActivity.this,SignupActivity.class);
        in.putExtra("REG_TYPE",regType);
        startActivity(in);
        overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
        this.finish();

    }
    /**
     * Same flow as onLogin but with regType "R".
     */
    public void onRegularSignup(View v){
        RegisterActivity.this.playFadeAnimation(v);
        regType="R";
        Intent in=new Intent(RegisterActivity.this,SignupActivity.class);
        in.putExtra("REG_TYPE",regType);
        startActivity(in);
        overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
        this.finish();

    }
    public void onAadhaarSignup(View v){

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selectedItem=parent.getItemAtPosition(position).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    /**
     * Unlike the other two buttons, this does not set regType and sends the current value.
     */
    public void onGoClick(View v){
        RegisterActivity.this.playFadeAnimation(v);
        Intent in=new Intent(RegisterActivity.this,SignupActivity.class);
        in.putExtra("REG_TYPE",regType);
        startActivity(in);
        overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
        this.finish();
    }
}
