/*
 * Click listener that passes every click, with its view, to the held ProfileActivity's
 * onMobileChange method.
 */
package app.core;

import android.view.View;

import wyse.cis.visi.ProfileActivity;

public class MobileChangeListener implements View.OnClickListener {

    public final ProfileActivity activity;

    public MobileChangeListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onMobileChange(v);
    }
}
