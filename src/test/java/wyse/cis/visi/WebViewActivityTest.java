/*
 * Tests WebViewActivity, opened from the first card of the home list after
 * HomeFragmentTest.signedIn. The page's script is imitated by calling performClick on the object
 * the activity registered as the android bridge. Load failures are imitated by calling the
 * WebViewClient's onReceivedError with request and error objects built here. The first test
 * follows the agreement: sending true saves iagree on the server and in the settings preferences,
 * then the nexturl page loads with dataType personal. A form sent over the bridge is saved and
 * handed back to init on the next open. The other tests cover refusing the agreement, inline HTML,
 * and opening with no network.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.core.ui.AppUtils;
import app.schedule.ui.HomeFragmentTest;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The intent a tap on the WALL's first card, its personal section's, starts. */
    private static Intent tapCard(MainActivity main) {
        // Clearing first means getNextStartedActivity returns this tap's intent and not one left
        // from an earlier tap.
        shadowOf(main).clearNextStartedActivities();
        HomeFragmentTest.card(main.findViewById(R.id.homeList), 0).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** What the page's script does: android.performClick(data), on the bridge the activity gave the page. */
    private static void pageSends(WebViewActivity page, String data) throws Exception {
        // The bridge's class is not named here, so performClick is found by reflection on its
        // runtime class and made accessible.
        Object bridge = shadowOf(page.webView).getJavascriptInterface("android");
        Method performClick = bridge.getClass().getMethod("performClick", String.class);
        performClick.setAccessible(true);
        performClick.invoke(bridge, data);
    }

    /** What the WebView tells its client when a load of the page or of one of its parts fails. */
    private static void loadFails(WebViewActivity page, String url, boolean mainFrame) {
        // Only the URL and isForMainFrame vary: true means the page itself failed, false one of
        // its parts, such as an image.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, request, error);
    }

    @Test
    public void theAgreementLeadsToThePersonalPageWhoseFormIsSavedAndOfferedAgain() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity main = HomeFragmentTest.signedIn(driver);
        Intent intent = tapCard(main);
        WebViewActivity page = (WebViewActivity) driver.open(intent);
        ShadowWebView web = shadowOf(page.webView);
        // The first load is the card's url extra.
        assertEquals(intent.getStringExtra("url"), web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(page.webView, web.getLastLoadedUrl());
        // When the page finishes, init gets an empty string because no form is saved yet.
        assertEquals("javascript:init(\"\")", web.getLastLoadedUrl());
        // an image of the page fails: the page stays
        loadFails(page, "https://cdn.example/logo.png", false);
        assertFalse(page.isFinishing());

        // I AGREE: saved on the server, then the personal page loads
        pageSends(page, "true");
        // Success is reached when the WebView has loaded the card's nexturl extra.
        assertTrue(driver.waitFor(() -> intent.getStringExtra("nexturl").equals(web.getLastLoadedUrl()), 10000));
        StandInServer.Host host = driver.server.host(HomeFragmentTest.MOBILE);
        assertEquals("true", host.saved.get("iagree"));
        assertEquals("true", context.getSharedPreferences("settings", 0).getString("iagree", ""));
        assertEquals("personal", page.dataType);

        JSONObject form = new JSONObject().put("name", "Asha Rao").put("email", "asha@example.com");
        pageSends(page, form.toString());
        assertTrue(driver.waitFor(() -> AppDriver.texts(page).contains("Personal details saved"), 10000));
        assertEquals("asha@example.com", new JSONObject(host.saved.get("personal")).getString("email"));
        // The second savedata.php request, after the iagree one, is the form with type personal.
        assertTrue(driver.server.requestsTo("savedata.php").get(1).contains("type=personal"));

        // next time the page opens straight away and its init gets the saved form
        page.finish();
        // A new open goes straight to the personal page, so dataType is personal at once.
        WebViewActivity second = (WebViewActivity) driver.open(tapCard(main));
        assertEquals("personal", second.dataType);
        shadowOf(second.webView).getWebViewClient().onPageFinished(second.webView, "");
        // JSONObject.quote turns the saved form into a quoted, escaped string, the argument init
        // must receive.
        assertEquals("javascript:init(" + JSONObject.quote(form.toString()) + ")", shadowOf(second.webView).getLastLoadedUrl());

        // the up arrow closes it, and so does the page itself failing
        shadowOf(second).clickMenuItem(android.R.id.home);
        assertTrue(second.isFinishing());
        WebViewActivity third = (WebViewActivity) driver.open(tapCard(main));
        // A failure of the main frame closes the page, unlike the image failure above.
        loadFails(third, "https://app-server.example/", true);
        assertTrue(third.isFinishing());
    }

    @Test
    public void refusingTheAgreementClosesThePage() throws Exception {
        AppDriver driver = new AppDriver();
        Intent intent = tapCard(HomeFragmentTest.signedIn(driver));
        WebViewActivity page = (WebViewActivity) driver.open(intent);
        // Sending false saves the refusal, shows a toast and closes the page.
        pageSends(page, "false");
        assertTrue(driver.waitFor(page::isFinishing, 10000));
        assertEquals("Your response saved !", ShadowToast.getTextOfLatestToast());
        assertEquals("false", driver.server.host(HomeFragmentTest.MOBILE).saved.get("iagree"));
    }

    @Test
    public void inlineHtmlLoadsAsItIsAndWithoutASessionSignInOpens() throws Exception {
        AppDriver driver = new AppDriver();
        HomeFragmentTest.signedIn(driver);
        String html = "<html><body>Gate pass #4, 100% checked</body></html>";
        // An empty url with a data extra makes the activity load that HTML directly.
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", "").putExtra("data", html);
        WebViewActivity page = (WebViewActivity) driver.open(intent);
        // base64, so the WebView reads no # or % in it as part of a URL
        ShadowWebView.LoadData load = shadowOf(page.webView).getLastLoadData();
        assertEquals("base64", load.encoding);
        assertEquals(html, new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8));

        // With hasNetwork false on the shared AppUtils singleton, the page closes at once and
        // starts SignupActivity with REG_TYPE login.
        AppUtils.getInstance().hasNetwork = false;
        WebViewActivity closed = (WebViewActivity) driver.open(intent);
        assertTrue(closed.isFinishing());
        Intent signIn = shadowOf(closed).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("login", signIn.getStringExtra("REG_TYPE"));
    }
}
