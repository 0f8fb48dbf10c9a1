/*
 * Dismisses the dialog it holds on any click; the fragment passed to the constructor is not kept.
 */
package app.schedule.ui;

import android.app.Dialog;
import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;


    public DismissClickListener(VisitorFragment act, Dialog dialog) {

        this.dialog = dialog;

    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }

}
