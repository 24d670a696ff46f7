/*
 * Robolectric tests of the single camera screen, together with public static helpers for driving
 * it. tapCell and openCell go from a grid cell to a screen that is streaming. swipe, pinch, press
 * and option drive the screen with synthetic touches. idle advances the main looper, so gesture
 * timeouts run and started activities are recorded. log filters the server's request log to check
 * what each action sent. Each test starts from TestApp.resetProcess and keeps the server in nvr.
 */
package com.talvolin.completeviewnvr.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.talvolin.completeviewnvr.TestApp;
import com.talvolin.completeviewnvr.activities.SearchSelectStartDateActivity;
import com.talvolin.completeviewnvr.activities.ViewCameraActivity;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nvr.NvrServer;

/**
 * The single camera screen, reached by a tap on a grid cell: its stream, gestures, menu, PTZ
 * pad and long-press options against the stand-in's demo cameras (1 optical PTZ, 2 digital PTZ,
 * 3 audio and light, 4 plain).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleCameraJobTest {
    /**
     * Server from TestApp.server(); the tests read its cameras, its digital PTZ views and its
     * request log.
     */
    private NvrServer nvr;

    @Before
    public void setUp() throws Exception {
        TestApp.resetProcess();
        nvr = TestApp.server();
    }

    /** Taps cell i of the grid and returns the intent of the single camera screen it starts. */
    public static Intent tapCell(Activity grid, int i) {
        View cell = ((CameraGrid) grid.findViewById(R.id.cameraGrid)).getChildAt(i);
        TestApp.touch(cell, MotionEvent.ACTION_DOWN, 0);
        TestApp.touch(cell, MotionEvent.ACTION_UP, 0);
        // 400 ms of looper time lets the tap finish and the start of the single camera screen be
        // recorded.
        idle(400);
        // Robolectric only records the intent and does not launch it; openCell is what starts it.
        return shadowOf(grid).getNextStartedActivity();
    }

    static ViewCameraActivity openCell(Activity grid, int i) {
        return streaming((ViewCameraActivity) TestApp.start(tapCell(grid, i)));
    }

    /** Waits for the screen's first frame and its stream's connection id. */
    public static ViewCameraActivity streaming(ViewCameraActivity single) {
        BaseSecurityMediaView view = view(single);
        // Both a decoded frame and a positive connection id are needed, because PTZ requests carry
        // that id.
        TestApp.waitUntil(() -> view.m_lastFrame != null && view.getConnectionId() > 0, 10000);
        return single;
    }

    public static BaseSecurityMediaView view(Activity single) {
        return single.findViewById(R.id.singleMotionView);
    }

    public static List<String> log(NvrServer nvr, String part) {
        List<String> out = new ArrayList<>();
        // The lock is held while iterating, and matches are copied out so callers can count them
        // afterwards.
        synchronized (nvr.requestLog()) {
            for (String line : nvr.requestLog()) if (line.contains(part)) out.add(line);
        }
        return out;
    }

    public static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void swipe(Activity single, float dx) {
        View view = view(single);
        // The touch offsets go 0, dx/2, dx, 20 ms apart, so a dx of -150 drags left; the final 400
        // ms lets any resulting activity be recorded.
        TestApp.touch(view, MotionEvent.ACTION_DOWN, 0);
        idle(20);
        TestApp.touch(view, MotionEvent.ACTION_MOVE, dx / 2);
        idle(20);
        TestApp.touch(view, MotionEvent.ACTION_UP, dx);
        idle(400);
    }

    /** Two fingers about the window's centre, half apart either side (one finger on DOWN/UP). */
    static void pinch(Activity single, int action, float half) {
        View root = single.getWindow().getDecorView();
        // DOWN and UP carry only the first finger, while MOVE and the second-pointer down and up
        // carry both.
        int n = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // For example, a half of 100 on a 480-pixel-wide window puts the fingers at x 140 and
            // 340.
            coords[i].x = root.getWidth() / 2f + (i == 0 ? -half : half);
            coords[i].y = root.getHeight() / 2f;
            coords[i].pressure = coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Built with x and y precision 1, and zero for meta state, buttons, device, edge flags,
        // source and flags.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(20);
    }

    static void press(Activity single, int button, boolean down) {
        // A button pressed down stays down until a matching call with down false sends the up.
        TestApp.touch(single.findViewById(button), down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0);
    }

    @Test
    public void ptzArrowMovesTheCameraUntilReleased() throws Exception {
        // Cell 0 shows camera 1, the optical PTZ camera.
        ViewCameraActivity single = openCell(TestApp.launch(), 0);
        int conn = view(single).getConnectionId();
        assertTrue(TestApp.optionsMenu(single).findItem(R.id.ptz).isEnabled());
        shadowOf(single).clickMenuItem(R.id.ptz);
        idle(100);

        double pan = nvr.camera("main", 1).ptz()[0];
        press(single, R.id.ptzPanLeftButton, true);
        // The pan must fall by more than 1 while the arrow is held.
        TestApp.waitUntil(() -> nvr.camera("main", 1).ptz()[0] < pan - 1, 5000);
        press(single, R.id.ptzPanLeftButton, false);
        TestApp.waitUntil(() -> !log(nvr, "/cameras/1/position?x=-0&dptz_id=" + conn + "&method=put").isEmpty(), 5000);
        // Holding the arrow must have sent exactly one move request, and releasing it sends x=-0.
        assertEquals(1, log(nvr, "/cameras/1/position?x=-100&dptz_id=" + conn + "&method=put").size());
        Thread.sleep(200);
        // Two readings 300 ms apart must match, so the camera stopped after the release.
        double stopped = nvr.camera("main", 1).ptz()[0];
        Thread.sleep(300);
        assertEquals(stopped, nvr.camera("main", 1).ptz()[0], 0.001);
    }

    @Test
    public void streamsFullScreenSwipesAlongTheLayoutAndPinchZooms() {
        Activity grid = TestApp.launch();
        View screen = grid.getWindow().getDecorView();
        // A full-screen stream asks for the window's own width and height.
        String full = "/cameras/1/media?accept=image/jpeg&width=" + screen.getWidth() + "&height=" + screen.getHeight();
        int streams = log(nvr, full).size();
        ViewCameraActivity single = openCell(grid, 0);
        // Opening the cell must add exactly one such stream request.
        assertEquals(streams + 1, log(nvr, full).size());

        swipe(single, 150); // the first camera has no previous one
        assertNull(shadowOf(single).getNextStartedActivity());
        swipe(single, -150);
        // Swiping left opens the next camera and finishes the current screen.
        ViewCameraActivity second = streaming((ViewCameraActivity) TestApp.follow(single, 5000));
        assertTrue(single.isFinishing());
        assertEquals(2, view(second).m_camera.getId());
        swipe(second, 150);
        ViewCameraActivity first = streaming((ViewCameraActivity) TestApp.follow(second, 5000));
        assertEquals(1, view(first).m_camera.getId());

        // The fingers spread from 100 to 150 px on either side of the centre, a ratio of 1.5, and
        // the scale must end above 1.2.
        pinch(first, MotionEvent.ACTION_DOWN, 100);
        pinch(first, MotionEvent.ACTION_POINTER_2_DOWN, 100);
        for (int half = 115; half <= 150; half += 5) pinch(first, MotionEvent.ACTION_MOVE, half);
        pinch(first, MotionEvent.ACTION_POINTER_2_UP, 150);
        pinch(first, MotionEvent.ACTION_UP, 150);
        assertTrue(view(first).getScaleFactor() > 1.2f);
        swipe(first, -150); // zoomed in, a swipe pans the picture
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void menuFitsTheCameraAndDigitalPtzMovesOnlyThisView() {
        Activity grid = TestApp.launch();
        // Cell 1 shows camera 2, which has digital PTZ.
        ViewCameraActivity digital = openCell(grid, 1);
        int conn = view(digital).getConnectionId();
        // The camera's own PTZ and this view's zoom are read before zooming, to compare against
        // afterwards.
        double[] camera = nvr.camera("main", 2).ptz();
        double zoom = nvr.dptzView(conn)[2];
        ((TouchViewMobile) digital.getApplication()).settings.setPTZSpeed(500); // as the settings store it
        shadowOf(digital).clickMenuItem(R.id.ptz);
        idle(100);
        press(digital, R.id.ptzZoomInButton, true);
        // Holding zoom in must raise the zoom of this connection's view.
        TestApp.waitUntil(() -> nvr.dptzView(conn)[2] > zoom + 0.05, 5000);
        press(digital, R.id.ptzZoomInButton, false);
        TestApp.waitUntil(() -> !log(nvr, "/cameras/2/position?z=+0&dptz_id=" + conn).isEmpty(), 5000);
        // The zoom request carries the stored speed as z=+500.
        assertEquals(1, log(nvr, "/cameras/2/position?z=+500&dptz_id=" + conn + "&method=put").size());
        // The camera's own zoom stays unchanged, so only this view moved.
        assertEquals(camera[2], nvr.camera("main", 2).ptz()[2], 0.001);
        digital.finish();

        // Cell 3 shows camera 4, which has no PTZ.
        ViewCameraActivity plain = openCell(grid, 3);
        Menu menu = TestApp.optionsMenu(plain);
        assertFalse(menu.findItem(R.id.ptz).isEnabled());
        assertFalse(menu.findItem(R.id.ptzPresets).isEnabled());
        assertTrue(menu.findItem(R.id.search).isEnabled());
        shadowOf(plain).clickMenuItem(R.id.search);
        // Search is started for a result and must carry this camera's id.
        Intent search = shadowOf(plain).getNextStartedActivityForResult().intent;
        assertEquals(4, search.getIntExtra("cameraId", -1));
        assertTrue(TestApp.start(search) instanceof SearchSelectStartDateActivity);
    }

    /** Long press on the picture and choice of option i of the camera options. */
    static void option(Activity single, int i) {
        View view = view(single);
        TestApp.touch(view, MotionEvent.ACTION_DOWN, 0);
        // 700 ms is longer than Android's default 500 ms long-press timeout, so the options dialog
        // appears before the up.
        idle(700);
        TestApp.touch(view, MotionEvent.ACTION_UP, 0);
        idle(50);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    @Test
    public void longPressSavesAndSendsSnapshotsSwitchesTheLightAndTheAudio() {
        // Cell 2 shows camera 3, which has audio and a light.
        ViewCameraActivity single = openCell(TestApp.launch(), 2);
        BaseSecurityMediaView view = view(single);

        // Option 0 saves a snapshot and reports the save in a toast.
        option(single, 0);
        TestApp.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Snapshot saved to: "), 10000);
        // Option 1 shares the snapshot through a chooser that wraps a JPEG intent.
        option(single, 1);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the started intent back out.
        TestApp.waitUntil(() -> (next[0] = shadowOf(single).getNextStartedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_CHOOSER, next[0].getAction());
        assertEquals("image/jpeg", ((Intent) next[0].getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Option 2 opens a light dialog in which item 0 sets level 100 and item 1 sets level 0.
        for (int level : new int[]{100, 0}) {
            option(single, 2);
            AlertDialog light = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(light).clickOnItem(level == 100 ? 0 : 1);
            TestApp.waitUntil(() -> nvr.camera("main", 3).light() == level, 5000);
        }

        // Option 3 toggles audio: the first choice turns it on and the second turns it off.
        option(single, 3);
        TestApp.waitUntil(() -> !log(nvr, "/cameras/3/media?accept=audio/basic").isEmpty(), 5000);
        assertTrue(view.getAudioIsStreaming());
        option(single, 3);
        assertFalse(view.getAudioIsStreaming());
    }
}
