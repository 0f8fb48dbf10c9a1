/*
 * Activity that shows whether access was granted and the visitor's name, and keeps the visit's
 * extras in fields. onRate is a click handler taking a View: it forwards those fields to
 * RatingActivity and finishes, so going back does not return here.
 */
package wyse.cis.visi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Result screen after the host allows or denies a visitor. It reads the extras "type" ("grant" or
 * "denied"), "vName", "mobile", "face", "vk" and "hmobile", and hands them to RatingActivity when
 * the host rates the visitor.
 */
public class AccessActivity extends Activity {
    public String visitorName = "";
    public String mobile = "";
    public String face = "";
    public String visitorKey = "";
    public String hostMobile = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.access_activity);
        Intent in = getIntent();
        String type = in.getStringExtra("type");
        visitorName = in.getStringExtra("vName");
        mobile = in.getStringExtra("mobile");
        face = in.getStringExtra("face");
        visitorKey = in.getStringExtra("vk");
        hostMobile = in.getStringExtra("hmobile");

        TextView accessText = (TextView) findViewById(R.id.accesstext);
        TextView nameText = (TextView) findViewById(R.id.visitorname);
        // Only the exact string "grant" shows granted; "denied", a missing extra or any other
        // value shows denied. equals is called on the literal, so a null type cannot throw.
        accessText.setText("grant".equals(type) ? "Access granted" : "Access denied");
        nameText.setText(visitorName);
    }

    public void onRate(View v) {
        // The visit details are handed to the rating screen, and this screen closes.
        Intent intent = new Intent(AccessActivity.this, RatingActivity.class);
        // The visitor name travels under the key "name" instead of "vName"; the other extras keep
        // their keys, and a missing one is forwarded as null.
        intent.putExtra("name", visitorName);
        intent.putExtra("face", face);
        intent.putExtra("vk", visitorKey);
        intent.putExtra("mobile", mobile);
        intent.putExtra("hmobile", hostMobile);
        startActivity(intent);
        finish();
    }
}
