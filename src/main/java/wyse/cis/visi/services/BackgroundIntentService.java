/*
 * For an intent whose "type" extra is "open_connection", connects the shared SocketClient with the
 * application context; other types are ignored.
 */
package wyse.cis.visi.services;

import android.app.IntentService;
import android.content.Intent;

import app.core.SocketClient;

public class BackgroundIntentService extends IntentService {


    public BackgroundIntentService() {
        super(BackgroundIntentService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {

        if(intent.getStringExtra("type").equals("open_connection")){

            SocketClient.getInstance().connect(getApplicationContext());

        }
    }

}
