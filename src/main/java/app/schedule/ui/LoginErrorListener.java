package app.schedule.ui;

import app.core.ui.AppUtils;

import wyse.cis.visi.R;

/**
 * Any error shows one fixed message. The error object is not read.
 */
public class LoginErrorListener implements c.a.b.q.a_2 {
    public final VisitorFragment fragment;

    @Override
    public void a(c.a.b.v error) {
        AppUtils.getInstance().showSnackbarWithColor("Error in login, try again",
                fragment.visitorList, fragment.h().getApplicationContext(), R.color.colorPrimary);
    }

    public LoginErrorListener(final VisitorFragment reference) {
        fragment = reference;
    }
}
