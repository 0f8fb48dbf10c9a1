/*
 * Loads the next page into the WebViewActivity's WebView. It sets dataType from prvType and reads
 * the string saved under that key in the "settings" preferences into savedData. It then loads
 * nextUrl and enables JavaScript, and because it touches the WebView it must run on the UI thread.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebSettings;

import wyse.cis.visi.WebViewActivity;

public class WebViewLoadRunnable implements Runnable {

    public final WebViewActivity.LoadTask owner;

    public WebViewLoadRunnable(WebViewActivity.LoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        WebViewActivity activity = owner.activity;
        String url = activity.nextUrl;
        activity.dataType = activity.prvType;
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A key with nothing stored yields an empty savedData.
        activity.savedData = prefs.getString(activity.dataType, "");
        activity.webView.loadUrl(url);
        activity.webView.getSettings().setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }
}
