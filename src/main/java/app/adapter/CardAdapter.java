/*
 * Binds a list of ListEntry items into home cards for a RecyclerView and routes taps on them. Each
 * item's viewType chooses the layout in onCreateViewHolder and the branch in onBindViewHolder.
 * Binding sets HTML text, loads an icon or a cached or downloaded image, and attaches listener
 * objects that hold this adapter and the row's position. At tap time those listeners read back
 * into the adapter's public fields: items to find the tapped entry, actionHandler to report its
 * value, and openSection to start either the AddMembers screen or a web view of customview.php.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppUtils;
import app.core.ImageTarget;
import app.core.ResultCallback;
import app.core.ui.ListEntry;

import java.util.ArrayList;

import org.json.JSONObject;

import wyse.cis.visi.AddMembers;
import wyse.cis.visi.R;
import wyse.cis.visi.WebViewActivity;

/**
 * Home card adapter. Each ListEntry's viewType picks both the layout and the bind path: 0 text, 1
 * image, 2 button, 3 link.
 */
public class CardAdapter extends RecyclerView.Adapter {
    /**
     * Receives the value of a tapped item. The title, text and first-button listeners call
     * onSuccess, and the second-button listener calls onFailure.
     */
    public ResultCallback actionHandler;
    /**
     * Used by openSection to start activities, read the settings preferences and check the
     * network, and by the image code to reach the cache.
     */
    public Context context;
    /**
     * Read by position both during binding and in the click listeners when a tap happens, so it
     * must keep the same order as the displayed rows. getItemCount and getItemViewType also read
     * its size.
     */
    public ArrayList<ListEntry> items;

    /**
     * Stores the list by reference, so later changes to that list appear once the adapter is
     * notified.
     */
    public CardAdapter(ArrayList<ListEntry> items, Context context, ResultCallback actionHandler) {
        this.items = items;
        this.context = context;
        this.actionHandler = actionHandler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardViewHolder cardViewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = null;
        // Types 1, 2 and 3 inflate custom_home_view_1; type 0 and any unknown type inflate
        // custom_home_view. Both layouts get the same CardViewHolder, which looks up the same view
        // ids in either one.
        switch (viewType) {
            case 3: // link item
                v = inflater.inflate(R.layout.custom_home_view_1, parent, false);
                cardViewHolder = new CardViewHolder(v);
                break;
            case 2: // button item
                v = inflater.inflate(R.layout.custom_home_view_1, parent, false);
                cardViewHolder = new CardViewHolder(v);
                break;
            case 1: // image item
                v = inflater.inflate(R.layout.custom_home_view_1, parent, false);
                cardViewHolder = new CardViewHolder(v);
                break;
            case 0: // text item
                v = inflater.inflate(R.layout.custom_home_view, parent, false);
                cardViewHolder = new CardViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.custom_home_view, parent, false);
                cardViewHolder = new CardViewHolder(v);
                break;
        }
        return cardViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only returns CardViewHolder.
        CardViewHolder holderObj = (CardViewHolder) viewHolder;
        // The size check keeps an empty list from reaching items.get. With items present,
        // RecyclerView only binds positions below getItemCount, which is the list size.
        if (items.size() > 0) {
            // Branches on the item's own type. getItemViewType returns the same value for a
            // non-empty list, so the holder was inflated for this type.
            switch (items.get(position).getViewType()) {
                case 3: // link item
                    // The two-argument Html.fromHtml exists from API 24 onward, and older devices
                    // use the single-argument form. The card's HTML comes from the item's message
                    // field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holderObj.text.setText(Html.fromHtml(items.get(position).message, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        holderObj.text.setText(Html.fromHtml(items.get(position).message));
                    }

                    // Set on every bind, in scaled pixels, which is TextView's default unit for
                    // this call.
                    holderObj.text.setTextSize(15);
                    // A positive iconRes is used as a drawable id. Zero or less falls back to the
                    // default face.
                    if (items.get(position).iconRes > 0) {
                        holderObj.image.setImageResource(items.get(position).iconRes);
                    } else {
                        holderObj.image.setImageResource(R.drawable.ic_face_new);
                    }
                    // Tapping the whole card opens the item's nextPage with action "view". The
                    // listener reads the item again when the tap happens.
                    holderObj.cardView.setOnClickListener(new CardViewLinkClickListener(this, position));
                    // The button shows only when hasButton is set, and it opens the same nextPage
                    // with action "action". Otherwise it is hidden, so a recycled holder loses the
                    // button from its earlier item.
                    if (items.get(position).hasButton) {
                        holderObj.actionButton.setVisibility(View.VISIBLE);
                        holderObj.actionButton.setTypeface(app.core.ui.AppUtils.getInstance().getTypeface());
                        holderObj.actionButton.setText(items.get(position).getLabel());
                        holderObj.actionButton.setOnClickListener(new CardActionLinkClickListener(this, position));
                    } else {
                        if (holderObj.actionButton != null) {
                            holderObj.actionButton.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 2: // button item
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holderObj.text.setText(Html.fromHtml(items.get(position).message, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        holderObj.text.setText(Html.fromHtml(items.get(position).message));
                    }
                    holderObj.text.setTextSize(15);

                    // An empty image means the item's icon is shown. Otherwise image is a
                    // base64-encoded image URL that also serves as the cache key.
                    if (items.get(position).image.equals("")) {
                        holderObj.image.setImageResource(items.get(position).iconRes);
                    } else {
                        try {
                            //check if item is in cache
                            boolean fileExistsInCache = AppUtils.hasCachedFile(context, items.get(position).image);
                            //case: file not in cache, download and cache it
                            if (!fileExistsInCache) {
                                // On a cache miss the item's icon shows while Picasso downloads the
                                // image from the decoded URL off the main thread. ImageTarget shows
                                // it and saves it under the encoded key, so later binds read it from
                                // the cache.
                                holderObj.image.setImageResource(items.get(position).iconRes);
                                com.squareup.picasso.Picasso.get().load(AppUtils.base64Decode(items.get(position).image)).into(new ImageTarget(context, items.get(position).image, holderObj.image, 65, 65, "", "SAVE_INTERNAL"));
                            } else {
                                // On a cache hit the bitmap is rounded with radius 10 and shown
                                // without scaling. A null bitmap from the cache falls back to the
                                // icon.
                                Bitmap b = AppUtils.loadCachedBitmap(context, items.get(position).image);
                                if (b != null) {
                                    holderObj.image.setImageBitmap(AppUtils.roundBitmap(b, 10));
                                } else {
                                    holderObj.image.setImageResource(items.get(position).iconRes);
                                }
                            }
                        } catch (Exception e) {
                            // A failed cache read shows the item's icon, not a recycled holder's image.
                            holderObj.image.setImageResource(items.get(position).iconRes);
                        }
                    }

                    if (items.get(position).hasButton) {
                        holderObj.actionButton.setVisibility(View.VISIBLE);
                        // Only this branch tints the button text with the item's colorValue.
                        holderObj.actionButton.setTextColor(items.get(position).colorValue);
                        holderObj.actionButton.setTypeface(app.core.ui.AppUtils.getInstance().getTypeface());
                        holderObj.actionButton.setText(items.get(position).getLabel());
                        // The first button reports the item's value through onSuccess and the
                        // second through onFailure, so the handler tells the two buttons apart by
                        // which callback fires.
                        holderObj.actionButton.setOnClickListener(new CardButtonClickListener(this, position));
                        // With hasSecondButton set, a second button shows, labelled from secondLabel.
                        if (items.get(position).hasSecondButton) {
                            holderObj.secondActionButton.setVisibility(View.VISIBLE);
                            holderObj.secondActionButton.setText(items.get(position).secondLabel);
                            holderObj.secondActionButton.setTypeface(app.core.ui.AppUtils.getInstance().getTypeface());
                            holderObj.secondActionButton.setOnClickListener(new CardSecondButtonClickListener(this, position));
                        } else {
                            holderObj.secondActionButton.setVisibility(View.GONE);
                        }
                    } else {
                        // Without hasButton both buttons are hidden. The null checks cover a
                        // layout that lacks either button.
                        if (holderObj.actionButton != null) {
                            holderObj.actionButton.setVisibility(View.GONE);
                        }

                        if (holderObj.secondActionButton != null) {
                            holderObj.secondActionButton.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 1: // image item
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holderObj.text.setText(Html.fromHtml(items.get(position).message, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        holderObj.text.setText(Html.fromHtml(items.get(position).message));
                    }
                    holderObj.text.setTextSize(15);

                    boolean fileExistsInCache = AppUtils.hasCachedFile(context, items.get(position).image);
                    // The holder's earlier image is cleared. A cached image is shown at once, and an
                    // uncached one is fetched off the main thread and cached.
                    holderObj.image.setImageResource(items.get(position).iconRes);
                    if (fileExistsInCache) {
                        Bitmap b = AppUtils.loadCachedBitmap(context, items.get(position).image);
                        if (b != null) {
                            // The cached bitmap is scaled to 65 by 65 before rounding, which
                            // matches the size given to ImageTarget on the download path.
                            holderObj.image.setImageBitmap(AppUtils.roundBitmap(AppUtils.scaleBitmap(b, 65, 65), 10));
                        }
                    } else {
                        com.squareup.picasso.Picasso.get().load(AppUtils.base64Decode(items.get(position).image)).into(new ImageTarget(context, items.get(position).image, holderObj.image, 65, 65, "", "SAVE_INTERNAL"));
                    }

                    // This branch attaches no button listeners. It only hides the buttons when
                    // hasButton is false.
                    if (!items.get(position).hasButton) {
                        if (holderObj.actionButton != null) {
                            holderObj.actionButton.setVisibility(View.GONE);
                        }

                        if (holderObj.secondActionButton != null) {
                            holderObj.secondActionButton.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 0: // text item
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holderObj.text.setText(Html.fromHtml(items.get(position).message, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        holderObj.text.setText(Html.fromHtml(items.get(position).message));
                    }
                    holderObj.text.setTextSize(15);
                    // Only action items report a tap. The card and its text both report the same
                    // item value, and a recycled holder drops its earlier item's listeners.
                    if (items.get(position).isAction) {
                        holderObj.cardView.setOnClickListener(new CardTitleClickListener(this, position));
                        holderObj.text.setOnClickListener(new CardTextClickListener(this, position));
                    } else {
                        holderObj.cardView.setOnClickListener(null);
                        holderObj.text.setOnClickListener(null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the section named by dataType. "member" and "vehicle" start AddMembers with the type
     * and the caller's action ("view" from the card, "action" from the link button). Any other
     * type opens WebViewActivity on customview.php with a key made from the base64 of a JSON
     * object holding uid, type, uuid and pt. The action argument only reaches the AddMembers path.
     */
    public final void openSection(String dataType, String action) {
        Intent membersIntent = new Intent(context, AddMembers.class);
        boolean adminAction = false;
        switch (dataType) {
            case "member":
            case "vehicle":
                adminAction = true;
                break;
        }

        if (adminAction) {
            membersIntent.putExtra("type", dataType);
            membersIntent.putExtra("viewAction", action);
            context.startActivity(membersIntent);
        } else {
            // Built once and reused, so the consent URL and the main URL share the same base and
            // path and differ only in their key.
            Uri.Builder builder = AppUtils.baseUriBuilder();
            builder.appendPath("customview.php");
            Intent webViewIntent = new Intent(context, WebViewActivity.class);
            try {
                // For "personal" when the stored iagree setting is not "true", the personal URL
                // goes into nexturl with prvtype "personal", and dataType becomes "iagree" for the
                // main url and datatype below. Example: with iagree "false", the web view gets url
                // for type iagree and nexturl for type personal. Once iagree is "true", it gets
                // url for type personal and no nexturl.
                if (dataType.equals("personal")) {
                    // When the setting is absent it defaults to "false", which takes the consent
                    // path.
                    String i_agree = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("iagree", "false");
                    if (!i_agree.equals("true")) {
                        JSONObject personalJson = new JSONObject();
                        personalJson.put("uid", app.core.ui.AppUtils.getInstance().hostMobile);
                        personalJson.put("type", dataType);
                        personalJson.put("uuid", app.core.ui.AppUtils.getInstance().getAndroidId(context));
                        personalJson.put("pt", "android");

                        String personalCode = AppUtils.toBase64(personalJson.toString());
                        String personalUrl = builder.build().toString() + "?key=" + personalCode;
                        webViewIntent.putExtra("nexturl", personalUrl);
                        webViewIntent.putExtra("prvtype", dataType);
                        dataType = "iagree";
                    }
                }
                // Built after any change above, so type holds "iagree" on the consent path.
                JSONObject obj = new JSONObject();
                obj.put("uid", app.core.ui.AppUtils.getInstance().hostMobile);
                obj.put("type", dataType);
                obj.put("uuid", app.core.ui.AppUtils.getInstance().getAndroidId(context));
                obj.put("pt", "android");

                String code = AppUtils.toBase64(obj.toString());
                String url = builder.build().toString() + "?key=" + code;
                webViewIntent.putExtra("url", url);
                webViewIntent.putExtra("datatype", dataType);

                //open the section only with a data connection
                if (AppUtils.isNetworkConnected(context.getApplicationContext())) {
                    context.startActivity(webViewIntent);
                } else {
                    Toast.makeText(context.getApplicationContext(), "Data connection required, turn on mobile data and try again !", Toast.LENGTH_SHORT).show();

                }
            } catch (Exception e) {
                Toast.makeText(context.getApplicationContext(), "Try restarting app", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Sets how many positions RecyclerView binds. An empty list yields zero, so neither
        // binding nor getItemViewType sees a position.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's viewType. The position fallback applies only to an empty list,
        // which has no items to bind.
        return items.size() > 0 ? items.get(position).viewType : position;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the row slot, not the item in it.
        return position;
    }

    /**
     * Holds the views used by both home layouts. Any id a layout lacks leaves its field null,
     * which is why the hide paths check the buttons for null.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView text;
        public ImageView image;
        public Button actionButton;
        public Button secondActionButton;

        public CardViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            text = itemView.findViewById(R.id.text);
            // The typeface is applied once when the holder is made, so every later bind keeps it.
            text.setTypeface(app.core.ui.AppUtils.getInstance().getTypeface());
            actionButton = itemView.findViewById(R.id.actionbtn);
            secondActionButton = itemView.findViewById(R.id.actionbtn2);
            image = itemView.findViewById(R.id.img);
        }

    }
}
