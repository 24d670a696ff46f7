package com.talvolin.completeviewnvr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.talvolin.completeviewnvr.activities.SplashActivity;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        return follow(splash, 20000);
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
     * Stops the stand-in, as when the NVR goes down; the next server() starts it again.
     */
    public static void stopServer() {
        if (server != null) {
            server.stop();
            System.getProperties().remove("nvr.server");
            server = null;
        }
    }
}
