/*
 * Handles the reject button on a visit row in the same way as the accept handler. After a 500 ms
 * fade-in from 30% opacity, it broadcasts SCHEDULED_VISIT_ACTION within the app's package. The
 * broadcast carries the action label captured at bind time (such as DELETE or CANCEL), the invite
 * code as sid, the transaction id, the status and the adapter's userId.
 */
package app.adapter;

import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.core.ui.ScheduledVisitItem;

public class VisitRejectClickListener implements View.OnClickListener {
    public final ScheduledVisitItem visit;
    public final VisitAdapter adapter;
    public final String action;

    public VisitRejectClickListener(VisitAdapter adapter, ScheduledVisitItem visit, String action) {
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
        visitIntent.putExtra("txid", visit.transactionId);
        visitIntent.putExtra("status", visit.status);
        visitIntent.putExtra("userid", adapter.userId);
        adapter.context.sendBroadcast(visitIntent);
    }
}
