/*
 * Click handler for the whitelist action: it runs fadeInOut on the tapped view, then calls
 * VisitorDetails.sendReport with type "whitelist" and a fixed message.
 */
package app.core;

import android.view.View;

import app.core.ui.AppUtils;
import wyse.cis.visi.VisitorDetails;

public class WhitelistClickListener implements View.OnClickListener {

    public final VisitorDetails visitorDetails;

    public WhitelistClickListener(VisitorDetails visitorDetails) {
        this.visitorDetails = visitorDetails;
    }

    @Override
    public void onClick(final View v) {
        AppUtils.getInstance().fadeInOut(v);
        VisitorDetails.sendReport(visitorDetails, "whitelist", "test");
    }
}
