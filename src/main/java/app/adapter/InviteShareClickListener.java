/*
 * Handles the share button on a visit row. It fades the tapped view in from 30% opacity over 700
 * ms, then builds an invite message from the visit's invite code and schedule time. It passes that
 * message to the visit adapter's actionHandler through onSuccess.
 */
package app.adapter;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.core.ui.ScheduledVisitItem;

public class InviteShareClickListener implements View.OnClickListener {
    public final ScheduledVisitItem visit;
    public final VisitAdapter adapter;

    public InviteShareClickListener(VisitAdapter adapter, ScheduledVisitItem visit) {
        this.adapter = adapter;
        this.visit = visit;
    }

    @Override
    public void onClick(View viewObj) {
        Animation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(700);
        viewObj.startAnimation(anim);

        String remoteText = "Invite code " + visit.inviteCode + " for visit on " + visit.scheduleTime + ", visit scheduled using guestpass.example";
        adapter.actionHandler.onSuccess(remoteText);
    }
}
