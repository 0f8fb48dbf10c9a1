/*
 * Volley success listener that keeps its MessageService only so that each reply can create a
 * LogWriter with "SEND_LOG_REQUEST" in that service's context; the reply object is ignored.
 */
package app.core.listeners;

import com.android.volley.Response;
import org.json.JSONObject;
import app.core.LogWriter;
import wyse.cis.visi.services.MessageService;

/**
 * Reply to alive.php. The body is not read: any reply makes LogWriter upload the log even below
 * its size threshold, as the "alive" branch of ServerRequestThread does.
 */
public class AliveListener implements Response.Listener<JSONObject> {
    private final MessageService service;

    public AliveListener(MessageService service) {
        this.service = service;
    }

    @Override
    public void onResponse(JSONObject response) {
        new LogWriter("SEND_LOG_REQUEST", service);
    }
}
