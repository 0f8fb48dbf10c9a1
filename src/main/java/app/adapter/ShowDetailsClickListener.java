package app.adapter;

import android.view.View;

import app.core.ui.AppUtils;

import org.json.JSONObject;

/**
 * Reports a SHOW request as JSON built from the card at this position: its mobile, its face as
 * index, and its id.
 */
public class ShowDetailsClickListener implements View.OnClickListener {
    public final VisitorListAdapter adapter;
    public final int position;

    public ShowDetailsClickListener(VisitorListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        AppUtils.getInstance().fadeIn(v);
        // Any failure, such as a position no longer in the list, drops the event silently.
        try{
            adapter.listener.onSuccess(new JSONObject()
                    .put("type","SHOW")
                    .put("mobile", adapter.visitors.get(position).mobile)
                    .put("index", adapter.visitors.get(position).face)
                    .put("id", adapter.visitors.get(position).id)
                    .toString());
        }catch (Exception ignored){}
    }
}
