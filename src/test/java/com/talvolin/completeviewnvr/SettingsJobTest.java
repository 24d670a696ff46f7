/*
 * Exercises Settings under Robolectric: each test resets the process state, launches the app to
 * its grid and opens Settings, then drives preferences, dialogs and the screens they start.
 * Outcomes are checked where they land: in the NVR server's request log after logMark, in the
 * latest toast, in TestApp.configuration()'s dump of servers and layouts, and in the exported
 * file. click finds a row by its text, pick chooses a list entry by index, and enter types into
 * the latest dialog and confirms it. backToGrid returns to the grid and follows the restart that
 * an import starts.
 */
package com.talvolin.completeviewnvr;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvolin.completeviewnvr.activities.ImportConfigurationActivity;
import com.talvolin.completeviewnvr.activities.ViewCamerasActivity;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.ConfigImportAdapter;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The settings screen from the grid's menu, and the screens and tasks it starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * The file name that export offers; the first import test picks it in the browser by this
     * name.
     */
    private static final String CONFIG = "NVR Mobile Config.cfg";
    /**
     * Size of the request log when setUp ran, so that logged() sees only this test's requests.
     */
    private int logMark;

    @Before
    public void setUp() throws Exception {
        TestApp.resetProcess();
        // The server's log grows across tests, hence the mark taken here.
        logMark = TestApp.server().requestLog().size();
    }

    @Test
    public void listValuesReachTheStreamsAndPtzMoves() {
        Activity grid = TestApp.launch();
        PreferenceActivity settings = TestApp.openSettings(grid);
        // Entries are picked by index in each list's dialog; these frame rate and quality picks
        // appear in the stream request as fps=15&quality=75.
        pick(settings, "Frame Rate", 3);
        pick(settings, "Image Quality", 2);
        pick(settings, "PTZ Speed", 3);
        backToGrid(grid, settings);
        TestApp.waitUntil(() -> TestApp.logged(logMark, "fps=15&quality=75"), 10000);

        TouchViewMobile app = (TouchViewMobile) grid.getApplication();
        // Walks to the first cell that shows camera 1; the loop assumes there is such a cell.
        int cell = 0;
        while (app.currentLayout.cameraPositions[cell].getCameraId() != 1) cell++;
        ((ViewCamerasActivity) grid).onSingleTap(cell);
        Activity camera = TestApp.follow(grid, 5000);
        assertTrue(shadowOf(camera).clickMenuItem(R.id.ptz));
        // A single ACTION_DOWN on pan-left is enough; the logged move request carries x=-1000.
        camera.findViewById(R.id.ptzPanLeftButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        TestApp.waitUntil(() -> TestApp.logged(logMark, "GET /cameras/1/position?x=-1000&"), 10000);
    }

    @Test
    public void addDemoServerAddsTheStandInOnce() {
        // A later start of an install whose first run is over and that holds no server.
        TouchViewMobile app = TestApp.app();
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putBoolean("firstRunFlag", true).putInt("lastRunAppVersion", 11).commit();
        Activity grid = TestApp.launch();
        assertTrue(app.servers.isEmpty());
        PreferenceActivity settings = TestApp.openSettings(grid);
        // The entry is enabled while no demo server exists and disabled after one is added, so it
        // can be used only once.
        Preference entry = settings.findPreference("add_demo_server");
        assertTrue(entry.isEnabled());

        click(settings, "Add Demo Server");
        waitForToast(R.string.demo_server_added);
        assertFalse(entry.isEnabled());
        assertTrue(app.servers.get(1L).isValid());
        // One server, id 1, and two layouts: the empty default 2x2 and one for the demo NVR whose
        // four cells hold cameras 1 to 4 in order.
        assertEquals("1 localhost:18080 demo\nDefault Layout 2x2: - - - -\nDemo NVR - 1 2x2: 1/-1/1 1/-1/2 1/-1/3 1/-1/4\n", TestApp.configuration());
    }

    @Test
    public void exportThenImportGivesBackTheServersLayoutsAndSettings() {
        Activity grid = TestApp.launch();
        TouchViewMobile app = TestApp.app();
        // A proxy and a layout with one of its cameras, as the server and layout screens leave them;
        // the layout's name holds the word the file's password check looks for.
        CVServer proxy = ServerDataSource.getInstance().addServer(new CVProxyServer("localhost", "18090", "proxy", "proxy", false), CVServerType.Proxy);
        app.proxyServers.put(proxy.getServerId(), (CVProxyServer) proxy);
        CustomLayout sites = new CustomLayout("Sites hash", 1, 2);
        // Two cells, one on the proxy and one on server 1, so the export has to carry references
        // to both kinds of server.
        sites.cameraPositions = new CameraInfo[] {new CameraInfo(-1, proxy.getServerId(), 2, 1, "", ""), new CameraInfo(-1, 1, 3, "", "")};
        CustomLayoutDataSource.getInstance().addLayout(sites);
        // Snapshot of the database before export; the last assertions compare the imported state
        // with it.
        String saved = TestApp.configuration();
        PreferenceActivity settings = TestApp.openSettings(grid);
        pick(settings, "Frame Rate", 2);
        click(settings, "Export Configuration");
        // The first dialog offers the file name and the second asks for the password.
        press(AlertDialog.BUTTON_POSITIVE); // the name offered
        enter("secret");
        waitForToast(R.string.export_success);
        assertTrue(new File(TouchViewMobile.getStorageDirectory(), CONFIG).isFile());

        // The user then changes the frame rate and empties the layout ...
        pick(settings, "Frame Rate", 3);
        // Emptying the layout, together with the new frame rate, makes the configuration differ
        // from the snapshot.
        click(settings, "Clear Layout");
        press(AlertDialog.BUTTON_POSITIVE);
        backToGrid(grid, settings);
        assertFalse(saved.equals(TestApp.configuration()));

        // ... and imports the file again.
        settings = TestApp.openSettings(grid);
        click(settings, "Import Configuration");
        ImportConfigurationActivity browser = (ImportConfigurationActivity) TestApp.follow(settings, 1000);
        click(browser, CONFIG);
        enter("secret");
        TestApp.waitUntil(browser::isFinishing, 10000);
        assertEquals(app.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        // Robolectric does not deliver activity results on its own, so the browser's result is
        // handed to Settings here.
        shadowOf(settings).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), null);
        backToGrid(grid, settings);

        assertEquals(saved, TestApp.configuration());
        // 10 is the frame rate that was exported, not the one picked after the export.
        assertEquals(10, app.settings.getCameraFrameRate());
        // Cell 3 holds a camera again after Clear Layout had emptied it.
        assertNotNull(app.currentLayout.cameraPositions[3]);
    }

    @Test
    public void aboutTurnsOnDeveloperOptionsAndHelpOpensTheHelpPage() {
        PreferenceActivity settings = TestApp.openSettings(TestApp.launch());
        // Developer options stay hidden until About's version label has been tapped.
        assertNull(settings.findPreference("dev_options"));

        click(settings, "About");
        Activity about = TestApp.follow(settings, 1000);
        assertEquals("NVR Mobile", ((TextView) about.findViewById(R.id.aboutAppName)).getText().toString());
        TextView version = about.findViewById(R.id.aboutVersion);
        assertEquals("Version 1.11", version.getText().toString());
        // Six taps leave About open, and the seventh finishes it.
        for (int i = 0; i < 6; i++) version.performClick();
        assertFalse(about.isFinishing());
        version.performClick();
        assertTrue(about.isFinishing());
        // About's result is passed back and Settings is resumed, after which the developer entry
        // and its toast appear.
        shadowOf(settings).receiveResult(about.getIntent(), shadowOf(about).getResultCode(), null);
        getInstrumentation().callActivityOnResume(settings);
        assertNotNull(settings.findPreference("dev_options"));
        assertEquals("Developer options enabled.", ShadowToast.getTextOfLatestToast());

        click(settings, "Help");
        WebView page = (WebView) shadowOf(TestApp.follow(settings, 1000)).getContentView();
        // Help loads a page from the NVR server's port, with the client and version as query
        // values.
        assertEquals("http://localhost:18080/help?client=android&version=1.11", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void exportRefusesBadNamesAndAsksBeforeOverwritingAndImportRefusesAWrongPassword() {
        PreferenceActivity settings = TestApp.openSettings(TestApp.launch());
        click(settings, "Export Configuration");
        enter("missing/x.cfg");
        // A name in a folder that does not exist is refused with a toast, and the dialog keeps the
        // typed text.
        assertEquals(settings.getString(R.string.export_filename_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("missing/x.cfg", editText().getText().toString());
        enter("a.cfg");
        enter("right");
        waitForToast(R.string.export_success);
        click(settings, "Export Configuration");
        enter("a.cfg");
        // Exporting to the same name again brings up the overwrite warning; the negative button
        // returns to the name dialog with the text kept.
        assertEquals(settings.getString(R.string.file_overwrite_warning), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("a.cfg", editText().getText().toString());

        // The user moved the file into a folder of its own; the browser opens folders in turn.
        File folder = new File(TouchViewMobile.getStorageDirectory(), "old");
        // Moves the exported file into old/, so the import must open that folder first.
        assertTrue(folder.mkdir() && new File(TouchViewMobile.getStorageDirectory(), "a.cfg").renameTo(new File(folder, "a.cfg")));
        String saved = TestApp.configuration();
        click(settings, "Import Configuration");
        ImportConfigurationActivity browser = (ImportConfigurationActivity) TestApp.follow(settings, 1000);
        // Folder rows end in a slash, and tapping one starts a nested browser activity.
        click(browser, "old/");
        ImportConfigurationActivity inner = (ImportConfigurationActivity) TestApp.follow(browser, 1000);
        click(inner, "a.cfg");
        enter("wrong");
        // A wrong password gives the failure toast, leaves the browser open and leaves the
        // database unchanged.
        waitForToast(R.string.import_failure);
        assertFalse(inner.isFinishing());
        assertEquals(saved, TestApp.configuration());
        click(inner, "a.cfg");
        enter("right");
        TestApp.waitUntil(inner::isFinishing, 10000);
        shadowOf(browser).receiveResult(inner.getIntent(), shadowOf(inner).getResultCode(), null);
        // The inner browser's result reaches the outer one, whose result code is then 1.
        assertEquals(1, shadowOf(browser).getResultCode());
    }

    @Test
    public void importSnapsValuesToTheListsAndSplitsUnsupportedLayouts() {
        // Values snap to a list entry: 12 goes to 10 and 13 to 15, and 60 goes to 45.
        assertEquals(10, ConfigImportAdapter.adaptCameraFrameRate(12));
        assertEquals(15, ConfigImportAdapter.adaptCameraFrameRate(13));
        assertEquals(45, ConfigImportAdapter.adaptCameraImageQuality(60));
        assertEquals(75, ConfigImportAdapter.adaptCameraImageQuality(100));
        // Out-of-range PTZ speeds are brought to the ends of the list: 300 becomes 100 and 0
        // becomes 10.
        assertEquals(100, ConfigImportAdapter.adaptCameraPTZSpeed(300));
        assertEquals(10, ConfigImportAdapter.adaptCameraPTZSpeed(0));

        CustomLayout tall = new CustomLayout("Tall", 3, 2);
        // A 3x2 layout comes back unchanged, as a list of one.
        assertEquals(List.of(tall), ConfigImportAdapter.adaptCustomLayout(tall));
        // The 25 cells of a 5x5 layout are split into a 16-cell page and a page called "Big - 2",
        // which is 3x3. Cell 24 lands at index 8 there (24 - 16).
        CustomLayout big = new CustomLayout("Big", 5, 5);
        big.cameraPositions = new CameraInfo[25];
        big.cameraPositions[24] = new CameraInfo(-1, 1, 7, "", "");
        List<CustomLayout> pages = ConfigImportAdapter.adaptCustomLayout(big);
        assertEquals(2, pages.size());
        assertEquals(16, pages.get(0).getNumRows() * pages.get(0).getNumCols());
        assertEquals("Big - 2 3x3", pages.get(1).getName() + " " + pages.get(1).getNumRows() + "x" + pages.get(1).getNumCols());
        assertEquals(7, pages.get(1).cameraPositions[8].getCameraId());
    }

    /** The user leaves settings: the grid comes back, and after an import starts the app again. */
    private static void backToGrid(Activity grid, Activity settings) {
        // An import may already have finished Settings, so back is pressed only when it has not.
        if (!settings.isFinishing()) settings.onBackPressed();
        getInstrumentation().callActivityOnResume(grid);
        // When the grid has started another activity after an import, that one is followed, and
        // then its own next screen is followed within 20 s.
        if (shadowOf(grid).peekNextStartedActivity() != null) TestApp.follow(TestApp.follow(grid, 1000), 20000);
    }

    /** Taps the row showing text: a settings entry by its title, or a file. */
    private static void click(ListActivity screen, String text) {
        ListView list = screen.getListView();
        // Searches the adapter rather than the child views, so rows off screen are found too; rows
        // that are not preferences are built with getView and read as TextViews.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            CharSequence label = item instanceof Preference ? ((Preference) item).getTitle()
                    : ((TextView) list.getAdapter().getView(i, null, list)).getText();
            if (text.contentEquals(label)) {
                // The view passed is null and the position is also used as the id; idling
                // afterwards lets the click's effects run.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reaching here means no row showed the text.
        fail("no row " + text);
    }

    private static void pick(PreferenceActivity settings, String title, int entry) {
        click(settings, title);
        // Chooses the entry at this index in the dialog of the list preference just opened.
        shadowOf(dialog()).clickOnItem(entry);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText editText() {
        // Relies on the latest dialog's view being the EditText itself.
        return (EditText) shadowOf(dialog()).getView();
    }

    /** Types into the open dialog's field and confirms it. */
    private static void enter(String text) {
        editText().setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(int text) {
        // Returns once the latest toast matches this string, within 10 s.
        TestApp.waitUntil(() -> TestApp.app().getString(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
