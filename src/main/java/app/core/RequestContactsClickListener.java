/*
 * Click handler that holds the ScheduleVisit activity, which receives the permission result, and
 * the dialog that it closes.
 */
package app.core;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import androidx.core.app.ActivityCompat;

import wyse.cis.visi.ScheduleVisit;

/**
 * The contacts dialog's ALLOW button: asks for READ_CONTACTS with request code 4443, which
 * ScheduleVisit.onRequestPermissionsResult answers by opening the contact picker, then closes the
 * dialog without waiting for the answer.
 */
public class RequestContactsClickListener implements View.OnClickListener {
    private final ScheduleVisit activity;
    private final Dialog dialog;

    public RequestContactsClickListener(ScheduleVisit activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The request only starts the system prompt, and the result goes to the activity, so
        // dismissing this dialog straight away does not lose the answer.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 4443);
        dialog.dismiss();
    }
}
