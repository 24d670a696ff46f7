/*
 * Robolectric tests of the live camera grid against a local NvrServer. They cover streaming with
 * request parameters taken from the settings, snapshots, a tap that opens the single camera
 * screen, and the long-press menu and its actions on the server's cameras. They also cover
 * switching layouts by swipe, spinner and orientation, cells whose server is down or later
 * returns, and a grid with no servers. The static helpers stand in for pausing and resuming the
 * screen, for taps, long presses and swipes built from raw touch events, and for reading or
 * choosing long-press menu options. Each test starts from a reset process with the server running.
 */
package com.talvolin.completeviewnvr.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talvolin.completeviewnvr.TestApp;
import com.talvolin.completeviewnvr.activities.AddCameraSelectServerActivity;
import com.talvolin.completeviewnvr.activities.SearchSelectServerActivity;
import com.talvolin.completeviewnvr.activities.SearchSelectStartDateActivity;
import com.talvolin.completeviewnvr.activities.SettingsActivity;
import com.talvolin.completeviewnvr.activities.ViewCameraActivity;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nvr.NvrServer;

/**
 * The live camera grid, from the launcher against the stand-in: cells streaming, layouts,
 * the long-press menu and cells whose server is down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridJobTest {
    /**
     * Menu options every streaming cell offers in this order; a cell whose server is down offers
     * only the first.
     */
    static final List<String> BASIC = Arrays.asList("Remove Camera", "Search Recordings", "Take Snapshot", "Send Snapshot");

    @Before
    public void setUp() throws Exception {
        TestApp.resetProcess();
        TestApp.server();
    }

    @Test
    public void gridStreamsItsCamerasAndTheUserWorksWithThem() throws Exception {
        Activity grid = TestApp.launch();
        CameraGrid cells = grid.findViewById(R.id.cameraGrid);
        TouchViewMobile app = (TouchViewMobile) grid.getApplication();
        // The frame rate and quality come from the settings (here as the settings screen saves them).
        app.settings.setCameraFrameRate(5);
        // The grid is then paused and resumed so that it restarts its streams with the new
        // settings.
        app.settings.setCameraQuality(70);
        away(grid);
        back(grid);
        NvrServer nvr = TestApp.server();
        // Waits up to 30 s for camera 3's stream request carrying the saved fps and quality with a
        // 160x235 size.
        TestApp.waitUntil(() -> requested(nvr, "/cameras/3/media?accept=image/jpeg&width=160&height=235&fps=5&quality=70"), 30000);
        waitForFrames(cells, 4);
        List<String> names = Arrays.asList("Lobby PTZ", "Parking Lot", "Loading Dock", "Back Office");
        for (int i = 0; i < 4; i++) {
            MJPEGSecurityMediaView view = (MJPEGSecurityMediaView) cells.getChildAt(i);
            assertEquals(names.get(i), view.getName());
            // Each decoded frame is 160 wide, the width asked for.
            assertEquals(160, view.m_lastFrame.getWidth());
        }

        // choose long-presses cell 2, finds the option by text and clicks it.
        choose(cells, 2, "Take Snapshot");
        TestApp.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Snapshot saved to: "), 10000);
        // Exactly one file ends up in the storage directory, and it is a JPEG.
        File[] saved = new File(TouchViewMobile.getStorageDirectory()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // The saved image is 640 wide, not the 160-wide frame of the stream.
        assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // A 50 ms press is a tap: it opens the single camera screen with gridIndex 1.
        press(cells, 1, 50);
        Intent single = shadowOf(grid).getNextStartedActivity();
        assertEquals(ViewCameraActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(1, single.getIntExtra("gridIndex", -1));
    }

    @Test
    public void longPressOffersWhatTheCameraAllowsAndActsOnTheStandIn() throws Exception {
        Activity grid = TestApp.launch();
        CameraGrid cells = grid.findViewById(R.id.cameraGrid);
        TouchViewMobile app = (TouchViewMobile) grid.getApplication();
        // Camera 3 on the "main" server is the one in cell 2.
        NvrServer.Cam dock = TestApp.server().camera("main", 3);
        waitForFrames(cells, 4);
        List<String> all = new ArrayList<>(BASIC);
        all.addAll(Arrays.asList("Control Light", "Toggle Audio"));
        // Cell 2's camera adds light and audio options to the basic four, while cell 0 offers only
        // those four.
        assertEquals(all, options(cells, 2));
        assertEquals(BASIC, options(cells, 0));

        choose(cells, 2, "Control Light");
        // Item 0 turns the light to 100, and item 1 below turns it back to 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestApp.waitUntil(() -> dock.light() == 100, 10000);
        choose(cells, 2, "Control Light");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestApp.waitUntil(() -> dock.light() == 0, 10000);

        choose(cells, 2, "Send Snapshot");
        // The share starts after the snapshot is saved, so the test waits; the started intent
        // wraps the ACTION_SEND intent in EXTRA_INTENT.
        TestApp.waitUntil(() -> shadowOf(grid).peekNextStartedActivity() != null, 10000);
        Intent send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

        choose(cells, 2, "Search Recordings");
        // Search opens the start-date screen for camera 3.
        Intent search = shadowOf(grid).getNextStartedActivity();
        assertEquals(SearchSelectStartDateActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(3, search.getIntExtra("cameraId", 0));

        // Audio plays in one view at a time: the server reports the lobby camera with audio too.
        CVServer demo = app.servers.values().iterator().next();
        // Replaces the map entry for camera 1 with one holding both the live and audio permission
        // bits.
        demo.getCameras().put(1, new Camera(demo, 1, "Lobby PTZ", "online", false, true, false, false, "mjpeg",
                Camera.PERMISSION_LIVE | Camera.PERMISSION_AUDIO));
        BaseSecurityMediaView lobby = (BaseSecurityMediaView) cells.getChildAt(0);
        BaseSecurityMediaView dockView = (BaseSecurityMediaView) cells.getChildAt(2);
        choose(cells, 2, "Toggle Audio");
        assertTrue(dockView.getAudioIsStreaming());
        // Turning audio on in cell 0 turns it off in cell 2.
        choose(cells, 0, "Toggle Audio");
        assertTrue(lobby.getAudioIsStreaming());
        assertFalse(dockView.getAudioIsStreaming());
        choose(cells, 0, "Toggle Audio");
        assertFalse(lobby.getAudioIsStreaming());

        // A camera reported with light and audio but only the live permission is denied the rest.
        demo.getCameras().put(4, new Camera(demo, 4, "Back Office", "online", false, true, true, false, "mjpeg",
                Camera.PERMISSION_LIVE));
        // subList(1, 6) is the five options after Remove Camera; toasts are reset each round so a
        // stale denial can't pass the check.
        for (String option : all.subList(1, 6)) {
            ShadowToast.reset();
            choose(cells, 3, option);
            assertEquals(option, "Permission denied.", ShadowToast.getTextOfLatestToast());
        }

        // Negative leaves the streaming view in place.
        choose(cells, 3, "Remove Camera");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to remove this camera?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(cells.getChildAt(3) instanceof MJPEGSecurityMediaView);
        choose(cells, 3, "Remove Camera");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button and an idle, cell 3 shows a placeholder, its saved slot is
        // null, and cell 1 still holds camera 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cells.getChildAt(3) instanceof CameraSnapshotView);
        assertNull(CustomLayoutDataSource.getInstance().getLayoutByLayoutId(app.currentLayout.getLayoutId(), true).cameraPositions[3]);
        assertEquals(2, CustomLayoutDataSource.getInstance().getLayoutByLayoutId(app.currentLayout.getLayoutId(), true).cameraPositions[1].getCameraId());
    }

    @Test
    public void layoutsSwitchFromTheToolbarAndSwipesAndTurnWithTheScreen() throws Exception {
        Activity grid = TestApp.launch();
        CameraGrid cells = grid.findViewById(R.id.cameraGrid);
        TouchViewMobile app = (TouchViewMobile) grid.getApplication();
        long demoLayout = app.currentLayout.getLayoutId();
        // A second layout, one row of two, with the parking lot camera in its first cell.
        CustomLayout pair = new CustomLayout("Pair", 1, 2);
        // Sixteen slots, with only the first filled: camera 2 on the server of the current
        // layout's cell 1.
        pair.cameraPositions = new CameraInfo[16];
        pair.cameraPositions[0] = new CameraInfo(-1, app.currentLayout.cameraPositions[1].getServerId(), -1, 2, null, null);
        CustomLayoutDataSource.getInstance().addLayout(pair);
        // Pausing and resuming reloads the layouts, so the spinner lists both.
        away(grid);
        back(grid);
        Spinner spinner = grid.findViewById(R.id.spinner_nav);
        assertEquals(2, spinner.getCount());
        BaseSecurityMediaView dock = (BaseSecurityMediaView) cells.getChildAt(2);
        // Audio is turned on so the switch can be shown to stop it.
        choose(cells, 2, "Toggle Audio");
        assertTrue(dock.getAudioIsStreaming());

        // A leftward swipe moves to the next layout, and it is saved as current in the settings.
        fling(cells, -200);
        assertEquals(pair.getLayoutId(), app.currentLayout.getLayoutId());
        assertEquals(pair.getLayoutId(), app.settings.getCurrentLayoutId());
        // Portrait keeps the longer side down: two rows of one.
        assertEquals(Arrays.asList(2, 1, 2), Arrays.asList(cells.getNumRows(), cells.getNumColumns(), cells.getChildCount()));
        // The views of the layout left behind stop, sound included.
        assertFalse(dock.m_videoIsStreaming);
        assertFalse(dock.getAudioIsStreaming());
        waitForFrames(cells, 1);
        assertEquals("Parking Lot", ((BaseSecurityMediaView) cells.getChildAt(0)).getName());
        assertEquals("No Camera", ((CameraSnapshotView) cells.getChildAt(1)).getCameraName());

        // A rightward swipe returns to the first layout, again 2x2 with four cells.
        fling(cells, 200);
        assertEquals(demoLayout, app.currentLayout.getLayoutId());
        assertEquals(Arrays.asList(2, 2, 4), Arrays.asList(cells.getNumRows(), cells.getNumColumns(), cells.getChildCount()));
        // Choosing spinner entry 1 selects the pair layout too.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pair.getLayoutId(), app.currentLayout.getLayoutId());

        // Turned to landscape, the screen is built again and keeps the longer side across.
        away(grid);
        // The landscape qualifier is set while paused, and a new screen is then started from the
        // same intent.
        RuntimeEnvironment.setQualifiers("+land");
        grid = TestApp.start(grid.getIntent());
        cells = grid.findViewById(R.id.cameraGrid);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(cells.getNumRows(), cells.getNumColumns()));
        waitForFrames(cells, 1);

        // Each menu item must start its screen, in this order.
        Class<?>[] screens = {AddCameraSelectServerActivity.class, SearchSelectServerActivity.class, SettingsActivity.class};
        int[] items = {R.id.add_camera, R.id.search, R.id.settings};
        for (int i = 0; i < 3; i++) {
            shadowOf(grid).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cellsOfADownServerShowConnectingUntilItComesBack() throws Exception {
        // The first launch runs with the server up; the server is then stopped and the process
        // reset so the next launch finds it unreachable.
        away(TestApp.launch());
        TestApp.stopServer();
        TestApp.resetProcess();
        Activity grid = TestApp.launch();
        CameraGrid cells = grid.findViewById(R.id.cameraGrid);
        for (int i = 0; i < 4; i++) {
            // All four cells show a placeholder named "Connecting...".
            assertEquals("Connecting...", ((CameraSnapshotView) cells.getChildAt(i)).getCameraName());
        }
        // The cell's menu offers only Remove Camera.
        assertEquals(BASIC.subList(0, 1), options(cells, 0));

        // Restarting the server lets all four cells stream.
        TestApp.server();
        waitForFrames(cells, 4);

        // Going down while streaming: the views say so, and reconnect after the streamer's delay.
        MJPEGSecurityMediaView view = (MJPEGSecurityMediaView) cells.getChildAt(0);
        TestApp.stopServer();
        TestApp.waitUntil(() -> "Connecting...".equals(view.getName()), 10000);
        TestApp.server();
        // Advances the main looper 12 s past the reconnect delay, then waits up to 30 s for the
        // view's name to change.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        TestApp.waitUntil(() -> !"Connecting...".equals(view.getName()), 30000);
    }

    @Test
    public void withoutServersTheGridSaysSo() throws Exception {
        // The server is down before the first launch.
        TestApp.stopServer();
        Activity grid = TestApp.launch();
        // The first run could not add the demo server: that is said first.
        assertEquals(grid.getString(R.string.demo_server_splash_failed), ShadowToast.getTextOfLatestToast());
        CameraGrid cells = grid.findViewById(R.id.cameraGrid);
        // The grid still builds four cells, each a "No Camera" placeholder with an image.
        assertEquals(4, cells.getChildCount());
        assertEquals("No Camera", ((CameraSnapshotView) cells.getChildAt(0)).getCameraName());
        assertNotNull(((CameraSnapshotView) cells.getChildAt(0)).getDrawable());
        away(grid);
        // After resuming, a toast says that no servers are added.
        back(grid);
        assertEquals(grid.getString(R.string.no_servers_added_message), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers, also used by AddCameraJobTest

    /** Another screen comes over the grid. */
    static void away(Activity activity) {
        // Only onPause runs; the activity is neither stopped nor destroyed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    /** The grid shows again. */
    static void back(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Idles so work posted during onResume has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean requested(NvrServer nvr, String part) {
        List<String> log = nvr.requestLog();
        // Holds the log's lock while streaming it, so the scan sees it at one moment relative to
        // other code locking the same list.
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(part));
        }
    }

    /** Waits until the first n cells show views that decoded a frame of their stream. */
    static void waitForFrames(CameraGrid cells, int n) {
        // Checks only the first n cells, so n of 0 passes at once; the limit is 30 s.
        TestApp.waitUntil(() -> {
            for (int i = 0; i < n; i++) {
                View v = cells.getChildAt(i);
                if (!(v instanceof MJPEGSecurityMediaView) || ((MJPEGSecurityMediaView) v).m_lastFrame == null) {
                    return false;
                }
            }
            return true;
        }, 30000);
    }

    /** A finger on the middle of a cell, held for holdMs; the gesture detector reads raw screen points. */
    static void press(CameraGrid cells, int cell, long holdMs) {
        View v = cells.getChildAt(cell);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Uses the cell's centre in screen coordinates.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // With Robolectric's paused looper, idleFor advances SystemClock, so the UP event is
        // exactly holdMs after DOWN; 50 ms is used for taps and 800 ms for long presses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        cells.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idles 400 ms so work posted by the gesture runs before the caller checks results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A quick horizontal swipe across the grid, dx pixels (negative: to the left). */
    static void fling(CameraGrid cells, float dx) {
        int[] at = new int[2];
        cells.getLocationOnScreen(at);
        // Starts dx/2 before the centre so the swipe is centred: for dx -200 it goes from 100 px
        // right of centre to 100 px left in 40 ms.
        float x = at[0] + cells.getWidth() / 2f - dx / 2, y = at[1] + cells.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a cell and returns the options its menu offers. */
    static List<String> options(CameraGrid cells, int cell) {
        // Reset so the latest dialog is the one this press opens, not an earlier one.
        ShadowAlertDialog.reset();
        press(cells, cell, 800);
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Option labels are the adapter items' toString.
            list.add(items.getItem(i).toString());
        }
        return list;
    }

    static void choose(CameraGrid cells, int cell, String option) {
        // Each call long-presses again and looks the option up by text, so the index follows what
        // the camera currently offers.
        int index = options(cells, cell).indexOf(option);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
