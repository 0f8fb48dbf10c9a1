/*
 * A pass-through activity that always finishes at once. As the root of its own task, it forwards
 * the intent that launched it to CallerActivity. Otherwise it only writes a "caller_open" log
 * entry.
 */
package wyse.cis.visi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.LogWriter;

public class DummyActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Open the caller screen only when this activity started its own task
        if (isTaskRoot()) {
            Intent myIntent = new Intent(getApplicationContext(), CallerActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The original launch intent travels under the android.intent.extra.INTENT key, with
            // type set to "extra".
            myIntent.putExtra("android.intent.extra.INTENT", getIntent());
            myIntent.putExtra("type","extra");
            startActivity(myIntent);
        }
        else {
            new LogWriter(DummyActivity.class.getName() + "," + "caller_open", this);
        }
        finish();
    }

}
