package app.adapter;

import android.view.View;

import app.core.ui.AppUtils;

import org.json.JSONObject;

/**
 * Reports a call request for one visitor row as JSON of type CALL. The phone value is taken from
 * the card's mobile.
 */
public class CallClickListener implements View.OnClickListener {
    public final VisitorListAdapter adapter;
    public final int position;

    public CallClickListener(VisitorListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        AppUtils.getInstance().fadeIn(v);
        // JSON or list-index failures are swallowed, so the tap then sends nothing.
        try{
            adapter.listener.onSuccess(new JSONObject().put("type","CALL").put("phone",adapter.visitors.get(position).mobile).toString());
        }catch (Exception ignored){}
    }
}
