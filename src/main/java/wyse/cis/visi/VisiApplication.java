/*
 * Runs once per process as Application.onCreate. Content providers are created before it, so they
 * cannot count on these AppUtils fields. createFromAsset throws if the asset named by
 * R.string.appfont is missing, which stops start-up.
 */
package wyse.cis.visi;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import app.core.ui.AppUtils;

/**
 * Fills the session singleton before any activity, service or receiver runs: the "settings"
 * prefs (AppDatabase reads its key from them), the app typeface and the application context.
 */
public class VisiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.getInstance().prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        AppUtils.getInstance().typeface = Typeface.createFromAsset(getAssets(), getString(R.string.appfont));
        AppUtils.getInstance().appContext = this;
    }
}
