/*
 * Drives the server screens end to end under Robolectric, against the NVR server that TestApp
 * starts. Before each test the process state is reset, that server is started and the app is
 * launched to its camera grid. Settings is then opened from the grid's menu and the server form is
 * filled in. The helpers share one flow: fromSettings and editFromList open a screen, and save
 * fills in the form and idles the main looper until the screen finishes, a toast appears or a
 * non-progress dialog shows. dismiss or press then answers that dialog.
 */
package com.talvolin.completeviewnvr;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CertificateManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import nvr.NvrServer;

/**
 * Servers, from the camera grid through Settings: adding one (http, https with a certificate the
 * user trusts, a proxy), editing, deleting and refreshing them, and why a server is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersJobTest {
    /**
     * The first screen after the splash, which every menu click goes through; a test that
     * relaunches the app must assign the new grid here.
     */
    private Activity grid;
    /**
     * The application object behind grid; the tests read its servers, proxyServers,
     * cameraSecurityViews and currentLayout directly rather than through the screens.
     */
    private TouchViewMobile app;

    @Before
    public void setUp() throws Exception {
        // Called before server(): on the first test no server has been started yet, so
        // resetProcess restarts nothing and server() starts it on the next line.
        TestApp.resetProcess();
        TestApp.server();
        // launch waits up to 60 s for the splash to start its next activity.
        grid = TestApp.launch();
        app = (TouchViewMobile) grid.getApplication();
    }

    @Test
    public void addingAServerOverHttpConnectsAndSavesIt() {
        Activity edit = fromSettings(R.string.settings_add_server);
        // Plain http with no proxy; save returns once the screen finishes, shows a toast or shows
        // a dialog, so isFinishing below is what tells success apart.
        save(edit, "127.0.0.1", "18080", "demo", "demo", false, false);

        assertTrue(edit.isFinishing());
        CVServer added = server("127.0.0.1");
        assertTrue(added.isValid());
        assertEquals("Demo NVR", added.getDisplayName());
        assertEquals(4, added.getCameras().size());
        // Reads the stored record back through ServerDataSource by the server's id, so the port
        // check covers what was saved and not only the live CVServer.
        assertEquals("18080", ServerDataSource.getInstance().getAllServers().get(added.getServerId()).getHostPort());
    }

    @Test
    public void anUntrustedCertificateOnceTrustedLetsTheServerConnect() throws Exception {
        Activity edit = fromSettings(R.string.settings_add_server);
        // Secure on the https port; the certificate is not trusted yet, so save stops at a dialog
        // instead of finishing.
        save(edit, "localhost", "18443", "demo", "demo", true, false);

        AlertDialog dialog = shownDialog();
        // Here the reason in the message is the unknown-error text, unlike the specific reasons
        // checked in aCertificateErrorSaysWhatIsWrongWithTheCertificate.
        assertEquals(edit.getString(R.string.certificate_error, "localhost", edit.getString(R.string.unknown_error)),
                shadowOf(dialog).getMessage().toString());
        // The positive button trusts the certificate and the save goes on, so a second wait of up
        // to 60 s follows.
        press(dialog, BUTTON_POSITIVE);
        TestApp.waitUntil(edit::isFinishing, 60000);

        assertTrue(server("localhost", "18443").isValid());
        // The trusted store keys the certificate by host and port together, here localhost:18443.
        assertTrue(CertificateManager.getInstance().loadTrustedCertificateStore().containsAlias("localhost:18443"));
    }

    @Test
    public void aProxysAllowedChildrenAreListedOneByOneOrAsOne() {
        // Both logins use the same proxy host and port; they differ in user name, which the
        // duplicate check also compares, so both are accepted.
        save(fromSettings(R.string.settings_add_server), "localhost", "18090", "proxy", "proxy", false, true);
        save(fromSettings(R.string.settings_add_server), "localhost", "18090", "viewer", "viewer", false, true);
        assertEquals(2, app.proxyServers.size());

        // proxy/proxy sees its children 1 and 2 one by one; viewer/viewer sees the proxy as one
        shadowOf(grid).clickMenuItem(R.id.add_camera);
        // add_camera opens a ListActivity of sources to choose from; follow waits up to 5 s for
        // it.
        ListActivity select = (ListActivity) TestApp.follow(grid, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < select.getListAdapter().getCount(); i++) {
            rows.add(select.getListAdapter().getItem(i).toString());
        }
        // Sorted so that the order the adapter uses is not part of the check.
        Collections.sort(rows);
        assertEquals(Arrays.asList("Demo NVR", "Site 1 NVR", "Viewer Proxy", "Warehouse Site"), rows);
    }

    @Test
    public void editingTheServersPortReconnectsItAndTheGridStreamsFromIt() {
        // Keeps the first cell's view so that the wait at the end can tell it was replaced after
        // the edit.
        BaseSecurityMediaView before = app.cameraSecurityViews[0];
        assertNotNull(before);
        Activity edit = editFromList("localhost");
        // The edit screen is filled in from the stored server, whose port is still 18080.
        assertEquals("18080", ((EditText) edit.findViewById(R.id.editServerPort)).getText().toString());
        save(edit, "localhost", "18443", "demo", "demo", true, false);
        press(shownDialog(), BUTTON_POSITIVE); // trust the https port's certificate
        TestApp.waitUntil(edit::isFinishing, 60000);

        CVServer demo = server("localhost");
        // Still one server, so the edit replaced the existing entry instead of adding another.
        assertEquals(1, app.servers.size());
        assertTrue(demo.isValid());
        assertEquals("18443", ServerDataSource.getInstance().getAllServers().get(demo.getServerId()).getHostPort());

        // Back on the grid its cells stream again, from the edited server over https.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the grid; the wait then needs both a new view object in cell 0 and
        // a name that is no longer the connecting text.
        instrumentation.callActivityOnPause(grid);
        instrumentation.callActivityOnResume(grid);
        TestApp.waitUntil(() -> app.cameraSecurityViews[0] != before
                && !"Connecting...".equals(app.cameraSecurityViews[0].getName()), 60000);
    }

    @Test
    public void deletingAServerRemovesItAndTheLayoutCellsThatUseIt() {
        // Precondition: cell 0 holds a camera, so the null checks below show that the delete
        // cleared it.
        assertNotNull(app.currentLayout.cameraPositions[0]);
        Activity edit = editFromList("localhost");
        // Delete asks first; nothing is removed until the positive button is pressed on the next
        // line.
        edit.findViewById(R.id.editServerDeleteButton).performClick();
        press(shownDialog(), BUTTON_POSITIVE);

        assertTrue(edit.isFinishing());
        assertTrue(app.servers.isEmpty());
        // Checks the database as well as the in-memory map.
        assertEquals(0, ServerDataSource.getInstance().getTotalNumberOfServers());
        for (CameraInfo cell : app.currentLayout.cameraPositions) {
            assertNull(cell);
        }
    }

    @Test
    public void theListShowsEachServersStatusAndItsRefreshButtonReconnects() throws Exception {
        NvrServer second = secondServer("4.7.0.0");
        try {
            // The port comes back as an int and is turned into text for the form.
            save(fromSettings(R.string.settings_add_server), "127.0.0.1", "" + second.httpPort(), "demo", "demo", false, false);
            // The app starts again: only the servers in the layout are connected.
            TestApp.resetProcess();
            grid = TestApp.launch();
            // After the restart only the layout's server is connected: green for it, yellow for
            // the saved but unconnected second server.
            ListActivity list = (ListActivity) fromSettings(R.string.settings_edit_servers);
            assertEquals(R.drawable.bullet_green_icon, status(list, "localhost"));
            assertEquals(R.drawable.bullet_yellow_icon, status(list, "127.0.0.1"));

            // Refreshing connects the second server, and its icon turns green.
            refresh(list, "127.0.0.1");
            assertEquals(R.drawable.bullet_green_icon, status(list, "127.0.0.1"));

            // With the second server stopped, the next refresh fails with a toast and turns the
            // icon red.
            second.stop();
            refresh(list, "127.0.0.1");
            assertEquals("Unable to connect to server.", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.bullet_red_icon, status(list, "127.0.0.1"));
        } finally {
            // Runs on every path, so the second server's port is never left open after the test.
            second.stop();
        }
    }

    @Test
    public void saveRefusesADuplicateAndSaysWhyAServerWasNotAdded() throws Exception {
        Activity edit = fromSettings(R.string.settings_add_server);
        // The demo server is there already; host and user name are compared ignoring case.
        save(edit, "LOCALHOST", "18080", "Demo", "demo", false, false);
        // A duplicate is refused with a toast and not a dialog; save's wait returns on that toast.
        assertEquals(edit.getString(R.string.server_already_exists), ShadowToast.getTextOfLatestToast());

        save(edit, "127.0.0.1", "18080", "demo", "wrong", false, false);
        // dismiss closes the dialog as well as reading it, so the next save's wait does not return
        // at once on a dialog that is still showing.
        assertEquals(edit.getString(R.string.authentication_error), dismiss());

        // Nothing answers on port 1, so this is a connection failure rather than an authentication
        // error.
        save(edit, "localhost", "1", "demo", "demo", false, false);
        assertEquals(edit.getString(R.string.server_connection_failed), dismiss());

        // Too old, in full or in fewer parts.
        for (String version : new String[] {"3.8.0.9", "3.8"}) {
            NvrServer old = secondServer(version);
            try {
                save(edit, "127.0.0.1", "" + old.httpPort(), "demo", "demo", false, false);
                assertEquals(edit.getString(R.string.server_version_error), dismiss());
            } finally {
                old.stop();
            }
        }
        // After every refusal the screen stays open and the count is still the one server from
        // setUp.
        assertFalse(edit.isFinishing());
        assertEquals(1, app.servers.size());

        // A server being edited is not its own duplicate.
        Activity own = editFromList("localhost");
        // These are the values refused as a duplicate on the add screen; they save here, so the
        // entry being edited is left out of the check.
        save(own, "localhost", "18080", "demo", "demo", false, false);
        assertTrue(own.isFinishing());
    }

    @Test
    public void aCertificateErrorSaysWhatIsWrongWithTheCertificate() throws Exception {
        Activity edit = fromSettings(R.string.settings_add_server);
        String[][] cases = {
                {"127.0.0.1", "18443", "certificate_invalid_common_name"},
                {"localhost", "" + tlsServer("-3d", 1), "certificate_period_expired"},
                {"localhost", "" + tlsServer("+2d", 5), "certificate_period_not_begun"}};
        for (String[] c : cases) {
            save(edit, c[0], c[1], "demo", "demo", true, false);
            // The cases hold resource names, so the id is looked up at run time.
            int reason = edit.getResources().getIdentifier(c[2], "string", edit.getPackageName());
            // The host argument of the message is localhost in all three cases, the first
            // included.
            assertEquals(edit.getString(R.string.certificate_error, "localhost", edit.getString(reason)), dismiss());
        }
    }

    // ---------------------------------------------------------------- driving the screens

    /** Opens Settings from the grid's menu and the screen of the entry with this title. */
    private Activity fromSettings(int title) {
        // Each call opens a fresh Settings screen from the grid's menu.
        shadowOf(grid).clickMenuItem(R.id.settings);
        Activity settings = TestApp.follow(grid, 5000);
        // Idles the looper so the preference list is filled in before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The loop has no break, so every row whose title matches is clicked; if none matches,
        // follow fails after 5 s.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && settings.getString(title).equals(((Preference) item).getTitle().toString())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        return TestApp.follow(settings, 5000);
    }

    /** Opens the server with this address from Settings' server list. */
    private Activity editFromList(String address) {
        // Rows in this list are matched by the text of their address label.
        ListActivity list = (ListActivity) fromSettings(R.string.settings_edit_servers);
        row(list, address).performClick();
        return TestApp.follow(list, 5000);
    }

    /** Fills the server screen, presses Save and waits until it closes, toasts or shows a dialog. */
    private static void save(Activity edit, String host, String port, String user, String password,
            boolean secure, boolean proxy) {
        ((EditText) edit.findViewById(R.id.editServerHost)).setText(host);
        ((EditText) edit.findViewById(R.id.editServerPort)).setText(port);
        ((EditText) edit.findViewById(R.id.editServerUsername)).setText(user);
        ((EditText) edit.findViewById(R.id.editServerPassword)).setText(password);
        ((CheckBox) edit.findViewById(R.id.editServerSecure)).setChecked(secure);
        ((CheckBox) edit.findViewById(R.id.editServerProxy)).setChecked(proxy);
        // Clears earlier toasts so that the wait below reacts only to this save's outcome.
        ShadowToast.reset();
        edit.findViewById(R.id.editServerSaveButton).performClick();
        // Waits up to 60 s for the first of three outcomes; the caller checks which one happened.
        TestApp.waitUntil(() -> edit.isFinishing() || ShadowToast.getLatestToast() != null || shownDialog() != null, 60000);
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs and dialogs no longer showing count as none, so waits keep going while
        // a connection is in progress.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so that the button's handlers, and anything they post, run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the shown dialog and returns its message. */
    private static String dismiss() {
        AlertDialog dialog = shownDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Takes the negative button when it is visible and the positive one otherwise, so both
        // one-button and two-button dialogs get closed.
        press(dialog, dialog.getButton(BUTTON_NEGATIVE).getVisibility() == View.VISIBLE ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
        return message;
    }

    private static View row(ListActivity list, String address) {
        // Idles so the rows are laid out first; only rows attached as children of the list are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView view = list.getListView();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            if (address.equals(((TextView) row.findViewById(R.id.serverAddressLabel)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + address);
    }

    private static int status(ListActivity list, String address) {
        ImageButton icon = (ImageButton) row(list, address).findViewById(R.id.serverStatusButton);
        // Returns the drawable resource the icon was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void refresh(ListActivity list, String address) {
        row(list, address).findViewById(R.id.refreshServerButton).performClick();
        // Reads the latest dialog right after the click, which relies on the refresh having shown
        // its progress dialog synchronously.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TestApp.waitUntil(() -> !progress.isShowing(), 60000);
    }

    private CVServer server(String host, String... port) {
        for (CVServer server : app.servers.values()) {
            // The port is an optional vararg: with none given, the first server with this host in
            // the map's iteration order is returned.
            if (server.getHostAddress().equals(host) && (port.length == 0 || server.getHostPort().equals(port[0]))) {
                return server;
            }
        }
        throw new AssertionError("no server " + host);
    }

    /** A second stand-in, on a free http port alone, whose NVR gives this version. */
    private static NvrServer secondServer(String version) throws Exception {
        Properties config = NvrServer.loadConfig("stubs/nvr/nvr.properties");
        // Port 0 lets the system choose a free http port; https and proxy get -1.
        config.setProperty("port.http", "0");
        config.setProperty("port.https", "-1");
        config.setProperty("port.proxy", "-1");
        config.setProperty("nvr.main.version", version);
        return NvrServer.start(config);
    }

    /** A one-connection TLS server whose certificate (CN=localhost) starts and lasts as given. */
    private static int tlsServer(String start, int days) throws Exception {
        // A new temporary directory for each call holds the PKCS12 keystore that the JDK's keytool
        // writes.
        Path store = Files.createTempDirectory("cert").resolve("cert.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "cert", "-keyalg", "RSA", "-dname", "CN=localhost", "-startdate", start,
                "-validity", "" + days, "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret")
                .redirectErrorStream(true).start();
        // The output is drained before waitFor so that a full pipe cannot stall keytool, and an
        // exit code of 0 is required.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Listens on loopback on a port the system chooses, with a backlog of 1; the thread
        // accepts one client, does only the handshake and closes both sockets.
        ServerSocket socket = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = socket; Socket client = s.accept()) {
                ((SSLSocket) client).startHandshake();
            } catch (Exception e) {
                // the app refuses the certificate
            }
        }).start();
        return socket.getLocalPort();
    }
}
