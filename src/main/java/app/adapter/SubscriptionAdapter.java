/*
 * Shows Subscription entries in a RecyclerView, one subscription_layout row each. Binding applies
 * the shared typeface and sets the title and message. It styles the subscribe button from the
 * status: "yes" gets white text on a filled background with the unsubscribe label, and "no" gets
 * gray text on an outlined background with the subscribe label. It then shows the image from the
 * cache or downloads it. Button taps go to a SubscribeClickListener given this adapter, the
 * subscription and the holder, and row taps go to a PressFeedbackClickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppUtils;
import app.core.ImageTarget;
import app.core.ui.Subscription;

import java.util.ArrayList;

import wyse.cis.visi.R;

public class SubscriptionAdapter extends RecyclerView.Adapter {
    /**
     * Holds the application context taken from the constructor's argument, used for colors,
     * strings and the image cache.
     */
    public Context context;
    public ArrayList<Subscription> subscriptions;
    public Typeface typeface;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_layout, parent, false);
        return new SubscriptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubscriptionViewHolder _holder = (SubscriptionViewHolder) holder;
        Subscription subscription = subscriptions.get(position);
        _holder.title.setTypeface(typeface);
        _holder.message.setTypeface(typeface);
        _holder.subscribeButton.setTypeface(typeface);

        _holder.title.setText(subscription.getTitle());
        _holder.message.setText(subscription.getMessage());
        // A status other than "yes" or "no" leaves the button's color, background and label as
        // they were.
        if (subscription.status.equals("yes")) {
            _holder.subscribeButton.setTextColor(context.getResources().getColor(R.color.white));
            _holder.subscribeButton.setBackgroundResource(R.drawable.semi_round_filled);
            _holder.subscribeButton.setText(context.getString(R.string.unsubscribe));
        }
        if (subscription.status.equals("no")) {
            _holder.subscribeButton.setTextColor(context.getResources().getColor(R.color.gray));
            _holder.subscribeButton.setBackgroundResource(R.drawable.semi_round);
            _holder.subscribeButton.setText(context.getString(R.string.subscribe));
        }
        try {
            // A null or empty path shows the default face.
            if (subscription.imagePath == null || subscription.imagePath.equals("")) {
                _holder.image.setImageResource(R.drawable.ic_face_new);
            } else {
                String imagePath = subscription.imagePath;
                if (!imagePath.equals("")) {
                    if (AppUtils.hasCachedFile(context, imagePath)) {
                        Bitmap b = AppUtils.loadCachedBitmap(context, imagePath);
                        // On a cache hit the bitmap is scaled to 60 by 60 and rounded with radius
                        // 10, then the loaded bitmap is recycled.
                        _holder.image.setImageBitmap(AppUtils.roundBitmap(AppUtils.scaleBitmap(b, 60, 60), 10));
                        b.recycle();
                    } else {
                        // The stored path is base64-encoded. Its decoded form is the download URL,
                        // and the encoded form, the same key checked in the cache above, goes to
                        // ImageTarget.
                        String url = AppUtils.base64Decode(imagePath);
                        com.squareup.picasso.Picasso.get().load(url).into(new ImageTarget(context, imagePath, _holder.image, 60, 60, "", "SAVE_INTERNAL"));
                    }
                }
            }
        } catch (Exception e) {
            _holder.image.setImageResource(R.drawable.ic_face_new);
        }

        // Listeners are set on every bind, so each holder acts on the subscription it currently
        // shows.
        _holder.subscribeButton.setOnClickListener(new SubscribeClickListener(this, subscription, _holder));
        _holder.itemView.setOnClickListener(new PressFeedbackClickListener(this));
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the application context of the given context, and keeps the list by reference.
     */
    public SubscriptionAdapter(String communityId, Context context, ArrayList<Subscription> subscriptions, Typeface typeface) {
        this.context = context.getApplicationContext();
        this.typeface = typeface;
        this.subscriptions = subscriptions;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for rows of the
        // type it was made for.
        return position;
    }

    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView message;
        public ImageView image;
        public Button subscribeButton;

        public SubscriptionViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.msgTitle);
            message = view.findViewById(R.id.message);
            image = view.findViewById(R.id.nface);
            subscribeButton = view.findViewById(R.id.subscribe_btn);
        }
    }
}
