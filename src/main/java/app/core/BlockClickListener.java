/*
 * Click handler for the block action: it runs fadeInOut on the tapped view, then calls
 * VisitorDetails.sendReport with type "block" and a fixed message.
 */
package app.core;

import android.view.View;

import app.core.ui.AppUtils;
import wyse.cis.visi.VisitorDetails;

public class BlockClickListener implements View.OnClickListener {

    public final VisitorDetails visitorDetails;

    public BlockClickListener(VisitorDetails visitorDetails) {
        this.visitorDetails = visitorDetails;
    }

    @Override
    public void onClick(View v) {
        AppUtils.getInstance().fadeInOut(v);
        VisitorDetails.sendReport(visitorDetails, "block", "just to test");
    }
}
