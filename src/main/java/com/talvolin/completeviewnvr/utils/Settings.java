/*
 * Persists the app's server list, camera grid layout, camera stream options and app flags in four
 * private SharedPreferences files, and converts data saved in older formats when constructed. The
 * server and proxy counts are cached in fields at construction, and the two count setters update
 * both the field and the file. Server entries are stored under keys built from a prefix, an index
 * and a field name, such as server_0_host_address or proxy_2_password. Layout slots 0 to 15 each
 * hold one string keyed by the slot number, where an empty string means no camera.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Settings {
    private final SharedPreferences serverSettings;
    private final SharedPreferences layoutSettings;
    private final SharedPreferences cameraSettings;
    private final SharedPreferences appSettings;

    private int numServers;
    /**
     * Read with a default of -1 so the constructor can tell that no proxy count was ever stored;
     * the constructor then replaces it with 0.
     */
    private int numProxyServers;

    public Settings(Context appContext) {
        serverSettings = appContext.getSharedPreferences("cv_servers", Context.MODE_PRIVATE);
        layoutSettings = appContext.getSharedPreferences("cv_layout", Context.MODE_PRIVATE);
        cameraSettings = appContext.getSharedPreferences("cv_cameras", Context.MODE_PRIVATE);
        appSettings = appContext.getSharedPreferences("app", Context.MODE_PRIVATE);

        numServers = serverSettings.getInt("numberServers", 0);
        numProxyServers = serverSettings.getInt("numberProxyServers", -1);
        // The raw map keeps each value's stored type, so the type can be checked before anything
        // calls getString, which throws ClassCastException on an Integer value.
        Map<String,?> cameraSettingsMap  = cameraSettings.getAll();
        Object frameRate = cameraSettingsMap.get("frame_rate");
        Object quality = cameraSettingsMap.get("quality");

        // If frame_rate or quality key contains an integer value in camera settings, the app is
        // upgrading from a previous version
        if ((frameRate != null) && (frameRate instanceof Integer) ||
                (quality != null) && (quality instanceof Integer)) {
            // Clears the whole camera file, ptz_speed included, then writes frame_rate and quality
            // back as strings so that getCameraFrameRate and getCameraQuality can parse them;
            // ptz_speed then falls back to its default of 100.
            SharedPreferences.Editor editor = cameraSettings.edit();

            editor.clear();
            editor.putString("frame_rate", "2");
            editor.putString("quality", "10");
            editor.commit();
        }

        // A missing proxy server count marks settings stored in the old format.
        if (numProxyServers == -1) {
            // Storing 0 means later constructions find a stored count and skip this branch, so the
            // layout is migrated only once.
            setNumProxyServers(0);
            migrateLayoutSettings();
        }
    }

    // Rewrites the old "cameraId,..." layout entries into the current
    // ",serverId,..., ..." format.
    private void migrateLayoutSettings() {
        SharedPreferences.Editor editor = layoutSettings.edit();

        for (int i = 0; i < 16; i++) {
            int[] oldLayoutInfo = getOldCameraInfoAt(i);

            // An old entry such as "3,7" becomes ",-1,3,7", which getCameraInfoAt splits into an
            // empty token followed by -1, 3 and 7. Slots that are empty or fail to parse are
            // written as an empty string, which reads back as no camera.
            String encodedCameraInfo = "";

            if (oldLayoutInfo != null) {
                encodedCameraInfo += "," + -1 +
                        "," + oldLayoutInfo[0] +
                        "," + oldLayoutInfo[1];
            }

            editor.putString(i + "", encodedCameraInfo);
        }

        // A single commit writes all 16 slots together.
        editor.commit();
    }

    public int getNumServers() { return numServers; }

    public void setNumServers(int numServers) {
        this.numServers = numServers;

        SharedPreferences.Editor editor = serverSettings.edit();
        editor.putInt("numberServers", numServers);

        editor.commit();
    }

    public int getNumProxyServers() { return numProxyServers; }

    public void setNumProxyServers(int numProxyServers) {
        this.numProxyServers = numProxyServers;

        SharedPreferences.Editor editor = serverSettings.edit();
        editor.putInt("numberProxyServers", numProxyServers);

        editor.commit();
    }

    public String getServerHostAddress(int serverIndex) {
        return getHostAddress(serverIndex, "server");
    }

    public String getProxyServerHostAddress(int serverIndex) {
        return getHostAddress(serverIndex, "proxy");
    }

    /**
     * Any prefix other than "server" is bounded by the proxy count. An index at or beyond the
     * count returns an empty string without reading the file, and a missing key also gives an
     * empty string. With numServers 2, index 1 reads server_1_host_address and index 2 returns an
     * empty string.
     */
    public String getHostAddress(int serverIndex, String serverPrefix) {
        String hostAddress;

        boolean server = serverPrefix.equals("server");

        if (serverIndex < (server ? numServers : numProxyServers)) {
            hostAddress = serverSettings.getString(
                    serverPrefix + "_" + serverIndex + "_host_address", "");
        } else {
            hostAddress = "";
        }

        return hostAddress;
    }

    public String getServerHostPort(int serverIndex) {
        return getHostPort(serverIndex, "server");
    }

    public String getProxyServerHostPort(int serverIndex) {
        return getHostPort(serverIndex, "proxy");
    }

    /**
     * Uses the same bound and prefix rule as getHostAddress, for the _host_port key.
     */
    public String getHostPort(int serverIndex, String serverPrefix) {
        String hostPort;

        boolean server = serverPrefix.equals("server");

        if (serverIndex < (server ? numServers : numProxyServers)) {
            hostPort = serverSettings.getString(
                    serverPrefix + "_" + serverIndex + "_host_port", "");
        } else {
            hostPort = "";
        }

        return hostPort;
    }

    public String getServerUsername(int serverIndex) {
        return getUsername(serverIndex, "server");
    }

    public String getProxyServerUsername(int serverIndex) {
        return getUsername(serverIndex, "proxy");
    }

    /**
     * Uses the same bound and prefix rule as getHostAddress, for the _username key.
     */
    public String getUsername(int serverIndex, String serverPrefix) {
        String username;

        boolean server = serverPrefix.equals("server");

        if (serverIndex < (server ? numServers : numProxyServers)) {
            username = serverSettings.getString(
                    serverPrefix + "_" + serverIndex + "_username", "");
        } else {
            username = "";
        }

        return username;
    }

    public String getServerPassword(int serverIndex) {
        return getPassword(serverIndex, "server");
    }

    public String getProxyServerPassword(int serverIndex) {
        return getPassword(serverIndex, "proxy");
    }

    /**
     * Uses the same bound and prefix rule as getHostAddress, for the _password key.
     */
    public String getPassword(int serverIndex, String serverPrefix) {
        String password;

        boolean server = serverPrefix.equals("server");

        if (serverIndex < (server ? numServers : numProxyServers)) {
            password = serverSettings.getString(
                    serverPrefix + "_" + serverIndex + "_password", "");
        } else {
            password = "";
        }

        return password;
    }

    public void deleteAllServers() {
        // The counts are read first because they bound which keys exist. The removals are
        // committed together, then both counts are reset to 0, after which every count-bounded
        // getter returns an empty string.
        int numServers = getNumServers();
        int numProxyServers = getNumProxyServers();

        SharedPreferences.Editor editor = serverSettings.edit();

        for (int i = 0; i < numServers; ++i) {
            editor.remove("server_" + i + "_host_address");
            editor.remove("server_" + i + "_host_port");
            editor.remove("server_" + i + "_username");
            editor.remove("server_" + i + "_password");
        }
        for (int i = 0; i < numProxyServers; ++i) {
            editor.remove("proxy_" + i + "_host_address");
            editor.remove("proxy_" + i + "_host_port");
            editor.remove("proxy_" + i + "_username");
            editor.remove("proxy_" + i + "_password");
        }

        editor.commit();

        setNumServers(0);
        setNumProxyServers(0);
    }

    /**
     * Expects the current format, where the leading comma makes data[0] an empty token; for
     * example ",-1,3,7" yields -1, 3 and 7 as the three integer arguments. An empty slot returns
     * null.
     */
    public CameraInfo getCameraInfoAt(int layoutPosition) {
        String cameraInfo = layoutSettings.getString(layoutPosition + "", "");

        if (cameraInfo.equals("")) {
            return null;
        } else {
            String[] data = cameraInfo.split(",");

            return new CameraInfo(-1,
                    Integer.parseInt(data[1]), Integer.parseInt(data[2]),
                    Integer.parseInt(data[3]), null,
                    null);
        }
    }

    // THIS IS AN OLD METHOD INCLUDED TO ALLOW SETTINGS MIGRATION: DO NOT CALL EXTERNALLY
    public int[] getOldCameraInfoAt(int layoutPosition) {
        int out[] = new int[2];
        String cameraInfo = layoutSettings.getString(layoutPosition + "", "");

        if (cameraInfo.equals("")) {
            return null;
        }

        // An old entry holds two integers around its first comma. A current-format entry starts
        // with a comma, so the first substring is empty and parseInt throws, which returns null.
        int delimiterIndex = cameraInfo.indexOf(",");
        try {
            out[0] = Integer.parseInt(cameraInfo.substring(0, delimiterIndex));
            out[1] = Integer.parseInt(cameraInfo.substring(delimiterIndex + 1));
        } catch (NumberFormatException nfe) {
            return null;
        }

        return out;
    }

    public int getNumCols() {
        // The grid defaults to 2 by 2 when no size has been stored.
        return layoutSettings.getInt("cols", 2);
    }

    public int getNumRows() {
        return layoutSettings.getInt("rows", 2);
    }

    public int getPTZSpeed() {
        // Camera options are stored as strings and parsed on read. The defaults 100, 2 and 10 are
        // the same values that allSettingsAreDefaults checks against.
        return Integer.parseInt(
                cameraSettings.getString("ptz_speed", "100"));
    }

    public void setPTZSpeed(int PTZSpeed) {
        SharedPreferences.Editor editor = cameraSettings.edit();

        editor.putString("ptz_speed", PTZSpeed + "");

        editor.commit();
    }

    public int getCameraFrameRate() {
        return Integer.parseInt(
                cameraSettings.getString("frame_rate", "2"));
    }

    public void setCameraFrameRate(int framerate) {
        SharedPreferences.Editor editor = cameraSettings.edit();

        editor.putString("frame_rate", framerate + "");

        editor.commit();
    }

    public int getCameraQuality() {
        return Integer.parseInt(
                cameraSettings.getString("quality", "10"));
    }

    public void setCameraQuality(int quality) {
        SharedPreferences.Editor editor = cameraSettings.edit();

        editor.putString("quality", quality + "");

        editor.commit();
    }

    public long getCurrentLayoutId() {
        return layoutSettings.getLong("currentLayoutId", 0);
    }

    public void setCurrentLayoutId(long id) {
        SharedPreferences.Editor editor = layoutSettings.edit();

        editor.putLong("currentLayoutId", id);

        editor.commit();
    }

    public int getLastRunAppVersion() {
        // Defaults to 7 when no version has been stored.
        return appSettings.getInt("lastRunAppVersion", 7);
    }

    public void setLastRunAppVersion(int newLastRunAppVersion) {
        SharedPreferences.Editor editor = appSettings.edit();

        editor.putInt("lastRunAppVersion", newLastRunAppVersion);

        editor.commit();
    }

    public boolean getShowDeveloperOptions() {
        return appSettings.getBoolean("showDeveloperOptions", false);
    }

    public void setShowDeveloperOptions(boolean newShowDeveloperOptions) {
        SharedPreferences.Editor editor = appSettings.edit();

        editor.putBoolean(
                "showDeveloperOptions",
                newShowDeveloperOptions);

        editor.commit();
    }

    public void setFirstRunFlag() {
        SharedPreferences.Editor editor = appSettings.edit();

        editor.putBoolean(
                "firstRunFlag",
                true);

        editor.commit();
    }

    public boolean getFirstRunFlag() {
        // Stays false until setFirstRunFlag is called; nothing in this class clears it.
        return appSettings.getBoolean(
                "firstRunFlag", false);
    }

    /**
     * Compares against the same defaults the getters fall back on, so untouched files give true.
     * The loop stops as soon as acc turns false, and any non-empty layout slot makes the result
     * false. App flags such as firstRunFlag and showDeveloperOptions are not checked.
     */
    public boolean allSettingsAreDefaults() {
        boolean acc = getNumServers() == 0;
        acc = acc && getNumProxyServers() == 0;
        acc = acc && (getCurrentLayoutId() == 0);
        acc = acc &&
                (getCameraFrameRate() == 2);
        acc = acc &&
                (getCameraQuality() == 10);
        acc = acc &&
                (getPTZSpeed() == 100);

        for (int layoutIndex = 0;
             layoutIndex < 16 && acc;
             layoutIndex++) {
            acc = acc && (getCameraInfoAt(layoutIndex) == null);
        }

        return acc;
    }
}
