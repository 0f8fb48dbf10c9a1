package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void freshInstallRoutesToLoginAndStoresTheAppTypeValues() throws Exception {
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch() instanceof AppstartActivity);

        Activity next = driver.follow(10000);
        assertTrue(next instanceof SignupActivity);
        assertEquals("login", next.getIntent().getStringExtra("REG_TYPE"));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertTrue(driver.waitFor(() -> !prefs.getString("apptypevalues", "").isEmpty(), 10000));
        assertEquals("Schedule a visit", new JSONObject(prefs.getString("apptypevalues", "")).getString("schedule_title"));
        assertTrue(driver.server.requestsTo("apptype.php").get(0).contains("type=company"));
    }
}
