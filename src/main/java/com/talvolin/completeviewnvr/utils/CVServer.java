package com.talvolin.completeviewnvr.utils;

import android.annotation.SuppressLint;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.enums.CertificateValidity;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * CVServer entity class containing details of a CompleteView NVR server and the cameras associated.
 */
@SuppressLint("UseSparseArrays")
public class CVServer {
    // region -- Static Methods --

    /**
     * Compares two strings of the format #.#.#.#... to determine which version number is greater or equal.
     *
     * @param thisVer   The first version number.
     * @param otherVer  The second version number.
     * @return          An integer indicating whether thisVer is less than (-1), equal (0), or greater than(1) otherVer.
     */
    public static int compareVersions(String thisVer, String otherVer) {
        // A null version always sorts lower, so a server that reported no version never meets a
        // minimum; when both are null the first check wins and -1 is returned.
        if (thisVer == null) {
            return -1;
        }
        if (otherVer == null) {
            return 1;
        }

        // Parts are compared as integers, not text, so "3.10.0" is greater than "3.9.5". Every
        // part must be a plain integer, or Integer.parseInt throws NumberFormatException to the
        // caller. A missing part counts as 0, so "3.8" is less than "3.8.1.0".
        String[] thisParts = thisVer.split("\\.");
        String[] otherParts = otherVer.split("\\.");

        for (int i = 0; i < thisParts.length || i < otherParts.length; i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (thisPart < otherPart) {
                return -1;
            }
            if (thisPart > otherPart) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Utility method to retrieve the CVServer object from a CameraInfo object. Looks up the standalone servers first,
     * then the proxy servers and their child servers.
     *
     * @param camera The camera for which to find the parent server.
     * @param app The TouchViewMobile instance which contains the full set of servers and connection properties.
     * @return The CVServer object keeping track of the connection properties to the server.
     */
    public static CVServer getServerFromCameraInfo(CameraInfo camera, TouchViewMobile app) {
        // Standalone servers are checked first. The proxy map is searched only when no standalone
        // server has this id.
        CVServer server = app.servers.get(camera.getServerId());

        if (server == null) {
            CVProxyServer proxyServer = app.proxyServers.get(camera.getServerId());
            server = proxyServer;
            // A child id above -1 means the camera belongs to one of the proxy's child servers.
            // The result is null if the proxy has no child with that id.
            if (camera.getChildServerId() > -1 && server != null && proxyServer.servers != null) {
                server = proxyServer.servers.get(camera.getChildServerId());
            }
        }

        return server;
    }

    // endregion

    // region -- Constants --

    public static KeyStore trustedCertificateStore;

    // The name of the server returned from the server.
    protected String name;
    // Defines the type of server: either a standalone server or a child server.  This is determined by whether or not the server contains a parent reference.
    protected CVServerType serverType;

    /**
     * -1 means the server has no row in the servers table yet. The name-saving code below only
     * writes when the id is above 0.
     */
    protected long serverId = -1;

    //States whether the server returned an error regarding their license status.
    protected boolean licenseError = false;

    //States whether the server returned an error regarding their authentication status.
    protected boolean authError = false;

    // Holds whether the server supports digital PTZ to pass to the cameras for their capabilities.
    protected boolean supportsDPTZPlayback = false;

    // endregion

    // region -- Variables --

    protected String address;
    // The JSON string returned from the server.
    protected String json;
    // The server license level returned from the server.
    protected String license;
    // The server version returned from the server.
    protected String version;

    /**
     * Retry delay in milliseconds used by refreshServerSettings.
     */
    protected int connDelay;
    protected boolean lastConnectionAttemptFailed;

    // Camera list hashtable.
    private Map<Integer, Camera> cameras;
    // The address of the server.
    private String hostAddress;
    // The port of the server.
    private String hostPort;
    // The username of the server.
    protected String username;
    // The password of the server.
    protected String password;
    // Indicates whether the communication with the server should be over an HTTPS or HTTP connection.
    protected boolean secure;
    // Indicates whether a connection has been established to the server.  This value does not indicate whether the username and password are correct.
    private boolean isValid = false;
    // The parent server. This is null to indicate that the server is not a child server.
    private CVProxyServer parent = null;
    // The failed certificate if the certificate for the server cannot be confirmed.
    private X509Certificate failedCertificate;
    // The status of the certificate.
    private CertificateValidity certificateValidity;

    // endregion

    // region -- Constructors --

    /**
     * Constructor CVServer.
     * @param hostName The hostname, either IP or DNS.
     * @param hostPort The port on which the server is running.
     * @param username The username to gain access to the server.
     * @param password The password to gain access to the server.
     * @param secure Indicates whether communication to the server should utilize HTTP or HTTPS.
     */
    public CVServer(String hostName, String hostPort, String username, String password, boolean secure) {
        this(hostName, hostPort, username, password, secure, -1);
    }

    /**
     * Constructor CVServer.
     * @param hostName The hostname, either IP or DNS.
     * @param hostPort The port on which the server is running.
     * @param username The username to gain access to the server.
     * @param password The password to gain access to the server.
     * @param secure Indicates whether communication to the server should utilize HTTP or HTTPS.
     */
    public CVServer(String hostName, String hostPort, String username, String password, boolean secure, long serverId) {
        this(hostName, hostPort, username, password, secure, null, serverId);
    }

    /**
     * Constructor CVServer.
     * @param hostName The hostname, either IP or DNS.
     * @param hostPort The port on which the server is running.
     * @param username The username to gain access to the server.
     * @param password The password to gain access to the server.
     * @param secure Indicates whether communication to the server should utilize HTTP or HTTPS.
     */
    public CVServer(String hostName, String hostPort, String username, String password, boolean secure, CVProxyServer parent, long serverId) {
        this.hostAddress = hostName;
        this.hostPort = hostPort;
        this.username = username;        this.password = password;
        this.secure = secure;
        this.parent = parent;
        this.serverId = serverId;

        // The first retry waits 6 seconds.
        connDelay = 6000;
        lastConnectionAttemptFailed = false;

        if (parent == null) {
            this.serverType = CVServerType.Server;
        } else {
            this.serverType = CVServerType.ChildServer;
        }
    }

    // endregion

    // region -- Video List Methods --

    /**
     * Invokes the methods for getting the JSON text from the server and converting it
     * to a CVServer instance.
     */
    public boolean connect() {
        // isValid is true only when a body was received and it parsed into server and camera data.
        json = getJSON();
        if (json == null) {
            isValid = false;
        } else {
            isValid = convertJSONToCVServer(json);
            // The raw response is dropped once parsed. Only the fields taken from it are kept.
            json = null;
        }

        // getDisplayName reads this flag to add the offline marker.
        lastConnectionAttemptFailed = !isValid;

        return isValid;
    }

    /**
     * Makes one connection attempt. On failure it blocks the calling thread for connDelay and then
     * doubles the delay for the next call.
     */
    public void refreshServerSettings() {
        if (connect()) {
            return;
        }

        // The delay runs 6000, 12000, 24000 ... 192000 ms. The next doubling, 384000, is capped at
        // 300000 ms (5 minutes). A successful connect returns early and leaves connDelay as it is.
        try {
            Thread.sleep(connDelay);
        } catch (Exception e) {}

        // Increase the connection delay.
        connDelay *= 2;
        if (connDelay >= 300000) {
            connDelay = 300000;
        }
    }

    /**
     * Converts the JSON response string to CVServer properties.
     * @param serverData The JSON string to be converted.
     */
    protected boolean convertJSONToCVServer(String serverData) {

        try {

            // The body must begin with "{" at index 0; leading whitespace or an error page is
            // rejected. This also ensures nextValue() returns a JSONObject, so the cast below
            // holds.
            if (serverData.indexOf("{") != 0) {
                return false;
            }

            JSONTokener jsonTokener = new JSONTokener(serverData);
            JSONObject jsonRoot = (JSONObject) jsonTokener.nextValue();
            String serverName;
            // Only the first entry of "servers" is read. A missing "servers", "cameras", "address"
            // or "name" key throws JSONException, and the whole parse returns false.
            JSONObject serversNode = jsonRoot.getJSONArray("servers").getJSONObject(0);
            JSONArray camerasArray = serversNode.getJSONArray("cameras");

            this.address = serversNode.getString("address");
            serverName = serversNode.getString("name");

            ServerDataSource datasource = ServerDataSource.getInstance();

            // A standalone server always takes the name the server reports. The name is saved to
            // the database only when it changed and the server has a saved row (id above 0).
            if (parent == null) {
                if (serverName != null && !serverName.equals(this.name)) {
                    if (this.serverId > 0) {
                        datasource.saveServerFriendlyName(this.serverId, serverName);
                    }
                    this.name = serverName;
                }
            } else {
                if (parent.isValid()) {
                    // For a child server, a display name the user set on the parent's user takes
                    // precedence over the reported name.
                    boolean hasUserSetName = parent.getUser().getServerDisplayNames().get(serverId) != null;
                    if (!hasUserSetName && serverName != null && !serverName.equals(this.name)) {
                        this.name = serverName;
                    }

                    // The child's name is written on every successful parse whenever the parent
                    // has a saved row, even if it did not change.
                    if (parent.getServerId() > 0) {
                        datasource.saveChildServerFriendlyName(parent.getServerId(), this.serverId, this.name);
                    }
                }
            }

            // Servers that omit "dptzPlayback" are treated as not supporting it.
            try {
                this.supportsDPTZPlayback = serversNode.getBoolean("dptzPlayback");
            } catch (JSONException e) {
                this.supportsDPTZPlayback = false;
            }

            try {
                this.license = serversNode.getString("license");
            } catch (JSONException e) {
                this.license = null;
            }

            // Without a "product" node the version is null, and every meetsVersionRequirements
            // check then fails.
            if (serversNode.has("product")) {
                this.version = serversNode.getJSONObject("product").getString("version");
            } else {
                this.version = null;
            }

            int camerasCount = camerasArray.length();
            // The camera map is replaced on each parse, not merged. Cameras that failed to parse
            // are left out, and a repeated id keeps the last entry.
            this.cameras = new HashMap<>();

            Camera tmpCamera;
            for (int i=0; i<camerasCount; i++) {
                tmpCamera = convertJsonNodeToCamera(camerasArray.getJSONObject(i));
                if (tmpCamera != null) {
                    cameras.put(tmpCamera.getId(), tmpCamera);
                }
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Issue an HTTP Get request, set up with the username and password, to
     * <code>getInitRequest()</code> to the server and return the
     * JSON string in the response.
     * @return The JSON text extracted from the HTTP response to the request.
     *         Will return null if an error occurs.
     */
    protected String getJSON() {
        String requestUrl = getBaseUrl() + getInitRequest();
        HttpClient httpClient;
        if (secure) {
        	// Only secure connections receive the host, port and trusted certificate store.
        	// hostPort must parse as an integer here.
        	httpClient = HttpClientFactory.getSecureInstance(this.hostAddress, Integer.parseInt(this.hostPort), trustedCertificateStore, 3000, 13000);
        } else {
        	httpClient = HttpClientFactory.getInstance(3000, 13000);
        }
        HttpGet httpGet = HttpGetRequestFactory.getInstance(requestUrl, username, password);
        String json = null;

        // A null client or request counts as a failed connection.
        if (httpClient == null || httpGet == null) {
            return null;
        }

        HttpResponse response = null;
        try {
            response = httpClient.execute(httpGet);
            // A completed request clears any earlier certificate failure, so hasCertificateError
            // turns false.
            failedCertificate = null;
            certificateValidity = CertificateValidity.Unknown;

        } catch (SSLHandshakeException e) {
            // Only handshake failures caused by MyCertificateException record the certificate and
            // its validity. Other handshake failures, and all other exceptions, leave both fields
            // unchanged and return null.
            if (e.getCause() instanceof MyCertificateException) {
                MyCertificateException f = (MyCertificateException)e.getCause();
                failedCertificate = f.getCertificate();

                if (f instanceof MyCertificateInvalidCommonNameException) {
                    certificateValidity = CertificateValidity.InvalidCommonName;

                } else if (f instanceof MyCertPathValidatorException) {
                    certificateValidity = CertificateValidity.Untrusted;

                } else if (f instanceof MyCertificateNotYetValidException) {
                    certificateValidity = CertificateValidity.ValidityPeriodNotBegun;

                } else if (f instanceof MyCertificateExpiredException) {
                    certificateValidity = CertificateValidity.ValidityPeriodExpired;
                }
            }
        } catch (Exception e) {
            // could not connect, ignore exception
        }

        // 403 is the only status treated as an authentication error. Any other status still
        // returns its body, which convertJSONToCVServer rejects unless it is a JSON object.
        if (response == null) {
            return null;
        } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
            authError = true;
            return null;
        }

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                json = EntityUtils.toString(entity);
            } catch (IOException e) {
            } catch (ParseException e) {
            }
        }

        return json;
    }

    private Camera convertJsonNodeToCamera(JSONObject node) {
        try {
            // "id", "name" and "state" are required. If any is missing the method returns null,
            // and the camera is skipped.
            int id = node.getInt("id");
            String cameraName = node.getString("name");
            String state = node.getString("state");
            boolean isPTZCamera = node.has("ptz");

            // Permission bit flags passed to the camera.
            int cameraPermissions = 0;
            // Bits are 0x01 live, 0x02 recorded, 0x04 exportable, 0x08 snapshot, 0x10 quickTrack,
            // 0x20 light control and 0x40 audio. For example, live and recorded true with no
            // "audio" key gives 0x43. A camera without a "permissions" node gets 0, audio
            // included.
            boolean hasPermissions = node.has("permissions");
            if (hasPermissions) {
                JSONObject permNode = node.getJSONObject("permissions");
                if ((permNode.has("live") && permNode.getBoolean("live"))) {
                    cameraPermissions = Camera.PERMISSION_LIVE;
                }
                if ((permNode.has("recorded") && permNode.getBoolean("recorded"))) {
                    cameraPermissions |= Camera.PERMISSION_PLAYBACK;
                }
                if ((permNode.has("exportable") && permNode.getBoolean("exportable"))) {
                    cameraPermissions |= 0x04;
                }
                if (permNode.has("allow_snapshot") && permNode.getBoolean("allow_snapshot")) {
                    cameraPermissions |= Camera.PERMISSION_SNAPSHOT;
                }
                if (permNode.has("quickTrackCamera") && permNode.getBoolean("quickTrackCamera")) {
                    cameraPermissions |= Camera.PERMISSION_QUICKTRACK;
                }
                if (permNode.has("allow_light_control") && permNode.getBoolean("allow_light_control")) {
                	cameraPermissions |= Camera.PERMISSION_LIGHT;
                }
                // Audio is allowed unless the server explicitly denies it.
                if ((permNode.has("audio") && permNode.getBoolean("audio")) || !permNode.has("audio")) {
                    cameraPermissions |= Camera.PERMISSION_AUDIO;
                }
            }

            boolean audioEnabled = false;
            if (node.has("audioEnabled") && node.getBoolean("audioEnabled")) {
                audioEnabled = true;
            }

            boolean disableStreamProcessing = false;
            if (node.has("disableStreamProcessing") && node.getBoolean("disableStreamProcessing")) {
                disableStreamProcessing = true;
            }

            // Cameras that do not state a stream type are treated as MJPEG.
            String ipStreamType = "mjpeg";
            if (node.has("ipStreamType")) {
                ipStreamType = node.getString("ipStreamType");
            }

            boolean lightAvailable = false;
            if (node.has("lightAvailable") && node.getBoolean("lightAvailable")) {
            	lightAvailable = true;
            }

            // The presence of the "ptz" key alone marks a PTZ camera. Presets default to 0 and
            // digital PTZ to false.
            if (isPTZCamera) {
                JSONObject ptzNode = node.getJSONObject("ptz");
                int numberPresets = 0;
                if (ptzNode.has("presets")) {
                    numberPresets = ptzNode.getInt("presets");
                }

                boolean digitalPTZ = false;
                if (ptzNode.has("digital")) {
                    digitalPTZ = ptzNode.getBoolean("digital");
                }

                // presetNames stays null when the server sends no "presetNames" array.
                String[] presetNames = null;
                if (ptzNode.has("presetNames")) {
                    JSONArray jsonPresetNames = ptzNode.getJSONArray("presetNames");
                    if (jsonPresetNames != null || jsonPresetNames.length() > 0) {
                        presetNames = new String[jsonPresetNames.length()];
                        for (int i=0; i < jsonPresetNames.length(); i++) {
                            Object value = jsonPresetNames.get(i);
                            // Non-string entries are stored using their toString text.
                            String valueToString = value.toString();
                            if (valueToString == null) {
                                valueToString = "";
                            }
                            presetNames[i] = valueToString;
                        }

                    }
                }
                return new PTZCamera(this, id, cameraName, state, isPTZCamera,
                        audioEnabled, lightAvailable, disableStreamProcessing,
                        ipStreamType, cameraPermissions,
                        new PtzCapabilities(numberPresets, presetNames, digitalPTZ));
            } else  {
                return new Camera(this, id, cameraName, state, isPTZCamera,
                        audioEnabled, lightAvailable, disableStreamProcessing,
                        ipStreamType, cameraPermissions);
            }
        } catch (JSONException e) {
            return null;
        }
    }

    // endregion

    // region -- Properties --

    /**
     * Retrieves the server name returned from the server.
     * @return The server name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name of the server.
     * @param name The name to override the server-specified name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Retrieves the hostname of the server.
     * @return The hostname of the server.
     */
    public String getHostAddress() {
        // A child server has no connection of its own, so it reports its parent's host and port.
        if (parent != null) {
            return parent.getHostAddress();
        } else {
            return this.hostAddress;
        }
    }

    /**
     * Retrieves the port on which the server runs.
     * @return The port on which the server runs.
     */
    public String getHostPort() {
        if (parent != null) {
            return parent.getHostPort();
        } else {
            return this.hostPort;
        }
    }

    /**
     * Retrieves the CompleteView* username that has access to the server.
     * @return The CompleteView* username that has access to the server.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Retrieves the CompleteView* password that has access to the server.
     * @return The CompleteView* password that has access to the server.
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Indicates whether traffic is sent between the client and the server using HTTPS protocol.
     * @return Returns whether traffic is sent using HTTPS.
     */
    public boolean getSecure() {
        return this.secure;
    }

    /**
     * Indicates whether or not a connection has been established to the server.
     * @return Indicates whether an initial connection to the server has been established.
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * The parent server that contains a set of servers from which to retrieve cameras and video for the application.
     * @return The parent server that contains a set of servers from which to retrieve cameras and video for the application.
     */
    public CVProxyServer getParent() {
        return parent;
    }

    /**
     * Retrieves the ID of the server used in the servers table of the database.

     * @return The ID of the server used in the servers table of the database.
     */
    public long getServerId() {
        return serverId;
    }

    /**
     * Sets the ID of the server in the servers table of the database.

     * @param serverId The ID of the server in the servers table of the database.
     */
    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    /**
     * Retrieves the Hashtable of cameras to which the CompleteView* user has access on the server.
     * @return The Hashtable of camera to which the CompleteView* user has access on the server.
     */
    public Map<Integer,Camera> getCameras() {
        return this.cameras;
    }

    /**
     * Retrieves the URL used to connect to the server. This does not include the parameters required for specific requests.
     * @return The base URL used to connect to the server. This does not include the parameters required for specific requests.
     */
    public String getBaseUrl() {
    	String requestUrl;
    	if (secure) {
    		requestUrl = "https";
    	} else {
    		requestUrl = "http";
    	}

        requestUrl += "://" + hostAddress + ":" + hostPort + getRelativeBaseRequest();

        return requestUrl;
    }

    public String getRelativeBaseRequest() {
        if (parent != null) {
            // Child servers are reached through the proxy under this path prefix.
            return "/servers/" + serverId;
        } else {
            return "";
        }
    }

    public Socket getSocket() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, UnrecoverableKeyException, IOException {
        Socket socket;
        if (this.getSecure()) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustedCertificateStore);
            // The first trust manager from the factory is cast to X509TrustManager.
            // HTTPSTrustManager wraps it, together with hostAddress.
            X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
            HTTPSTrustManager trustManager = new HTTPSTrustManager(defaultTrustManager, this.hostAddress);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            socket = new MySSLSocketFactory(sslContext).createSocket();

        } else {
            // A plain socket is created unconnected; the caller must connect it.
            socket = new Socket();
        }

        return socket;
    }

    public X509Certificate getFailedCertificate() {
        return this.failedCertificate;
    }

    public CertificateValidity getCertificateValidity() {
        return this.certificateValidity;
    }

    public boolean meetsMinimumTouchViewRequirements() {
        return meetsVersionRequirements("3.8.1.0");
    }

    public boolean meetsVersionRequirements(String minimumVersion) {
        return version != null && compareVersions(version, minimumVersion) >= 0;
    }

    public boolean meetsMinimumLicenseRequirements() {
        // The license check applies only to child servers; standalone servers always pass.
        if (parent == null) {
            return true;
        } else {
            return license != null && ("enterprise".equals(license) || "trial".equals(license) || "cloud".equals(license));
        }
    }

    public boolean hasAuthenticationError() {
        return authError;
    }

    public boolean hasCertificateError() {
        return failedCertificate != null;
    }

    public boolean supportsDPTZInPlayback() {
        return supportsDPTZPlayback;
    }

    public CVServerType getServerType() {
        return serverType;
    }

    public String getCertificateAlias() {
        // Key of the form "host:port", for example "nvr.local:443".
        return hostAddress + ":" + hostPort;
    }

    public String getDisplayName() {
        String result;

        // If the server is offline, let the user know.
        if (lastConnectionAttemptFailed) {
            result = name + " (OFFLINE)";
        } else {
            result = name;
        }

        // An empty or missing name shows only "OFFLINE", even when the last attempt succeeded.
        // Otherwise a failed attempt gives, for example, "Lobby (OFFLINE)".
        if (name == null || name.length() == 0) {
            result = "OFFLINE";
        }

        return result;
    }

    public boolean getLastConnectionAttemptFailed() {
        return lastConnectionAttemptFailed;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    // endregion

    protected String getInitRequest() {
        return "/cameras?accept=application/json";
    }

}
