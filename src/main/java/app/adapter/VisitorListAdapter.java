/*
 * Binds CardData visitor records into rows of the visitor_list layout in a RecyclerView. A bind
 * shows a separator on header rows and the blocked tag and exit icon when flagged. It fills in the
 * title, a shortened subtitle and the time, a face image from the file cache or a drawable, and a
 * category icon chosen by action. The call button and row taps go to CallClickListener and
 * ShowDetailsClickListener, which read visitors and listener from this adapter. Any exception
 * during a bind is swallowed, leaving the row partly filled.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ResultCallback;
import app.core.ui.AppUtils;
import app.core.ui.CardData;

import java.util.ArrayList;
import java.util.HashMap;

import wyse.cis.visi.R;

public class VisitorListAdapter extends RecyclerView.Adapter {
    /**
     * The click listeners read entries by position when a tap happens, so that position must still
     * exist in the list then.
     */
    public ArrayList<CardData> visitors;
    /**
     * Receives the JSON strings built by the call and row listeners.
     */
    public ResultCallback listener;
    
    /**
     * The application context, used to read cached face files.
     */
    public Context context;

    public static class VisitorViewHolder extends RecyclerView.ViewHolder {
        public TextView locationText;
        public TextView fromText;
        public TextView timeText;
        public TextView separator;
        public TextView centerLine;
        public ImageView categoryIcon;
        public Button callButton;
        public ImageView faceImage;
        public ImageView exitStatusIcon;
        public TextView tagText;

        public VisitorViewHolder(final View v) {
            super(v);
            TextView lineDivider = v.findViewById(R.id.linedivider);
            locationText = v.findViewById(R.id.caller_location);
            fromText = v.findViewById(R.id.visitor_From);
            timeText = v.findViewById(R.id.visitTime);
            separator = v.findViewById(R.id.list_sep);
            // The separator gets the app typeface once here; the other text views get it on every
            // bind.
            separator.setTypeface(AppUtils.getInstance().getTypeface());
            centerLine = v.findViewById(R.id.centerline);
            tagText = v.findViewById(R.id.visitortag);
            faceImage = v.findViewById(R.id.visitorface);
            categoryIcon = v.findViewById(R.id.callCateogry_);
            callButton = v.findViewById(R.id.callNowBtn_);
            exitStatusIcon = v.findViewById(R.id.exitstatus);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.visitor_list, viewGroup, false);
        return new VisitorViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VisitorViewHolder vh = (VisitorViewHolder) holder;
        try {
            // The header shows only the first space-separated word of timeStamp, so "Today
            // 10:30" gives "Today". A null timeStamp throws, and the outer catch leaves the rest
            // of the row unbound.
            String headerLabel = visitors.get(position).timeStamp.split(" ")[0];
            if (visitors.get(position).isHeader) {
                vh.separator.setText(headerLabel);
                vh.separator.setVisibility(View.VISIBLE);
                vh.centerLine.setVisibility(View.VISIBLE);
            } else {
                vh.separator.setVisibility(View.GONE);
                vh.centerLine.setVisibility(View.GONE);
            }

            // Blocked rows show the tag on a red background; unblocked rows keep the tag's
            // existing state.
            if (visitors.get(position).isBlocked) {
                vh.tagText.setVisibility(View.VISIBLE);
                vh.tagText.setBackgroundResource(R.drawable.editround_btn_red);
            }
            // exitCode must be non-null here. The value "-1" marks the row with the exit status
            // icon.
            if (visitors.get(position).exitCode.equals("-1")) {
                vh.exitStatusIcon.setVisibility(View.VISIBLE);
            }
            vh.locationText.setTypeface(AppUtils.getInstance().getTypeface());
            vh.fromText.setTypeface(AppUtils.getInstance().getTypeface());
            vh.timeText.setTypeface(AppUtils.getInstance().getTypeface());
            vh.locationText.setText(visitors.get(position).getTitle());
            if (visitors.get(position).subtitle != null) {
                // A subtitle over 30 characters is cut to its first 29 plus "...", so a
                // 35-character subtitle shows as 32 characters. A null subtitle keeps the view's
                // existing text.
                if (visitors.get(position).subtitle.length() > 30) {
                    vh.fromText.setText(visitors.get(position).subtitle.substring(0, 29) + "...");
                } else {
                    vh.fromText.setText(visitors.get(position).subtitle);
                }
            }
            vh.timeText.setText(visitors.get(position).timeStamp);

            // The position is captured by value, so these listeners report the entry at this
            // bind's position.
            vh.separator.setOnClickListener(new VisitorNoOpClickListener(this));
            vh.callButton.setOnClickListener(new CallClickListener(this, position));
            try {
                // face names a cached image file. An empty or null face falls back to a drawable.
                if (visitors.get(position).face != null && !visitors.get(position).face.equals("")) {
                    String fileName = visitors.get(position).face;
                    Bitmap bmap = null;
                    // Only cached files are used here and nothing is downloaded, so a face not yet
                    // cached gets the default drawable.
                    if(app.core.AppUtils.hasCachedFile(context, fileName)) bmap = app.core.AppUtils.loadCachedBitmap(context, fileName);
                    if (bmap != null) {
                        // The loaded bitmap is scaled to 90 by 90 and rounded with radius 10, then
                        // the loaded bitmap is recycled.
                        Bitmap resized = app.core.AppUtils.scaleBitmap(bmap, 90, 90);
                        vh.faceImage.setImageBitmap(app.core.AppUtils.roundBitmap(resized,10));
                        bmap.recycle();
                    } else {
                        vh.faceImage.setImageResource(R.drawable.ic_face_new);
                    }
                } else {
                    // action doubles as a drawable id here. Only R.drawable.when gets its own
                    // face image; every other value gets the default face.
                    if (visitors.get(position).action == R.drawable.when) {
                        vh.faceImage.setImageResource(R.drawable.when);
                    } else {
                        vh.faceImage.setImageResource(R.drawable.ic_face_new);
                    }
                }
            } catch (Exception e) {
                // Any image loading failure falls back to the same drawable choice as the no-face
                // case.
                if (visitors.get(position).action == R.drawable.when) {
                    vh.faceImage.setImageResource(R.drawable.when);
                } else {
                    vh.faceImage.setImageResource(R.drawable.ic_face_new);
                }
            }
            try {
                // Actions 0, 1 and 3 map to fixed ring icons and 2 keeps the layout's icon. Any
                // other value is used as a drawable id, as with R.drawable.when above. A failure
                // here only skips the icon.
                switch (visitors.get(position).action) {
                    case 3:
                        vh.categoryIcon.setImageResource(R.drawable.allow_ring);
                        break;
                    case 0:
                        vh.categoryIcon.setImageResource(R.drawable.terminate_call_ellipse);
                        break;
                    case 1:
                        vh.categoryIcon.setImageResource(R.drawable.denied_ring);
                        break;
                    case 2:
                        // category 2 keeps the layout's icon
                        break;
                    default:
                        vh.categoryIcon.setImageResource(visitors.get(position).action);
                        break;
                }
            }catch (Exception ignored){}
            if (vh.itemView != null) {
                vh.itemView.setOnClickListener(new ShowDetailsClickListener(this, position));
            }

        }catch (Exception ignored){}
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for that same
        // position, and visibility set by an earlier bind of that row carries over.
        return position;
    }

    /**
     * Keeps the application context and the given list and callback. The list is not copied, so
     * changes to it show on the next bind.
     */
    public VisitorListAdapter(Context context, ArrayList<CardData> data, ResultCallback listener) {
        this.context=context.getApplicationContext();
        this.visitors = data;
        new HashMap<>();
        this.listener =listener;
    }

    @Override
    public int getItemCount() {
        return visitors.size();
    }
}
