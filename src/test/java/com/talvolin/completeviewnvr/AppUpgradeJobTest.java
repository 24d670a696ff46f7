/*
 * Each test writes data the way an older install left it, starts the app through TestApp and
 * checks the result. The checks cover the configuration text TestApp builds, the current layout,
 * which old data was removed, and the media requests the test server logged for cells on the grid.
 * logMark is the length of that request log at set-up, so only requests made during the test
 * count. The last test drives AppUpdater directly to check which stored states count as old and
 * how old layout rows are renumbered.
 */
package com.talvolin.completeviewnvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.talvolin.completeviewnvr.updates.UpdateAction10;
import com.talvolin.completeviewnvr.utils.AppUpdater;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.Settings;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * An install whose data an older version wrote starts with it moved into the database. The old
 * data is laid down as those versions left it: the keys Settings reads, the layouts.db UpdateAction10 reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeJobTest {
    private TouchViewMobile app;
    private int logMark;

    @Before
    public void setUp() throws Exception {
        TestApp.resetProcess();
        app = TestApp.app();
        logMark = TestApp.server().requestLog().size();
    }

    @Test
    public void version7SettingsBecomeServersAndALayoutOnTheGrid() {
        oldServers("localhost:18080:demo", "localhost:18090:proxy", "localhost:18090:viewer");
        // The cell keyed "2" is an empty string and appears as "-" in the expected configuration;
        // onTheGrid below leaves cell 2 out.
        prefs("cv_layout").putInt("rows", 2).putInt("cols", 2)
                .putString("0", ",-1,0,2").putString("1", ",0,2,1").putString("2", "").putString("3", ",1,1,2").commit();
        TestApp.launch();

        // Servers get ids 1 to 3 in the order written: the server first, then the proxies.
        assertEquals("1 localhost:18080 demo\n2 localhost:18090 proxy\n3 localhost:18090 viewer\n"
                + "Default Layout 2x2: 1/-1/2 2/2/1 - 3/1/2\n", TestApp.configuration());
        assertEquals(app.settings.getCurrentLayoutId(), app.currentLayout.getLayoutId());
        // After a successful move, the old server keys are gone from the preferences.
        assertFalse(app.getSharedPreferences("cv_servers", 0).contains("server_0_host_address"));
        onTheGrid(0, 1, 3);
        // Waits up to 10 seconds for one media request per streamed cell.
        TestApp.waitUntil(() -> TestApp.logged(logMark, "GET /cameras/2/media") && TestApp.logged(logMark, "GET /servers/2/cameras/1/media")
                && TestApp.logged(logMark, "GET /servers/1/cameras/2/media"), 10000);
    }

    @Test
    public void version10LayoutsDbBecomesTheLayoutsOnTheGrid() {
        oldServers("localhost:18080:demo", "localhost:18090:proxy");
        File file = app.getDatabasePath("layouts.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE layouts(layoutid INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,numRows INTEGER NOT NULL,numCols INTEGER NOT NULL,displayindex INTEGER)");
        old.execSQL("CREATE TABLE layoutinfo(layout INTEGER NOT NULL,serverindex INTEGER NOT NULL,proxyindex INTEGER,cameraid INTEGER NOT NULL,cellindex INTEGER NOT NULL,FOREIGN KEY (layout) REFERENCES layouts(layoutid))");
        old.execSQL("INSERT INTO layouts(name,numRows,numCols,displayindex) VALUES ('Lobby',2,2,0),('Sites',1,2,1)");
        // Row (2,2,0,1,1) ends up as 2/2/1 in cell 1 of Sites. Proxy index 0 is the first proxy,
        // which gets id 2 after the single server.
        old.execSQL("INSERT INTO layoutinfo VALUES (1,0,-1,1,0),(2,0,-1,3,0),(2,2,0,1,1)"); // (layout, server, proxy, camera, cell)
        // Sets SQLite's user_version of the old file to 1.
        old.setVersion(1);
        old.close();
        // Id 2 is the second inserted layout, Sites, which the assertion below expects to be
        // current.
        prefs("cv_layout").putLong("currentLayoutId", 2).commit();
        TestApp.launch();

        assertEquals("1 localhost:18080 demo\n2 localhost:18090 proxy\n"
                + "Lobby 2x2: 1/-1/1 - - -\nSites 1x2: 1/-1/3 2/2/1\n", TestApp.configuration());
        assertEquals("Sites", app.currentLayout.getName());
        assertFalse(file.exists());
        onTheGrid(0, 1);
        TestApp.waitUntil(() -> TestApp.logged(logMark, "GET /cameras/3/media") && TestApp.logged(logMark, "GET /servers/2/cameras/1/media"), 10000);
    }

    @Test
    public void aFailedLayoutsMigrationLeavesTheServersInSettingsAndTheDatabaseAnswering() throws Exception {
        // Version 10 without its layouts.db: the layoutinfo migration fails.
        oldServers("localhost:18080:demo");
        prefs("app").putInt("lastRunAppVersion", 10).commit();
        TestApp.launch();

        // The read runs on a second thread with a 10 second limit. A database left held by the
        // failed step ends the test with a timeout instead of hanging it.
        FutureTask<String> fromAnotherThread = new FutureTask<>(TestApp::configuration);
        new Thread(fromAnotherThread).start();
        assertEquals("Default Layout 2x2: - - - -\n", fromAnotherThread.get(10, TimeUnit.SECONDS));
        // The old server keys remain, since the failed step did not complete the move.
        assertTrue(app.getSharedPreferences("cv_servers", 0).contains("server_0_host_address"));
    }

    @Test
    public void theOldVersionIsToldApartAndOldIdsAreRemapped() {
        // A fresh install (no version stored, all defaults) runs no update.
        app.settings = new Settings(app);
        AppUpdater updater = new AppUpdater(app);
        assertEquals(11, updater.getCurrentVersion());
        updater.performUpdate();
        // A null shared database shows that no update step opened it.
        assertNull(TouchViewMobile.db);
        // Nor does one that version 11 ran, whatever its settings.
        prefs("app").putInt("lastRunAppVersion", 11).commit();
        prefs("cv_cameras").putString("frame_rate", "5").commit();
        new AppUpdater(app).performUpdate();
        assertNull(TouchViewMobile.db);
        // No version stored but changed settings: a version 7 install, even without servers.
        prefs("app").remove("lastRunAppVersion").commit();
        // With no stored version, the changed frame_rate alone marks a version 7 install. Such an
        // install gets the default empty 2x2 layout with id 1.
        new AppUpdater(app).performUpdate();
        assertEquals("Default Layout 2x2: - - - -\n", TestApp.configuration());
        assertEquals(1, app.settings.getCurrentLayoutId());

        // Old rows: a server by its index (proxy -1); a proxy's child as (child id, proxy index).
        TouchViewMobile.db.execSQL("INSERT INTO layoutinfo(layout,serverid,childserverid,cameraid,cellindex) VALUES (1,0,-1,1,0),(1,1,-1,2,1),(1,5,0,3,2),(1,2,1,4,3)");
        // With 2 passed, server indexes 0 and 1 become ids 1 and 2. Proxy indexes 0 and 1 become
        // ids 3 and 4, with the child id moved into second place: (5, 0) becomes 3/5.
        UpdateAction10.correctOldLayoutInfo(2);
        assertEquals("Default Layout 2x2: 1/-1/1 2/-1/2 3/5/3 4/2/4\n", TestApp.configuration());
    }

    private SharedPreferences.Editor prefs(String name) {
        // Returns an editor; each caller must commit for the values to be stored.
        return app.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }

    /** One server and proxies ("host:port:user", the password is the user) under the old keys. */
    private void oldServers(String server, String... proxies) {
        // numberServers is always 1; only proxies vary in number.
        SharedPreferences.Editor e = prefs("cv_servers").putInt("numberServers", 1).putInt("numberProxyServers", proxies.length);
        // The loop runs proxies.length + 1 times: i = 0 writes server_0_, i = 1 writes proxy_0_
        // from proxies[0], and so on.
        for (int i = 0; i <= proxies.length; i++) {
            String[] p = (i == 0 ? server : proxies[i - 1]).split(":");
            String key = i == 0 ? "server_0_" : "proxy_" + (i - 1) + "_";
            e.putString(key + "host_address", p[0]).putString(key + "host_port", p[1])
                    .putString(key + "username", p[2]).putString(key + "password", p[2]);
        }
        e.commit();
    }

    /** The grid streams these cells: their servers connected and their views were made. */
    private void onTheGrid(int... cells) {
        for (int cell : cells) {
            // Each listed cell must have its server and child connected and a view made at the
            // same index.
            CameraInfo c = app.currentLayout.cameraPositions[cell];
            assertTrue("cell " + cell, app.isValidServer(c.getServerId(), c.getChildServerId()));
            assertNotNull("cell " + cell, app.cameraSecurityViews[cell]);
        }
    }
}
