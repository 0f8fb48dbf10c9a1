/*
 * Fills the profile screen once the security code and QR bitmap exist. It shows the code in groups
 * of three and puts qrBitmap into the qrcode image. It then stops and hides the progress bar and
 * reveals the share button. It also saves the code under "security_code" and copies the grouped
 * text into the dialog view, each only when that target is non-null.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;

import wyse.cis.visi.ProfileActivity;
import wyse.cis.visi.R;

public class ProfileUiUpdater implements Runnable {

    public final ProfileActivity.UpdateTask task;

    public ProfileUiUpdater(ProfileActivity.UpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        char[] chars = task.activity.securityCode.toCharArray();
        String code = "";
        // group the code in blocks of three characters
        for (int i = 0; i < chars.length; i++) {
            // A space goes before every third character after the first, so "1234567" becomes "123
            // 456 7", and an empty code gives an empty string.
            if (i % 3 == 0 && i > 0) {
                code += " ";
            }
            code += chars[i];
        }
        // Touches views, so this must run on the UI thread, after qrBitmap is set.
        task.activity.securityCodeField.setText(code.trim());
        ImageView image = (ImageView) task.activity.findViewById(R.id.qrcode);
        image.setImageBitmap(task.activity.qrBitmap);
        task.activity.progressBar.setIndeterminate(false);
        task.activity.progressBar.clearAnimation();
        task.activity.progressBar.setVisibility(View.INVISIBLE);
        task.activity.shareButton.setVisibility(View.VISIBLE);
        if (task.activity.prefs != null) {
            AppUtils.putStringPref(task.activity.prefs,
                    "security_code", task.activity.securityCode);
        }
        if (task.activity.dialogMessageView != null) {
            task.activity.dialogMessageView
                    .setText(task.activity.securityCodeField.getText().toString());
        }
    }
}
