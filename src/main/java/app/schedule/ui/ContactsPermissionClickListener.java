/*
 * Asks VisitorFragment to request the READ_CONTACTS permission with request code 444 for the
 * fragment it holds, then closes the dialog that held the button.
 */
package app.schedule.ui;

import android.app.Dialog;
import android.view.View;

public class ContactsPermissionClickListener implements View.OnClickListener {
    public final VisitorFragment fragment;
    public final Dialog dialog;

    public ContactsPermissionClickListener(VisitorFragment act, Dialog dialog) {
        this.fragment = act;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        VisitorFragment.requestPermission(fragment, "android.permission.READ_CONTACTS",
                444);
        dialog.dismiss();

    }

}
