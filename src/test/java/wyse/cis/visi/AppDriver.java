/*
 * Gives each test a fresh app process under Robolectric and helpers to move through it. The
 * constructor clears the app's static singletons, resets the server, recreates the manifest's
 * content providers and only then calls Application.onCreate, so it must run before any activity
 * is opened. open and launch build an activity through setup and record it in current. follow
 * takes the next Intent started by current or by the application and opens it. waitFor advances
 * the main looper in step with wall time while worker threads reply, and texts, cutTexts and
 * screenshot inspect what the window shows.
 */
package wyse.cis.visi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import standin.server.StandInServer;

/**
 * Runs the app under Robolectric as Android would: starts the stand-in server, opens the manifest's launcher
 * activity and follows the activities the app itself starts, with the main looper turning while the app's
 * worker threads (Volley, HTTP) answer.
 */
public final class AppDriver {
    /**
     * One server per driver, public so tests can seed it and inspect its things, images and hosts.
     */
    public final StandInServer server = StandInServer.start();
    /**
     * The last activity opened; follow reads the intents it started.
     */
    public Activity current;

    /**
     * A fresh process: the app's singletons and statics from an earlier test are dropped, the server forgets its
     * state, and the Application fills the new session as it does when Android starts the app.
     */
    public AppDriver() {
        app.core.ui.AppUtils.instance = null;
        app.core.ui.AppUtils.progressDialog = null;
        if (app.core.VolleyManager.instance != null) {
            // an answer still on its way to the old process must not reach this one
            app.core.VolleyManager.instance.getRequestQueue().cancelAll(request -> true);
            // Stopping the old queue after cancelling ends its dispatcher threads, so they do not
            // keep running beside the new process's queue.
            app.core.VolleyManager.instance.getRequestQueue().stop();
        }
        app.core.VolleyManager.instance = null;
        app.core.SocketClient.instance = null;
        app.core.SocketClient.session = null;
        // Connection settings go back to fixed defaults, so a test that changed them cannot carry
        // the change into the next one.
        app.core.AppUtils.host = "app-server.example";
        app.core.AppUtils.scheme = "https";
        app.core.AppUtils.serverIp = "";
        app.core.AppUtils.port = 5004;
        app.core.AppUtils.hostId = null;
        app.core.AppUtils.allowed = false;
        app.core.AppUtils.enabled = false;
        app.core.AppUtils.visitType = 0;
        app.core.VolleyManager.appContext = null;
        CallerActivity.customMessages = null;
        app.schedule.ui.HomeFragment.instance = null;
        app.schedule.ui.VisitorFragment.instance = null;
        app.schedule.ui.ScheduleFragment.instance = null;
        app.schedule.ui.NotificationFragment.instance = null;
        app.schedule.ui.CommunityFragment.instance = null;
        // Cleared after the statics and before onCreate, so the new session never sees records
        // from the previous test.
        server.reset();
        try {
            // material keeps its snackbar queue in a static: one left showing by an earlier test holds back the rest
            java.lang.reflect.Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            queue.setAccessible(true);
            // Nulling the static drops the old manager together with whatever queue it held.
            queue.set(null, null);
            // nor an image still on its way to an old screen: Picasso's requests are cancelled and a new one starts
            java.lang.reflect.Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            Picasso picasso = (Picasso) singleton.get(null);
            if (picasso != null) {
                java.lang.reflect.Field actions = Picasso.class.getDeclaredField("targetToAction");
                actions.setAccessible(true);
                // The keys are copied first because cancelling removes entries from the same map
                // while it is being walked. Each key is either a Target or an ImageView, which
                // picks the cancelRequest overload.
                for (Object target : new ArrayList<>(((java.util.Map<?, ?>) actions.get(picasso)).keySet())) {
                    if (target instanceof Target) {
                        picasso.cancelRequest((Target) target);
                    } else {
                        picasso.cancelRequest((android.widget.ImageView) target);
                    }
                }
                // With the singleton cleared, the next Picasso use builds a new instance bound to
                // the new Application.
                singleton.set(null, null);
            }
            // Android creates the manifest's content providers (PicassoProvider, FileProvider) at process start
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            for (android.content.pm.ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(pkg, android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                // Each provider class is loaded by its manifest name and created with its own
                // ProviderInfo, so its authority matches the one the app resolves.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            // Any reflection or package lookup failure aborts the driver, because a half-reset
            // process would let state leak between tests.
            throw new IllegalStateException(e);
        }
        // Runs last so the Application fills its session from cleared statics, a reset server and
        // fresh providers.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The manifest's MAIN/LAUNCHER activity, started through the package manager's launch intent. */
    public Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws Exception {
        // The intent must name a component; the activity class is loaded from it.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible, and the
        // idle then drains what those steps posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        idle();
        return current;
    }

    /** Turns the main looper until the condition holds or the time runs out; gives the condition's last value. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        // Trace: if 60 ms passed since the last turn, the inner loop idles for 25, 25 and then 10
        // ms, checking the condition after each step. The 10 ms step is under 25, so last jumps to
        // now and the loop ends. With no time passed, a single 0 ms step still runs the tasks that
        // are due and checks once.
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (true) {
            // the app's clock moves by the real time that passed, so its delayed posts come due on a slow machine too;
            // 25 ms at a time with a look after each, so a state the app holds a while (a snackbar) is seen after a stall
            long now = System.currentTimeMillis();
            do {
                long step = Math.max(0, Math.min(now - last, 25));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                // A full 25 ms step advances last by exactly 25, so the remaining time is covered
                // by further steps instead of being lost.
                last = step < 25 ? now : last + step;
                if (condition.getAsBoolean()) {
                    return true;
                }
            } while (last < now);
            // The deadline is checked only after a pass has caught up with wall time, so the
            // condition sees at least one turn even when millis is 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it, and the wait ends
                // as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts (from any activity or the application) and opens it. */
    public Activity follow(long millis) throws Exception {
        // A one-slot array lets the lambda hand the found intent back out.
        final Intent[] next = new Intent[1];
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> {
            // The current activity's started intents are checked before the application's.
            // getNextStartedActivity consumes each intent, so one without a component is dropped
            // and polling moves on.
            Intent fromActivity = current == null ? null : shadowOf(current).getNextStartedActivity();
            next[0] = fromActivity != null ? fromActivity : app.getNextStartedActivity();
            // a system screen (permission request, dialer, browser) is not one of the app's activities
            return next[0] != null && next[0].getComponent() != null;
        }, millis);
        if (next[0] == null) {
            // Nothing was started within the time.
            return null;
        }
        return open(next[0]);
    }

    /** The texts of every shown TextView (buttons included) on the activity's window. */
    public static List<String> texts(Activity activity) {
        // The texts come in depth-first order of the window's view tree.
        List<String> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // A view that is not shown prunes its whole subtree, since none of its children are shown
        // either.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * The shown texts under the view that do not read in full: not laid out, cut short, broken inside a word, not
     * wholly inside the view, or under one of the covering views (a text inside a cover is not under it).
     */
    public static List<String> cutTexts(View view, View... covers) {
        List<String> cut = new ArrayList<>();
        // The root must be a ViewGroup; boxes are measured in its coordinates.
        collectCut((ViewGroup) view, view, covers, cut);
        return cut;
    }

    private static void collectCut(ViewGroup root, View view, View[] covers, List<String> cut) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            // A null layout means the text was never laid out, and it counts as cut.
            Layout layout = text.getLayout();
            Rect box = place(root, text);
            // The box must lie inside the root, and the line count may not exceed the word count.
            // For example, a two-word text laid out on three lines must break inside a word, so it
            // is reported.
            boolean full = layout != null && new Rect(0, 0, root.getWidth(), root.getHeight()).contains(box)
                    && layout.getLineCount() <= text.getText().toString().trim().split("\\s+").length;
            for (int i = 0; full && i < layout.getLineCount(); i++) {
                // Every line must have no ellipsis and must be no wider than the layout.
                full = layout.getEllipsisCount(i) == 0 && layout.getLineMax(i) <= layout.getWidth();
            }
            for (View cover : covers) {
                boolean inside = false;
                // Climbs the text's parents to see whether it sits inside this cover. Only a cover
                // that does not contain the text and overlaps its box marks it cut.
                for (ViewParent p = text.getParent(); p != null && !inside; p = p.getParent()) {
                    inside = p == cover;
                }
                full = full && (inside || !Rect.intersects(box, place(root, cover)));
            }
            if (!full) {
                cut.add(text.getText().toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCut(root, ((ViewGroup) view).getChildAt(i), covers, cut);
            }
        }
    }

    private static Rect place(ViewGroup root, View view) {
        // The view's own bounds, offset into the root's coordinates.
        Rect box = new Rect(0, 0, view.getWidth(), view.getHeight());
        root.offsetDescendantRectToMyCoords(view, box);
        return box;
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that has never been laid out gets 480×800 and is measured and laid out exactly
        // at that size, so draw has real dimensions.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target/screens when it is
        // missing.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
