/*
 * Robolectric tests of adding cameras to the live grid. The grid's add-camera menu item opens a
 * server list, and picking a server opens its camera list. Ticking rows and pressing Done leaves
 * the ticked cameras pending in the application's addCameraInfo. Resuming the grid then toasts the
 * first pending camera's name, and each cell press places the next one into that cell until the
 * pending list becomes null. The tests also check the saved layout, row thumbnails, a touch on a
 * cell boundary, a camera the server no longer has, and a second server started from an edited
 * config on port 18081. That server is reached through a proxy, its cameras are filtered, and an
 * unreachable server is reported. The static helpers open, pick, tick, read captions and add
 * servers.
 */
package com.talvolin.completeviewnvr.views;

import static com.talvolin.completeviewnvr.views.GridJobTest.away;
import static com.talvolin.completeviewnvr.views.GridJobTest.back;
import static com.talvolin.completeviewnvr.views.GridJobTest.press;
import static com.talvolin.completeviewnvr.views.GridJobTest.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvolin.completeviewnvr.TestApp;
import com.talvolin.completeviewnvr.activities.AddCameraActivity;
import com.talvolin.completeviewnvr.activities.EditServerActivity;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import nvr.NvrServer;

/**
 * Adding cameras to the grid: a server, its cameras ticked, and a cell tapped for each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCameraJobTest {

    @Before
    public void setUp() throws Exception {
        TestApp.resetProcess();
        TestApp.server();
    }

    @Test
    public void twoTickedCamerasArePlacedSavedAndStreamed() throws Exception {
        Activity grid = TestApp.launch();
        CameraGrid cells = grid.findViewById(R.id.cameraGrid);
        TouchViewMobile app = (TouchViewMobile) grid.getApplication();
        ListActivity servers = openAddCamera(grid);
        // pick checks that position 0 is captioned "Demo NVR" before opening its cameras.
        ListActivity cameras = (ListActivity) pick(servers, 0, "Demo NVR");
        ListView list = cameras.getListView();
        // Captions come from the adapter in list order.
        assertEquals(Arrays.asList("Lobby PTZ", "Parking Lot", "Loading Dock", "Back Office"), captions(list));
        // Each row's thumbnail is fetched for 80x80 through the image loader's downloader (the
        // stand-in keeps its 4:3 frames, so 80x60; the placeholder icon is 48x48).
        TestApp.waitUntil(() -> {
            // Polls for up to 20 s until every row's thumbnail is a decoded bitmap 80 wide.
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView thumb = list.getChildAt(i).findViewById(R.id.itemId);
                if (!(thumb.getDrawable() instanceof BitmapDrawable)
                        || ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() != 80) {
                    return false;
                }
            }
            // The count check comes last because with no rows the loop would pass on an empty
            // list.
            return list.getChildCount() == 4;
        }, 20000);

        // Ticks the third and fourth cameras, Loading Dock and Back Office.
        tick(list, 2);
        tick(list, 3);
        // Done finishes the camera list and leaves the ticked cameras pending.
        cameras.findViewById(R.id.doneButton).performClick();
        assertTrue(cameras.isFinishing());
        // Resuming the server list makes it finish as well.
        back(servers);
        assertTrue(servers.isFinishing());
        // Resuming the grid starts placement and names the first pending camera.
        back(grid);
        assertEquals("Now select a location to add Loading Dock", ShadowToast.getTextOfLatestToast());
        // Each press places the next pending camera into the pressed cell and names the one after
        // it.
        press(cells, 0, 50);
        assertEquals("Now select a location to add Back Office", ShadowToast.getTextOfLatestToast());
        press(cells, 1, 50);
        // Once the last camera is placed, nothing is pending.
        assertNull(app.addCameraInfo);

        // Reads the layout back from the data source rather than from memory.
        CameraInfo[] saved = CustomLayoutDataSource.getInstance().getLayoutByLayoutId(app.currentLayout.getLayoutId(), true).cameraPositions;
        // Cells 0 and 1 now hold cameras 3 and 4, while cells 2 and 3 keep the 3 and 4 they
        // already held.
        assertEquals(Arrays.asList(3, 4, 3, 4), Arrays.asList(saved[0].getCameraId(), saved[1].getCameraId(), saved[2].getCameraId(), saved[3].getCameraId()));
        // Only the first two cells are waited on, the ones just changed.
        waitForFrames(cells, 2);
        assertEquals("Loading Dock", ((BaseSecurityMediaView) cells.getChildAt(0)).getName());
        assertEquals("Back Office", ((BaseSecurityMediaView) cells.getChildAt(1)).getName());
    }

    @Test
    public void aTapBetweenCellsPlacesNothingAndACameraTheServerNoLongerHasIsSkipped() throws Exception {
        Activity grid = TestApp.launch();
        CameraGrid cells = grid.findViewById(R.id.cameraGrid);
        TouchViewMobile app = (TouchViewMobile) grid.getApplication();
        ListActivity servers = openAddCamera(grid);
        // The camera screen's list is reached through the standard list id.
        ListView list = pick(servers, 0, "Demo NVR").findViewById(android.R.id.list);
        tick(list, 2);
        tick(list, 3);
        ((Activity) list.getContext()).findViewById(R.id.doneButton).performClick();
        back(servers);
        back(grid);

        // On the line between the first two cells.
        View second = cells.getChildAt(1);
        // The touch uses cell 1's left edge and sits 10 px below its top, so it lands on the
        // boundary and not inside either cell.
        int[] at = new int[2];
        second.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1] + 10, 0));
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1] + 10, 0));
        // After 400 ms of idling, both cameras are still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, app.addCameraInfo.size());

        // The server's next refresh no longer lists the second camera, nor knows another server.
        app.servers.get(1L).getCameras().remove(4);
        // The camera map of server 1 loses id 4; checkCameraId is asked about server id 9, which
        // no server in the map has, and reports false.
        assertFalse(app.checkCameraId(9L, -1L, 4));
        // The press places camera 3 and skips camera 4, so the pending list is cleared after one
        // placement.
        press(cells, 0, 50);
        assertNull(app.addCameraInfo);
        assertEquals(3, app.currentLayout.cameraPositions[0].getCameraId());
    }

    @Test
    public void serversAreConnectedOnDemandAndOnlyLiveOnlineCamerasAreOffered() throws Exception {
        // The second server reuses the packaged config with its HTTP port set to 18081 and
        // port.https and port.proxy set to -1.
        Properties config = NvrServer.loadConfig("stubs/nvr/nvr.properties");
        config.setProperty("port.http", "18081");
        config.setProperty("port.https", "-1");
        config.setProperty("port.proxy", "-1");
        config.setProperty("nvr.main.name", "Second NVR");
        // It serves eight cameras: 5 offline, 6 with only the recorded permission, 7 with live and
        // quick-track, and 8 renamed Spare.
        config.setProperty("nvr.main.cameras", "1,2,3,4,5,6,7,8");
        config.setProperty("nvr.main.camera.5.state", "offline");
        config.setProperty("nvr.main.camera.6.permissions", "recorded");
        config.setProperty("nvr.main.camera.7.permissions", "live,quickTrackCamera");
        config.setProperty("nvr.main.camera.8.name", "Spare");
        // Stopped in the finally below even when an assertion fails.
        NvrServer second = NvrServer.start(config);
        try {
            Activity grid = TestApp.launch();
            // Adds a proxy server on 18090 as user "proxy", then a plain server on 18081 as
            // "demo".
            addServer(grid, "18090", "proxy", true);
            addServer(grid, "18081", "demo", false);
            // A new start: only the layout's server is connected, the others are tried when picked.
            away(grid);
            // After the grid is paused, the process reset and relaunch make the servers load as on
            // a new start.
            TestApp.resetProcess();
            grid = TestApp.launch();
            ListActivity servers = openAddCamera(grid);
            // The proxy shows its child servers (the user sees their details).
            assertEquals(Arrays.asList("Demo NVR", "Second NVR", "Site 1 NVR", "Warehouse Site"), captions(servers.getListView()));

            // Position 1 is the second server.
            ListActivity cameras = (ListActivity) pick(servers, 1, "Second NVR");
            ListView list = cameras.getListView();
            // Offline, no live permission, quick-track: left out.
            assertEquals(Arrays.asList("Lobby PTZ", "Parking Lot", "Loading Dock", "Back Office", "Spare"), captions(list));
            // No more cameras than the layout has cells; and Cancel adds nothing.
            for (int i = 0; i < 5; i++) {
                // The fifth tick is refused with a toast, so only four rows stay checked, matching
                // the layout's four cells.
                tick(list, i);
            }
            assertEquals("You have selected the maximum number of cameras for your current view.", ShadowToast.getTextOfLatestToast());
            assertEquals(4, list.getCheckedItemCount());
            // Cancel finishes the list without making anything pending.
            cameras.findViewById(R.id.cancelButton).performClick();
            assertTrue(cameras.isFinishing());
            back(servers);
            assertNull(((TouchViewMobile) grid.getApplication()).addCameraInfo);

            // Position 2 is a proxy child, and its camera screen gets childServerId 1 in the
            // intent.
            ListActivity child = (ListActivity) pick(servers, 2, "Site 1 NVR");
            assertEquals(1L, child.getIntent().getLongExtra("childServerId", -1));
            assertEquals(Arrays.asList("North Gate", "Warehouse Floor"), captions(child.getListView()));
            // Back finishes the child's camera list, and the server list is resumed.
            child.onBackPressed();
            back(servers);

            // The stand-in goes down: an untried server can't be reached, then it is known offline.
            TestApp.stopServer();
            ListView list2 = servers.getListView();
            // The first click on position 3 tries to connect, fails, and toasts within the 20 s
            // limit.
            list2.performItemClick(null, 3, 3);
            TestApp.waitUntil(() -> "Unable to connect to server.".equals(ShadowToast.getTextOfLatestToast()), 20000);
            // The second click shows an offline dialog instead of a toast.
            list2.performItemClick(null, 3, 3);
            assertEquals("The server is offline.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            // Frees port 18081 for later tests.
            second.stop();
        }
    }

    /** The grid's "add camera" menu item opens the server list. */
    static ListActivity openAddCamera(Activity grid) {
        // The grid is paused as the new screen covers it, then TestApp.follow, given the grid and
        // a 1000 ms limit, returns the server list.
        shadowOf(grid).clickMenuItem(R.id.add_camera);
        away(grid);
        return (ListActivity) TestApp.follow(grid, 1000);
    }

    /** Picks a server from the list (connecting it first if need be) and opens its cameras. */
    static Activity pick(ListActivity servers, int position, String name) {
        // Checks the caption before clicking so a shifted list fails here with a clear message.
        assertEquals(name, servers.getListView().getItemAtPosition(position).toString());
        // No row view is passed, and the id equals the position.
        servers.getListView().performItemClick(null, position, position);
        // The 20 s limit covers connecting a server that is not yet connected.
        Activity cameras = TestApp.follow(servers, 20000);
        assertTrue(cameras instanceof AddCameraActivity);
        // Idles so the camera list's adapter is filled before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return cameras;
    }

    static void tick(ListView list, int position) {
        // Clicks with the adapter's id for the row, so checking goes through the ListView's own
        // choice handling.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    static List<String> captions(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Uses getCount, so every adapter item is read, not only laid-out rows; cameras use
            // their caption and other items toString.
            names.add(item instanceof CameraInfo ? ((CameraInfo) item).getCaption() : item.toString());
        }
        return names;
    }

    /** Adds a server on the stand-in's host from the add-server screen. */
    static void addServer(Activity from, String port, String user, boolean proxy) {
        // The host is localhost, and both username and password are set to the given user.
        Activity edit = TestApp.start(new Intent(from, EditServerActivity.class));
        ((EditText) edit.findViewById(R.id.editServerHost)).setText("localhost");
        ((EditText) edit.findViewById(R.id.editServerPort)).setText(port);
        ((EditText) edit.findViewById(R.id.editServerUsername)).setText(user);
        ((EditText) edit.findViewById(R.id.editServerPassword)).setText(user);
        ((CheckBox) edit.findViewById(R.id.editServerProxy)).setChecked(proxy);
        edit.findViewById(R.id.editServerSaveButton).performClick();
        // Saving may connect to the server, hence the 20 s wait for the screen to finish.
        TestApp.waitUntil(edit::isFinishing, 20000);
    }
}
