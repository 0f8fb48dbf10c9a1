/*
 * Hosts a WebView form screen. onCreate reads the intent extras and the answer stored under the
 * "datatype" key in the "settings" preferences, then loads either a URL or inline HTML. Each
 * finished page receives that saved string through its JavaScript init function. The page answers
 * by calling android.performClick, which posts the data through saveData to savedata.php. LoadTask
 * handles the reply: it stores accepted form data or, for "iagree", hands off to
 * WebViewLoadRunnable or closes the screen. The shared AppUtils progress dialog is shown before
 * loads and posts, and hidden on every result, error and pause.
 */
package wyse.cis.visi;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.core.VolleyManager;
import app.core.WebViewLoadRunnable;
import app.core.ui.AppUtils;

import org.json.JSONObject;
import java.nio.charset.StandardCharsets;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate only after the network check and setContentView, so it stays null when
     * onCreate returns early to the signup screen.
     */
    public WebView webView;//variable for webview

    /**
     * Holds the intent's "url" extra, which the refresh menu item reloads; an empty value means
     * the page came from the "data" extra instead.
     */
    public String url;
    /**
     * Holds the intent's "datatype" extra, empty when absent. It is the preference key for the
     * saved answer and the "type" query parameter of savedata.php, and the value "iagree" switches
     * performClick and LoadTask to the agreement path.
     */
    public String dataType="";
    /**
     * Holds the answer previously stored under dataType, or empty; it is handed to the page's init
     * function each time a page finishes loading.
     */
    public String savedData="";
    /**
     * Read from "nexturl" only when "datatype" is also present.
     */
    public String nextUrl="";
    /**
     * Set as the tag on every savedata.php request, so onPause can cancel all that are still
     * pending.
     */
    public String requestTag="UPDATE_FORM_REQ";
    /**
     * Read from "prvtype" only when both "datatype" and "nexturl" are present.
     */
    public String prvType="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window styling failures fall into the empty catch, so they never stop the screen from
        // opening.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            // The status bar colour is drawn only because the system-bar-background flag above is
            // set on the same window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
            }
        }catch (Exception e){}
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // hasNetwork comes from the ui AppUtils singleton, while signup is opened through a new
        // app.core.AppUtils, a different class. With no network, the layout is never built and
        // webView stays null.
        if(!AppUtils.getInstance().hasNetwork){
            new app.core.AppUtils().openSignup(this);
            return;
        }
        setContentView(R.layout.activity_webview);//load the webview layout for this activity

        // Created before any load, so ProgressDialogRunnable and hideProgress find a dialog to
        // show or dismiss.
        AppUtils.getInstance().createProgress(this);

        // Declared final so the JavaScript bridge below can capture it for the "iagree" path.
        final  SharedPreferences prefs=getApplicationContext().getSharedPreferences("settings",MODE_PRIVATE);
        // The extras are read in nested order: nexturl only with a datatype, prvtype only with a
        // nexturl. Any exception leaves the empty-string defaults in place.
        try {

            if (getIntent().getStringExtra("datatype") != null) {

                dataType = getIntent().getStringExtra("datatype");
                savedData=prefs.getString(dataType, "");
                if (getIntent().getStringExtra("nexturl") != null) {
                    nextUrl = getIntent().getStringExtra("nexturl");
                    if (getIntent().getStringExtra("prvtype") != null) {
                        prvType = getIntent().getStringExtra("prvtype");
                    }
                }

            }
        }catch (Exception e){}

        webView = (WebView) findViewById(R.id.webview);//make object to webview variable in which xml file has id "webview"


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every load, including refreshes. Each time it hides the dialog, takes
                // the page's own title when there is one, and calls init again with the savedData
                // read in onCreate.
                hideProgress();
                if(view.getTitle()!=null) {
                    setTitle(view.getTitle());
                }

                // pass the saved data as an escaped JavaScript string literal
                webView.loadUrl("javascript:init("+JSONObject.quote(savedData)+")");
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                hideProgress();
                // only the page itself failing closes the screen, not one of its images or scripts
                if(request.isForMainFrame()) {
                    AppUtils.getInstance().showSnackbar("Network connection error",webView,getApplicationContext());
                    // finish leads to onPause, which also dismisses the dialog and cancels pending
                    // saves.
                    finish();
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // When the view already reports a title, the dialog is hidden as soon as a new
                // load starts; otherwise it stays until the finish or error callbacks.
                if(view.getTitle()!=null) {
                    hideProgress();
                }

            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP error statuses, for the page or any of its resources, only hide the dialog;
                // unlike onReceivedError, they never close the screen.
                hideProgress();

            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content, such as images, that
            // the default mode would block.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        }
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        if(getIntent()!=null){

            url=getIntent().getStringExtra("url");

            // With no "url" extra nothing is loaded, though the title and the JavaScript bridge
            // are still set up below.
            if(url!=null){
                // An empty url means the HTML is in the "data" extra. It is Base64 encoded and
                // loaded with the "base64" encoding, so characters such as # or % in the HTML are
                // not read as URL syntax. This path skips the connectivity check and the progress
                // dialog.
                if(url.equals("")){
                    webView.loadData(Base64.encodeToString(getIntent().getStringExtra("data").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8","base64");
                    webView.getSettings().setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    webView.setNetworkAvailable(true);
                    // Returning here ends onCreate, so inline HTML pages get neither the intent
                    // title nor the "android" bridge registered below.
                    return;
                }
                // Only a URL load checks connectivity. When offline, the page stays blank and a
                // snackbar reports it.
                if(app.core.AppUtils.isNetworkConnected(getApplicationContext())) {

                    // The "isProgress" extra defaults to true, so the dialog shows unless the
                    // caller passes false.
                    if(getIntent().getBooleanExtra("isProgress",true)) {
                        runOnUiThread(new ProgressDialogRunnable(this));
                    }
                    webView.loadUrl(url);
                    webView.getSettings().setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    webView.setNetworkAvailable(true);
                }else{
                    if(webView!=null) {
                        AppUtils.getInstance().showSnackbar("No data connection !",webView,getApplicationContext());
                    }
                }
            }
            if(getIntent().getStringExtra("title")!=null) {
                // The font tag makes the title show white until onPageFinished replaces it with
                // the page's own title, when the page has one.
                setTitle(Html.fromHtml("<font color='#ffffff'>"+getIntent().getStringExtra("title")+"</font>"));
            }

        }


        // The object is exposed to page JavaScript as "android". Its annotated method is called on
        // a WebView background thread, not the UI thread, which is why the progress calls go
        // through runOnUiThread.
        webView.addJavascriptInterface(new Object()
        {

            @JavascriptInterface
            public void performClick(String data)
            {
                // A null value from the page is ignored entirely.
                if(data!=null) {
                    // For ordinary forms the page sends a JSON string that becomes the request
                    // body. A string that fails to parse only hides the dialog, so nothing is
                    // saved or reported.
                    if (!dataType.equals("iagree")) {
                        // Offline, the call is dropped silently, with no message and nothing
                        // stored.
                        if (!app.core.AppUtils.isNetworkConnected(getApplicationContext())) {
                            return;
                        }

                        showProgress();
                        try {
                            JSONObject obj = new JSONObject(data);
                            saveData(obj, dataType,data);
                        } catch (Exception e) {
                            hideProgress();
                        }
                    } else {
                        // For "iagree" the raw value is stored locally before the connectivity
                        // check, so it is kept even offline or if the post fails. It is then sent
                        // wrapped, so "true" becomes the body {"iagree":"true"}.
                        app.core.AppUtils.putStringPref(prefs,dataType, data);
                        if (!app.core.AppUtils.isNetworkConnected(getApplicationContext())) {
                            return;
                        }
                        showProgress();
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("iagree", data);
                            saveData(obj, dataType, data);
                        } catch (Exception e) {
                            hideProgress();
                        }
                    }
                }
            }
        }, "android");
    }

    /**
     * Posts obj as the JSON body to savedata.php, with the user, type, app type and device id as
     * query parameters. The reply goes to a LoadTask carrying obj, type and value, and failures go
     * to the listener below. The query takes the dataType field rather than the type argument;
     * performClick always passes dataType, so the two match.
     */
    public final void saveData(JSONObject obj,final String type,final String value) {

        Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
        builder.appendPath("savedata.php");
        builder.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
        builder.appendQueryParameter("type",dataType);
        builder.appendQueryParameter("apptype",AppUtils.getInstance().appType);
        builder.appendQueryParameter("uuid",  AppUtils.getInstance().getAndroidId(getApplicationContext()));
        String url = builder.build().toString();
        // Because the body is non-null, this Volley request is sent as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,obj,
                new LoadTask(this, obj, type, value),

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorValue="Unknown error";//as per error initialize error value so that we can display appropriate message

                        // The checks run top to bottom and the first matching type picks the
                        // message; any other VolleyError keeps "Unknown error".
                        if (error instanceof NetworkError) {

                            errorValue="Cannot connect to Internet, please check your connection!";

                        } else if (error instanceof ServerError) {
                            errorValue = "The server could not be found. Please try again after some time!!";

                        } else if (error instanceof AuthFailureError) {

                            errorValue="Cannot connect to Internet, Please check your connection!";

                        } else if (error instanceof ParseError) {

                            errorValue="Parsing error! Please try again after some time!!";

                        } else if (error instanceof NoConnectionError) {

                            errorValue="Cannot connect to Internet. Please check your connection!";

                        } else if (error instanceof TimeoutError) {

                            errorValue="Connection TimeOut! Please check your internet connection.";

                        }

                        // Hides the dialog shown by performClick, whatever the error.
                        hideProgress();
                        if (webView != null)
                            AppUtils.getInstance().showSnackbar(errorValue, webView,getApplicationContext());//display message


                    }
                });

        jsonObjectRequest.setShouldCache(true);
        // Lets Volley's retry policy resend the post when the server answers with a 5xx status.
        jsonObjectRequest.setShouldRetryServerErrors(true);
        // Carries the same tag that onPause cancels by.
        jsonObjectRequest.setTag(requestTag);
        //make a request at volley's singleton to add request to queue so that it can send this request to server
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjectRequest);
    }




    /**
     * Posts the dismissal to the UI thread, so the bridge thread and Volley callbacks can call it;
     * it does nothing when no dialog exists.
     */
    public final void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(AppUtils.getInstance().getProgressDialog()!=null) {
                    AppUtils.getInstance().getProgressDialog().dismiss();
                }
            }
        });
    }
    /**
     * Shares ProgressDialogRunnable with onCreate, so it also does nothing when AppUtils holds no
     * dialog.
     */
    public final void showProgress() {
        runOnUiThread(new ProgressDialogRunnable(this));
    }

    //method for define action when select option in toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Refresh reloads the url from the intent, not any page navigated to since. Every item
        // returns true and so counts as handled.
        switch (menuItem.getItemId()){
            case R.id.itemRefresh://reload the current url
                if(url!=null)
                    webView.loadUrl(url);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // A null dialog throws here into the empty catch instead of stopping onPause.
            AppUtils.getInstance().getProgressDialog().hide();
            AppUtils.getInstance().getProgressDialog().dismiss();
        }catch (Exception e){}
        // Cancelling by tag drops any save still in flight, so its LoadTask and error listener are
        // not called after the screen pauses.
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(requestTag);
    }

    /**
     * Handles the savedata.php reply; an accepted "iagree" hands this task to WebViewLoadRunnable.
     */
    public class LoadTask implements Response.Listener<JSONObject> {
        /**
         * These are captured when saveData builds the request: obj is what gets stored on success,
         * and type and value decide the "iagree" outcome.
         */
        public final WebViewActivity activity;
        public final JSONObject obj;
        public final String type, value;

        public LoadTask(WebViewActivity activity, JSONObject obj, String type, String value) {
            this.activity = activity;
            this.obj = obj;
            this.type = type;
            this.value = value;
        }

        @Override
        public void onResponse(JSONObject response) {

            // The dialog is hidden before the reply is examined, so it closes whatever the result.
            hideProgress();
            if(response!=null){
                try{

                    // Both "msg" and "result" must be present; a missing key throws into the
                    // catch, which shows the generic error snackbar.
                    String msg= response.getString("msg");

                    // Only the exact string "success" counts; any other result just shows msg.
                    if(response.getString("result").equals("success")){

                        if(type.equals("iagree")){

                            // Only the exact string "true" from the page counts as agreement.
                            // Anything else, such as "false", shows a toast and closes the screen.
                            if( value.equals("true")){
                                // WebViewLoadRunnable receives this LoadTask and runs on the UI
                                // thread.
                                runOnUiThread(new WebViewLoadRunnable(this));
                            }else{
                                Toast.makeText(getApplicationContext(),"Your response saved !",Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }else {
                            SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
                            // Stores obj.toString(), the parsed and re-serialised body rather than
                            // the raw page string, under dataType. savedData reads this value the
                            // next time the screen opens.
                            app.core.AppUtils.putStringPref(settings, dataType, obj.toString());
                        }

                        // The msg snackbar still follows the finish request in the non-"true"
                        // branch, because webView stays set.
                        if(webView==null)
                            return;
                        AppUtils.getInstance().showSnackbar(msg,webView,getApplicationContext());//display message

                    }else{

                        if(webView==null)
                            return;
                        AppUtils.getInstance().showSnackbar(msg,webView,getApplicationContext());//display message


                    }

                }catch(Exception e){
                    if(webView==null)
                        return;
                    AppUtils.getInstance().showSnackbar("Error in request !",webView,getApplicationContext());//display message
                }

            }else{

                if(webView==null)
                    return;
                AppUtils.getInstance().showSnackbar("Error in request !",webView,getApplicationContext());//display message
            }
        }
    }
}
