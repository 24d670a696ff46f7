package com.talvolin.completeviewnvr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.talvolin.completeviewnvr.activities.SplashActivity;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import nvr.NvrServer;

/**
 * The host's part for the tests: the stand-in NVR, a fresh process state for each test, starting
 * the app from its launcher and following it from screen to screen.
 */
public final class TestApp {
    private static NvrServer server;

    private TestApp() {
    }

    /**
     * The stand-in with its own config on the ports the demo strings name. Robolectric may load
     * these classes again for another sandbox, so the one started there is found through the
     * JVM's properties and stopped first. One started by hand is used as it is (and null
     * returned).
     */
    public static NvrServer server() throws Exception {
        if (server == null) {
            AutoCloseable previous = (AutoCloseable) System.getProperties().remove("nvr.server");
            if (previous != null) {
                previous.close();
            }
            try {
                server = NvrServer.start(NvrServer.loadConfig("stubs/nvr/nvr.properties"));
            } catch (BindException e) {
                return null;
            }
            final NvrServer started = server;
            System.getProperties().put("nvr.server", (AutoCloseable) started::stop);
        }
        return server;
    }

    /**
     * What a new process would start with: the app's static state and singletons cleared.
     */
    public static void resetProcess() throws Exception {
        // The last test's streams end with the stand-in they stream from, as they would with
        // their process; a fresh stand-in takes its place.
        if (server != null) {
            stopServer();
            server();
        }
        if (TouchViewMobile.db != null) {
            TouchViewMobile.db.close();
        }
        TouchViewMobile.db = null;
        TouchViewMobile.streamCookie = null;
        clearStatic(DBManager.class, "sInstance");
        // A device has an id before the application starts; Robolectric's has none, so the host
        // gives it one and hands it over as the application's onCreate would have read it.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TouchViewMobile.deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        // Its storage is mounted too (Robolectric's reads as removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Starts the app as the home screen would and returns the first screen after the splash.
     */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        return follow(splash, 60000);
    }

    /**
     * Waits for the activity to start another one, and starts that one.
     */
    public static Activity follow(Activity from, long timeoutMs) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return start(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screen turns: the activity pauses and saves its state, and is built again from it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        Bundle state = new Bundle();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        return Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state).get();
    }

    /**
     * Runs the main looper until the condition holds, as the app's worker threads post to it.
     */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Draws the activity's window into a PNG file and returns it.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(file);
        return file;
    }

    /**
     * One touch event (a MotionEvent action) at the view's centre moved dx to the right, sent
     * through the view's window as the screen delivers it. Time moves only as the test idles.
     */
    public static void touch(View view, int action, float dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The activity's options menu as the app fills and prepares it; choose an item with
     * shadowOf(activity).clickMenuItem(id) once it is enabled.
     */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The app's application object. */
    public static TouchViewMobile app() {
        return (TouchViewMobile) RuntimeEnvironment.getApplication();
    }

    /** Whether the stand-in logged a request containing part after its first since entries. */
    public static boolean logged(int since, String part) {
        java.util.List<String> log = server.requestLog();
        synchronized (log) {
            return log.subList(since, log.size()).stream().anyMatch(line -> line.contains(part));
        }
    }

    /** The servers and layouts the database holds: "id host:port user", "name RxC: server/child/camera ...". */
    public static String configuration() {
        StringBuilder b = new StringBuilder();
        java.util.List<CVServer> all = new java.util.ArrayList<>(ServerDataSource.getInstance().getAllServers().values());
        all.addAll(ServerDataSource.getInstance().getAllProxyServers().values());
        for (CVServer s : all) b.append(s.getServerId() + " " + s.getHostAddress() + ":" + s.getHostPort() + " " + s.getUsername() + "\n");
        for (CustomLayout l : CustomLayoutDataSource.getInstance().getAllLayouts(true, false)) {
            b.append(l.getName() + " " + l.getNumRows() + "x" + l.getNumCols() + ":");
            for (int i = 0; i < l.getNumRows() * l.getNumCols(); i++) {
                CameraInfo c = l.cameraPositions[i];
                b.append(c == null ? " -" : " " + c.getServerId() + "/" + c.getChildServerId() + "/" + c.getCameraId());
            }
            b.append("\n");
        }
        return b.toString();
    }

    /**
     * Stops the stand-in, as when the NVR goes down; the next server() starts it again.
     */
    public static void stopServer() {
        if (server != null) {
            server.stop();
            System.getProperties().remove("nvr.server");
            server = null;
        }
    }

    /**
     * Opens the settings screen from the grid's menu; the grid is paused, as when a screen
     * covers it.
     */
    public static PreferenceActivity openSettings(Activity grid) {
        shadowOf(grid).clickMenuItem(R.id.settings);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(grid);
        PreferenceActivity settings = (PreferenceActivity) follow(grid, 1000);
        waitUntil(() -> settings.getListView().getAdapter() != null, 1000);
        return settings;
    }
}
