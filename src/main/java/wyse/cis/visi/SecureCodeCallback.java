/*
 * Handles the server reply to the code request sent by fetchSecureCode. A "success" reply of type
 * "code" shows the code through ShowCodeRunnable and stores it; a non-success reply or an
 * unparseable one shows a snackbar; a transport failure goes through ShowErrorRunnable.
 */
package wyse.cis.visi;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.core.ResultCallback;
import app.core.ui.AppUtils;

import org.json.JSONObject;

public class SecureCodeCallback implements ResultCallback {
  public final MainActivity activity;
  public final TextView textView;
  public final ImageView imageView;
  public final BottomSheetDialog dialog;
  public final SharedPreferences preferences;

  @Override
  public void onSuccess(final String output) {
    try {
      final JSONObject jo = new JSONObject(output);
      String result = jo.getString("output");
      if (result.equals("success")) {
        String type = jo.getString("type");
        // A successful reply of any other type does nothing, so the dialog keeps its progress bar.
        if (type.equals("code")) {
          // Only the UI update is posted to the UI thread; the pref and database writes run on the
          // callback's thread. All of them read activity.securityCode at this moment.
          activity.runOnUiThread(new ShowCodeRunnable(this));
          // The code is saved to prefs and in the database under hostMobile.
          app.core.AppUtils.putStringPref(preferences, "security_code", activity.securityCode);
          AppUtils.getInstance().getDatabase(activity.getApplicationContext()).updateUserUiai(activity.securityCode, AppUtils.getInstance().hostMobile);
        }
      } else MainActivity.showMessage(activity, "Error getting secure code, try again !");
    } catch (Exception e) {
      // Any parse or missing-key error ends up here.
      MainActivity.showMessage(activity, "Unknown error !");
    }
  }
  @Override
  public void onFailure(String message) {
    activity.runOnUiThread(new ShowErrorRunnable(this));
  }

  public SecureCodeCallback(MainActivity activity, TextView textView, ImageView imageView, BottomSheetDialog dialog, SharedPreferences preferences) {
    this.activity = activity;
    this.textView = textView;
    this.imageView = imageView;
    this.dialog = dialog;
    this.preferences = preferences;
  }
}
