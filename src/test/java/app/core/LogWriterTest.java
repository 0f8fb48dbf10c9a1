/*
 * Tests LogWriter against the driver's server. Each new LogWriter appends its text, a comma and a
 * timestamp to the log file in the app's vpic directory. An upload posts a device line followed by
 * the file's lines and deletes the file only when the server took them. Uploads start on a
 * SEND_LOG_REQUEST line or once the file passes three whole kilobytes, and nothing happens without
 * the write-storage permission.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import wyse.cis.visi.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final File log = new File(context.getDir("vpic", Context.MODE_PRIVATE), "log");

    private AppDriver withStoragePermission() {
        AppDriver driver = new AppDriver();
        // Each test starts with no lines left from an earlier one.
        log.delete();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return driver;
    }

    /** Waits until no upload thread that LogWriter started is still running: then nothing more can be sent. */
    private static boolean uploadsEnded(AppDriver driver) {
        // Uploads run on Thread subclasses nested in LogWriter, so their class names start with
        // LogWriter$. Once none is alive, no upload can still change the file or the server's
        // logs.
        return driver.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(LogWriter.class.getName() + "$")), 10000);
    }

    private List<String> uploaded(AppDriver driver) {
        // The first batch the server recorded; each test here expects at most one successful
        // upload.
        return driver.server.logs.values().iterator().next();
    }

    @Test
    public void linesPileUpUntilALogRequestPostsThemAndTheAcceptedFileIsDeleted() throws Exception {
        AppDriver driver = withStoragePermission();
        new LogWriter("MessageService,socket closed", context);
        new LogWriter("CallerActivity,no face", context);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).matches("MessageService,socket closed,\\d+"));
        assertTrue(driver.server.logs.isEmpty());

        new LogWriter("SEND_LOG_REQUEST", context);
        assertTrue(driver.waitFor(() -> !log.exists(), 10000));
        // Four lines: the device line, the two earlier lines, and the SEND_LOG_REQUEST line, which
        // is itself written to the file before the upload.
        List<String> sent = uploaded(driver);
        // the device line first (base64 of android id, build, maker, model, sdk, time), then the file's lines
        assertEquals(4, sent.size());
        assertTrue(new String(android.util.Base64.decode(sent.get(0), 0)).contains(",2.2.1-release-22154,"));
        assertEquals(lines.get(1), sent.get(2));
        assertTrue(sent.get(3).startsWith("SEND_LOG_REQUEST,"));
    }

    @Test
    public void aFileOverThreeKilobytesUploadsByItselfAndAFailedUploadKeepsIt() throws Exception {
        AppDriver driver = withStoragePermission();
        // Each line is 990 x's, a digit, a comma and a 13-digit time, about 1,006 bytes with its
        // newline. Four lines come to about 4,024 bytes, which divided by 1,024 is still 3; the
        // fifth pushes it to 4 and starts an upload.
        String line = new String(new char[990]).replace('\0', 'x');
        for (int i = 0; i < 4; i++) {
            new LogWriter(line + i, context);
        }
        // 3.9 KB: still whole 3 KB, nothing sent
        assertTrue(uploadsEnded(driver));
        assertTrue(driver.server.logs.isEmpty());
        assertTrue(log.exists());

        // the server cannot be reached: the upload is dropped and the lines wait for the next one
        AppUtils.host = "unknown-host.invalid";
        new LogWriter(line + "4", context);
        assertTrue(uploadsEnded(driver));
        assertTrue(driver.server.logs.isEmpty());
        // All five lines are kept after the failed upload, so the next upload carries them.
        assertEquals(5, Files.readAllLines(log.toPath()).size());

        AppUtils.host = "app-server.example";
        new LogWriter(line + "5", context);
        assertTrue(driver.waitFor(() -> !log.exists(), 10000));
        // Seven lines: the device line plus all six written lines, including the five that waited.
        assertEquals(7, uploaded(driver).size());
    }

    @Test
    public void withoutTheStoragePermissionNothingIsWrittenOrSent() throws Exception {
        AppDriver driver = new AppDriver();
        log.delete();
        shadowOf(context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even an explicit upload request neither writes a line nor sends anything without the
        // permission.
        new LogWriter("SEND_LOG_REQUEST", context);
        assertTrue(uploadsEnded(driver));
        assertFalse(log.exists());
        assertTrue(driver.server.logs.isEmpty());
    }
}
