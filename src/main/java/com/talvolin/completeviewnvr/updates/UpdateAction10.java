package com.talvolin.completeviewnvr.updates;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.io.File;

/**
 * Migrates the old layouts.db database and the servers stored in settings.
 */
public class UpdateAction10 extends UpdateAction {
    public UpdateAction10(TouchViewMobile app) {
        super(app);
    }

    /**
     * Order matters: the shared handle is closed and cleared before the file rename, and reopened
     * only after it, so no open connection refers to the file while it is renamed.
     */
    @Override
    public boolean update() {
            /* The layoutinfo table changed, so the old layouts.db file is renamed to config.db
             * and its tables are migrated below.
             */
        if(TouchViewMobile.db != null && TouchViewMobile.db.isOpen()) {
            TouchViewMobile.db.close();
            TouchViewMobile.db = null;
        }

        renameLayoutsDatabaseFile();
        TouchViewMobile.db = DBManager.getInstance(application.getApplicationContext()).getWritableDatabase();

            /* Create the new tables manually if they do not exist yet.
             */
        TouchViewMobile.db.execSQL("CREATE TABLE IF NOT EXISTS servers(serverid INTEGER PRIMARY KEY AUTOINCREMENT,address BLOB NOT NULL,port BLOB NOT NULL,username BLOB NOT NULL,password BLOB NOT NULL,type INTEGER NOT NULL,friendlyname TEXT,displayserverdetails INTEGER,secure INTEGER)");
        // One cached friendly name per child server of each proxy, keyed by the (serverid,
        // childserverid) pair.
        TouchViewMobile.db.execSQL("CREATE TABLE IF NOT EXISTS childserverinfo(serverid INTEGER,childserverid INTEGER,friendlyname TEXT,PRIMARY KEY(serverid,childserverid))");

        // The rename, create, copy and drop of layoutinfo run inside one transaction.
        TouchViewMobile.db.beginTransaction();
        try {
                // Rename old layoutinfo table
            TouchViewMobile.db.execSQL("ALTER TABLE layoutinfo RENAME TO layoutinfo_tmp");

                // Create the new layoutinfo table
            TouchViewMobile.db.execSQL(" CREATE TABLE layoutinfo("
                    + "layout INTEGER NOT NULL,"
                    + "childserverid INTEGER,"
                    + "serverid INTEGER NOT NULL,"
                    + "cameraid INTEGER NOT NULL,"
                    + "cellindex INTEGER NOT NULL,"
                    + "FOREIGN KEY (layout) REFERENCES layouts(layoutid))");

                // Copy the old data into the new table
            TouchViewMobile.db.execSQL("INSERT INTO layoutinfo(layout,serverid,childserverid,cameraid,cellindex) SELECT layout,serverindex,proxyindex,cameraid,cellindex FROM layoutinfo_tmp");

                // Delete the old layoutinfo table
            TouchViewMobile.db.execSQL("DROP TABLE layoutinfo_tmp");
            TouchViewMobile.db.setTransactionSuccessful();
        } catch(SQLiteException ex) {
            // On failure the servers stay in settings and are not migrated.
            return false;
        } finally {
            TouchViewMobile.db.endTransaction();
        }

            /* Update old child server layout data so that the serverIds and childServerIds are correct
             */
        correctOldLayoutInfo(application.settings.getNumServers());

            /* Migrate servers from settings to database
             * After this call, the old settings servers will be deleted
             */
        ServerDataSource dataSource = ServerDataSource.getInstance();
        // The counts are read before deleteAllServers below, and correctOldLayoutInfo also reads
        // getNumServers, so both must run before the delete.
        int numParents = application.settings.getNumServers();
        int numProxies = application.settings.getNumProxyServers();
        // Parents are added before proxies. If the servers table starts empty, this gives parent i
        // the id i+1 and proxy j the id j+1+numParents, which are the ids correctOldLayoutInfo
        // writes. Example: 2 parents and 1 proxy give parents 1 and 2 and the proxy 3.
        for(int i = 0; i < numParents; i++) {
            String address = application.settings.getServerHostAddress(i);
            String port = application.settings.getServerHostPort(i);
            String username = application.settings.getServerUsername(i);
            String password = application.settings.getServerPassword(i);

            CVServer server = new CVServer(address, port, username, password, false);
            dataSource.addServer(server, CVServerType.Server);
        }
        for(int i = 0; i < numProxies; i++) {
            String address = application.settings.getProxyServerHostAddress(i);
            String port = application.settings.getProxyServerHostPort(i);
            String username = application.settings.getProxyServerUsername(i);
            String password = application.settings.getProxyServerPassword(i);

            CVProxyServer server = new CVProxyServer(address, port, username, password, false);
            dataSource.addServer(server, CVServerType.Proxy);
        }
        application.settings.deleteAllServers();
        return true;
    }

    /**
     * Needs TouchViewMobile.db open. SQL reads every right-hand side from the old row, so the
     * first statement swaps the two columns. The third filter relies on that swap, so the order of
     * the statements must stay. Example with numServers 2: (serverid 0, childserverid -1) becomes
     * serverid 1. (5, 0) is swapped to (0, 5) and becomes serverid 3, childserverid 5.
     */
    public static void correctOldLayoutInfo(int numServers) {
        TouchViewMobile.db.execSQL("UPDATE layoutinfo SET serverid=childserverid,childserverid=serverid WHERE childserverid!=-1");
        TouchViewMobile.db.execSQL("UPDATE layoutinfo SET serverid=(serverid+1) WHERE childserverid=-1");
        TouchViewMobile.db.execSQL("UPDATE layoutinfo SET serverid=(serverid+1+%NUMSERVERS%) WHERE childserverid!=-1".replace("%NUMSERVERS%", "" + numServers));
    }

    /**
     * Renames the old layouts.db config file to "config.db"
     * @return always <code>true</code>.
     */
    private boolean renameLayoutsDatabaseFile() {
        // If layouts.db is absent, renameTo returns false and nothing changes. That result is
        // ignored.
        File layoutsDbFile = application.getApplicationContext().getDatabasePath("layouts.db");
        File configDbFile = new File(layoutsDbFile.getParent(), "config.db");
        layoutsDbFile.renameTo(configDbFile);
        return true;
    }

    /**
     * AppUpdater uses this to tell an older install at version 7 from a fresh one.
     */
    public static boolean layoutsDbFileExists(TouchViewMobile app) {
        return app.getApplicationContext().getDatabasePath("layouts.db").exists();
    }
}
