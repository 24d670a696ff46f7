/*
 * Copies the server lists and the single grid layout kept in settings into the database. Parent
 * servers are added first and proxy servers second, then settings drop every server. Next, one
 * layout is built from the settings grid size and its camera cells. The server ids in each cell
 * are renumbered, and the layout is stored and made current. The method always returns true.
 */
package com.talvolin.completeviewnvr.updates;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

/**
 * Migrates servers and the layout stored in settings to the database.
 */
public class UpdateAction7 extends UpdateAction {
    public UpdateAction7(TouchViewMobile app) {
        super(app);
    }

    @Override
    public boolean update() {
        // Opens the writable database and stores it in the shared static field before any
        // migration step runs.
        TouchViewMobile.db = DBManager.getInstance(application.getApplicationContext()).getWritableDatabase();

            /* Migrate servers from settings to database
             * After this call, the old settings servers will be deleted
             */
        ServerDataSource dataSource = ServerDataSource.getInstance();
        // Both counts are captured before deleteAllServers runs, and numParents is still needed
        // afterwards to renumber layout cells.
        int numParents = application.settings.getNumServers();
        int numProxies = application.settings.getNumProxyServers();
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

            // Migrated proxy servers are created with the secure flag off, the same as the parents
            // above.
            CVProxyServer server = new CVProxyServer(address, port, username, password, false);
            dataSource.addServer(server, CVServerType.Proxy);
        }
        application.settings.deleteAllServers();

            /* Migrate old layout
             */
        CustomLayoutDataSource customLayoutDataSource = CustomLayoutDataSource.getInstance();
        // The layout gets the localized default name, and the constructor takes rows before
        // columns.
        String defaultName = application.getApplicationContext().getString(R.string.default_layout_name);
        int col = application.settings.getNumCols();
        int row = application.settings.getNumRows();
        CustomLayout customLayout = new CustomLayout(defaultName, row, col);

        CameraInfo temp;
        // One slot per grid cell, so a 2-row by 3-column grid gives 6 slots; cells with no camera
        // in settings stay null.
        int size = row * col;
        customLayout.cameraPositions = new CameraInfo[size];
        for(int i = 0; i < size; i++) {
            temp = application.settings.getCameraInfoAt(i);
            if(temp != null) {
                long oldChildServerId = temp.getChildServerId();
                long oldServerId = temp.getServerId();

                long newChildServerId;
                long newServerId;

                // A server id of -1 marks a parent-server cell; any other value is kept as the
                // child id and offset past the parents. With numParents 2, old ids (-1, child 0)
                // become serverId 1 and child -1. Old ids (0, child 5) become serverId 3 and keep
                // child 5.
                if(oldServerId == -1) {
                    newChildServerId = -1;
                    newServerId = oldChildServerId+1;
                } else {
                    newChildServerId = oldChildServerId;
                    newServerId = oldServerId+numParents+1;
                }

                temp.setServerId(newServerId);
                temp.setChildServerId(newChildServerId);

                customLayout.cameraPositions[i] = temp;
            }
        }
        // The index is set to 0 before saving, and the layout returned by addLayout supplies the
        // id that becomes current.
        customLayout.setIndex(0);
        customLayout = customLayoutDataSource.addLayout(customLayout);
        application.settings.setCurrentLayoutId(customLayout.getLayoutId());
        return true;
    }
}
