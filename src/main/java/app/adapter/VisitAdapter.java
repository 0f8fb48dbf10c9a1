/*
 * Shows scheduled visits in a RecyclerView, one schedule_visitor_list row each, and turns button
 * taps into app actions. Binding sets the name, address and time, chooses button labels and
 * visibility from the visit's status, and loads the visitor photo from the cache or downloads it.
 * The accept and reject buttons get listeners that carry their label text as the action. Those
 * listeners broadcast it inside the app with the invite code, status, transaction id and userId.
 * The share button sends invite text through actionHandler.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppUtils;
import app.core.ImageTarget;
import app.core.ResultCallback;
import app.core.ui.ScheduledVisitItem;

import java.util.ArrayList;

import wyse.cis.visi.R;

public class VisitAdapter extends RecyclerView.Adapter {
    /**
     * Application context. The click listeners read its package name and send their broadcasts
     * through it.
     */
    public Context context;
    /**
     * Receives the invite text built by InviteShareClickListener through onSuccess.
     */
    public ResultCallback actionHandler;
    /**
     * Sent as the userid extra with every accept and reject broadcast.
     */
    public String userId;
    public Typeface typeface;
    public ArrayList<ScheduledVisitItem> visits;

    /**
     * id becomes userId, and the context is reduced to its application context.
     */
    public VisitAdapter(String id, Context context, ArrayList<ScheduledVisitItem> visits, Typeface typeface, ResultCallback actionHandler) {
        this.typeface = typeface;
        this.context = context.getApplicationContext();
        this.userId = id;
        this.visits = visits;
        this.actionHandler = actionHandler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_visitor_list, parent, false);
        return new VisitViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VisitViewHolder _holder = (VisitViewHolder) holder;

        ScheduledVisitItem visit = visits.get(position);
        _holder.personName.setTypeface(typeface);
        _holder.personAddress.setTypeface(typeface);
        _holder.scheduleTime.setTypeface(typeface);
        _holder.acceptButton.setTypeface(typeface);
        _holder.rejectButton.setTypeface(typeface);

        _holder.personName.setText(visit.getName());
        _holder.personAddress.setText(visit.getAddress());
        _holder.scheduleTime.setText(visit.scheduleTime);
        // A completed visit offers RE-SCHEDULE and DELETE and hides the share button. The labels
        // chosen here become the actions sent on tap, at the end of this method.
        if (visit.status.equals("completed")) {
            _holder.acceptButton.setEnabled(true);
            _holder.acceptButton.setText("RE-SCHEDULE");
            _holder.acceptButton.setVisibility(View.VISIBLE);
            _holder.shareInviteButton.setVisibility(View.INVISIBLE);

            _holder.rejectButton.setEnabled(true);
            _holder.rejectButton.setText("DELETE");
            _holder.statusImage.setImageResource(R.drawable.allow_ring);
        }
        // A pending visit hides the accept button, shows the share button and offers CANCEL. Any
        // other status leaves the labels and visibility from the layout or the last bind.
        if (visit.status.equals("pending")) {
            _holder.acceptButton.setText("MODIFY");
            _holder.acceptButton.setVisibility(View.INVISIBLE);
            _holder.shareInviteButton.setVisibility(View.VISIBLE);

            _holder.rejectButton.setEnabled(true);
            _holder.rejectButton.setText("CANCEL");
            _holder.statusImage.setImageResource(R.drawable.denied_ring);
        }
        try {
            if (visit.photoPath == null || visit.photoPath.equals("")) {
                _holder.userFace.setImageResource(R.drawable.ic_face_new);
            } else {
                String imagePath = visit.photoPath;
                // b stays null on the download path, so the default face shows until ImageTarget
                // sets the downloaded image.
                Bitmap b = null;
                // The encoded path is the cache key. On a miss the default face shows while Picasso
                // downloads the image from the decoded URL off the main thread, and ImageTarget
                // shows it as below and saves it under that key.
                if (AppUtils.hasCachedFile(context, imagePath)) {
                    b = AppUtils.loadCachedBitmap(context, imagePath);
                } else {
                    com.squareup.picasso.Picasso.get().load(AppUtils.base64Decode(imagePath)).into(new ImageTarget(context, imagePath, _holder.userFace, 120, 120, "", "SAVE_INTERNAL"));
                }
                // On a cache hit the bitmap is scaled to 120 by 120, rounded with radius 10 and
                // shown, then the loaded bitmap is recycled. A null read falls back to the default
                // face.
                if (b != null) {
                    _holder.userFace.setImageBitmap(AppUtils.roundBitmap(AppUtils.scaleBitmap(b, 120, 120), 10));
                    b.recycle();
                } else {
                    _holder.userFace.setImageResource(R.drawable.ic_face_new);
                }
            }
        } catch (Exception e) {
            // Any failure in the cache check, the read or the decoding shows the default face.
            _holder.userFace.setImageResource(R.drawable.ic_face_new);
        }

        // The action strings are read back from the buttons after the status branches, so they are
        // the labels just set. For example, a completed visit sends "RE-SCHEDULE" or "DELETE" and
        // a pending one sends "MODIFY" or "CANCEL". For any other status they are whatever text
        // the buttons already had.
        String acceptAction = _holder.acceptButton.getText().toString();
        String rejectAction = _holder.rejectButton.getText().toString();
        _holder.acceptButton.setOnClickListener(new VisitAcceptClickListener(this, visit, acceptAction));
        _holder.rejectButton.setOnClickListener(new VisitRejectClickListener(this, visit, rejectAction));
        _holder.shareInviteButton.setOnClickListener(new InviteShareClickListener(this, visit));
    }


    @Override
    public int getItemCount() {
        return visits.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for rows of the
        // type it was made for.
        return position;
    }

    public class VisitViewHolder extends RecyclerView.ViewHolder {
        public TextView personName;
        public TextView personAddress;
        public TextView scheduleTime;
        public ImageView userFace;
        public ImageView statusImage;
        public Button acceptButton;
        public Button rejectButton;
        public ImageButton shareInviteButton;

        public VisitViewHolder(View view) {
            super(view);
            personName = view.findViewById(R.id.personName);
            personAddress = view.findViewById(R.id.personAddress);
            scheduleTime = view.findViewById(R.id.scheduleTime);
            userFace = view.findViewById(R.id.userFace);
            statusImage = view.findViewById(R.id.statusimg);
            acceptButton = view.findViewById(R.id.acceptbtn);
            rejectButton = view.findViewById(R.id.rejectbtn);
            shareInviteButton = view.findViewById(R.id.shareinvite);
        }
    }
}
