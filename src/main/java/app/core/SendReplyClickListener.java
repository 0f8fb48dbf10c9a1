/*
 * Click handler for the reply dialog. It hides the keyboard, passes the trimmed text to
 * CallerActivity.showVisitorMessage, and stores it through insertReply with the current time in
 * milliseconds as a string. It then schedules the dialog's dismissal. Failures are only recorded
 * by creating a LogWriter with the exception message.
 */
package app.core;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;

import app.core.ui.AppUtils;
import wyse.cis.visi.CallerActivity;

/**
 * Sends the typed reply to the visitor, stores it as a reply, then closes the dialog after a short
 * delay.
 */
public class SendReplyClickListener implements View.OnClickListener {
    private final CallerActivity activity;

    private final Dialog dialog;

    private final AutoCompleteTextView input;

    public SendReplyClickListener(CallerActivity activity, AutoCompleteTextView input, Dialog dialog) {
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            // Hiding the keyboard comes first, so if it throws, both the send and the insert are
            // skipped and only the outer LogWriter entry is made.
            AppUtils.getInstance().hideKeyboard(input, activity.getApplicationContext());
            // Trimmed but not checked, so an empty reply is still sent and stored.
            String reply = input.getText().toString().trim();
            activity.showVisitorMessage(reply);
            // A separate try so a failed insert is logged on its own after the message has already
            // been shown.
            try {
                AppUtils.getInstance().getDatabase(activity.getApplicationContext()).insertReply(reply, "" + System.currentTimeMillis());
            } catch (Exception e) {
                new LogWriter(e.getMessage(), activity);
            }
        } catch (Exception e) {
            new LogWriter(e.getMessage(), activity);
        }

        // Dismisses after 500 ms, even when sending failed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler was created on the thread running onClick, which for a click is the
                // UI thread, so runOnUiThread here runs the dismissal directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        }, 500L);
    }
}
