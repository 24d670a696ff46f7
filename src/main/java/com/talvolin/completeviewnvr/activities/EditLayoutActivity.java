package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.CameraGrid;
import com.talvolin.completeviewnvr.views.CameraSnapshotView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// ===============================================================================
/**
* Standard allows the layouting of cameras for a specific layout<p>
* TouchViewMobile
*
*/
// ===============================================================================
public class EditLayoutActivity extends Activity {
	private CameraGrid cameraGrid;
	private CameraSnapshotView[] cameraSnapshotViews;
	/**
	 * Filled by the loader threads and read on the UI thread.
	 */
	private Map<CameraInfo,Bitmap> snapshots;
	/**
	 * -1 means no view is currently selected for a swap.
	 */
	private int currentSelectedIndex = -1;
	private CameraInfo[] cameraSnapshots;
	private HashMap<CameraInfo,Integer> cameraSnapshotPositions;
	private TouchViewMobile application;
	private boolean layoutEdited = false;
	
	// ---------------------------------------------------------------------------
	/**
     * Creates the Activity for the first time.  This is the standard Android
     * method for Activity creation and initialization.
     * 
     * @param savedInstanceState The saved state information from the last time the
     * Activity was running.  This is not used in this Activity.
    */
	// ---------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.edit_camera_layout);
	    
		application = (TouchViewMobile) this.getApplication();
	    	    
    	cameraGrid = (CameraGrid) findViewById(R.id.editLayoutCameraGrid);
    	// The views are built once here. Images are loaded in onResume, on every resume.
    	editLayoutWork();
	}
	
	// ---------------------------------------------------------------------------
	/**
	 * Called when the Activity resumes. Returns to the splash screen if the
	 * application is no longer valid, otherwise loads the camera images.
	 */
	// ---------------------------------------------------------------------------
	@Override
	protected void onResume() {
        super.onResume();
         
        application = (TouchViewMobile) this.getApplication();
         
        if (!application.isValid()) {
            Intent splash = new Intent(this, SplashActivity.class);
             
            startActivity(splash);
            finish();
        }else{
        	loadImages();
        }
     }

	// ---------------------------------------------------------------------------
	/**
	* Called when the user key is hit needs to check if any edit is carried out
	* 
	* @param keyCode the key that was pressed
     * @param event information about key pressed
	 */
	// ---------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The dialog cannot be cancelled, so Back with unsaved edits ends only through Yes or No.
		// Keys other than Back are not handled here.
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if(layoutEdited){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Do you want to save the layout?")
					.setCancelable(false).setPositiveButton("Yes",
						new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							dialog.cancel();
							saveLayout();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							dialog.cancel();
							finish();
						}	
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.setTitle("Save Changes?");
					alertDialog.setIcon(R.drawable.ic_menu_cancel);
					alertDialog.show();
				}else{
					finish();
				}
			break;
		}
		return false;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Initializes the menu items for this Activity
	 * @param menu the menu item to be rendered on the screen
	 */
	// ---------------------------------------------------------------------------
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_camera_layout_menu, menu);
		return true;
		}
	
	// ---------------------------------------------------------------------------
	/**
	 * Send the event to the appropriate handlers based on the menu item selected
	 * @param item the menu item that was selected
	 */
	// ---------------------------------------------------------------------------
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		int itemId = item.getItemId();
		if (itemId == R.id.save_camera_layout_button) {
			saveLayout();
			return true;
		}
		if (itemId == R.id.cancel_camera_layout) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
		
		}
	 
	// ---------------------------------------------------------------------------
	/**
	 * Initializes the contents of the screen based on the current layout
	 */
	// ---------------------------------------------------------------------------
	private void editLayoutWork(){
		// All 16 views and slots are always created, so swaps and positions cover every slot. Only
		// the first rows*cols views join the grid. For example, 3x3 adds 9 views and keeps 7
		// off-grid.
		int nVisible = application.currentLayout.getNumCols() * application.currentLayout.getNumRows();
		int i = 0;
		snapshots = new ConcurrentHashMap<CameraInfo,Bitmap>();
	    cameraSnapshots = new CameraInfo[16];
	    cameraSnapshotPositions = new HashMap<CameraInfo,Integer>();
	    cameraSnapshotViews = new CameraSnapshotView[16];
	    for (int j = 0; j < 16; j++) {
	    	CameraInfo info = application.currentLayout.cameraPositions[j];
		    CameraSnapshotView theView = new CameraSnapshotView(this);
		    theView.setImageDrawable(getResources().getDrawable(R.drawable.camera_icon));
		    theView.setOnClickListener(imageClickListener);
		    cameraSnapshotViews[j] = theView;
		    // Only the views of the current layout size are shown in the grid
		    if(i < nVisible){
		    	cameraGrid.addView(theView);
		    	i++;
		    }
	    	// An empty slot keeps the camera icon and has no name. A filled slot shows
	    	// "Loading..." until its snapshot arrives.
	    	if(info == null){
	    		cameraSnapshots[j] = null;
	    	}else{
	    		cameraSnapshots[j] = info;
			    // If the same camera sits in two slots, this map keeps only the later slot.
			    cameraSnapshotPositions.put(info, j);
			    theView.setCameraName("Loading...");
	    	}
	    }
	}
	
	// ---------------------------------------------------------------------------
	/**
	 * Called when an image that needs to be selected to switch
	 */
	// ---------------------------------------------------------------------------
	private final View.OnClickListener imageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// This is set on any tap, including one that only selects or deselects.
			layoutEdited = true;
			for (int i = 0; i < cameraSnapshotViews.length; i++) {
				
				CameraSnapshotView theView = cameraSnapshotViews[i];
				if (v.equals (theView)) {
					// The first tap selects a view. Tapping the same view again deselects it, and
					// tapping a different view swaps the two and clears the selection.
					if(currentSelectedIndex == -1){
						currentSelectedIndex = i;
						theView.selected = true;
					}else{
						if(i == currentSelectedIndex){
							theView.setColorFilter(0);
							currentSelectedIndex = -1;
							theView.selected = false;
						}else{
							swapCameras(i,currentSelectedIndex);
							cameraSnapshotViews[currentSelectedIndex].selected = false;
							currentSelectedIndex = -1;
						}
					}
				}
				// Every view is invalidated so that a cleared selection redraws along with the new
				// one.
				theView.invalidate();
			}
			cameraGrid.invalidate();
		}
	};
	
	// ---------------------------------------------------------------------------
	/**
	 * Carries out the swapping of 2 cameras at the given indexes
	 * 
	 * @param index1 the first index
	 * @param index2 the second index
	 * 
	 */
	// ---------------------------------------------------------------------------
	private void swapCameras(final int index1,final int index2){
		// The name, image and CameraInfo are all swapped together. The position map is updated so
		// that a snapshot still loading lands in the camera's new slot.
		Drawable d = cameraSnapshotViews[index2].getDrawable();
		String s = cameraSnapshotViews[index2].getCameraName();
		cameraSnapshotViews[index2].setCameraName(cameraSnapshotViews[index1].getCameraName());
		cameraSnapshotViews[index1].setCameraName(s);
		cameraSnapshotViews[index2].setImageDrawable(cameraSnapshotViews[index1].getDrawable());
		cameraSnapshotViews[index1].setImageDrawable(d);
		CameraInfo temp = cameraSnapshots[index2];
		cameraSnapshots[index2] = cameraSnapshots[index1];
		// Empty slots are never put in the position map.
		if(cameraSnapshots[index1] != null){
			cameraSnapshotPositions.put(cameraSnapshots[index1], index2);
		}
		cameraSnapshots[index1] = temp;
		if(temp != null){
			cameraSnapshotPositions.put(temp, index1);
		}
		
		cameraSnapshotViews[index1].setColorFilter(0);
		cameraSnapshotViews[index2].setColorFilter(0);
		
		cameraGrid.invalidate();
	}
	  
	// ---------------------------------------------------------------------------
	/**
	 * Saves the current layout configuration
	 */
	// ---------------------------------------------------------------------------
	private void saveLayout() {
		// The layout gets its own copy of the array, not this activity's working array. The
		// CameraInfo objects inside are shared.
		application.currentLayout.cameraPositions = cameraSnapshots.clone();
	    CustomLayoutDataSource.getInstance().saveLayout(
	    		application.currentLayout);
		application.layoutDirty = true;
		finish();
	}
	
	// ---------------------------------------------------------------------------
	/**
	 * Start the thread to load all images for the various cameras
	 */
	// ---------------------------------------------------------------------------
	private void loadImages() {
		cameraGrid.setNumRows(application.currentLayout.getNumRows());
		cameraGrid.setNumColumns(application.currentLayout.getNumCols());
		// In landscape the longer side is laid out across, and portrait or square puts it down.
		// Example: 3 rows by 2 columns shows as 2 rows by 3 columns in landscape.
		if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
			if (application.currentLayout.getNumCols() < application.currentLayout
					.getNumRows()) {
				cameraGrid
				.setNumRows(application.currentLayout.getNumCols());
				cameraGrid
				.setNumColumns(application.currentLayout.getNumRows());
			}
        } else {
            // portrait or square
        	if(application.currentLayout.getNumCols() > application.currentLayout
					.getNumRows()){
        		cameraGrid
				.setNumRows(application.currentLayout.getNumCols());
        		cameraGrid
				.setNumColumns(application.currentLayout.getNumRows());
        	}
        }
         
		// One thread is started per visible slot, and this repeats on every resume. A thread for
		// an empty slot does nothing.
		for (int i = 0; i < (application.currentLayout.getNumCols() * application.currentLayout.getNumRows()); i++) {
			LoadImageThread thread = new LoadImageThread(cameraSnapshots[i]);
			thread.start();
		}
    }
	
	// ---------------------------------------------------------------------------
	/**
	 * Get the current screen orientation
	 * 
	 * @return Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_SQUARE
	 */
	// ---------------------------------------------------------------------------
	 public int getScreenOrientation() {
		 Display display = EditLayoutActivity.this.getWindowManager().getDefaultDisplay(); 
		 int orientation = Configuration.ORIENTATION_UNDEFINED;
		 // Equal width and height report SQUARE. Every branch assigns a value, so UNDEFINED is
		 // never returned.
		 if(display.getWidth()==display.getHeight()){
			 orientation = Configuration.ORIENTATION_SQUARE;
		 } 
		 else{ 
			 if(display.getWidth() < display.getHeight()){
				 orientation = Configuration.ORIENTATION_PORTRAIT;
			 }
			 else{
				 orientation = Configuration.ORIENTATION_LANDSCAPE; 
			 }
		 }
		 return orientation;
	}

	/**
	 * LoadImageThread posts through this handler, and doWorkFromHandler receives the messages.
	 */
	final Handler loadSnapshotHandler = new Handler(this);  // Stores the parent so the Handler can do something within the parent.
	
	// ---------------------------------------------------------------------------
	/**
	 * Class to kick off a new thread to load a bitmap and set it to a camera's
	 * CameraSnapshotView
	 *
	 */
	// ---------------------------------------------------------------------------
	public class LoadImageThread extends Thread {
		private final CameraInfo info;
		
		// ---------------------------------------------------------------------------
		/**
		 * Creates a thread that loads the snapshot of the given camera
		 * 
		 * @param info camera info
		 * 
		 */
		// ---------------------------------------------------------------------------
		public LoadImageThread(CameraInfo info) {
			this.info = info;
		}
		
		// ---------------------------------------------------------------------------
		/**
		 * The main loop for loading an image for getting the camera snapshot
		 * 
		 */
		// ---------------------------------------------------------------------------
		public void run() {
			// An empty slot sends no message, so its view keeps the camera icon.
			if(info != null){
			CVServer server = CVServer.getServerFromCameraInfo(info, application);
			Camera c = null;
			Bitmap b = null;
			if (server.isValid()) {
				if(server instanceof CVProxyServer){
					c = ((CVProxyServer)server).servers.get(info.getChildServerId()).getCameras().get(info.getCameraId());
				}else{
					c = server.getCameras().get(info.getCameraId());
				}
				if(c != null){
					c.getImage("350","350");
					int nTries = 0;
					// Loading stops at the first non-null bitmap or after five attempts in this
					// loop.
					while(b == null && nTries < 5){
						b = c.getImage("350","350");
						nTries++;
					}
				}
			}
			
			// On failure the cancel icon is stored instead, so snapshots always holds an entry for
			// this camera before the message is sent.
			if (b == null) {
				b = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_menu_cancel)).getBitmap();
			}

			snapshots.put(info, b);
			Message activityMessage = new Message();
			// Only the CameraInfo is sent. The slot is looked up when the message is handled, so a
			// swap made during loading is respected.
			activityMessage.obj = info;
       	 	loadSnapshotHandler.sendMessage(activityMessage);
		}
		}
	}
	
	// ---------------------------------------------------------------------------
	/**
	 * Object that can be passed Messages that allows the receiver to have access to
	 * a single instance of the parent activity for updating the ImageView list
	 * 
	 */
	// ---------------------------------------------------------------------------
	private static class Handler extends WeakHandler<EditLayoutActivity> {
        
		// ---------------------------------------------------------------------------
     	 	/**
     	 	 * Object constructor that has access to a single instance of the parent activity
    	 	 * for updating the item GUI.
    	 	 * 
    	 	 * @param activity The parent Activity
    	 	 */
	 	// ---------------------------------------------------------------------------
        public Handler(EditLayoutActivity activity) { super(activity); } 
        
	 	// ---------------------------------------------------------------------------
      	 	/**
      	 	 * Processes the messages received by this Handler.  The work of processing
	     	 * the message is moved to a method on the parent Activity so it can have access
    	 	 * to the camera snapshot views.
     	 	 * 
     	 	 * @param activity The parent Activity of this Handler, allowing the proper
	    	 * visibility update.
    	 	 * 
     	 	 * @param message This message contains the CameraInfo instance of the camera
     	 	 * whose snapshot was loaded so its view can be updated appropriately.
     	 	 */
    	 	// ---------------------------------------------------------------------------
        @Override
        public void handleMessage(EditLayoutActivity activity,Message message) {
 			activity.doWorkFromHandler(message);
        }
	}
	 
	// ---------------------------------------------------------------------------
	/**
	 * The message from the LoadImageThread
	 * @param message The message containing the camera info
	 * 
	 */
	// ---------------------------------------------------------------------------
	public void doWorkFromHandler(Message message) {
		final CameraInfo fInfo = (CameraInfo) message.obj;
		if(fInfo == null){
			return;
		}
		
		// The server is looked up again only to fetch the camera's display name.
		CVServer server = application.getServer(fInfo.getServerId(), fInfo.getChildServerId());
		Camera c = null;
		boolean serverValid = false;
		if(server != null){
			if(server.isValid()){
				serverValid = true;
			}
		}
		if(serverValid){
			if (server.getServerType() == CVServerType.Proxy) {
				c = ((CVProxyServer)server).servers.get(fInfo.getChildServerId()).getCameras()
					.get(fInfo.getCameraId());
			} else {
				c = server.getCameras().get(fInfo.getCameraId());
			}
		}
		
		// If the server is missing or invalid, or the camera is not found, the slot shows "Error
		// loading." but still gets the stored bitmap.
		if(serverValid && c != null){
			cameraSnapshotViews[cameraSnapshotPositions.get(fInfo)].setCameraName(c.getName());
		}else{
			cameraSnapshotViews[cameraSnapshotPositions.get(fInfo)].setCameraName("Error loading.");
		}
		cameraSnapshotViews[cameraSnapshotPositions.get(fInfo)].setImageBitmap(snapshots.get(fInfo));
		cameraGrid.invalidate();
		
	}
}
