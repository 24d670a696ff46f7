/*
 * Robolectric tests that drive the presets screen of a PTZ camera against a local NvrServer. Each
 * test taps a grid cell to reach the single camera screen, and its Presets menu item gives the
 * intent that starts the presets screen. The helpers then wait for the loading dialog to close and
 * read the rows' labels and buttons. The tests check the rows against the server's camera state:
 * stored positions, preset names, and the request to move to a chosen preset. The nvr handle is
 * set in setUp after the process reset, and every test reads the server's camera state through it.
 */
package com.talvolin.completeviewnvr.utils;

import static com.talvolin.completeviewnvr.views.SingleCameraJobTest.idle;
import static com.talvolin.completeviewnvr.views.SingleCameraJobTest.log;
import static com.talvolin.completeviewnvr.views.SingleCameraJobTest.streaming;
import static com.talvolin.completeviewnvr.views.SingleCameraJobTest.tapCell;
import static com.talvolin.completeviewnvr.views.SingleCameraJobTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvolin.completeviewnvr.TestApp;
import com.talvolin.completeviewnvr.activities.PTZPresetsActivity;
import com.talvolin.completeviewnvr.activities.ViewCameraActivity;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nvr.NvrServer;

/**
 * The presets screen of a PTZ camera, opened from the single camera screen's menu: the server's
 * preset names, storing a position, renaming, and going to a preset.
 */
@RunWith(RobolectricTestRunner.class)
public class PtzPresetsJobTest {
    /**
     * Server handle used to read camera positions, preset names and the request log.
     */
    private NvrServer nvr;

    @Before
    public void setUp() throws Exception {
        TestApp.resetProcess();
        nvr = TestApp.server();
    }

    /** Chooses Presets in the menu; returns the request, the started screen is its intent. */
    static ShadowActivity.IntentForResult presetsMenu(Activity single) {
        // Checking the item first gives a clear failure; otherwise the click may start nothing and
        // the returned request would be null.
        assertTrue(TestApp.optionsMenu(single).findItem(R.id.ptzPresets).isEnabled());
        shadowOf(single).clickMenuItem(R.id.ptzPresets);
        // Consumes the recorded start-for-result, so each call sees only the screen its own click
        // started.
        return shadowOf(single).getNextStartedActivityForResult();
    }

    /** Starts the presets screen and waits for its names to load from the server. */
    static PTZPresetsActivity presets(Intent intent) {
        PTZPresetsActivity presets = (PTZPresetsActivity) TestApp.start(intent);
        // The dialog is captured straight after start and polled until hidden, for up to 10 s;
        // idle(50) then lets the list lay out its rows before they are read.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestApp.waitUntil(() -> !loading.isShowing(), 10000);
        idle(50);
        return presets;
    }

    static CVServer server(Activity any) {
        // Takes the first entry of the application's server map, on the assumption that it is the
        // server the tapped camera belongs to.
        return ((TouchViewMobile) any.getApplication()).servers.values().iterator().next();
    }

    static View row(PTZPresetsActivity presets, int i) {
        // Indexes visible children, so row i is the ith preset only while every row is on screen
        // and the list is not scrolled.
        return presets.getListView().getChildAt(i);
    }

    static List<String> labels(PTZPresetsActivity presets) {
        // Idles first so a pending list update, such as the relabelled row after a rename, is laid
        // out before the labels are read.
        idle(50);
        List<String> out = new ArrayList<>();
        ListView list = presets.getListView();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) row(presets, i).findViewById(R.id.presetLabel)).getText().toString());
        return out;
    }

    @Test
    public void presetsAreListedSetAndRenamed() {
        ViewCameraActivity single = streaming((ViewCameraActivity) TestApp.start(tapCell(TestApp.launch(), 0)));
        NvrServer.Cam cam = nvr.camera("main", 1);
        PTZPresetsActivity presets = presets(presetsMenu(single).intent);
        List<String> names = cam.presetNames();
        // Labels are the 1-based preset number, " - " and the name; the fourth name is read from
        // the server because the rename below changes it.
        assertEquals(Arrays.asList("1 - Home", "2 - Entrance", "3 - Reception", "4 - " + names.get(3)), labels(presets));

        // Row index 3 is preset 4.
        row(presets, 3).findViewById(R.id.setPresetButton).performClick();
        // Storing a position finishes the screen; the wait covers the request to the server.
        TestApp.waitUntil(presets::isFinishing, 10000);
        assertEquals("Preset 4 saved.", ShadowToast.getTextOfLatestToast());
        // Preset 4 now equals the camera's current position on every axis, within 0.001.
        assertArrayEquals(cam.ptz(), cam.preset(4), 0.001);

        // The previous screen has finished, so a fresh one is opened from the menu.
        presets = presets(presetsMenu(single).intent);
        row(presets, 3).findViewById(R.id.editPresetButton).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Back door");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Effectively final copy for the lambda, since presets was reassigned.
        PTZPresetsActivity renamed = presets;
        TestApp.waitUntil(() -> labels(renamed).get(3).equals("4 - Back door"), 10000);
        // The server holds the new name; the line below then renames preset 4 back through the
        // app's camera object, so the server ends with the name read at the start.
        assertEquals("Back door", cam.presetNames().get(3));
        ((PTZCamera) server(single).getCameras().get(1)).setPresetName(4, names.get(3));
    }

    @Test
    public void aChosenPresetIsSentWithTheRestartedStreamsConnection() {
        Activity grid = TestApp.launch();
        // Built through a controller so the single screen can be paused and resumed by hand around
        // the presets screen.
        ActivityController<ViewCameraActivity> controller = Robolectric.buildActivity(ViewCameraActivity.class, tapCell(grid, 0)).setup();
        ViewCameraActivity single = streaming(controller.get());
        int before = view(single).getConnectionId();
        ShadowActivity.IntentForResult request = presetsMenu(single);
        // Paused as it would be while the presets screen covers it.
        controller.pause();
        PTZPresetsActivity presets = presets(request.intent);
        // Position 2 and id 2 are preset 3.
        presets.getListView().performItemClick(row(presets, 2), 2, 2);
        assertTrue(presets.isFinishing());
        // Hands the presets screen's result code and intent to the single screen, and only then
        // resumes it, in the order Android uses.
        shadowOf(single).receiveResult(request.intent, shadowOf(presets).getResultCode(), shadowOf(presets).getResultIntent());
        controller.resume();

        // The stream restarts, which shows as a new connection id.
        TestApp.waitUntil(() -> view(single).getConnectionId() != before, 10000);
        int after = view(single).getConnectionId();
        NvrServer.Cam cam = nvr.camera("main", 1);
        TestApp.waitUntil(() -> Math.abs(cam.ptz()[0] - cam.preset(3)[0]) < 0.001, 10000);
        // Exactly one move to preset 3 carries the new connection id as dptz_id, so the preset
        // goes out on the restarted stream's connection.
        assertEquals(1, log(nvr, "/cameras/1/position/3?method=put&dptz_id=" + after).size());
    }

    @Test
    public void digitalCamerasAndOlderServersOfferLessOfTheList() {
        Activity grid = TestApp.launch();
        // Cell 1 holds a different camera from cell 0.
        ViewCameraActivity digital = streaming((ViewCameraActivity) TestApp.start(tapCell(grid, 1)));
        PTZPresetsActivity presets = presets(presetsMenu(digital).intent);
        assertEquals(Arrays.asList("1 - Wide", "2 - Gate", "3 - Plates"), labels(presets));
        // On this camera both the store and rename buttons are disabled.
        assertFalse(row(presets, 0).findViewById(R.id.setPresetButton).isEnabled());
        assertFalse(row(presets, 0).findViewById(R.id.editPresetButton).isEnabled());
        presets.finish();
        digital.finish();

        CVServer server = server(grid);
        // The version is saved here and restored in finally, so a failing assertion does not leave
        // the forced value behind.
        String version = server.version;
        server.version = "4.6.0.9";
        try {
            ViewCameraActivity single = streaming((ViewCameraActivity) TestApp.start(tapCell(grid, 0)));
            // Counts name fetches before the screen opens, to show below that it makes no new
            // fetch.
            int fetched = log(nvr, "/cameras/1/presetnames").size();
            // Started without the helper's loading wait; labels() idles before reading instead.
            presets = (PTZPresetsActivity) TestApp.start(presetsMenu(single).intent);
            // With this version the rows carry numbers but no names, storing stays enabled and
            // renaming does not.
            assertEquals(Arrays.asList("1 - ", "2 - ", "3 - ", "4 - "), labels(presets));
            assertTrue(row(presets, 0).findViewById(R.id.setPresetButton).isEnabled());
            assertFalse(row(presets, 0).findViewById(R.id.editPresetButton).isEnabled());
            assertEquals(fetched, log(nvr, "/cameras/1/presetnames").size());
        } finally {
            server.version = version;
        }
    }
}
