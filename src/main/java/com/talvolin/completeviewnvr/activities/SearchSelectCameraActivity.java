package com.talvolin.completeviewnvr.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the cameras of one server, proxy server or proxy child server that have a name and
 * playback permission, and passes the chosen camera's ids on to start date selection.
 */
public class SearchSelectCameraActivity extends ListActivity {
    private TouchViewMobile application;
    private ArrayList<CameraInfo> data;
    private long serverId = -1;
    private long childServerId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (TouchViewMobile) getApplication();

        // Without a valid application state there is nothing to list, so go back to the splash
        // screen; the return keeps the rest of onCreate from running.
        if(!application.isValid()){
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
            return;
        }

        // Get bundle from intent.
        Bundle extras = getIntent().getExtras();

        // Check if we have saved instance state.
        if(savedInstanceState != null)
            extras = savedInstanceState;

        // A recreated activity reads the ids saved in onSaveInstanceState rather than the intent.
        // Without a bundle the ids stay -1, but Bundle.getLong gives 0 for a missing key.
        if(extras != null){
            serverId = extras.getLong("serverId");
            childServerId = extras.getLong("childServerId");
        }

        // Array to hold Camera data objects
        data = new ArrayList<CameraInfo>();
        CVServer server;
        Map<Integer, Camera> cameras;

        // Populate data with Cameras from specified server.
        // Check if we're working with a server or a proxy server.
        if( application.servers.get(serverId) == null) {
            // Proxy Server.
            CVProxyServer proxyServer = application.proxyServers.get(serverId);
            // server stays the proxy even when a child's cameras are listed, so the instanceof
            // check below builds the proxy form of CameraInfo.
            server = proxyServer;
            // -1 means no child was chosen and the proxy's own camera map is used.
            if(childServerId > -1){
                // Get cameras from child server.
                CVServer childServer = proxyServer.servers.get(childServerId);
                cameras = childServer.getCameras();
            }
            else{
                cameras = proxyServer.getCameras();
            }
        }
        else{
            // Server
            server = application.servers.get(serverId);
            cameras = server.getCameras();
        }

        // Number of named cameras with playback permissions.
        int cameraCount = 0;

        ArrayList<String> visibleCameras = new ArrayList<String>();
        // i advances for every camera with playback permission, including unnamed ones that are
        // not listed, so the indexes can have gaps.
        int i = 0; // Used for setting correct Camera ID (offset).
        // Load cameras.
        for(Camera camera : cameras.values()){
            if(camera != null){
                if(camera.hasPermissionPlayback()){
                    if(camera.getName() != null){
                        CameraInfo cameraInfo;
                        if(server instanceof CVProxyServer){
                            // These locals shadow the fields. When the whole proxy is listed
                            // (child id -1), each entry takes its child id from the camera's own
                            // server.
                            long serverId = this.serverId;
                            long childServerId = this.childServerId;
                            if(childServerId == -1)
                                childServerId = camera.getServer().getServerId();
                            cameraInfo = new CameraInfo(i, serverId, childServerId, camera.getId(), camera.getName(), camera.getSnapshotURL(80, 80));
                        }
                        else
                            cameraInfo = new CameraInfo(i, server.getServerId(), camera.getId(), camera.getName(), camera.getSnapshotURL(80, 80));
                        // data and visibleCameras are appended together so list position pos
                        // matches data.get(pos) in the click listener.
                        data.add(cameraInfo);

                        // List camera statuses.
                        if(!camera.getState().equals("online")){
                            // A camera that is not online shows its state, e.g. "Door (offline)".
                            visibleCameras.add(camera.getName()+" ("+camera.getState()+")");
                        }
                        else
                            visibleCameras.add(camera.getName());
                        cameraCount++;
                    }
                    i++; // Offset for camera ID in Camera object.
                }
            }
        } // End for() to load cameras.

        // cameraCount equals data.size(); an empty list closes the screen instead of showing
        // nothing.
        if(cameraCount == 0){
            Toast.makeText(this, "No cameras loaded.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String[] cameraData;
        cameraData = visibleCameras.toArray(new String[visibleCameras.size()]);

        // Bind ListView to the list of cameras retrieved from the server.
        setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, cameraData));

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(listItemClickListener);
    } // /onCreate()

    @Override
    protected void onResume(){
        super.onResume();

        application = (TouchViewMobile) getApplication();
        if(!application.isValid()){
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Keeps the ids across recreation, since onCreate prefers this bundle over the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Save variables to Bundle.
        outState.putLong("serverId", serverId);
        outState.putLong("childServerId", childServerId);
    } // /onSaveInstanceState()

    /**
     * pos relies on data and the adapter having the same order.
     */
    private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Get CameraInfo object from the data array.
            CameraInfo cameraInfo = data.get(pos);

            // User clicked on a camera name; store parameters in Intent and
            // launch search select start date activity.
            Intent i = new Intent(SearchSelectCameraActivity.this, SearchSelectStartDateActivity.class);
            i.putExtra("serverId", cameraInfo.getServerId());
            i.putExtra("childServerId", cameraInfo.getChildServerId());
            i.putExtra("cameraId", cameraInfo.getCameraId());
            startActivity(i);
        } // /onItemClick()
    }; // /onItemClickListener
} // /SearchSelectCameraActivity
