/*
 * Drives the layout screens end to end under Robolectric and checks both the in-memory
 * app.currentLayout and what CustomLayoutDataSource has stored. Each test resets the process,
 * calls TestApp.server(), launches the grid and opens settings rows with click. Child screens are
 * followed with TestApp.follow, and their results are handed back by hand through backTo. The grid
 * is resumed by backToGrid before its spinner or camera grid is read. Drags and flings are built
 * as MotionEvents with the clock advanced explicitly, so they reach the list's and the grid's own
 * touch handling. The later tests pin down the display-index and cell-swap rules that the earlier
 * ones rely on.
 */
package com.talvolin.completeviewnvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.CameraSnapshotView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Layouts, reached from the grid's settings; the first launch fills the 2x2 DEMO layout. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsJobTest {
    /**
     * Name of the layout the first launch creates; both name asserts and stored() entries are
     * compared against it.
     */
    private static final String DEMO = "Demo NVR - 1";
    private Activity grid;
    private TouchViewMobile app;

    @Before
    public void setUp() throws Exception {
        // Runs before launch so the grid starts in a reset process; the index asserts below assume
        // DEMO is the only stored layout at first.
        TestApp.resetProcess();
        TestApp.server();
        grid = TestApp.launch();
        // Kept as TouchViewMobile so tests can read currentLayout and settings directly, next to
        // what the UI shows.
        app = (TouchViewMobile) grid.getApplication();
    }

    @Test
    public void addLayoutWithNameAndSizeBecomesCurrent() {
        PreferenceActivity settings = TestApp.openSettings(grid);
        Activity add = click(settings, R.string.settings_add_layout);
        // Saving with an empty name only toasts the error and leaves the add screen open for the
        // next save.
        tap(add, R.id.addCustomLayoutSaveButton);
        assertEquals(add.getString(R.string.emptyLayoutNameError), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.addCustomLayoutNameTextField)).setText("Yard");
        // Position 3 of the size list gives a 3x3 layout, as the final assert shows.
        pick(add, R.id.addCustomLayoutSelectSizeListView, 3);
        tap(add, R.id.addCustomLayoutSaveButton);
        // The second save raises a confirmation dialog, and accepting it finishes the add screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        backTo(settings, add);
        // Finishing the add screen finishes settings too, so the user lands back on the grid.
        assertTrue(settings.isFinishing());
        backToGrid();
        assertEquals("Yard 3x3", app.currentLayout.getName() + " " + size(app.currentLayout));
        assertEquals("Yard", spinner().getSelectedItem().toString());
    }

    @Test
    public void dragInLayoutsListReordersSpinnerAndSwipesAcrossRestart() throws Exception {
        // Added straight through the data source, so the list holds DEMO, B, C in that order
        // before the drag.
        addLayouts("B", "C");
        PreferenceActivity settings = TestApp.openSettings(grid);
        Activity list = click(settings, R.string.settings_edit_layouts);
        ListView rows = list.findViewById(R.id.editCustomLayoutsListView);
        // Dragging row 2 (C) onto row 0 gives C, DEMO, B, and the checked row follows DEMO, the
        // current layout, from 0 to 1.
        drag(list, 2, 0);
        assertEquals(Arrays.asList("C", DEMO, "B"), names(rows.getAdapter()));
        assertEquals(1, rows.getCheckedItemPosition());
        list.finish();
        settings.finish();
        backToGrid();
        assertEquals(Arrays.asList("C", DEMO, "B"), names(spinner().getAdapter()));
        // A left swipe moves to the next layout in display order, DEMO to B; the two right swipes
        // then go B to DEMO to C.
        swipe(-300);
        assertEquals("B", app.currentLayout.getName());
        swipe(300);
        swipe(300);
        assertEquals("C", app.currentLayout.getName());
        // After a restart the order is read back from storage, and a left swipe landing on DEMO
        // shows that C was still current.
        TestApp.resetProcess();
        grid = TestApp.launch();
        assertEquals(Arrays.asList("C", DEMO, "B"), names(spinner().getAdapter()));
        swipe(-300);
        assertEquals(DEMO, app.currentLayout.getName());
    }

    @Test
    public void editLayoutRenamesResizesAndDeletesButNotTheLast() {
        addLayouts("B");
        Activity list = click(TestApp.openSettings(grid), R.string.settings_edit_layouts);
        ListView rows = list.findViewById(R.id.editCustomLayoutsListView);
        // Row 1 is B, and its edit screen opens with the name field filled in.
        Activity edit = openRow(list, 1);
        EditText name = edit.findViewById(R.id.addCustomLayoutNameTextField);
        assertEquals("B", name.getText().toString());
        name.setText("Back Yard");
        // Position 4 of the size list gives 4x4.
        pick(edit, R.id.addCustomLayoutSelectSizeListView, 4);
        // The screen is recreated before saving, so the typed name and the picked size must
        // survive recreation to reach the stored row.
        edit = TestApp.recreate(edit);
        tap(edit, R.id.addCustomLayoutSaveButton);
        backTo(list, edit);
        assertEquals(Arrays.asList(DEMO, "Back Yard"), names(rows.getAdapter()));
        // stored() reads the data source again, so this checks persisted names, indexes and sizes,
        // not just the adapter.
        assertEquals(Arrays.asList(DEMO + "@0 2x2", "Back Yard@1 4x4"), stored());

        // Deleting DEMO, the current layout at row 0, renumbers Back Yard to index 0 and makes it
        // current, both in memory and in settings.
        delete(list, 0);
        assertEquals(Arrays.asList("Back Yard@0 4x4"), stored());
        assertEquals("Back Yard", app.currentLayout.getName());
        assertEquals(app.currentLayout.getLayoutId(), app.settings.getCurrentLayoutId());
        assertEquals(0, rows.getCheckedItemPosition());
        // With one layout left, its edit screen keeps the delete button disabled.
        assertFalse(openRow(list, 0).findViewById(R.id.addCustomLayoutDeleteButton).isEnabled());
    }

    @Test
    public void arrangeCamerasShowsSnapshotsSwapsAndSavesOrCancels() throws Exception {
        PreferenceActivity settings = TestApp.openSettings(grid);
        // openArrange has already waited out the "Loading..." cells, so the names and bitmaps
        // below are final.
        Activity arrange = openArrange(settings);
        ViewGroup cells = arrange.findViewById(R.id.editLayoutCameraGrid);
        assertEquals(Arrays.asList("Lobby PTZ", "Parking Lot", "Loading Dock", "Back Office"), cellNames(cells));
        String log = TestApp.server().requestLog().toString();
        // Each of the four cells must hold a 350-pixel-wide snapshot, and the request log must
        // show a 350x350 JPEG request for camera ids 1 to 4.
        for (int i = 0; i < 4; i++) {
            assertEquals(350, ((BitmapDrawable) cell(cells, i).getDrawable()).getBitmap().getWidth());
            assertTrue(log.contains("/cameras/" + (i + 1) + "/media?accept=image/jpeg&width=350&height=350"));
        }
        // Tapping cell 0 and then cell 3 swaps their cameras on the arrange screen only; cancel
        // drops the swap.
        cells.getChildAt(0).performClick();
        cells.getChildAt(3).performClick();
        shadowOf(arrange).clickMenuItem(R.id.cancel_camera_layout);
        assertTrue(arrange.isFinishing());
        assertEquals(Arrays.asList(1, 2, 3, 4), cameraIds(app.currentLayout));

        arrange = openArrange(settings);
        cells = arrange.findViewById(R.id.editLayoutCameraGrid);
        cells.getChildAt(0).performClick();
        cells.getChildAt(3).performClick();
        // The same swap followed by save updates the current layout to 4, 2, 3, 1 in memory and in
        // storage.
        shadowOf(arrange).clickMenuItem(R.id.save_camera_layout_button);
        assertTrue(arrange.isFinishing());
        assertEquals(Arrays.asList(4, 2, 3, 1), cameraIds(app.currentLayout));
        assertEquals(Arrays.asList(4, 2, 3, 1), cameraIds(storedCurrent()));
    }

    @Test
    public void layoutSizeTilesSetTheCurrentLayoutsSize() {
        PreferenceActivity settings = TestApp.openSettings(grid);
        Activity sizes = click(settings, R.string.settings_layout_size);
        // Tile position 2 gives 3x2; picking it finishes the sizes screen and saves the size at
        // once.
        pick(sizes, R.id.gridview, 2);
        assertTrue(sizes.isFinishing());
        assertEquals("3x2", size(app.currentLayout));
        assertEquals("3x2", size(storedCurrent()));
        settings.finish();
        backToGrid();
        // After resume the grid shows one cell per slot: 3 × 2 = 6.
        assertEquals(6, grid.<ViewGroup>findViewById(R.id.cameraGrid).getChildCount());
    }

    @Test
    public void selectLayoutMakesAnotherLayoutCurrent() {
        addLayouts("B");
        PreferenceActivity settings = TestApp.openSettings(grid);
        Activity select = click(settings, R.string.settings_select_layout);
        // The select screen opens with the current layout's row checked.
        assertEquals(0, rowsOf(select).getCheckedItemPosition());
        // Clicking row 1 (B) finishes the screen and stores B's id as the current layout id.
        shadowOf(rowsOf(select)).performItemClick(1);
        assertTrue(select.isFinishing());
        assertEquals("B", app.currentLayout.getName());
        assertEquals(app.currentLayout.getLayoutId(), app.settings.getCurrentLayoutId());
        settings.finish();
        backToGrid();
        assertEquals("B", spinner().getSelectedItem().toString());
    }

    @Test
    public void clearLayoutAfterConfirmingEmptiesItsCellsAcrossRestart() throws Exception {
        // Kept to show that after the restart the same layout, not a new one, is current.
        long id = app.currentLayout.getLayoutId();
        PreferenceActivity settings = TestApp.openSettings(grid);
        // The clear row opens a dialog rather than a screen, so click returns null here and the
        // result is ignored.
        click(settings, R.string.settings_clear_layout);
        // The negative button leaves all four cameras in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(1, 2, 3, 4), cameraIds(app.currentLayout));
        click(settings, R.string.settings_clear_layout);
        // Confirming empties every cell and finishes settings.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertEquals(Arrays.asList(null, null, null, null), cameraIds(app.currentLayout));

        TestApp.resetProcess();
        grid = TestApp.launch();
        assertEquals(id, app.currentLayout.getLayoutId());
        assertEquals(Arrays.asList(null, null, null, null), cameraIds(app.currentLayout));
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void displayIndexesStayInListOrderThroughDragsDeletesAddsAndEnds() {
        // Starts as DEMO, B, C, D at indexes 0 to 3, with DEMO current.
        addLayouts("B", "C", "D");
        PreferenceActivity settings = TestApp.openSettings(grid);
        // A drag that moves the current layout without dragging it, then a save of the current one.
        Activity list = click(settings, R.string.settings_edit_layouts);
        // D moves to the top, which shifts DEMO to index 1 even though DEMO was not dragged.
        drag(list, 3, 0);
        list.finish();
        // Tile 1 keeps 2x2, but saving the current layout must write DEMO with its new index 1,
        // not its old 0.
        pick(click(settings, R.string.settings_layout_size), R.id.gridview, 1);
        assertEquals(Arrays.asList("D@0 2x2", DEMO + "@1 2x2", "B@2 2x2", "C@3 2x2"), stored());

        // Row 2 is B; selecting it makes B current, and the edit list then checks its row.
        shadowOf(rowsOf(click(settings, R.string.settings_select_layout))).performItemClick(2);
        list = click(settings, R.string.settings_edit_layouts);
        ListView rows = list.findViewById(R.id.editCustomLayoutsListView);
        assertEquals(2, rows.getCheckedItemPosition());
        // The current layout moves up when one before it is dropped, the next one becomes current
        // when the current one is dropped, and the previous one when the dropped one was last.
        delete(list, 0);
        // Dropping D moves B from index 2 to 1, and the list is now DEMO, B, C.
        assertEquals(1, app.currentLayout.getIndex());
        assertEquals(1, rows.getCheckedItemPosition());
        // Dropping B, the current one at row 1, makes C current; the list is now DEMO, C.
        delete(list, 1);
        assertEquals("C", app.currentLayout.getName());
        // Dropping C, now current and also last, falls back to DEMO.
        delete(list, 1);
        assertEquals(DEMO, app.currentLayout.getName());
        // A new layout goes after the highest index; swipes stop at both ends.
        addLayouts("E");
        // E gets index 1, one above DEMO's 0.
        assertEquals(Arrays.asList(DEMO + "@0 2x2", "E@1 2x2"), stored());
        list.finish();
        settings.finish();
        backToGrid();
        // A right swipe on the first layout stays put; two left swipes reach E once and then stop
        // there.
        swipe(300);
        assertEquals(DEMO, app.currentLayout.getName());
        swipe(-300);
        swipe(-300);
        assertEquals("E", app.currentLayout.getName());
    }

    @Test
    public void tapsDeselectOrSwapEvenWithEmptyCellsAndBackAsksToSave() {
        PreferenceActivity settings = TestApp.openSettings(grid);
        // Tile position 3 makes the layout 3x3, so the arrange grid has nine cells and only the
        // first four hold cameras.
        pick(click(settings, R.string.settings_layout_size), R.id.gridview, 3);
        Activity arrange = openArrange(settings);
        ViewGroup cells = arrange.findViewById(R.id.editLayoutCameraGrid);
        cells.getChildAt(1).performClick();
        // A second tap on a selected cell clears the selection instead of swapping the cell with
        // itself.
        cells.getChildAt(1).performClick();
        assertFalse(cell(cells, 1).selected);
        cells.getChildAt(1).performClick();
        // Cell 8 is empty, yet the swap still happens: Parking Lot moves there and cell 1 shows No
        // Camera.
        cells.getChildAt(8).performClick();
        assertEquals("No Camera Parking Lot", cell(cells, 1).getCameraName() + " " + cell(cells, 8).getCameraName());
        // Nothing is stored before a save, so storage still shows cameras 1 to 4 followed by five
        // empty slots.
        assertEquals(Arrays.asList(1, 2, 3, 4, null, null, null, null, null), cameraIds(storedCurrent()));
        // Back with unsaved changes asks whether to save; yes stores the swap and finishes the
        // screen.
        arrange.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(arrange.isFinishing());
        assertEquals(Arrays.asList(1, null, 3, 4, null, null, null, null, 2), cameraIds(storedCurrent()));
    }

    // ------------------------------------------------------------------ helpers

    private void addLayouts(String... names) {
        // Writes 2x2 layouts straight to the data source without the add screen; screens opened
        // afterwards list them.
        for (String name : names) CustomLayoutDataSource.getInstance().addLayout(new CustomLayout(name, 2, 2));
    }

    private void backToGrid() {
        // The grid's onResume is called by hand so that whatever it does on resume runs before its
        // views are read.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(grid);
        idle();
    }

    /** Clicks the settings row with this title and follows the screen it opens, if any. */
    private static Activity click(PreferenceActivity settings, int title) {
        // clickFirstItemContainingText picks the first row whose text contains the title string.
        shadowOf(settings.getListView()).clickFirstItemContainingText(settings.getString(title));
        // If no activity was started, the row showed a dialog or acted in place, so null is
        // returned without waiting.
        return shadowOf(settings).peekNextStartedActivity() == null ? null : TestApp.follow(settings, 1000);
    }

    private static Activity openArrange(PreferenceActivity settings) {
        Activity arrange = click(settings, R.string.settings_arrange_cameras);
        ViewGroup cells = arrange.findViewById(R.id.editLayoutCameraGrid);
        // Cells show "Loading..." until their camera is known, so this waits up to 10000 ms
        // through TestApp.waitUntil until none does.
        TestApp.waitUntil(() -> !cellNames(cells).contains("Loading..."), 10000);
        return arrange;
    }

    private static Activity openRow(Activity list, int row) {
        // Clicking a row of the edit list opens that layout's edit screen, which follow returns.
        shadowOf((ListView) list.findViewById(R.id.editCustomLayoutsListView)).performItemClick(row);
        return TestApp.follow(list, 1000);
    }

    private static void delete(Activity list, int row) {
        Activity edit = openRow(list, row);
        // Delete finishes the edit screen, and backTo hands its result to the list so both the
        // list and the current layout update.
        tap(edit, R.id.addCustomLayoutDeleteButton);
        backTo(list, edit);
    }

    private static ListView rowsOf(Activity select) {
        // The select screen's list is reached as the first child of its content view.
        return (ListView) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling afterwards runs whatever the click queued on the main looper before the caller
        // asserts.
        idle();
    }

    private static void pick(Activity activity, int listId, int position) {
        // performItemClick on the shadow runs the adapter view's item-click handling for that
        // position.
        shadowOf((AdapterView<?>) activity.findViewById(listId)).performItemClick(position);
        idle();
    }

    private static void answer(int button) {
        // Acts on the most recently shown dialog, so each dialog must be answered before another
        // one opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Hands the finished child's result to the screen that started it. */
    private static void backTo(Activity parent, Activity child) {
        // Waits up to 1000 ms for the child to call finish, so its result code and data are set.
        TestApp.waitUntil(child::isFinishing, 1000);
        // Passes the child's start intent, result code and result data to the parent's
        // onActivityResult; without this the parent never sees the result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** A long press on the row, a move onto the other row and a release: the list's own drag. */
    private static void drag(Activity list, int from, int to) {
        ListView rows = list.findViewById(R.id.editCustomLayoutsListView);
        int[] at = new int[2];
        float[] y = new float[2];
        // Takes the vertical centre of each row on screen, for example a row at top 100 with
        // height 60 gives y 130; x is later taken from at[0] of the last row read, plus half the
        // list width.
        for (int k = 0; k < 2; k++) {
            View row = rows.getChildAt(k == 0 ? from : to);
            row.getLocationOnScreen(at);
            y[k] = at[1] + row.getHeight() / 2f;
        }
        long t = SystemClock.uptimeMillis();
        // Sends twelve events: index 0 is the down, index 11 the up, and 1 to 10 are moves. With
        // y0 130 and y1 10, i = 1 gives 118, i = 5 gives 70, and i = 10 and 11 sit on the target
        // row.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float yi = y[0] + (y[1] - y[0]) * Math.min(i, 10) / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, at[0] + rows.getWidth() / 2f, yi, 0));
            // After the down, the clock passes the long-press timeout plus 100 ms so the long
            // press that starts the drag fires; each move gets 20 ms, and the release gets 1000 ms
            // to settle.
            frames(i == 0 ? ViewConfiguration.getLongPressTimeout() + 100 : i == 11 ? 1000 : 20);
        }
    }

    /** Lets time pass frame by frame: the list's animations post themselves again at once. */
    private static void frames(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Loops until the clock passes the target, stepping 10 ms at a time and running at most
        // ten tasks per step, so tasks that post themselves again cannot hold a step open.
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 10 && !looper.isIdle(); i++) looper.runOneTask();
        }
    }

    /** A fling across the camera grid: a negative dx swipes left (next layout). */
    private void swipe(float dx) {
        View cells = grid.findViewById(R.id.cameraGrid);
        // A left swipe starts at x 310 and a right one at 10, so dx = -300 goes from 310 to 10,
        // with one move halfway and the three events 10 ms apart.
        float x = dx < 0 ? 310 : 10;
        long t = SystemClock.uptimeMillis();
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 200, 0));
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 200, 0));
        // Drains the looper so the layout change caused by the fling is visible in
        // app.currentLayout.
        idle();
    }

    private Spinner spinner() {
        return grid.findViewById(R.id.spinner_nav);
    }

    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        // Uses each item's toString, which the asserts compare against layout names for both the
        // spinner and the edit list.
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
        return names;
    }

    private static CameraSnapshotView cell(ViewGroup cells, int i) {
        return (CameraSnapshotView) cells.getChildAt(i);
    }

    private static List<String> cellNames(ViewGroup cells) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) names.add(cell(cells, i).getCameraName());
        return names;
    }

    private static List<Integer> cameraIds(CustomLayout layout) {
        List<Integer> ids = new ArrayList<>();
        // Reads only the first rows × cols slots, so 2x2 gives four entries and 3x3 gives nine; an
        // empty slot yields null.
        for (int i = 0; i < layout.getNumRows() * layout.getNumCols(); i++) {
            ids.add(layout.cameraPositions[i] == null ? null : layout.cameraPositions[i].getCameraId());
        }
        return ids;
    }

    private CustomLayout storedCurrent() {
        // Read again from the data source by id, so the result shows what was saved rather than
        // the in-memory currentLayout.
        return CustomLayoutDataSource.getInstance().getLayoutByLayoutId(app.currentLayout.getLayoutId(), true);
    }

    /** The stored layouts in display order, each as "name@displayindex rowsxcols". */
    private static List<String> stored() {
        List<String> stored = new ArrayList<>();
        for (CustomLayout l : CustomLayoutDataSource.getInstance().getAllLayouts(false, false)) {
            // For example, DEMO at index 0 with size 2x2 becomes "Demo NVR - 1@0 2x2".
            stored.add(l.getName() + "@" + l.getIndex() + " " + size(l));
        }
        return stored;
    }

    private static String size(CustomLayout layout) {
        // Rows come before columns: 3 rows and 2 columns give "3x2".
        return layout.getNumRows() + "x" + layout.getNumCols();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due at the current clock time, without
        // advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
