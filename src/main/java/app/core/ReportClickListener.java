/*
 * Opens the report form on the visitor details screen. A click fades the view, hides the
 * visitor_action panel, shows the reportinput area, focuses the reportext field and attaches a
 * send handler to sendbtn. Sending calls VisitorDetails.sendReport with type "report" and the
 * typed text.
 */
package app.core;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.core.ui.AppUtils;
import wyse.cis.visi.R;
import wyse.cis.visi.VisitorDetails;

public class ReportClickListener implements View.OnClickListener {

    public final VisitorDetails visitorDetails;

    public ReportClickListener(VisitorDetails visitorDetails) {
        this.visitorDetails = visitorDetails;
    }

    @Override
    public void onClick(View v) {
        AppUtils.getInstance().fadeInOut(v);
        visitorDetails.findViewById(R.id.visitor_action).setVisibility(View.GONE);
        visitorDetails.findViewById(R.id.reportinput).setVisibility(View.VISIBLE);
        Button btn = (Button) visitorDetails.findViewById(R.id.sendbtn);
        btn.setTypeface(AppUtils.getInstance().getTypeface());
        final EditText reportText = (EditText) visitorDetails.findViewById(R.id.reportext);
        reportText.setCursorVisible(true);
        reportText.requestFocus();
        Button send = (Button) visitorDetails.findViewById(R.id.sendbtn);
        // This handler is set again on every report click, and setOnClickListener replaces the
        // earlier one, so the button keeps a single send action. reportText is final so the
        // anonymous class can capture it.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = reportText.getText().toString();
                // Only the exact empty string is refused with a toast; text made of spaces alone
                // is still sent.
                if (!msg.equals("")) {
                    VisitorDetails.sendReport(visitorDetails, "report", msg);
                } else {
                    Toast.makeText(visitorDetails.getApplicationContext(), "Please type report message !", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
