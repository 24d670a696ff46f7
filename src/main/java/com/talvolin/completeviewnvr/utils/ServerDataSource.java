/*
 * Stores servers and proxy servers in the app database's "servers" table, and each proxy's child
 * server names in "childserverinfo". Address, port, username and password are kept as Base64 text
 * of AES-encrypted UTF-8 bytes, using an IV generated from the device id. Name, type, the secure
 * flag and the display flag stay in plain columns. Reads rebuild CVServer and CVProxyServer
 * objects from cursors by column index. A proxy's children are recreated from the proxy's own
 * connection details plus each child's stored id and name. Callers reach the single instance
 * through getInstance, and every method uses TouchViewMobile.db.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.talvolin.completeviewnvr.enums.CVServerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerDataSource {

    private static ServerDataSource instance;

    /**
     * Order matters, because the cursor readers use fixed indexes: 0 is serverid, 1 to 4 are the
     * encrypted fields, 6 is friendlyname, 7 is displayserverdetails and 8 is secure. Reordering
     * this array breaks every read.
     */
    private final String[] serverColumns = { "serverid", "address",
            "port", "username", "password",
            "type", "friendlyname", "displayserverdetails",
            "secure" };

    private ServerDataSource() {
    }

    public static ServerDataSource getInstance() {
        
        if (instance == null) {
            instance = new ServerDataSource();
        }
        
        return instance;
    }

    // region Private Methods
    
    private static CVServer cursorToServer(Cursor cursor) {
        
        // Index 5 (type) is not read here, because the query has already filtered rows by type.
        long serverId = cursor.getLong(0);
        String hostAddress = getDecryptedStringFromBlob(cursor.getBlob(1));
        String hostPort = getDecryptedStringFromBlob(cursor.getBlob(2));
        String username = getDecryptedStringFromBlob(cursor.getBlob(3));
        String password = getDecryptedStringFromBlob(cursor.getBlob(4));
        String friendlyName = cursor.getString(6);
        // A Boolean stored through ContentValues is kept as 1 or 0, so only 1 reads back as
        // secure.
        boolean secure = (cursor.getInt(8) == 1) ? true : false;
        
        // Passes null where child servers built in getAllProxyServers pass their owning proxy.
        CVServer server = new CVServer(hostAddress, hostPort, username, password, secure, null, serverId);
        server.setName(friendlyName);
        
        return server;
    }
    
    private static CVProxyServer cursorToProxyServer(Cursor cursor) {

        long serverId = cursor.getLong(0);
        String hostAddress = getDecryptedStringFromBlob(cursor.getBlob(1));
        String hostPort = getDecryptedStringFromBlob(cursor.getBlob(2));
        String username = getDecryptedStringFromBlob(cursor.getBlob(3));
        String password = getDecryptedStringFromBlob(cursor.getBlob(4));
        String friendlyName = cursor.getString(6);
        boolean secure = (cursor.getInt(8) == 1) ? true : false;

        CVProxyServer proxyServer = new CVProxyServer(hostAddress, hostPort, username, password, secure, serverId);
        
        proxyServer.setName(friendlyName);
        
        // Plain servers leave this column null. In that case the proxy's cached value is left as
        // the object set it.
        if (!cursor.isNull(7)) {
            proxyServer.setDisplayServerDetailsCache((cursor.getInt(7) == 1) ? true : false);
        }

        return proxyServer;
    }
    
    /**
     * Returns null when encoding or encryption throws.
     */
    private static byte[] getEncryptedBlobFromString(String text) {
        
        byte[] bytes = null;
        
        try {
            byte[] encryptedBytes = AESHelper.encrypt(text.getBytes("UTF8"), AESHelper.AES_KEY, AESHelper.generateIv(TouchViewMobile.deviceId));
            bytes = Base64.encode(encryptedBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bytes;
    }
    
    /**
     * A null blob or any decode or decryption failure yields an empty string, so the row still
     * loads with a blank field instead of throwing.
     */
    private static String getDecryptedStringFromBlob(byte[] blob) {
        String text = "";

        if (blob == null) {
            return text;
        }

        try {
            byte[] encryptedBytes = Base64.decode(blob, Base64.NO_WRAP);
            byte[] bytes = AESHelper.decrypt(encryptedBytes, AESHelper.AES_KEY, AESHelper.generateIv(TouchViewMobile.deviceId));
            text = new String(bytes, "UTF8");
        } catch(Exception e) { }

        return text;
    }

    /**
     * Builds a comma-separated list of len question marks, for example 3 gives "?,?,?". The
     * capacity len*2-1 is the exact length. len must be at least 1, because 0 gives a negative
     * capacity.
     */
    private static String makePlaceholders(int len) {
        StringBuilder builder = new StringBuilder(len * 2 - 1);
        builder.append("?");
        
        for (int i = 1; i < len; i++) {
            builder.append(",?");
        }
        
        return builder.toString();
    }
    
    // endregion

    // region Public Methods

    public CVServer addServer(CVServer server, CVServerType serverType) {

        // Inserts the server row. It returns null when the insert reports -1; otherwise it stores
        // the new id on the object, and for proxies it also saves each mapped child's name.
        ContentValues values = new ContentValues();

        values.put("address", getEncryptedBlobFromString(server.getHostAddress()));
        values.put("port", getEncryptedBlobFromString(server.getHostPort()));
        values.put("username", getEncryptedBlobFromString(server.getUsername()));
        values.put("password", getEncryptedBlobFromString(server.getPassword()));
        values.put("type", serverType.getValue());
        values.put("friendlyname", server.getName());
        values.put("secure", server.getSecure());

        // For a proxy with a known user, the display flag is refreshed from that user before being
        // stored as 1 or 0.
        if (serverType == CVServerType.Proxy) {

            CVProxyServer proxyServer = (CVProxyServer) server;

            if (proxyServer.getUser() != null) {
                proxyServer.setDisplayServerDetailsCache(proxyServer.getUser().displayServerDetails());
            }

            values.put("displayserverdetails",
                proxyServer.getDisplayServerDetailsCache() ? 1 : 0);
        }

        long serverId = TouchViewMobile.db.insert("servers", null, values);

        if (serverId == -1) {
            server = null;

        } else {
            server.setServerId(serverId);
        }
        
        // Child names are keyed by the proxy's new id, so they are saved only after the insert
        // succeeds.
        if (server != null && serverType == CVServerType.Proxy) {
            
            CVProxyServer proxyServer = (CVProxyServer) server;
            Collection<CVServer> mappedServers = proxyServer.servers.values();
            
            for (CVServer mappedServer : mappedServers) {
                saveChildServerFriendlyName(serverId, mappedServer.getServerId(), mappedServer.getName());
            }
        }

        return server;
    }

    public Map<Long, CVServer> getAllServers() {

        Map<Long, CVServer> servers = new HashMap<Long, CVServer>();
        // The type is stored as an integer but passed as a string selection argument.
        String[] selectionArgs = { CVServerType.Server.getValue() + "" };

        Cursor cursor = TouchViewMobile.db.query("servers", serverColumns,
                "type=?", selectionArgs, null, null, "serverid ASC");

        // On an empty result, moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty map is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            CVServer server = cursorToServer(cursor);

            servers.put(server.getServerId(), server);
            cursor.moveToNext();
        }

        cursor.close();

        return servers;
    }

    public Map<Long, CVProxyServer> getAllProxyServers() {

        Map<Long, CVProxyServer> proxyServers = new HashMap<Long, CVProxyServer>();
        String[] selectionArgs = { CVServerType.Proxy.getValue() + "" };
        Cursor cursor = TouchViewMobile.db.query("servers", serverColumns,
                "type=?", selectionArgs, null, null,
                "serverid ASC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            CVProxyServer proxyServer = cursorToProxyServer(cursor);

            // Each proxy row runs a second query to load its children.
            String[] childColumns = { "childserverid", "friendlyname" };
            String[] selectionArgs2 = { proxyServer.getServerId() + "" };

            Cursor cursor2 = TouchViewMobile.db.query("childserverinfo", childColumns,
                    "serverid=?", selectionArgs2, null, null, null);

            cursor2.moveToFirst();

            while (!cursor2.isAfterLast()) {
                long serverId = cursor2.getLong(0);
                String serverFriendlyName = cursor2.getString(1);

                // Each child inherits the proxy's address, port, credentials and secure flag. Only
                // its id and name come from childserverinfo.
                CVServer server = new CVServer(proxyServer.getHostAddress(), proxyServer.getHostPort(), proxyServer.getUsername(),
                        proxyServer.getPassword(), proxyServer.getSecure(), proxyServer, serverId);
                server.setName(serverFriendlyName);
                proxyServer.servers.put(serverId, server);

                cursor2.moveToNext();
            }

            cursor2.close();

            proxyServers.put(proxyServer.getServerId(), proxyServer);

            cursor.moveToNext();
        }

        cursor.close();

        return proxyServers;
    }

    /**
     * Updates the row by serverId. Type and displayserverdetails are left unchanged.
     */
    public void saveServer(CVServer server) {

        ContentValues values = new ContentValues();

        values.put("address", getEncryptedBlobFromString(server.getHostAddress()));
        values.put("port", getEncryptedBlobFromString(server.getHostPort()));
        values.put("username", getEncryptedBlobFromString(server.getUsername()));
        values.put("password", getEncryptedBlobFromString(server.getPassword()));
        values.put("friendlyname", server.getName());
        values.put("secure", server.getSecure());

        String[] serverIdArg = { server.getServerId() + "" };

        TouchViewMobile.db.update("servers", values,
                "serverid=?", serverIdArg);
    }

    public void deleteServerByServerId(long serverId) {

        String[] serverIdArg = { serverId + "" };

        TouchViewMobile.db.delete("servers", "serverid=?", serverIdArg);
        // Child rows share the parent's id, so they are deleted along with the server row.
        TouchViewMobile.db.delete("childserverinfo", "serverid=?", serverIdArg);
    }

    public int getTotalNumberOfServers() {
        
        int count = 0;

        String[] columns = { "COUNT(*)" };
        // Counts rows of every type; the next method filters by type.
        Cursor cursor = TouchViewMobile.db.query("servers", columns, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    public int getNumberOfServers(CVServerType serverType) {

        int count = 0;

        String[] columns = { "COUNT(*)" };
        String[] selectionArgs = { serverType.getValue() + "" };

        Cursor cursor = TouchViewMobile.db.query("servers", columns, "type=?",
                selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    /**
     * Deletes this proxy's child rows whose ids are not in childServerIds. For example, ids {7, 9}
     * give "serverid=? AND childserverid NOT IN (?,?)" with the args [proxyId, "7", "9"]. An empty
     * array leaves only "serverid=?", which deletes every child row of the proxy.
     */
    public void pruneChildServerFriendlyNamesFromCache(long proxyServerId, long[] childServerIds) {
        
        String selection = "serverid=?";
        int len = childServerIds.length;
        
        // A single id uses "!=" rather than a one-item NOT IN list.
        if (len == 1) {
            selection += (" AND childserverid !=?");
            
        } else if (len > 1) {
            selection += (" AND childserverid NOT IN (" + makePlaceholders(len) + ")");
        }
        
        // Argument 0 is the proxy id and arguments 1 to len are the child ids, in the same order
        // as the placeholders.
        String[] args = new String[len + 1];
        args[0] = proxyServerId + "";
        
        for (int i = 0; i < len; i++) {
            args[i + 1] = childServerIds[i] + "";
        }
        
        TouchViewMobile.db.delete("childserverinfo", selection, args);
    }

    public void saveServerFriendlyName(long serverId, String friendlyName) {

        String[] args = { serverId + "" };
        ContentValues values = new ContentValues();
        
        values.put("friendlyname", friendlyName);
        TouchViewMobile.db.update("servers", values,
                "serverid=?", args);
    }

    public void saveChildServerFriendlyName(long proxyServerId, long serverId, String friendlyName) {

        String[] args = { proxyServerId + "", serverId + "" };
        ContentValues values = new ContentValues();
        values.put("friendlyname", friendlyName);

        // Tries an update first. When no row matched, the key columns are added to the same values
        // and a new row is inserted.
        int updateCount = TouchViewMobile.db.update("childserverinfo", values,
                "serverid=? AND childserverid=?", args);

        if (updateCount == 0) { // Does not exist in db

            values.put("serverid", proxyServerId);
            values.put("childserverid", serverId);
            TouchViewMobile.db.insert("childserverinfo", null, values);
        }
    }

    public void saveDisplayServerDetails(long serverId, boolean displayServerDetails) {

        String[] serverIdArg = { serverId + "" };

        ContentValues values = new ContentValues();
        values.put("displayserverdetails", (displayServerDetails ? 1 : 0));

        TouchViewMobile.db.update("servers", values,
                "serverid=?", serverIdArg);
    }

    public List<CVServer> addTestServers(String address, int startPort, int endPort) {

        List<CVServer> servers = new ArrayList<CVServer>();

        // Adds one plain, non-secure server with blank credentials for each port from startPort to
        // endPort inclusive. Failed inserts are left out of the result, and startPort greater than
        // endPort returns an empty list.
        for (int i = startPort; i <= endPort; i++) {
            CVServer server = addServer(new CVServer(address, i + "", "", "", false), CVServerType.Server);

            if (server != null) {
                servers.add(server);
            }
        }

        return servers;
    }

    public void deleteAllServers() {
        // Layout rows are removed, then both server tables are dropped and recreated from the
        // schemas written here, leaving them empty.
        TouchViewMobile.db.delete("layoutinfo", null, null);
        TouchViewMobile.db.execSQL("DROP TABLE servers");
        TouchViewMobile.db.execSQL("DROP TABLE childserverinfo");
        TouchViewMobile.db.execSQL("CREATE TABLE IF NOT EXISTS servers(serverid INTEGER PRIMARY KEY AUTOINCREMENT,address BLOB NOT NULL,port BLOB NOT NULL,username BLOB NOT NULL,password BLOB NOT NULL,type INTEGER NOT NULL,friendlyname TEXT,displayserverdetails INTEGER,secure INTEGER)");
        TouchViewMobile.db.execSQL("CREATE TABLE IF NOT EXISTS childserverinfo(serverid INTEGER,childserverid INTEGER,friendlyname TEXT,PRIMARY KEY(serverid,childserverid))");
    }
    
    // endregion
}
