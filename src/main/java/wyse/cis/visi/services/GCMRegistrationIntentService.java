package wyse.cis.visi.services;

import android.content.SharedPreferences;
import android.net.Uri;

import c.a.b.o;
import c.a.b.x.g_2;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import app.core.AppUtils;
import app.core.LogWriter;
import app.core.VolleyManager;
import app.core.fcm.TokenErrorListener;
import app.core.fcm.TokenResponseListener;
import app.core.ui.AppSession;

import org.json.JSONObject;

public class GCMRegistrationIntentService extends FirebaseInstanceIdService {

    @Override
    public void a() {

       String token= FirebaseInstanceId.e().b();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        String uMobile = settings.getString("USER_MOBILE", "");
        if (!uMobile.equals("")) {


            Uri.Builder builder = AppUtils.getBaseUriBuilder();
            builder.appendPath("updateuser.php");
            builder.appendQueryParameter("type", "devicetk");
            builder.appendQueryParameter("uid", uMobile);
            String url = builder.build().toString();
            try {
                JSONObject obj = new JSONObject();
                obj.put("notification", token);
                obj.put("mobile", uMobile);
                obj.put("uuid", AppSession.getInstance().getUuid(getApplicationContext()));
                o stringRequest = new g_2(url,obj,new TokenResponseListener(GCMRegistrationIntentService.this),new TokenErrorListener(GCMRegistrationIntentService.this));

                stringRequest.j = false;
                stringRequest.m=true;
                VolleyManager.getInstance(getApplicationContext()).getRequestQueue().a(stringRequest);
            } catch (Exception e) {
                new LogWriter(GCMRegistrationIntentService.class.getName() + "," + e, this);
            }
        }
    }
}
