/*
 * Handles the accept button on a visit row. It fades the button in from 30% opacity over 500 ms,
 * then sends a SCHEDULED_VISIT_ACTION broadcast limited to the app's own package. The broadcast
 * carries the action label captured at bind time, the visit's invite code as sid, its status and
 * transaction id, and the adapter's userId.
 */
package app.adapter;

import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.core.ui.ScheduledVisitItem;

public class VisitAcceptClickListener implements View.OnClickListener {
    public final ScheduledVisitItem visit;
    public final VisitAdapter adapter;
    public final String action;

    public VisitAcceptClickListener(VisitAdapter adapter, ScheduledVisitItem visit, String action) {
        this.adapter = adapter;
        this.visit = visit;
        this.action = action;
    }

    @Override
    public void onClick(View viewObj) {
        Animation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(500);
        viewObj.startAnimation(anim);

        final String sid = visit.inviteCode;
        final Intent visitIntent = new Intent("SCHEDULED_VISIT_ACTION");
        visitIntent.setPackage(adapter.context.getPackageName());
        visitIntent.putExtra("action", action);
        visitIntent.putExtra("sid", sid);
        visitIntent.putExtra("status", visit.status);
        visitIntent.putExtra("txid", visit.transactionId);
        visitIntent.putExtra("userid", adapter.userId);
        adapter.context.sendBroadcast(visitIntent);
    }
}
