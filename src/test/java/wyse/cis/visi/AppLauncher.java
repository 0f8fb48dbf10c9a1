/*
 * Opens the app's launcher activity through AppDriver and, for up to four screens it reaches in
 * turn, saves a screenshot and prints the screen's visible texts. An optional launch.host property
 * first stores a signed-up host.
 */
package wyse.cis.visi;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.ui.AppUtils;
import standin.server.StandInServer;

/**
 * The app's start (not a test; the README's start command runs it): starts the stand-in server and opens the
 * launcher activity the way Android does, lets the app route, and for each screen it reaches saves
 * target/screens/<n>-<Activity>.png and prints the screen's visible texts.
 * -Dlaunch.host=<mobile> first stores a signed-up host (on the server and in the app's database).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        String mobile = System.getProperty("launch.host", "");
        // Without the property, no host is stored on either side.
        if (!mobile.isEmpty()) {
            StandInServer.Host host = new StandInServer.Host();
            host.mobile = mobile;
            host.name = "Host " + mobile;
            host.pin = "1234";
            host.key = "k" + mobile;
            driver.server.hosts.put(mobile, host);
            // The same mobile and pin go into the server's hosts and the app's database, so both
            // sides agree on the host.
            AppUtils.getInstance().getDatabase(RuntimeEnvironment.getApplication()).insertUser(host.name, "", mobile,
                    "", "", "", host.pin, String.valueOf(System.currentTimeMillis()), "", "", "", "", "", "", "");
        }
        Activity screen = driver.launch();
        for (int n = 1; screen != null && n <= 4; n++) {
            // The condition never holds, so this only turns the looper for 1.5 s to let the screen
            // settle before it is captured.
            driver.waitFor(() -> false, 1500);
            String name = n + "-" + screen.getClass().getSimpleName();
            System.out.println("== " + name + ": " + AppDriver.screenshot(screen, name));
            for (String text : AppDriver.texts(screen)) {
                System.out.println("   " + text);
            }
            // follow returns null when no app activity starts within 3 s, which ends the walk
            // early.
            screen = driver.follow(3000);
        }
    }
}
