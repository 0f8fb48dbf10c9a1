/*
 * Closes the dialog it was given and opens the server's app settings page for one manufacturer
 * string. onClick builds the address from AppUtils.baseUriBuilder() and adds the manufacturer as
 * "n". It hands the address to any app that can view it, and falls back to the in-app
 * WebViewActivity when none can.
 */
package app.schedule.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core.AppUtils;

import wyse.cis.visi.WebViewActivity;

public class AppSettingsClickListener implements View.OnClickListener {

    public final VisitorFragment fragment;
    public final Dialog dialog;
    public final String manufacturer;

    public AppSettingsClickListener(VisitorFragment act, Dialog dialog, String manufacturer) {
        fragment = act;
        this.dialog = dialog;
        this.manufacturer = manufacturer;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Uri.Builder uriBuilder = AppUtils.baseUriBuilder();
        uriBuilder.appendPath("appset.php");
        // The manufacturer is sent base64-encoded as "n".
        uriBuilder.appendQueryParameter("n", AppUtils.toBase64(manufacturer));
        String url = uriBuilder.build().toString();

        Intent settingsIntent = new Intent(Intent.ACTION_VIEW);
        settingsIntent.setData(Uri.parse(url));
        // resolveActivity returns null when no installed app handles ACTION_VIEW for this address;
        // the same url then goes to WebViewActivity with a fixed title. getActivity() must be
        // non-null at this point or the call throws.
        if (settingsIntent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
            settingsIntent = new Intent(fragment.getContext(), WebViewActivity.class);
            settingsIntent.putExtra("url", url);
            settingsIntent.putExtra("title", "APP SETTINGS");
        }
        fragment.startActivity(settingsIntent);
    }
}
