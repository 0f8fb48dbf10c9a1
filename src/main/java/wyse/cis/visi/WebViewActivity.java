package wyse.cis.visi;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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

import b.a.k.l;

import c.a.b.a_2;
import c.a.b.k;
import c.a.b.m;
import c.a.b.n;
import c.a.b.q;
import c.a.b.t;
import c.a.b.u;
import c.a.b.v;
import c.a.b.x.g_2;

import app.core.AppUtils;
import app.core.VolleyManager;
import app.core.WebViewLoadRunnable;
import app.core.ui.AppSession;

import org.json.JSONObject;

public class WebViewActivity extends l {
    public WebView webView;//variable for webview

    public String url;
    public String dataType="";
    public String savedData="";
    public String nextUrl="";
    public String requestTag="UPDATE_FORM_REQ";
    public String prvType="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(b.f.f.a_2.a(this,R.color.colorPrimaryDark));
            }
        }catch (Exception e){}
        if(j()!=null) {
            j().c(true);
        }
        if(!AppSession.getInstance().hasNetwork){
            new AppUtils().openSignup(this);
            return;
        }
        setContentView(R.layout.activity_webview);//load the webview layout for this activity

        AppSession.getInstance().showProgress(this);

        final  SharedPreferences prefs=getApplicationContext().getSharedPreferences("settings",MODE_PRIVATE);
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
                AppSession.getInstance().showMessage("Network connection error",webView,getApplicationContext());
                finish();

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(view.getTitle()!=null) {
                    hideProgress();
                }

            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                hideProgress();

            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        }
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        if(getIntent()!=null){

            url=getIntent().getStringExtra("url");

            if(url!=null){
                if(url.equals("")){
                    webView.loadData(getIntent().getStringExtra("data"), "text/html","UTF-8");
                    webView.getSettings().setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    webView.setNetworkAvailable(true);
                    return;
                }
                if(AppUtils.isNetworkAvailable(getApplicationContext())) {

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
                        AppSession.getInstance().showMessage("No data connection !",webView,getApplicationContext());
                    }
                }
            }
            if(getIntent().getStringExtra("title")!=null) {
                setTitle(Html.fromHtml("<font color='#ffffff'>"+getIntent().getStringExtra("title")+"</font>"));
            }

        }


        webView.addJavascriptInterface(new Object()
        {

            @JavascriptInterface
            public void performClick(String data)
            {
                if(data!=null) {
                    if (!dataType.equals("iagree")) {
                        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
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
                        AppUtils.putStringPref(prefs,dataType, data);
                        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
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

    public final void saveData(JSONObject obj,final String type,final String value) {

        Uri.Builder builder = AppUtils.getBaseUriBuilder();
        builder.appendPath("savedata.php");
        builder.appendQueryParameter("uid", AppSession.getInstance().cityName);
        builder.appendQueryParameter("type",dataType);
        builder.appendQueryParameter("apptype",AppSession.getInstance().guardName);
        builder.appendQueryParameter("uuid",  AppSession.getInstance().getUuid(getApplicationContext()));
        String url = builder.build().toString();
        g_2 jsonObjectRequest = new g_2(url,obj,
                new q.b_2<JSONObject>(){

                    @Override
                    public void a(JSONObject response) {

                        hideProgress();
                        if(response!=null){
                            try{

                                String msg= response.getString("msg");

                                if(response.getString("result").equals("success")){

                                    if(type.equals("iagree")){

                                        if( value.equals("true")){
                                            runOnUiThread(new WebViewLoadRunnable(this));
                                        }else{
                                            Toast.makeText(getApplicationContext(),"Your response saved !",Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }else {
                                        SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
                                        AppUtils.putStringPref(settings, dataType, obj.toString());
                                    }

                                    if(webView==null)
                                        return;
                                    AppSession.getInstance().showMessage(msg,webView,getApplicationContext());//display message

                                }else{

                                    if(webView==null)
                                        return;
                                    AppSession.getInstance().showMessage(msg,webView,getApplicationContext());//display message


                                }

                            }catch(Exception e){
                                if(webView==null)
                                    return;
                                AppSession.getInstance().showMessage("Error in request !",webView,getApplicationContext());//display message
                            }

                        }else{

                            if(webView==null)
                                return;
                            AppSession.getInstance().showMessage("Error in request !",webView,getApplicationContext());//display message
                        }
                    }
                },

                new q.a_2() {
                    @Override
                    public void a(v error) {
                        String errorValue="Unknown error";//as per error initialize error value so that we can display appropriate message

                        if (error instanceof k) {

                            errorValue="Cannot connect to Internet, please check your connection!";

                        } else if (error instanceof t) {
                            errorValue = "The server could not be found. Please try again after some time!!";

                        } else if (error instanceof a_2) {

                            errorValue="Cannot connect to Internet, Please check your connection!";

                        } else if (error instanceof n) {

                            errorValue="Parsing error! Please try again after some time!!";

                        } else if (error instanceof m) {

                            errorValue="Cannot connect to Internet. Please check your connection!";

                        } else if (error instanceof u) {

                            errorValue="Connection TimeOut! Please check your internet connection.";

                        }

                        hideProgress();
                        if (webView != null)
                            AppSession.getInstance().showMessage(errorValue, webView,getApplicationContext());//display message


                    }
                });

        jsonObjectRequest.j = true;
        jsonObjectRequest.m = true;
        jsonObjectRequest.p = requestTag;
        //make a request at volley's singleton to add request to queue so that it can send this request to server
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().a(jsonObjectRequest);
    }




    public final void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(AppSession.getInstance().getProgressDialog()!=null) {
                    AppSession.getInstance().getProgressDialog().dismiss();
                }
            }
        });
    }
    public final void showProgress() {
        runOnUiThread(new ProgressDialogRunnable(this));
    }

    //method for define action when select option in toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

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
            AppSession.getInstance().getProgressDialog().hide();
            AppSession.getInstance().getProgressDialog().dismiss();
        }catch (Exception e){}
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().a(requestTag);
    }
}
