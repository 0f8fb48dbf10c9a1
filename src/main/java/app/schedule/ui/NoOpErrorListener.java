/*
 * Volley error listener that drops every error; its constructor takes a fragment but keeps nothing
 * from it.
 */
package app.schedule.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class NoOpErrorListener implements Response.ErrorListener {

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    public NoOpErrorListener(NotificationFragment fragment) {

    }

}
