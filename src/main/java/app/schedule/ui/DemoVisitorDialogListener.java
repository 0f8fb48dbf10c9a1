/*
 * Replaces the tapped dialog with a second, non-cancellable dialog that offers a test visitor
 * call. TEST VISITOR posts hostid and type "testcall" to testcall.php. On a "success" result it
 * stores "false" as the host's "testcall" user value. NOT NOW only closes the dialog. The dialog
 * is built on the context passed to the constructor, while the preferences and database use
 * fragment.context.
 */
package app.schedule.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.core.HttpJsonClient;
import app.core.LogWriter;
import app.core.ResultCallback;
import app.core.ui.AppUtils;

import org.json.JSONObject;

import wyse.cis.visi.R;

public class DemoVisitorDialogListener implements View.OnClickListener {
    public final VisitorFragment fragment;
    public final Dialog dialog;
    public final Context context;

    public DemoVisitorDialogListener(VisitorFragment act, Dialog demoDialog, Context actContext) {
        fragment = act;
        dialog = demoDialog;
        context = actContext;
    }

    @Override
    public void onClick(View view) {
        // The tapped dialog closes first so only the new demo dialog stays on screen.
        dialog.dismiss();
        final Dialog demoVisitDialog = new Dialog(context);
        // Back presses and outside taps do not close it; only its two buttons do.
        demoVisitDialog.setCancelable(false);

        demoVisitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background keeps the default dialog frame from showing around the
        // custom layout.
        demoVisitDialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));

        demoVisitDialog.setContentView(R.layout.custom_dialog_layout);
        TextView alertText = demoVisitDialog.findViewById(R.id.alerttext);
        TextView yourmessage = demoVisitDialog.findViewById(R.id.yourmessage);
        Button allowBtn = demoVisitDialog.findViewById(R.id.allowBtn);
        Button denyBtn = demoVisitDialog.findViewById(R.id.denyBtn);

        // All four views take the shared typeface before their texts are set.
        alertText.setTypeface(AppUtils.getInstance().getTypeface());
        yourmessage.setTypeface(AppUtils.getInstance().getTypeface());
        allowBtn.setTypeface(AppUtils.getInstance().getTypeface());
        denyBtn.setTypeface(AppUtils.getInstance().getTypeface());
        alertText.setText("All set, get demo visitor now");
        yourmessage.setText("Yes ! You are ready to meet your first visitor, tap on TEST VISITOR to get test call");
        denyBtn.setText("NOT NOW");
        allowBtn.setText("TEST VISITOR");
        denyBtn.setTextColor(Color.DKGRAY);

        allowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request starts, so the call's outcome is never
                // shown in it.
                demoVisitDialog.dismiss();
                // Any exception while building the body or the client is swallowed, so a tap can
                // end with no call and no message.
                try {
                    Uri.Builder uriBuilder = app.core.AppUtils.baseUriBuilder();
                    uriBuilder.appendPath("testcall.php");
                    String testCallUrl = uriBuilder.build().toString();
                    // hostId is reloaded from "USER_MOBILE" only when fragment.context is set.
                    // Otherwise the value already held is sent as hostid, and a missing preference
                    // gives "".
                    if (fragment.context != null) {
                        app.core.AppUtils.hostId = fragment.context.getSharedPreferences(
                                "settings", Context.MODE_PRIVATE).getString("USER_MOBILE", "");
                    }
                    JSONObject testCallBody = new JSONObject();
                    // This is the "USER_MOBILE" value when it was just reloaded above.
                    testCallBody.put("hostid", app.core.AppUtils.hostId);
                    testCallBody.put("type", "testcall");
                    // The body goes as a POST, and the reply comes back through the callback
                    // below.
                    HttpJsonClient req = new HttpJsonClient(testCallUrl, testCallBody.toString(), "POST", 10000, fragment.getContext());
                    req.send(new ResultCallback() {
                        @Override
                        public void onSuccess(String rawResult) {
                            try {
                                JSONObject jo = new JSONObject(rawResult);
                                // A reply without "result" throws into the catch below and is
                                // logged; any result other than "success" leaves the stored value
                                // unchanged.
                                if (jo.getString("result").equals("success")) {
                                    // fragment.context is the application context kept when the
                                    // view was made, so this works after the fragment has left.
                                    app.core.AppUtils.hostId = fragment.context.getSharedPreferences(
                                            "settings", Context.MODE_PRIVATE).getString("USER_MOBILE", "");
                                    // The key is the hostId reloaded just above, so the flag is
                                    // written for the number saved under "USER_MOBILE".
                                    AppUtils.getInstance().getDatabase(fragment.context)
                                            .updateUserValue(app.core.AppUtils.hostId, "testcall", "false");
                                }
                            } catch (Exception e) {
                                // The class name prefix lets the log entry be traced to this
                                // listener.
                                new LogWriter("DemoVisitorDialogListener," + e.getMessage(), AppUtils.getInstance().appContext);
                            }

                        }

                        // Failures are dropped silently and bad responses are logged above. The
                        // dialog is already closed.
                        @Override
                        public void onFailure(String error) {

                        }
                    });
                } catch (Exception e) {

                }
            }
        });
        // NOT NOW only closes the demo dialog; no request is made.
        denyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                demoVisitDialog.dismiss();
            }
        });
        // Shown only after both buttons have their listeners.
        demoVisitDialog.show();
    }
}
