/*
 * Supplies grid cells built from ConfigHolder entries, each showing the entry's image resource and
 * title. A tap on the image, the title or the cell passes the entry's fileName to the
 * ResultCallback given at construction, and the image and title taps also run a fade. getItem and
 * getItemId carry no data, so the callback is how a choice leaves this adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ResultCallback;
import app.core.ui.AppUtils;
import app.core.ui.ConfigHolder;
import app.common.LoadingDialog;

import java.util.ArrayList;

import wyse.cis.visi.R;

public class VisitorGridAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<ConfigHolder> items;
    public ResultCallback listener;

    public VisitorGridAdapter(Context c, ArrayList<ConfigHolder> items, ResultCallback listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(c);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is not reused, so each cell's
        // listeners capture the config for their own position.
        convertView = inflater.inflate(R.layout.grid_view_layout, null);
        ConfigHolder config = items.get(position);
        ImageView imageView = convertView.findViewById(R.id.thumbimg);
        TextView textView = convertView.findViewById(R.id.boxtitle);
        LoadingDialog.styleTitle(textView);
        imageView.setImageResource(config.imageRes);
        textView.setText(config.title);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.getInstance().fadeInOut(v);
                listener.onSuccess(config.fileName);
            }
        });

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.getInstance().fadeInOut(v);
                listener.onSuccess(config.fileName);
            }
        });

        // The whole cell reports the same fileName without a fade, covering taps outside the image
        // and title.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSuccess(config.fileName);
            }
        });
        return convertView;
    }
}
