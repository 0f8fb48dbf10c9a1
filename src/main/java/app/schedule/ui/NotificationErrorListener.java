package app.schedule.ui;

import app.core.ui.AppUtils;

/**
 * Picks a user message from the error's runtime class. The first matching instanceof wins, so the
 * order of the branches matters if any of these classes extend one another. Any class not listed
 * gets "Unknown error".
 */
public class NotificationErrorListener implements c.a.b.q.a_2 {
    public final HomeFragment fragment;
    @Override
    public void a(c.a.b.v error) {
        String strInternetError="";
        if (error instanceof c.a.b.k) {
            strInternetError = "Cannot connect to Internet, please check your connection!";
        } else if (error instanceof c.a.b.t) {
            strInternetError = "The server could not be found. Please try again after some time!!";
        } else if (error instanceof c.a.b.a_2) {
            strInternetError = "Cannot connect to Internet, Please check your connection!";
        } else if (error instanceof c.a.b.n) {
            strInternetError = "Parsing error! Please try again after some time!!";
        } else if (error instanceof c.a.b.m) {
            strInternetError = "Cannot connect to Internet. Please check your connection!";

        } else if (error instanceof c.a.b.u) {
            strInternetError = "Connection TimeOut! Please check your internet connection.";
        }else{
            strInternetError=  "Unknown error";
        }
        // Uses the fragment's application context, so the fragment must still be attached when an
        // error arrives.
        AppUtils.getInstance().showSnackbar(strInternetError,fragment.J,fragment.h().getApplicationContext());
    }

    public NotificationErrorListener(HomeFragment fragment) {

        this.fragment = fragment;
    }
}
