/*
 * Static helpers with no state of their own: dismiss and styleTitle act on AppUtils' shared
 * progressDialog and singleton typeface, and buildLogMessage only appends to the builder it is
 * given.
 */
package app.common;

import android.widget.TextView;

import app.core.ui.AppUtils;

/**
 * The project's own helper that the app's classes call for three small jobs: close the shared progress dialog,
 * give a label the app's typeface, and build one log line from an exception.
 */
public final class LoadingDialog {
    private LoadingDialog() {
    }

    /** Dismisses the session's shared progress dialog, if one is showing. */
    public static void dismiss() {
        if (AppUtils.progressDialog != null && AppUtils.progressDialog.isShowing()) {
            AppUtils.progressDialog.dismiss();
        }
    }

    /** Sets the app's typeface on a label. */
    public static void styleTitle(TextView label) {
        label.setTypeface(AppUtils.getInstance().getTypeface());
    }

    /** "ClassName,separator,message" for LogWriter. */
    public static String buildLogMessage(Class<?> source, StringBuilder builder, String separator, Throwable error) {
        // The caller's builder is appended to, not cleared, so any text already in it stays in
        // front; the throwable is appended through its toString().
        builder.append(source.getSimpleName());
        builder.append(separator);
        builder.append(error);
        return builder.toString();
    }
}
