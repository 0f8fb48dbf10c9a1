/*
 * Click handler that expects the fragment's dialog field to be set before the click. It dismisses
 * that dialog and starts ProfileActivity with the host name, mobile and company from AppUtils, the
 * three extras that ProfileActivity.onCreate reads.
 */
package app.schedule.ui;

import android.content.Intent;
import android.view.View;

import app.core.ui.AppUtils;

import wyse.cis.visi.ProfileActivity;

/**
 * SET NOW on the "Kiosk address is missing !" dialog: closes the dialog and opens the profile
 * screen, where the kiosk id is edited.
 */
public class KioskSettingsClickListener implements View.OnClickListener {
    public final VisitorFragment fragment;

    public KioskSettingsClickListener(VisitorFragment act) {
        fragment = act;
    }

    @Override
    public void onClick(View view) {
        fragment.dialog.dismiss();
        Intent intent = new Intent(fragment.getContext(), ProfileActivity.class);
        intent.putExtra("hostName", AppUtils.getInstance().hostName);
        intent.putExtra("hostMobile", AppUtils.getInstance().hostMobile);
        intent.putExtra("hostCompany", AppUtils.getInstance().hostCompany);
        fragment.startActivity(intent);
    }
}
