/*
 * On a tap, runs fadeInOut on the tapped view and opens a bottom sheet with the stored security
 * code and, when one is cached, the QR image for the host mobile number. With a network
 * connection, a new thread calls MainActivity.requestSecureCode with the sheet's QR view, code
 * view and the dialog. Without one, the sheet is cancelled and a red "Please activate mobile data"
 * snackbar is shown on the listener's image view.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.common.LoadingDialog;

import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;

public class QuickProfileClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ImageView imageView;

    @Override
    public void onClick(View view) {
        app.core.ui.AppUtils.getInstance().fadeInOut(view);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(R.layout.quick_profile_sheet);
        bottomSheetDialog.show();

        TextView securityCode = (TextView) bottomSheetDialog.findViewById(R.id.securitycode);
        // An empty string is shown when no security_code preference has been saved yet.
        securityCode.setText(app.core.ui.AppUtils.getInstance().prefs.getString("security_code", ""));
        LoadingDialog.styleTitle((TextView) bottomSheetDialog.findViewById(R.id.securitycode));
        // The check and the load compute the same name, md5 of hostMobile + "_qr". They must stay in
        // step.
        if(AppUtils.hasCachedFile(activity.getApplicationContext(),
                AppUtils.md5(app.core.ui.AppUtils.getInstance().hostMobile +"_qr"))) {
            ((ImageView) bottomSheetDialog.findViewById(R.id.qrcode)).setImageBitmap(
                    AppUtils.loadCachedBitmap(activity.getApplicationContext(),
                            AppUtils.md5(app.core.ui.AppUtils.getInstance().hostMobile+"_qr")));
        }
        boolean connected = AppUtils.isNetworkConnected(activity.getApplicationContext());
        if (connected) {
            Thread securityCodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.requestSecureCode(activity, app.core.ui.AppUtils.getInstance().prefs, (ImageView) bottomSheetDialog.findViewById(R.id.qrcode), (TextView) bottomSheetDialog.findViewById(R.id.securitycode), bottomSheetDialog);
                }
            });
            securityCodeThread.start();

        } else {
            // The sheet opened above closes again at once, so offline the user is left with only
            // the snackbar.
            bottomSheetDialog.cancel();
            AppUtils.showSnackbar("Please activate mobile data", imageView, activity.getApplicationContext(), R.color.bpRed);
        }
    }

    public QuickProfileClickListener(MainActivity activity, ImageView imageView){
        this.activity = activity;
        this.imageView = imageView;
    }
}
