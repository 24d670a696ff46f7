package com.talvolin.completeviewnvr.utils;

import android.annotation.SuppressLint;

import com.talvolin.completeviewnvr.enums.CVServerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * {@link com.talvolin.completeviewnvr.utils.CVProxyServer CVProxyServer} extends CVServer to
 * support proxy servers, which hold a map of child servers and the proxy user's settings.
 *
 * @see com.talvolin.completeviewnvr.utils.CVServer CVServer
 */
@SuppressLint("UseSparseArrays")
public class CVProxyServer extends CVServer {
    /**
     * The <code>ProxyUser</code> object providing limitations and user specific information.
     */
    private ProxyUser user;
    /**
     * A map using the server <code>id</code> as the mapping key.
     */
    public Map<Long, CVServer> servers;
    /**
     * The value associated with the "Display Server Details" option on the server.
     */
    private boolean displayServerDetailsCache;

    /**
     * Creates a new <code>CVProxyServer</code> with -1 for serverId;
     * <p>
     * @see #CVProxyServer(String, String, String, String, boolean, long)
     */
    public CVProxyServer(String hostAddress, String hostPort, String username, String password, boolean secure) {
        // An id of -1 means not yet saved. The serverId > 0 checks below skip every database write
        // until then.
        this(hostAddress, hostPort, username, password, secure, -1l);
    }

    /**
     * Creates a new <code>CVProxyServer</code>.
     *
     * @param hostAddress The host address.
     * @param hostPort The host port.
     * @param username The host username.
     * @param password The host password.
     * @param secure A flag indicating whether this server is requires a secure connection.
     * @param serverId The host server id.
     */
    public CVProxyServer(String hostAddress, String hostPort, String username, String password, boolean secure, long serverId) {
        super(hostAddress, hostPort, username, password, secure, null, serverId);
        serverType = CVServerType.Proxy;
        servers = new HashMap<Long, CVServer>();
    }

    /**
     * Get the user of the device requesting to see the camera list.
     *
     * @return The <code>ProxyUser</code> that is requesting the camera list.
     */
    public ProxyUser getUser() {
        return user;
    }

    /**
     * Get the child servers.
     *
     * @return A <code>Map</code> of <code>CVServer</code> objects keyed by server id.
     */
    public Map<Long, CVServer> getServers() {
        return this.servers;
    }

    /**
     * Issues a call to {@link #connectToChildServers(List)} with all of its child servers.
     * Equivalent to
     * <code>connectToChildServers(new ArrayList(servers.keySet()));</code>
     */
    public void connectToChildServers() {
        connectToChildServers(new ArrayList<Long>(servers.keySet()));
    }


    /**
     * Connect to a given list of child servers.
     *
     * @param childServerKeys A <code>List</code> of child server keys.
     */
    public void connectToChildServers(List<Long> childServerKeys) {
        // Keys missing from the map are skipped. Per child, an auth error is checked before the
        // license. Both flags are only ever set here, never cleared.
        for (Long key : childServerKeys) {
            CVServer childServer = this.servers.get(key);
            if (childServer != null) {
                childServer.connect();
                if (childServer.hasAuthenticationError()) {
                    authError = true;
                }
                else if (childServer.isValid() && !childServer.meetsMinimumLicenseRequirements()) {
                    licenseError = true;
                }
            }
        }
    }

    /**
     * Parses the JSON response from the proxy into this server, its user and its child servers.
     *
     * @param jsonString A String of JSON information from the proxy server.
     * @return A boolean indicating whether the conversion was successful.
     */
    @Override
    protected boolean convertJSONToCVServer(String jsonString) {
        try {
            // The text must start with '{' at index 0, so leading whitespace is rejected.
            if (jsonString.indexOf("{") != 0) return false;

            JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
            JSONObject proxyJson = jObject.getJSONObject("proxy");
            // The user must parse first, because the allowed servers and display names below come
            // from it.
            if (!convertJSONToProxyUser(jObject)) return false;

            if (proxyJson.has("product") && proxyJson.getJSONObject("product").has("version")) {
                this.version = proxyJson.getJSONObject("product").getString("version");
            } else {
                this.version = null;
            }
            ServerDataSource dataSource = ServerDataSource.getInstance();

            // To prevent the child server name from persisting if permissions have been removed,
            // prune any child servers that are not currently allowed.
            long[] allowedServers = user.getAllowedServers();
            // Pruning happens before the list below is merged, so a child whose permission was
            // removed drops out of the map and the name cache.
            if (servers != null) {
                pruneChildServers(allowedServers);
            }
            dataSource.pruneChildServerFriendlyNamesFromCache(this.serverId, allowedServers);

            // friendlyName is required. A missing one throws and returns false.
            String serverFriendlyName = proxyJson.getString("friendlyName");
            // The proxy display name of the user takes precedence.
            if (user.getDisplayName() != null
                    && !"".equals(user.getDisplayName())) {
                serverFriendlyName = user.getDisplayName();
            }
            // Only save the summary data if this object wrapper has been persisted in the database.
            if (this.serverId > 0 && serverFriendlyName != null
                    && !serverFriendlyName.equals(this.name)) {
                dataSource.saveServerFriendlyName(this.serverId, serverFriendlyName);
            }

            this.name = serverFriendlyName;

            // A JSONException from here on returns false, but version, name and the pruning above
            // are already applied.
            JSONArray serversList = jObject.getJSONArray("servers");
            if (servers == null) {
                servers = new HashMap<Long, CVServer>();
            }

            // Existing child server objects are reused; new ones are created.
            for (int i = 0; i < serversList.length(); ++i) {
                JSONObject childJson = serversList.getJSONObject(i);

                long childId = childJson.getLong("id");
                // An existing child object is reused with its state. A new child shares the
                // proxy's host, port, credentials and secure flag, and has the proxy as parent.
                CVServer server = this.servers.get(childId);
                if (server == null) {
                    server = new CVServer(this.getHostAddress(), this.getHostPort(),
                            this.getUsername(), this.getPassword(), this.getSecure(),
                            this, childId);
                }

                // Prefer the display name set for the proxy user.
                String name = childJson.getString("friendlyName");
                // A display name set for the proxy user wins over the child's friendlyName.
                if (user.getServerDisplayNames().containsKey(childId)) {
                    name = user.getServerDisplayNames().get(childId);
                    server.setName(name);
                } else {
                    server.setName(name);
                }

                // only cache child server names if the proxy server has been persisted to the db.
                if (this.serverId > 0) {
                    dataSource.saveChildServerFriendlyName(this.serverId, childId, name);
                }

                // Allowed children missing from this list stay in the map.
                this.servers.put(childId, server);
            }
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    @Override
    public Map<Integer, Camera> getCameras() {
        // Cameras of all children are flattened under keys 0..n-1. Keys follow HashMap iteration
        // order, so a key does not name the same camera across calls.
        Map<Integer, Camera> cams = new HashMap<Integer, Camera>();
        int i = 0;
        for (CVServer childServer : getServers().values()) {
            if (childServer != null && childServer.getCameras() != null) {
                for (Camera cam : childServer.getCameras().values()) {
                    cams.put(i, cam);
                    i++;
                }
            }
        }
        return cams;
    }

    /**
     * Convert the JSON of the first remote user to the <code>ProxyUser</code>.
     *
     * @param jObject The main JSON object containing all the information.
     * @return A boolean indicating whether conversion was successful.
     */
    private boolean convertJSONToProxyUser(JSONObject jObject) {
        try {
            // Only the first remote user is read. An empty array or any missing field throws
            // JSONException and returns false.
            JSONObject user = jObject.getJSONArray("remote_users").getJSONObject(0);

            JSONArray serverIdsArray = user.getJSONArray("servers");
            int size = serverIdsArray.length();
            long[] serverIds = new long[size];
            for (int i = 0; i < size; i++) {
                serverIds[i] = serverIdsArray.getLong(i);
            }
            boolean isDisabled = user.getBoolean("isDisabled");
            // The proxy display name is for the proxy server card on the main page.
            String proxyServerDisplayName = user.getString("proxyServerDisplayName");

            // The serverDisplayNames array holds the display names for the child servers.
            JSONArray serverNamesArray = user.getJSONArray("serverDisplayNames");
            int serverNamesSize = serverNamesArray.length();
            Map<Long, String> serverDisplayNames = new HashMap<Long, String>();
            for (int i = 0; i < serverNamesSize; i++) {
                JSONObject nameObject = serverNamesArray.getJSONObject(i);
                long serverId = nameObject.getLong("id");
                String friendlyName = nameObject.getString("displayName");
                serverDisplayNames.put(serverId, friendlyName);
            }
            boolean displayServerDetails = user.getBoolean("displayServerDetails");

            // The cache is set and saved before customAuthErrorMessage is read, so a later failure
            // leaves it updated.
            displayServerDetailsCache = displayServerDetails;
            if (this.serverId > 0) {
                ServerDataSource.getInstance().saveDisplayServerDetails(
                        this.serverId, displayServerDetails);
            }

            String customAuthErrorMessage = user.getString("customAuthErrorMessage");
            // The user is replaced only when every field parsed. Otherwise the previous user
            // stays.
            this.user = new ProxyUser(serverIds, isDisabled, proxyServerDisplayName,
                    serverDisplayNames, displayServerDetails, customAuthErrorMessage);

        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Checks if this server met the minimum license.
     *
     * @return A boolean about whether this server has met the minimum license.
     */
    public boolean hasLicenseError() {
        // Set by connectToChildServers when a valid child misses the minimum license.
        return this.licenseError;
    }

    @Override
    public boolean meetsMinimumTouchViewRequirements() {
        // Proxies always pass this check. Children are checked by license in
        // connectToChildServers.
        return true;
    }

    @Override
    protected String getInitRequest() {
        return "/servers?accept=application/json";
    }

    /**
     * Get the cached value of the "Display Server Details" option.
     *
     * @return The cached "Display Server Details" value.
     */
    public boolean getDisplayServerDetailsCache() {
        return displayServerDetailsCache;
    }

    public void setDisplayServerDetailsCache(boolean isVis) {
        this.displayServerDetailsCache = isVis;
    }

    /**
     * Removes every key absent from allowedServers. For example, keys {1,2,3} with allowed [2]
     * leave only 2. An empty array removes all.
     */
    private void pruneChildServers(long[] allowedServers) {
        List<Long> currentServerIds = new ArrayList<Long>(this.servers.keySet());
        for(long currentServerId : currentServerIds) {
            boolean found = false;
            for(int i = 0; i < allowedServers.length; i++) {
                if(allowedServers[i] == currentServerId) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                this.servers.remove(currentServerId);
            }
        }
    }
}
