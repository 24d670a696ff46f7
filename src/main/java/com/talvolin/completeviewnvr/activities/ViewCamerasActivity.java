/*
 * Shows a grid of live camera feeds for the current custom layout and lets the user switch
 * layouts, place pending cameras and act on a camera through a long-press menu. onResume and
 * switchToLayout size the grid from the layout and the screen orientation. They rebuild the grid's
 * children with loadMotionViews, so child index matches cell index, and start video with
 * startStreams. A ServerHandlerThread starts one ServerReconnectThread per invalid server in the
 * layout; when one recovers it posts to reconnectHandler, which reloads the views and restarts the
 * streams. Views, the layout and the pending-add queue are held on the application object, so they
 * outlive this activity, while snapshots and light changes run on their own threads, with snapshot
 * results returned through snapshotHandler.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.enums.LayoutDirection;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.LayoutsSpinnerAdapter;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.CameraGrid;
import com.talvolin.completeviewnvr.views.CameraSnapshotView;
import com.talvolin.completeviewnvr.views.MJPEGSecurityMediaView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ViewCamerasActivity extends AppCompatActivity implements BaseSecurityMediaView.BaseSecurityMediaViewHandler {
    /**
     * A handler object, used for deferring UI operations.
     */
    final SnapshotHandler snapshotHandler = new SnapshotHandler(this);
    /**
     * Receives the empty message a ServerReconnectThread posts once its server is valid again; its
     * handleMessage calls doWorkFromHandler to rebuild and restart the grid.
     */
    final Handler reconnectHandler = new Handler(this);
    /**
     * Grid whose child at index i is the view for layout cell i; the removeViewAt and addView
     * calls elsewhere rely on that alignment.
     */
    protected CameraGrid cameraGrid;
    private TouchViewMobile application;
    private ProgressDialog progressDialog;
    /**
     * Reconnect threads started for the current layout, read and replaced only under the
     * activity's lock. Null means none are tracked, which also tells a running reconnect thread
     * not to spawn child threads.
     */
    private List<ServerReconnectThread> reconnectThreads;
    /**
     * Actions in the same order as the items of the last long-press menu shown, so the clicked
     * position maps straight to an action.
     */
    private List<CameraLongPressMenuOptions> cameraLongPressMenuActions;
    /**
     * getScreenOrientation sets this to the full display width and callers then divide by the
     * column count, so it holds the cell width only after that pair of steps; e.g. 1080 across 2
     * columns gives 540.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Read from the launching intent; shown once as a toast in onResume and then cleared.
     */
    private boolean demoServerAddFailed;
    /**
     * The latest prompt toast, kept so addCameraToGrid can cancel it before announcing the next
     * pending camera.
     */
    private Toast toast;
    private Spinner layoutsSpinner;
    /**
     * Set once onResume or switchToLayout has started streams and cleared by onPause, so resuming
     * without a pause does not start them a second time.
     */
    private boolean streamsRunning = false;
    /**
     * Limits the no-servers toast to once per activity instance.
     */
    private boolean noServersInfoShown = false;
    /**
     * Turns raw touches on the grid into cell taps, long presses and horizontal swipes.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onLongPress(MotionEvent e) {
            View v = null;
            int i;
            // Scans the cells for the one under the finger, using raw screen coordinates so they
            // compare directly with getLocationOnScreen.
            for (i = 0; i < cameraGrid.getChildCount(); i++) {
                v = cameraGrid.getChildAt(i);
                if (isPointInsideView(e.getRawX(), e.getRawY(), v))
                    break;
            }
            if (v != null) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Opens the camera menu for the matched cell; onLongPressed ignores cells with no
                // camera placed.
                onLongPressed(i);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Only a mostly horizontal movement counts, with more than 100 pixels of travel
                // and more than 100 pixels per second along x. E.g. diffX -150, diffY 40,
                // velocityX -800 is a left swipe, which moves to the next layout.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                }
            } catch (Exception exception) {
                // Any failure while reading the events is only logged, so a bad fling never
                // reaches the caller.
                exception.printStackTrace();
            }
            // The result is ignored anyway, because the grid's touch listener consumes every event
            // regardless.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View v = null;
            int i;
            for (i = 0; i < cameraGrid.getChildCount(); i++) {
                v = cameraGrid.getChildAt(i);
                if (isPointInsideView(e.getRawX(), e.getRawY(), v))
                    break;
            }
            // A tap outside every cell, such as on the line between two, selects none.
            if (v != null && i < cameraGrid.getChildCount()) {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                // Decides between placing a pending camera and opening the tapped camera.
                onSingleTap(i);
            }
            // True whenever the grid has at least one child, whether or not a cell was hit.
            return v != null;
        }

        private boolean isPointInsideView(float x, float y, View view) {
            int location[] = new int[2];
            view.getLocationOnScreen(location);
            int viewX = location[0];
            int viewY = location[1];

            // Strict comparisons exclude points exactly on a cell's edge, so a tap on a shared
            // border matches neither neighbour.
            return x > viewX && x < viewX + view.getWidth() && y > viewY && y < viewY + view.getHeight();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_cameras);

        this.application = (TouchViewMobile) this.getApplication();
        // Without valid application state the activity hands over to the splash screen and stops
        // before any view setup.
        if (!this.application.isValid()) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            this.finish();
            return;
        }

        // Replaces the VM policy with one built from an empty builder, so no VM-level StrictMode
        // checks or penalties are active.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        initToolBar();

        // The launching intent must carry extras; a missing flag reads as false.
        Bundle extras = getIntent().getExtras();
        this.demoServerAddFailed = extras.getBoolean("demoServerAddFailed");

        this.cameraGrid = (CameraGrid) findViewById(R.id.cameraGrid);
        // onTouch returning true consumes every event, so the detector sees full sequences,
        // including the initial down that long presses and flings need.
        final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
        this.cameraGrid.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Hides the toolbar title so the layout spinner stands in its place, and routes every spinner
     * selection, including those set by the swipe handlers, to switchToLayout.
     */
    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        layoutsSpinner = (Spinner) findViewById(R.id.spinner_nav);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        layoutsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CustomLayout customLayout = (CustomLayout) parent.getItemAtPosition(position);
                switchToLayout(customLayout);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Rebuilds the spinner from the stored layouts on each resume and selects the entry for the
     * application's current layout.
     */
    private void fillLayoutsSpinner() {
        ArrayList<CustomLayout> allLayouts = CustomLayoutDataSource.getInstance().getAllLayouts(true, false);

        LayoutsSpinnerAdapter layoutsSpinnerAdapter = new LayoutsSpinnerAdapter(this);

        for (CustomLayout layout : allLayouts)
            layoutsSpinnerAdapter.add(layout);

        layoutsSpinner.setAdapter(layoutsSpinnerAdapter);
        int pos = layoutsSpinnerAdapter.getPositionFor(this.application.currentLayout);
        layoutsSpinner.setSelection(pos);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.application = (TouchViewMobile) this.getApplication();

        // A dirty configuration is handled like invalid state; the flag is cleared before the
        // splash screen starts, so the relaunch is not repeated on the next resume unless the flag
        // is set again.
        if (!this.application.isValid() || this.application.configDirty) {
            this.application.configDirty = false;

            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            this.finish();
            return;
        }

        // The demo failure message takes precedence; the no-servers hint is shown only when there
        // is no demo failure to report.
        int numServers = ServerDataSource.getInstance().getTotalNumberOfServers();
        if (this.demoServerAddFailed) {
            Toast.makeText(this, R.string.demo_server_splash_failed, Toast.LENGTH_LONG).show();
            this.demoServerAddFailed = false;
        } else if (!noServersInfoShown && numServers == 0) {
            Toast.makeText(this, R.string.no_servers_added_message, Toast.LENGTH_LONG).show();
            noServersInfoShown = true;
        }

        fillLayoutsSpinner();

        // Orientation rule: the grid puts the layout's longer side along the screen's longer side.
        // A 2-column, 3-row layout becomes 3 columns by 2 rows in landscape; a 3-column, 2-row
        // layout becomes 3 rows by 2 columns in portrait or on a square display. The stored layout
        // keeps its own dimensions.
        this.cameraGrid.setNumRows(this.application.currentLayout.getNumRows());
        this.cameraGrid.setNumColumns(this.application.currentLayout.getNumCols());
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.application.currentLayout.getNumCols() < this.application.currentLayout.getNumRows()) {
                this.cameraGrid.setNumRows(this.application.currentLayout.getNumCols());
                this.cameraGrid.setNumColumns(this.application.currentLayout.getNumRows());
            }
        } else {
            if (this.application.currentLayout.getNumCols() > this.application.currentLayout.getNumRows()) {
                this.cameraGrid.setNumRows(this.application.currentLayout.getNumCols());
                this.cameraGrid.setNumColumns(this.application.currentLayout.getNumRows());
            }
        }

        // Must follow getScreenOrientation, which reset both fields to the full display size;
        // dividing gives one cell, e.g. a 1920x1080 display with a 3 by 2 grid gives 640x540.
        this.cellWidth /= this.cameraGrid.getNumColumns();
        this.cellHeight /= this.cameraGrid.getNumRows();

        // Starts reconnect threads for invalid servers, rebuilds the grid children only when the
        // layout was marked dirty, then starts video in every ready cell.
        if (!this.streamsRunning) {
            Thread thrd = new ServerHandlerThread();
            thrd.start();

            if (this.application.layoutDirty) {
                this.loadMotionViews();

                this.application.layoutDirty = false;
                this.cameraGrid.invalidate();
            }

            this.startStreams();

            this.streamsRunning = true;
        }

        // Walks the shared pending-add queue. Entries whose server is missing or invalid, or whose
        // camera id fails the check, are dropped. The first usable one stays queued with a prompt
        // shown, and the next tap on a cell places it through onSingleTap.
        while (this.application.addCameraInfo != null && this.application.addCameraInfo.peek() != null) {
            CameraInfo camInfo = this.application.addCameraInfo.peek();
            CVServer srv = this.application.getServer(camInfo.getServerId(), camInfo.getChildServerId());
            if (srv != null && srv.isValid() && this.application.checkCameraId(camInfo.getServerId(), camInfo.getChildServerId(), camInfo.getCameraId())) {
                Camera cam;
                // For a proxy the camera lives in the child server named by the entry; otherwise
                // it is taken directly from srv.
                if (srv.getServerType() == CVServerType.Proxy) {
                    CVProxyServer proxy = (CVProxyServer) srv;
                    CVServer childSrv = proxy.servers.get(camInfo.getChildServerId());
                    cam = childSrv.getCameras().get(camInfo.getCameraId());
                } else {
                    cam = srv.getCameras().get(camInfo.getCameraId());
                }

                this.toast = Toast.makeText(this, "Now select a location to add " + cam.getName(), Toast.LENGTH_SHORT);
                this.toast.show();

                break;
            } else {
                this.application.addCameraInfo.poll();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops reconnect threads and every cell's view for the current layout, then clears
        // streamsRunning so the next onResume starts them again.
        stopAllReconnectThreads();

        for (int i = 0; i < this.application.currentLayout.getNumCols() * this.application.currentLayout.getNumRows(); i++) {
            BaseSecurityMediaView v = this.application.cameraSecurityViews[i];
            if (v != null)
                v.stop();
        }

        this.streamsRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.application = (TouchViewMobile) this.getApplication();
        if (!this.application.isValid())
            return;

        // Drops the references the application holds in the first rows times columns entries of
        // the shared views array.
        for (int i = 0; i < this.application.currentLayout.getNumCols() * this.application.currentLayout.getNumRows(); i++) {
            if (this.application.cameraSecurityViews[i] != null)
                this.application.cameraSecurityViews[i] = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_cameras_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.add_camera) {
            Intent intent = new Intent(this, AddCameraSelectServerActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.search) {
            Intent intent = new Intent(this, SearchSelectServerActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens the same server picker as the search menu item; returning false
        // tells the framework no search UI was started.
        Intent intent = new Intent(this, SearchSelectServerActivity.class);
        startActivity(intent);
        return false;
    }

    /**
     * Stream callbacks from the media views need no action in the grid.
     */
    @Override
    public void didReceiveMainResponseHeaders() {

    }

    @Override
    public void didReachEndOfStream() {

    }

    @Override
    public void didRenderAtTime(String time) {

    }

    /**
     * Rebuilds the grid children in cell order, so child i always belongs to cell i. A cell with a
     * valid server gets a new MJPEG view that replaces the previous entry in the shared views
     * array. A placed camera without a usable server shows a "Connecting..." placeholder, and an
     * empty cell shows a plain icon. Views are created here but started by startStreams.
     */
    private void loadMotionViews() {
        this.cameraGrid.removeAllViews();
        for (int i = 0; i < this.application.currentLayout.getNumCols() * this.application.currentLayout.getNumRows(); i++) {
            CameraInfo info = this.application.currentLayout.cameraPositions[i];
            if (info != null) {
                // Servers are looked up by id first among direct servers.
                CVServer srv = this.application.servers.get(info.getServerId());

                // fall back to a child server of a proxy when no direct server is known
                if (srv == null) {
                    CVProxyServer ps = this.application.proxyServers.get(info.getServerId());
                    if (ps != null && ps.servers != null)
                        srv = ps.servers.get(info.getChildServerId());
                }

                boolean hasServer = srv != null && srv.isValid();

                boolean hasView = false;
                if (hasServer) {
                    MJPEGSecurityMediaView msv = new MJPEGSecurityMediaView(this, this, application.settings.getCameraFrameRate(), application.settings.getCameraQuality());
                    this.cameraGrid.addView(msv);

                    // The old view is stopped before its slot is overwritten, so its stream does
                    // not keep running without a reference.
                    BaseSecurityMediaView v = this.application.cameraSecurityViews[i];
                    if (v != null) {
                        v.stop();
                    }
                    this.application.cameraSecurityViews[i] = msv;
                    hasView = true;
                }

                if (!hasView) {
                    CameraSnapshotView placeholder = new CameraSnapshotView(this);
                    placeholder.setCameraName("Connecting...");
                    placeholder.setImageDrawable((this.getResources().getDrawable(R.drawable.camera_icon)));
                    this.cameraGrid.addView(placeholder);
                }
            } else {
                CameraSnapshotView placeholder = new CameraSnapshotView(this);
                placeholder.setImageDrawable((this.getResources().getDrawable(R.drawable.camera_icon)));
                this.cameraGrid.addView(placeholder);
            }

        }

        this.cameraGrid.invalidate();
    }

    /**
     * Builds the long-press menu for one cell: fixed resource items plus optional light and audio
     * items, matched by position to cameraLongPressMenuActions.
     */
    private void showCameraOptionsDialog(final int gridIndex) {
        final AlertDialog.Builder remove_builder = new AlertDialog.Builder(this);
        // The confirmation dialog is only built here and shown when the clear action is chosen;
        // confirming removes the camera from the cell.
        remove_builder.setMessage("Are you sure you want to remove this camera?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int idx) {
                removeCameraAtGridIndex(gridIndex);
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final CameraInfo info = this.application.currentLayout.cameraPositions[gridIndex];
        CVServer srv = CVServer.getServerFromCameraInfo(info, this.application);
        Camera cam = null;
        if (srv != null && srv.isValid()) {
            cam = srv.getCameras().get(info.getCameraId());
        }

        // The four fixed actions are added below in the same order as these resource strings, and
        // each optional item is appended to both lists together, so positions stay aligned.
        List<String> pressMenuStrings = new ArrayList<>(Arrays.asList(this.getResources().getStringArray(R.array.camera_press_menu_options)));

        this.cameraLongPressMenuActions = new ArrayList<>();
        this.cameraLongPressMenuActions.add(CameraLongPressMenuOptions.ClearCamera);
        this.cameraLongPressMenuActions.add(CameraLongPressMenuOptions.SearchCamera);
        this.cameraLongPressMenuActions.add(CameraLongPressMenuOptions.TakeSnapshot);
        this.cameraLongPressMenuActions.add(CameraLongPressMenuOptions.SendSnapshot);

        if (cam != null && cam.getLightAvailable()) {
            pressMenuStrings.add("Control Light");
            this.cameraLongPressMenuActions.add(CameraLongPressMenuOptions.ControlLight);
        }

        if (cam != null && cam.getIsAudio()) {
            pressMenuStrings.add("Toggle Audio");
            this.cameraLongPressMenuActions.add(CameraLongPressMenuOptions.ToggleAudio);
        }

        // With no reachable server only the first item, clear, is offered; e.g. a six-item list
        // shrinks to one.
        if (srv == null || !srv.isValid()) {
            final String title = pressMenuStrings.get(0);
            pressMenuStrings.clear();
            pressMenuStrings.add(title);
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.menu_camera_options);

        final AlertDialog.Builder light_menu_builder = new AlertDialog.Builder(this);
        light_menu_builder.setTitle(R.string.menu_light_control_options);
        final Camera camera = cam;
        // Item 0 sets light value 100 and item 1 sets 0, each through a LightThread so the call
        // runs off the calling thread.
        light_menu_builder.setItems(R.array.light_control_menu_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    case 0:
                        LightThread lt = new LightThread(camera, 100);
                        lt.start();
                        break;
                    case 1:
                        lt = new LightThread(camera, 0);
                        lt.start();
                        break;
                }
            }
        });

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Camera cam = null;
                // Resolves the camera again at click time, since the server may have gone offline
                // after the menu was built.
                final CameraInfo info = ViewCamerasActivity.this.application.currentLayout.cameraPositions[gridIndex];
                CVServer srv = CVServer.getServerFromCameraInfo(info, ViewCamerasActivity.this.application);
                if (srv != null && srv.isValid()) {
                    cam = srv.getCameras().get(info.getCameraId());
                }

                // Position 0, clear, works without a camera, but every other choice needs one;
                // e.g. choosing a snapshot while the server is down shows "Server is offline."
                // instead.
                if (which > 0 && cam == null) {
                    Toast.makeText(ViewCamerasActivity.this, "Server is offline.", Toast.LENGTH_SHORT).show();
                    return;
                }

                CameraLongPressMenuOptions option = ViewCamerasActivity.this.cameraLongPressMenuActions.get(which);
                switch (option) {
                    case ClearCamera:
                        final AlertDialog alert = remove_builder.create();
                        alert.setTitle("Remove Camera");
                        alert.setIcon(R.drawable.ic_menu_cancel);
                        alert.show();
                        break;
                    case SearchCamera:
                        // Each action checks the camera's own permission before doing anything.
                        if (!cam.hasPermissionPlayback()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(ViewCamerasActivity.this, SearchSelectStartDateActivity.class);
                            startActivityWithCameraDetails(intent, gridIndex);
                        }
                        break;
                    case TakeSnapshot:
                        if (!cam.hasPermissionSnapshot()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                        } else {
                            // The progress dialog is stored in the field so
                            // doWorkFromSnapshotHandler can dismiss it when the snapshot arrives.
                            progressDialog = new ProgressDialog(ViewCamerasActivity.this);
                            progressDialog.setMessage("Loading snapshot...");
                            progressDialog.setTitle("");
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                            // false saves the snapshot locally; the send case below passes true.
                            SnapshotThread thrd = new SnapshotThread(cam, false);
                            thrd.start();
                        }
                        break;
                    case SendSnapshot:
                        if (!cam.hasPermissionSnapshot()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                        } else {
                            progressDialog = new ProgressDialog(ViewCamerasActivity.this);
                            progressDialog.setMessage("Loading snapshot...");
                            progressDialog.setTitle("");
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                            SnapshotThread thrd = new SnapshotThread(cam, true);
                            thrd.start();
                        }
                        break;
                    case ControlLight:
                        // Rechecks light availability on the freshly resolved camera before
                        // opening the on/off menu.
                        if (!cam.getLightAvailable()) {
                            Toast.makeText(ViewCamerasActivity.this, "No light available.", Toast.LENGTH_SHORT).show();
                        } else if (!cam.hasPermissionLight()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                        } else {
                            AlertDialog alert_light = light_menu_builder.create();
                            alert_light.show();
                        }
                        break;
                    case ToggleAudio:
                        if (!cam.hasPermissionAudio()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                        } else {
                            // Toggle: remember whether this cell was playing audio, silence every
                            // cell, then restart this one only if it had been silent. At most one
                            // cell plays audio, and choosing a playing cell turns it off.
                            BaseSecurityMediaView view = ViewCamerasActivity.this.application.cameraSecurityViews[gridIndex];
                            if (cam.getIsAudio() && view != null) {
                                boolean audio = view.getAudioIsStreaming();
                                stopAllAudioStreams();

                                if (!audio) {
                                    view.startAudio();
                                }
                            }
                        }
                        break;
                }
            }
        };

        // The shown items and cameraLongPressMenuActions must match position for position.
        final String[] totalOptionsItems = pressMenuStrings.toArray(new String[pressMenuStrings.size()]);
        builder1.setItems(totalOptionsItems, onClickListener);
        AlertDialog alert_cam_menu = builder1.create();
        alert_cam_menu.show();
    }

    /**
     * A right swipe selects the previous layout; changing the spinner selection reaches
     * switchToLayout through its listener.
     */
    public void onSwipeRight() {
        CustomLayoutDataSource customLayoutDataSource = CustomLayoutDataSource.getInstance();
        CustomLayout customLayout = customLayoutDataSource.getNextLayout(LayoutDirection.LayoutDirectionPreviousLayout, this.application.currentLayout.getIndex());


        LayoutsSpinnerAdapter layoutsSpinnerAdapter = (LayoutsSpinnerAdapter) layoutsSpinner.getAdapter();
        int position = layoutsSpinnerAdapter.getPositionFor(customLayout);
        layoutsSpinner.setSelection(position);
    }

    /**
     * A left swipe selects the next layout the same way.
     */
    public void onSwipeLeft() {
        CustomLayoutDataSource customLayoutDataSource = CustomLayoutDataSource.getInstance();
        CustomLayout customLayout = customLayoutDataSource.getNextLayout(LayoutDirection.LayoutDirectionNextLayout, this.application.currentLayout.getIndex());


        LayoutsSpinnerAdapter layoutsSpinnerAdapter = (LayoutsSpinnerAdapter) layoutsSpinner.getAdapter();
        int position = layoutsSpinnerAdapter.getPositionFor(customLayout);
        layoutsSpinner.setSelection(position);
    }

    /**
     * Persists the chosen layout id and stops the old layout's views using the old dimensions,
     * which is why this comes before currentLayout is replaced. It then applies the orientation
     * rule used in onResume and rebuilds and restarts everything. A null layout is ignored.
     */
    public void switchToLayout(CustomLayout customLayout) {
        if (customLayout == null)
            return;

        this.application.settings.setCurrentLayoutId(customLayout.getLayoutId());
        for (int i = 0; i < this.application.currentLayout.getNumCols() * this.application.currentLayout.getNumRows(); i++) {
            BaseSecurityMediaView v = this.application.cameraSecurityViews[i];
            if (v != null)
                v.stop();
        }
        this.application.currentLayout = customLayout;

        this.cameraGrid.setNumRows(this.application.currentLayout.getNumRows());
        this.cameraGrid.setNumColumns(this.application.currentLayout.getNumCols());
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.application.currentLayout.getNumCols() < this.application.currentLayout.getNumRows()) {
                this.cameraGrid.setNumRows(this.application.currentLayout.getNumCols());
                this.cameraGrid.setNumColumns(this.application.currentLayout.getNumRows());
            }
        } else {
            if (this.application.currentLayout.getNumCols() > this.application.currentLayout.getNumRows()) {
                this.cameraGrid.setNumRows(this.application.currentLayout.getNumCols());
                this.cameraGrid.setNumColumns(this.application.currentLayout.getNumRows());
            }
        }

        // Relies on getScreenOrientation having just reset both fields to the display size, as in
        // onResume.
        this.cellWidth /= this.cameraGrid.getNumColumns();
        this.cellHeight /= this.cameraGrid.getNumRows();

        this.loadMotionViews();
        this.application.layoutDirty = false;
        this.cameraGrid.invalidate();

        // Reconnect threads are started for the servers of the new layout; ServerHandlerThread
        // stops the previous set first.
        Thread thrd = new ServerHandlerThread();
        thrd.start();

        this.startStreams();
        this.streamsRunning = true;
    }

    /**
     * A pending add takes precedence and places the camera in the tapped cell, even when the cell
     * already holds one.
     */
    public void onSingleTap(int index) {
        CameraInfo cameraInfo = this.application.currentLayout.cameraPositions[index];
        if (this.application.addCameraInfo != null && this.application.addCameraInfo.size() > 0) {
            addCameraToGrid(index);
            return;
        }

        if (cameraInfo == null)
            return;

        // Opens the single-camera screen only when the server is valid and the cell has a view. A
        // view with an invalid server gives an error toast, and a cell with no view does nothing.
        boolean hasServer = this.application.isValidServer(cameraInfo.getServerId(), cameraInfo.getChildServerId());
        boolean hasValidClick = this.application.cameraSecurityViews[index] != null;

        if (hasServer && hasValidClick) {
            Intent intent = new Intent(this, ViewCameraActivity.class);
            intent.putExtra("gridIndex", index);
            startActivity(intent);
        } else if (hasValidClick) {
            this.toast = Toast.makeText(this, "Oops, something went wrong.", Toast.LENGTH_SHORT);
            this.toast.show();
        }
    }

    /**
     * Cells with no camera placed have no menu.
     */
    public void onLongPressed(int index) {
        final CameraInfo info = this.application.currentLayout.cameraPositions[index];
        if (info == null)
            return;

        showCameraOptionsDialog(index);
    }

    /**
     * perform some administrative work upon waking up from a deferment by the
     * handler
     *
     * @param msg the message sent to the handler, carrying the snapshot bitmap
     *            and whether it should be sent
     */
    public void doWorkFromSnapshotHandler(Message msg) {
        // Dismisses the progress dialog shown when the snapshot was requested from the menu.
        this.progressDialog.dismiss();

        Bitmap bmp = (Bitmap) msg.obj;

        Intent shareIntent = null;
        // arg1 is 1 for send and 0 for save; only a send needs an ACTION_SEND intent, which is
        // passed to takeSnapshot with the bitmap.
        if (msg.arg1 == 1) {
            shareIntent = new Intent(Intent.ACTION_SEND);
        }

        // A null bitmap counts as failure without calling takeSnapshot; e.g. a failed send shows
        // "Could not send snapshot...".
        boolean success = bmp != null && this.application.takeSnapshot(bmp, msg.arg1 == 1, shareIntent);
        if (success) {
            if (msg.arg1 == 1) // don't have to do anything if it was a local save
            {
                startActivity(Intent.createChooser(shareIntent, "Send Snapshot"));
            }
        } else {
            Toast.makeText(this, "Could not " + (msg.arg1 == 1 ? "send" : "save") + " snapshot...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the cell's server, child server and camera ids so the started screen can locate the
     * camera.
     */
    private void startActivityWithCameraDetails(Intent intent, int gridIndex) {
        CameraInfo camInfo = this.application.currentLayout.cameraPositions[gridIndex];
        intent.putExtra("serverId", camInfo.getServerId());
        intent.putExtra("childServerId", camInfo.getChildServerId());
        intent.putExtra("cameraId", camInfo.getCameraId());

        startActivity(intent);
    }

    /**
     * Clears the cell in both the layout and the shared views array, swaps in a placeholder at the
     * same child index to keep the grid aligned with cells, and saves the layout.
     */
    private void removeCameraAtGridIndex(int gridIndex) {
        BaseSecurityMediaView v = this.application.cameraSecurityViews[gridIndex];
        if (v != null)
            v.stop();

        this.application.currentLayout.cameraPositions[gridIndex] = null;
        this.application.cameraSecurityViews[gridIndex] = null;

        CameraSnapshotView placeholder = new CameraSnapshotView(this);
        placeholder.setImageDrawable((this.getResources().getDrawable(R.drawable.camera_icon)));
        this.cameraGrid.removeViewAt(gridIndex);
        this.cameraGrid.addView(placeholder, gridIndex);

        CustomLayoutDataSource.getInstance().saveLayout(this.application.currentLayout);
        this.cameraGrid.invalidate();
    }

    /**
     * Takes the head of the pending-add queue and places it in cell index, replacing any camera
     * there; the new view is drawn at the current cell size before the camera is set.
     */
    private void addCameraToGrid(int index) {
        BaseSecurityMediaView msv = new MJPEGSecurityMediaView(this, this, this.application.settings.getCameraFrameRate(), this.application.settings.getCameraQuality());
        msv.setEstimatedSize(this.cellWidth, this.cellHeight);
        msv.drawBackgroundAndName(null);
        msv.invalidate();

        Camera cam = null;

        // The entry is removed only now; onResume left it at the head of the queue.
        CameraInfo camInfo = this.application.addCameraInfo.poll();

        CVServer srv = CVServer.getServerFromCameraInfo(camInfo, this.application);
        // A proxy entry names the child server that holds the camera.
        if (srv instanceof CVProxyServer) {
            CVProxyServer ps = (CVProxyServer) srv;
            srv = ps.servers.get(camInfo.getChildServerId());
            cam = srv.getCameras().get(camInfo.getCameraId());
        } else
            cam = srv.getCameras().get(camInfo.getCameraId());

        msv.setCamera(cam);
        msv.invalidate();

        this.cameraGrid.removeViewAt(index);
        this.cameraGrid.addView(msv, index);

        // The cell's previous view is stopped before it is replaced in the shared array.
        if (this.application.cameraSecurityViews[index] != null)
            this.application.cameraSecurityViews[index].stop();

        this.application.cameraSecurityViews[index] = msv;
        this.application.currentLayout.cameraPositions[index] = camInfo;

        CustomLayoutDataSource.getInstance().saveLayout(this.application.currentLayout);

        msv.startVideo();

        // Leading entries whose camera id fails validation are dropped, as in onResume(). An
        // empty queue is then set to null so later checks treat it as "no pending add".
        // Otherwise the next pending camera is announced.
        while (this.application.addCameraInfo != null && (camInfo = this.application.addCameraInfo.peek()) != null
                && !this.application.checkCameraId(camInfo.getServerId(), camInfo.getChildServerId(), camInfo.getCameraId()))
            this.application.addCameraInfo.poll();
        if (this.application.addCameraInfo == null || this.application.addCameraInfo.peek() == null) {
            this.application.addCameraInfo = null;
            return;
        }

        // Resolves the next pending camera the same way and replaces the previous prompt toast
        // with one naming it.
        camInfo = this.application.addCameraInfo.peek();
        srv = CVServer.getServerFromCameraInfo(camInfo, this.application);
        if (srv instanceof CVProxyServer) {
            CVProxyServer ps = (CVProxyServer) srv;
            srv = ps.servers.get(camInfo.getChildServerId());
            cam = srv.getCameras().get(camInfo.getCameraId());
        } else
            cam = srv.getCameras().get(camInfo.getCameraId());

        this.toast.cancel();

        this.toast = Toast.makeText(this, "Now select a location to add " + cam.getName(), Toast.LENGTH_SHORT);
        this.toast.show();
    }

    /**
     * Clears each thread's run flag, which ends its retry loop and stops it spawning child
     * threads, then drops the list; a thread inside refreshServerSettings finishes that call
     * first. Synchronized on the activity, the same lock ServerHandlerThread and
     * ServerReconnectThread use.
     */
    private synchronized void stopAllReconnectThreads() {
        if (this.reconnectThreads != null) {
            for (ServerReconnectThread thread : this.reconnectThreads) {
                thread.run = false;
            }

            this.reconnectThreads = null;
        }
    }

    /**
     * (continue) the work after deferment to the handler
     *
     * @param msg the message sent to the handler
     */
    public void doWorkFromHandler(Message msg) {
        // Runs after a reconnect; every cell is rebuilt and restarted, since any of them may use
        // the recovered server, and the message content is not read.
        this.loadMotionViews();
        this.startStreams();
        this.cameraGrid.invalidate();
    }

    /**
     * For each placed camera with a valid server: if the camera id passes the check and the cell
     * has a view, configure it with the cell size and the current frame rate and quality, then
     * start video. Otherwise make sure a view exists and label it "Error Connecting". Cells
     * without a valid server are left as loadMotionViews built them.
     */
    private void startStreams() {
        for (int i = 0; i < this.application.currentLayout.getNumCols() * this.application.currentLayout.getNumRows(); i++) {
            CameraInfo info = this.application.currentLayout.cameraPositions[i];
            if (info != null) {
                CVServer srv = this.application.servers.get(info.getServerId());

                // fall back to a child server of a proxy when no direct server is known
                if (srv == null) {
                    CVProxyServer ps = this.application.proxyServers.get(info.getServerId());
                    if (ps != null && ps.servers != null)
                        srv = ps.servers.get(info.getChildServerId());
                }

                boolean hasServer = srv != null && srv.isValid();

                if (hasServer) {
                    BaseSecurityMediaView msv = this.application.cameraSecurityViews[i];

                    if (this.application.checkCameraId(info.getServerId(), info.getChildServerId(), info.getCameraId()) && msv != null) {
                        msv.setName("Connecting...");
                        msv.setEstimatedSize(this.cellWidth, this.cellHeight);
                        msv.drawBackgroundAndName(null);
                        msv.invalidate();
                        msv.setCamera(srv.getCameras().get(info.getCameraId()));

                        msv.setFps(this.application.settings.getCameraFrameRate());
                        msv.setQuality(this.application.settings.getCameraQuality());

                        msv.startVideo();
                    } else {
                        // A cell without a view yet gets one in its place, so the label shows.
                        if (msv == null) {
                            msv = new MJPEGSecurityMediaView(this, this, this.application.settings.getCameraFrameRate(), this.application.settings.getCameraQuality());
                            this.cameraGrid.removeViewAt(i);
                            this.cameraGrid.addView(msv, i);
                            this.application.cameraSecurityViews[i] = msv;
                        }

                        msv.setName("Error Connecting");
                        msv.setEstimatedSize(this.cellWidth, this.cellHeight);
                        msv.drawBackgroundAndName(null);
                        msv.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Stops audio on every cell view of the current layout; used before starting one cell's audio.
     */
    private void stopAllAudioStreams() {
        for (int i = 0; i < this.application.currentLayout.getNumCols() * this.application.currentLayout.getNumRows(); i++) {
            BaseSecurityMediaView view = this.application.cameraSecurityViews[i];
            if (view != null) {
                view.stopAudio();
            }
        }
    }

    /**
     * Classifies by comparing display width and height and, as a side effect, resets cellWidth and
     * cellHeight to the full display size for callers to divide. A square display is not
     * landscape, so callers apply the portrait rule to it.
     */
    public int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_SQUARE;
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        this.cellWidth = display.getWidth();
        System.out.println("setting cell width to " + this.cellWidth);
        this.cellHeight = display.getHeight();
        return orientation;
    }

    /**
     * Actions offered in a camera's long-press menu; the order shown comes from
     * cameraLongPressMenuActions, not from this declaration.
     */
    public enum CameraLongPressMenuOptions {
        ClearCamera,
        SearchCamera,
        TakeSnapshot,
        SendSnapshot,
        ControlLight,
        ToggleAudio
    }

    /**
     * a static inner class for memory leak safe handler
     *
     * @extends WeakHandler<ViewCamerasActivity>
     */
    private static class Handler extends WeakHandler<ViewCamerasActivity> {
        public Handler(ViewCamerasActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(ViewCamerasActivity owner, Message msg) {
            // Any message triggers the same rebuild; its fields are not read.
            owner.doWorkFromHandler(msg);
        }
    }

    /**
     * an inner class that runs a snapshot thread and jams the results
     * into the snapshot handler
     */
    private class SnapshotThread extends Thread {
        private final Camera cam;
        private final boolean send;

        public SnapshotThread(Camera cam, boolean send) {
            this.cam = cam;
            this.send = send;
        }

        @Override
        public void run() {
            // Fetches the image on this thread and sends it to snapshotHandler in one message,
            // with the bitmap in obj and the send flag in arg1 (1 send, 0 save).
            Bitmap bmp = this.cam.getImage("", "");

            Message msg = new Message();
            msg.obj = bmp;
            msg.arg1 = send ? 1 : 0;

            ViewCamerasActivity.this.snapshotHandler.sendMessage(msg);
        }
    }

    /**
     * a static inner class for memory leak safe snapshot handler
     *
     * @extends WeakHandler<ViewCamerasActivity>
     */
    private static class SnapshotHandler extends WeakHandler<ViewCamerasActivity> {
        public SnapshotHandler(ViewCamerasActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(ViewCamerasActivity owner, Message msg) {
            owner.doWorkFromSnapshotHandler(msg);
        }
    }

    /**
     * an inner class that runs a light thread
     */
    private class LightThread extends Thread {
        private final Camera cam;
        private final int lightValue;

        public LightThread(Camera cam, int lightValue) {
            this.cam = cam;
            this.lightValue = lightValue;
        }

        @Override
        public void run() {
            // Applies the value chosen in the light menu, 100 or 0.
            this.cam.setLightValue(this.lightValue);
        }
    }

    /**
     * Replaces the reconnect thread set with one thread for each server of the current layout that
     * is not valid.
     */
    private class ServerHandlerThread extends Thread {
        @Override
        public void run() {
            // The list is built under the activity's lock, which stopAllReconnectThreads() also
            // takes, so a pause never finds it half filled or loses a thread started here.
            synchronized (ViewCamerasActivity.this) {
                stopAllReconnectThreads();

                ViewCamerasActivity.this.reconnectThreads = new LinkedList<>();

                CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();

                if (ViewCamerasActivity.this.application.servers != null) {
                    for (Long serverId : layoutDataSource.getDistinctServersInLayout(ViewCamerasActivity.this.application.currentLayout.getLayoutId())) {
                        CVServer server = ViewCamerasActivity.this.application.servers.get(serverId);
                        if (!server.isValid()) {
                            // A child id of -1 means the thread reconnects the server itself
                            // rather than a proxy child.
                            ServerReconnectThread thrd = new ServerReconnectThread(serverId, -1l);
                            ViewCamerasActivity.this.reconnectThreads.add(thrd);

                            thrd.start();
                        }
                    }
                }

                if (ViewCamerasActivity.this.application.proxyServers != null) {
                    Map<Long, List<Long>> proxyServerIds = layoutDataSource.getDistinctProxyServersInLayout(ViewCamerasActivity.this.application.currentLayout.getLayoutId());
                    for (Long serverId : proxyServerIds.keySet()) {
                        CVProxyServer proxy = ViewCamerasActivity.this.application.proxyServers.get(serverId);
                        // When the whole proxy is invalid it gets one thread and none for its
                        // children here; once the proxy recovers, that thread starts threads for
                        // its invalid children.
                        if (!proxy.isValid()) {
                            ServerReconnectThread thrd = new ServerReconnectThread(serverId, -1l);
                            ViewCamerasActivity.this.reconnectThreads.add(thrd);
                            thrd.start();
                            continue;
                        }

                        for (Long childId : proxyServerIds.get(serverId)) {
                            CVServer server = proxy.servers.get(childId);
                            // Children missing from the proxy, or already valid, are skipped.
                            if (server == null || server.isValid())
                                continue;

                            ServerReconnectThread thrd = new ServerReconnectThread(serverId, childId);
                            ViewCamerasActivity.this.reconnectThreads.add(thrd);

                            thrd.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Retries one server, proxy or proxy child until it is valid or run is cleared, then asks the
     * activity to rebuild the grid.
     */
    private class ServerReconnectThread extends Thread {
        private final long serverId;
        private final long childServerId;
        /**
         * volatile so a clear from stopAllReconnectThreads on another thread is seen by the retry
         * loop.
         */
        public volatile boolean run = true;

        ServerReconnectThread(long serverId, long childServerId) {
            this.serverId = serverId;
            this.childServerId = childServerId;
        }

        @Override
        public void run() {
            // Resolves the target: a direct server by id; otherwise the proxy with that id, or its
            // child when childServerId is 0 or more.
            CVServer s = ViewCamerasActivity.this.application.servers.get(this.serverId);
            if (s == null) {
                CVProxyServer proxyServer = ViewCamerasActivity.this.application.proxyServers.get(this.serverId);
                s = proxyServer;
                if (this.childServerId > -1 && proxyServer != null && proxyServer.servers != null)
                    s = proxyServer.servers.get(this.childServerId);
            }

            if (s == null)
                return;

            // Calls refreshServerSettings back to back until the server reports valid or run is
            // cleared.
            while (!s.isValid() && this.run)
                s.refreshServerSettings();

            // After a proxy recovers, each child used by the layout that is still invalid gets a
            // thread. The thread is added under the lock, and only if this thread was not stopped
            // meanwhile and the list still exists.
            if (s.getServerType().equals(CVServerType.Proxy)) {
                List<Long> subIds = CustomLayoutDataSource.getInstance().getDistinctProxyServersInLayout(ViewCamerasActivity.this.application.currentLayout.getLayoutId()).get(this.serverId);
                if (subIds != null)
                    for (Long l : subIds) {
                        CVServer subServer = ((CVProxyServer) s).servers.get(l);
                        if (subServer == null || subServer.isValid())
                            continue;

                        synchronized (ViewCamerasActivity.this) {
                            if (this.run && ViewCamerasActivity.this.reconnectThreads != null) {
                                ServerReconnectThread thrd = new ServerReconnectThread(this.serverId, l);
                                ViewCamerasActivity.this.reconnectThreads.add(thrd);

                                thrd.start();
                            }
                        }
                    }
            }

            // Only a thread that was not stopped asks for a rebuild; a stopped one ends quietly,
            // and clearing run afterwards marks it finished.
            if (this.run)
                ViewCamerasActivity.this.reconnectHandler.sendEmptyMessage(0);
            this.run = false;
        }
    }
}
