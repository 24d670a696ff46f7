/*
 * Application subclass that holds state shared across the app: static identity strings and the
 * database handle, plus instance fields for the loaded servers, proxy servers, current layout,
 * camera views and Settings. onCreate creates the storage directory, sets up the shared
 * ImageLoader with an authenticating downloader, and reads the device id; onTerminate closes the
 * database. isValid checks that every piece of that state has been assigned. Until it passes,
 * getServer returns null and checkCameraId and cameraIsInView return false. takeSnapshot writes a
 * bitmap as a JPEG under the storage directory and then either registers it with the media scanner
 * or attaches it to a share intent.
 */
package com.talvolin.completeviewnvr.utils;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class TouchViewMobile extends Application {

    public static String appName;
    public static String appVersion;
    public static String deviceId;
    /**
     * A shared handle that isValid requires and onTerminate closes.
     */
    public static SQLiteDatabase db;
    public static String streamCookie;
    public boolean layoutDirty = false;
    public boolean configDirty = false;
    public Queue<CameraInfo> addCameraInfo = null;
    public BaseSecurityMediaView cameraSecurityViews[] = null;
    public CustomLayout currentLayout;
    public Settings settings;
    /**
     * Keyed by server id. getServer and checkCameraId look here first and fall back to
     * proxyServers with the same id.
     */
    public Map<Long,CVServer> servers;
    public Map<Long,CVProxyServer> proxyServers;
    public Clip[] clipResults = null;

    /**
     * Builds a user agent string.
     * @return The user agent string.
     */
    public static String getUserAgentHeaderValue() {
        return appName + " v" + appVersion + " | Android v" + Build.VERSION.RELEASE;
    }

    /**
     * Files are saved to ${EXTERNAL_STORAGE}/${APP_NAME}/
     * @return The application storage directory.
     */
    public static String getStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/";
    }

    /**
     * Returns false when isValid fails. A serverId found in servers is checked directly; otherwise
     * childServerId must name a server inside the proxy with that id. Unlike getServer, a proxy
     * alone never matches, because its own cameras are not searched.
     */
    public boolean checkCameraId(long serverId, long childServerId, int cameraId) {
        if(!isValid()) return false;
        //looks for a camera among the top level and within trunks for standalone.
        //can also find any cameras within expanded trunks for the aggregate server
        Map<Integer,Camera> cameras = null;
        CVServer master = servers.get(serverId);
        if(null == master) {
            // An id missing from servers is treated as a proxy with a child childServerId. If
            // either is missing, there are no cameras to check.
            CVProxyServer proxy = proxyServers.get(serverId);
            CVServer child = proxy == null || proxy.servers == null ? null : proxy.servers.get(childServerId);
            cameras = child == null ? null : child.getCameras();
        } else {
            cameras = master.getCameras();
        }

        // The int cameraId is boxed to an Integer key for the lookup.
        return (null != cameras && cameras.containsKey(cameraId));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        File f = new File(getStorageDirectory());
        // Creates the storage folder up front; if it already exists, mkdirs leaves it as it is.
        f.mkdirs();

        // Must initialize this before calling the ImageLoader
        final ImageLoaderConfiguration imageLoaderConf = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
                .imageDownloader(new AuthURLConnectionImageDownloader(this.getApplicationContext()))
                .build();
        ImageLoader.getInstance().init(imageLoaderConf);

        // deviceId is one of the values that isValid requires.
        deviceId = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // Closes the shared database only if it was assigned and is still open.
        if(null != db && db.isOpen()) db.close();
    }

    public boolean isValid() {
        // Every check must pass. The row and column checks also matter to cameraIsInView, which
        // loops over rows times columns slots.
        return  // Verify that important global data is available
                (db != null && deviceId != null && servers != null && proxyServers != null) &&
                // Verify that a layout is loaded and has valid proportions
                (currentLayout != null && currentLayout.cameraPositions != null) &&
                (currentLayout.getNumRows() >= 1 && currentLayout.getNumCols() >= 1) &&
                // Verify that camera data structures are in place
                (cameraSecurityViews != null) &&
                // Verify that settings have been loaded
                (settings != null);
    }

    public boolean cameraIsInView(CameraInfo cameraInfo) {
        if(cameraInfo != null && isValid()) {
            // Scans every grid slot, rows times columns, for example 4 slots for a 2 by 2 layout,
            // so cameraPositions must hold at least that many entries. A match needs the same
            // server, child server and camera id.
            for(int i = 0; i < currentLayout.getNumRows() * currentLayout.getNumCols(); i++) {
                CameraInfo iterCamera = currentLayout.cameraPositions[i];

                if(iterCamera != null &&
                        iterCamera.getServerId() == cameraInfo.getServerId() &&
                        iterCamera.getChildServerId() == cameraInfo.getChildServerId() &&
                        iterCamera.getCameraId() == cameraInfo.getCameraId())
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean containsServer(String hostAddress, String hostPort, String username,
                                  CVServerType serverType) {
        // CVServerType.Server selects servers, and any other type searches proxyServers. Address
        // and username are compared without regard to case, the port exactly, and the password is
        // not compared.
        for (CVServer server :
                (serverType == CVServerType.Server? servers : proxyServers).values()) {
            if(	server.getHostAddress().equalsIgnoreCase(hostAddress) &&
                    server.getHostPort().equals(hostPort) &&
                    server.getUsername().equalsIgnoreCase(username)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the application version, to be used for informational purposes.
     * @return The version string.
     */
    public String getAppVersion() {
        // Stays "unknown" if the package lookup fails.
        String version = "unknown";
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Saves the bitmap to a file at ${EXTERNAL_STORAGE}/${APP_NAME}/Snapshot ${DATE}.jpg
     * @param bmp The bitmap to save
     * @param sendIntent If set true, we will share the image instead of saving it
     * @param intent The intent to send the image in
     * @return True on success, false otherwise
     */
    public boolean takeSnapshot(Bitmap bmp, boolean sendIntent, Intent intent) {

        // Returns false for a null bitmap, unmounted external storage, a file that cannot be
        // opened, a failed compress or close, or a share request without an intent. In that last
        // case the saved file stays on disk.
        if (null == bmp) {
            return false;
        }

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        // Setup the path
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/");
        f.mkdirs();

        /*Write file*/
        String filename = "Snapshot ";
        Date d = new Date();
        // Locale.US keeps the digits and separators fixed whatever the device locale is. Two
        // snapshots taken in the same second get the same name, and the later one overwrites the
        // earlier.
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.US);
        filename += simpleTimeFormat.format(d) + ".jpg";

        File ftemp = new File(f, filename);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(ftemp);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // Quality 100 is the highest JPEG setting. On failure the stream is closed before
        // returning.
        if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
            System.out.println("Could not compress");
            try { outputStream.close(); } catch (IOException e) { }
            return false;
        }

        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Register the saved file with the media scanner
        if(!sendIntent) {
            MediaClient client = new MediaClient(f.getAbsolutePath() + "/" + filename);
            MediaScannerConnection msc = new MediaScannerConnection(this, client);
            client.setScanner(msc);
            msc.connect();

            Toast.makeText(this, "Snapshot saved to: " + f.getAbsolutePath()+ "/" + filename, Toast.LENGTH_LONG).show();
        }
        else {
            if (null == intent) {
                return false;
            }

            MediaClient client = new MediaClient(f.getAbsolutePath() + "/" + filename);
            MediaScannerConnection msc = new MediaScannerConnection(this, client);
            client.setScanner(msc);
            msc.connect();

            Uri fileUri = Uri.fromFile(ftemp); //references the file that we just saved
            intent.setData(fileUri);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }

        return true;
    }

    /**
     * Also false when getServer returns null, including when isValid fails.
     */
    public boolean isValidServer(long serverId, long childServerId) {
        CVServer server = getServer(serverId, childServerId);

        return (server != null && server.isValid());
    }

    /**
     * A childServerId of -1 means no child, so a proxy id returns the proxy itself.
     */
    public CVServer getServer(long serverId) { return getServer(serverId, -1); }

    /**
     * Returns null when isValid fails or the id is in neither map. For a proxy id with
     * childServerId 3, the proxy's child with id 3 is returned, or null if it has no such child.
     * If the proxy's servers map is null, the proxy itself is returned.
     */
    public CVServer getServer(long serverId, long childServerId) {
        if (!isValid()) return null;

        CVServer returningServer = servers.get(serverId);

        if (returningServer == null) {
            CVProxyServer proxyServer = proxyServers.get(serverId);
            returningServer = proxyServer;

            if (childServerId > -1 &&
                    returningServer != null &&
                    proxyServer.servers != null) {
                returningServer = proxyServer.servers.get(childServerId);
            }
        }

        return returningServer;
    }

    // Method for demo server testing and verification
    public boolean demoServerIsAdded()
    {
        // False when the demo resources are incomplete, because createDemoServer then returns
        // null.
        CVServer demoServer = createDemoServer();

        boolean result = false;

        if(null != demoServer)
        {
            result = containsServer(demoServer.getHostAddress(), demoServer.getHostPort(),
                    demoServer.getUsername(), demoServer.getServerType());
        }

        return result;
    }
    // Method for demo server instantiation
    public CVServer createDemoServer() {
        String hostAddress = getResources().getString(R.string.demo_host_address);
        String hostPort = getResources().getString(R.string.demo_host_port);
        String username = getResources().getString(R.string.demo_username);
        String password = getResources().getString(R.string.demo_password);
        String secure = getResources().getString(R.string.demo_secure);

        // The password may be empty, but the other four strings must all be set.
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
        // builds a non-secure server.
        if (hostAddress.length() == 0 || hostPort.length() == 0 || username.length() == 0 ||
                secure.length() == 0) {
            return null;
        }
        boolean isSecure = Boolean.parseBoolean(secure);

        return new CVServer(hostAddress, hostPort, username, password, isSecure);
    }

    /**
     * Scans one file path. setScanner must be called before connect, because both callbacks use
     * the stored connection.
     */
    class MediaClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private final String path;
        private MediaScannerConnection msc;

        public MediaClient(String path) {
            this.path = path;
        }

        public void setScanner(MediaScannerConnection msc) { this.msc = msc; }

        @Override
        public void onMediaScannerConnected() {
            // Runs once the asynchronous connect has finished.
            msc.scanFile(
                    path, //file path
                    "image/jpeg" //mime type
            );
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects only when the completed path is the one this client asked to scan.
            if(path.equals(this.path)) msc.disconnect();
        }
    }
}
