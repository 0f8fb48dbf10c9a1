/*
 * Binds NotificationItem entries to rows of the notification_list layout in a RecyclerView. Each
 * bind fills in the title, message and time, marks expiring items, and sets the accept and reject
 * buttons from the item's status. It also reads optional JSON details for button labels and two
 * images, then attaches listeners that share this adapter's context and userId. The accept and
 * reject listeners write the item's status back, so the next bind reflects the choice. Images come
 * from a file cache when present; otherwise Picasso loads them into an ImageTarget.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.core.ImageTarget;
import app.core.ui.AppUtils;
import app.core.ui.NotificationItem;
import app.common.LoadingDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import wyse.cis.visi.R;

public class NotificationAdapter extends RecyclerView.Adapter {
    public ArrayList<NotificationItem> notifications;
    /**
     * Sent as the userid extra by the accept and reject broadcasts.
     */
    public String userId;
    /**
     * Set to the application context in the constructor, and used for resources, the package name
     * and sending broadcasts.
     */
    public Context context;

    /**
     * Holds the eight views of one notification row, looked up once when the row is inflated.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView messageText;
        public TextView timeText;
        public TextView extraText;
        public ImageView smallImage;
        public ImageView bigImage;
        public Button acceptButton;
        public Button rejectButton;

        public NotificationViewHolder(final View v) {
            super(v);
            titleText = v.findViewById(R.id.msgTitle);
            messageText = v.findViewById(R.id.message);
            timeText = v.findViewById(R.id.msgTime);
            extraText = v.findViewById(R.id.extratext);
            smallImage = v.findViewById(R.id.nface);
            bigImage = v.findViewById(R.id.headerImg);
            acceptButton = v.findViewById(R.id.acceptbtn);
            rejectButton = v.findViewById(R.id.rejectbtn);
            // This empty listener is replaced at the end of every bind by
            // NotificationNoOpClickListener.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_list, viewGroup, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NotificationViewHolder viewHolder = (NotificationViewHolder) holder;
        final NotificationItem item = notifications.get(position);

        LoadingDialog.styleTitle(viewHolder.titleText);
        LoadingDialog.styleTitle(viewHolder.messageText);
        LoadingDialog.styleTitle(viewHolder.timeText);

        // Texts are cleared first, so a field that throws below leaves a blank instead of text
        // from an earlier bind.
        viewHolder.titleText.setText("");
        viewHolder.messageText.setText("");
        viewHolder.extraText.setText("");
        viewHolder.acceptButton.setTypeface(AppUtils.getInstance().getTypeface());
        viewHolder.rejectButton.setTypeface(AppUtils.getInstance().getTypeface());
        // LinkMovementMethod lets links inside the message text be tapped.
        viewHolder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        try {
            viewHolder.titleText.setText(item.getTitle());
            // A message over 400 characters is cut: a 450-character message shows its first 400
            // characters followed by "... tap to see more". ExpandTextClickListener restores the
            // full text.
            if (item.message.length() > 400) {
                viewHolder.messageText.setText(item.message.substring(0, 400) + "... tap to see more");
            } else {
                viewHolder.messageText.setText(item.message);
            }
            viewHolder.timeText.setText(item.getTime());
        } catch (Exception ignored) {
        }
        viewHolder.messageText.setOnClickListener(new ExpandTextClickListener(this, viewHolder, item));
        try{
            // isExpiring is compared as the string "true". Any exception, such as a null result,
            // leaves extraText in the state set above.
            if(item.isExpiring().equals("true")){
                viewHolder.extraText.setText("expire in 24h");
                viewHolder.extraText.setVisibility(View.VISIBLE);
            }else{
                viewHolder.extraText.setVisibility(View.GONE);
            }
        }catch (Exception ignored){
        }

        // Status "accept" fills and disables the accept button, and any other status only
        // re-enables it. The reject check below works the same way.
        if (item.status.equals("accept")) {
            viewHolder.acceptButton.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.acceptButton.setBackgroundResource(R.drawable.semi_round_filled);
            viewHolder.acceptButton.setEnabled(false);
            viewHolder.acceptButton.setText("ACCEPT");
        } else {
            viewHolder.acceptButton.setEnabled(true);
        }
        if (item.status.equals("reject")) {
            viewHolder.rejectButton.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.rejectButton.setEnabled(false);
            viewHolder.rejectButton.setBackgroundResource(R.drawable.semi_round_filled);
            viewHolder.rejectButton.setText("REJECT");
        } else {
            viewHolder.rejectButton.setEnabled(true);
        }

        try {
            // detailsJson needs both bigImg and smallImg keys. If either is missing, getString
            // throws and the outer catch hides the big image and shows the default face.
            if (item.detailsJson != null && !item.detailsJson.equals("")) {
                JSONObject jsonObject = new JSONObject(item.detailsJson);
                final String bigImgStr = jsonObject.getString("bigImg");
                final String smallImgStr = jsonObject.getString("smallImg");
                // isAction and btn_names are optional. A missing key is caught here, and the
                // buttons keep the state set above.
                try{
                    String isAction = jsonObject.getString("isAction");
                    String btnNames = jsonObject.getString("btn_names");
                    if(isAction.equals("false")){
                        viewHolder.rejectButton.setVisibility(View.GONE);
                        viewHolder.acceptButton.setVisibility(View.GONE);
                    }else{
                        if(!btnNames.equals("")){
                            // btn_names is a comma list. "Yes,No" labels accept "Yes" and reject
                            // "No"; "OK" hides accept and labels reject "OK"; any other count
                            // leaves the labels unchanged.
                            String[] values = btnNames.split(",");
                            if(values.length==2){
                                viewHolder.acceptButton.setText(values[0]);
                                viewHolder.rejectButton.setText(values[1]);
                            }
                            if(values.length==1){
                                viewHolder.acceptButton.setVisibility(View.GONE);
                                viewHolder.rejectButton.setText(values[0]);
                            }
                        }
                    }

                }catch (Exception ignored){
                }

                // An empty bigImg hides the big image. Otherwise a placeholder shows until a
                // bitmap arrives, and a tap opens the saved file through ViewImageClickListener.
                if (!bigImgStr.equals("")) {
                    viewHolder.bigImage.setOnClickListener(new ViewImageClickListener(NotificationAdapter.this, bigImgStr));
                    viewHolder.bigImage.setImageResource(R.drawable.ic_loadimg);
                    viewHolder.bigImage.setVisibility(View.VISIBLE);
                    // The saved copy is looked up under the md5 name of bigImg in the
                    // .visiagetBaseUripp directory of external storage, the same place
                    // ViewImageClickListener checks.
                    String imgPathNew = app.core.ui.AppUtils.getInstance().md5(bigImgStr);
                    String ExternalStorageDirectoryPath = Environment
                            .getExternalStorageDirectory()
                            .getAbsolutePath();
                    File directory = new File(ExternalStorageDirectoryPath + "/.visiagetBaseUripp");
                    File file = new File(directory, imgPathNew);
                    if (file.exists()) {
                        Bitmap bmp = app.core.AppUtils.loadSavedBitmap(app.core.ui.AppUtils.getInstance().md5(bigImgStr));
                        if (bmp != null) {
                            viewHolder.bigImage.setImageBitmap(bmp);
                            viewHolder.bigImage.setVisibility(View.VISIBLE);
                            app.core.ui.AppUtils.getInstance().fadeInOut(viewHolder.bigImage);
                        } else {
                            viewHolder.bigImage.setImageResource(R.drawable.ic_loadimg);
                        }
                    } else {
                        viewHolder.bigImage.setVisibility(View.VISIBLE);
                        // Without a saved file, bigImg is decoded with base64Decode into a URL.
                        // Picasso then loads it into an ImageTarget given the md5 name, a 512 by
                        // 550 size and SAVE_EXTERNAL.
                        String decodedUrlBig = app.core.AppUtils.base64Decode(bigImgStr);
                        Picasso.get().load(decodedUrlBig)
                                .into(new ImageTarget(context.getApplicationContext(), app.core.ui.AppUtils.getInstance().md5(bigImgStr), viewHolder.bigImage, 512, 550, "big", "SAVE_EXTERNAL"));
                    }
                } else {
                    viewHolder.bigImage.setVisibility(View.GONE);
                }
                if (!smallImgStr.equals("")) {
                    // The small image's cache is keyed by the raw smallImg string rather than its
                    // md5. A cached bitmap is scaled to 60 by 60 and rounded with radius 10, then
                    // the source bitmap is recycled. An empty smallImg leaves the view as it was.
                    if(app.core.AppUtils.hasCachedFile(context.getApplicationContext(),smallImgStr)) {
                        Bitmap bmp = app.core.AppUtils.loadCachedBitmap(context.getApplicationContext(), smallImgStr);
                        Bitmap resized = app.core.AppUtils.scaleBitmap(bmp,60,60);
                        viewHolder.smallImage.setImageBitmap(app.core.AppUtils.roundBitmap(resized,10));
                        if(bmp != null && !bmp.isRecycled()) bmp.recycle();
                    }else{
                        String decodedUrlSmall = app.core.AppUtils.base64Decode(smallImgStr);
                        Picasso.get().load(decodedUrlSmall)
                                .into(new ImageTarget(context.getApplicationContext(), smallImgStr, viewHolder.smallImage, 60, 60, "small", "SAVE_INTERNAL"));
                    }
                }
            } else {
                // Without details there is no big image, and the row gets the default face.
                viewHolder.bigImage.setVisibility(View.GONE);
                viewHolder.smallImage.setImageResource(R.drawable.ic_face_new);
            }
        } catch (Exception e) {
            viewHolder.bigImage.setVisibility(View.GONE);
            viewHolder.smallImage.setImageResource(R.drawable.ic_face_new);
        }

        // Listeners are created fresh on every bind, so they hold this bind's item and holder.
        viewHolder.acceptButton.setOnClickListener(new AcceptClickListener(this, item, viewHolder));

        viewHolder.rejectButton.setOnClickListener(new RejectClickListener(this, item, viewHolder));

        viewHolder.itemView.setOnClickListener(new NotificationNoOpClickListener(this));
    }

    /**
     * Item ids are positions, so an item's id changes if entries before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returning the position gives each row its own view type, so RecyclerView reuses a holder
     * only for that same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Keeps the application context instead of the one passed in. The data list is not copied, so
     * changes to it show on the next bind.
     */
    public NotificationAdapter(Context context,String userId, ArrayList<NotificationItem> data) {
        this.context=context.getApplicationContext();
        this.notifications = data;
        this.userId = userId;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }
}
