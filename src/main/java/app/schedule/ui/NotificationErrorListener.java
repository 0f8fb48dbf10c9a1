/*
 * Turns a failed Volley request into a message for the user and shows it as a snackbar on the held
 * HomeFragment's view. The error is tested against Volley's error types in a fixed order: the
 * first match picks the text, and anything unmatched reads "Unknown error".
 */
package app.schedule.ui;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import app.core.ui.AppUtils;

public class NotificationErrorListener implements Response.ErrorListener {
    public final HomeFragment fragment;
    @Override
    public void onErrorResponse(VolleyError error) {
        // The if-else chain always sets exactly one message, so this empty starting value is never
        // shown.
        String strInternetError="";
        if (error instanceof NetworkError) {
            strInternetError = "Cannot connect to Internet, please check your connection!";
        } else if (error instanceof ServerError) {
            strInternetError = "The server could not be found. Please try again after some time!!";
        } else if (error instanceof AuthFailureError) {
            strInternetError = "Cannot connect to Internet, Please check your connection!";
        } else if (error instanceof ParseError) {
            strInternetError = "Parsing error! Please try again after some time!!";
        } else if (error instanceof NoConnectionError) {
            strInternetError = "Cannot connect to Internet. Please check your connection!";

        } else if (error instanceof TimeoutError) {
            strInternetError = "Connection TimeOut! Please check your internet connection.";
        }else{
            strInternetError=  "Unknown error";
        }
        // The fragment must still be attached when Volley calls back, because both its root view
        // and its context are read here.
        AppUtils.getInstance().showSnackbar(strInternetError,fragment.getView(),fragment.getContext().getApplicationContext());
    }

    public NotificationErrorListener(HomeFragment fragment) {

        this.fragment = fragment;
    }
}
