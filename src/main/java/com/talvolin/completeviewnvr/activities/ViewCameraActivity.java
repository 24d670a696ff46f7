/*
 * Shows one camera from the current layout full screen, chosen by a grid index from the saved
 * state or launch extras, and streams it through a security media view that starts in onResume and
 * stops in onPause. A touch listener keeps drag and pinch state in shared fields, hands swipes at
 * 1x scale to a gesture detector, and otherwise moves the view's zoom focus. The options menu
 * shows a PTZ overlay or opens search and preset screens with request code 0; a preset picked
 * there is stored and sent once the restarted stream reports its headers. A long press opens a
 * dialog whose snapshot, light and audio actions run camera calls on worker threads, and snapshot
 * results come back through a handler.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.OnCameraSwipeListener;
import com.talvolin.completeviewnvr.utils.OnPTZTouchListener;
import com.talvolin.completeviewnvr.utils.PTZCamera;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.MJPEGSecurityMediaView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewCameraActivity extends Activity implements BaseSecurityMediaView.BaseSecurityMediaViewHandler{

	private TouchViewMobile application;
	/**
	 * Slot in application.currentLayout.cameraPositions, read from the saved state or launch
	 * extras and saved again in onSaveInstanceState; if neither bundle holds it, getInt yields 0,
	 * the first slot.
	 */
	private int gridIndex;
	private Camera cam;
	private CameraInfo cameraInfo;
	private BaseSecurityMediaView securityView;
	private ProgressDialog progressDialog;
	/**
	 * Preset number chosen in the presets screen, or -1 for none pending;
	 * didReceiveMainResponseHeaders sends it and resets it to -1 so it is applied once.
	 */
	private int goPreset;
	private RelativeLayout ptzControls;
	/**
	 * Receives the messages posted by SnapshotThread and forwards them to
	 * doWorkFromSnapshotHandler.
	 */
	final SnapshotHandler snapshotHandler = new SnapshotHandler(this); 
	/**
	 * Actions for the long-press dialog, kept in the same order as the labels shown, so the
	 * clicked row index picks the action; rebuilt on each long press.
	 */
	private List<ViewCamerasActivity.CameraLongPressMenuOptions> cameraLongPressMenuActions;
	
	/**
	 * Full display size, written by getScreenOrientation and passed to the view as its estimated
	 * size.
	 */
	private int cellWidth, cellHeight;
	/**
	 * DRAG after the first finger goes down or when a second lifts, ZOOM while a second finger is
	 * down, NONE after the last finger lifts.
	 */
	private int mode = NONE;
	/**
	 * startX and startY hold the down point minus the previous offset, so translateX = x - startX
	 * continues from where the last drag ended instead of jumping back to zero.
	 */
	private float startX = 0.0f, startY = 0.0f, translateX = 0.0f, translateY = 0.0f;
	private float previousTranslateX = 0f, previousTranslateY = 0f;
	/**
	 * dragged turns true once a move goes more than 10 pixels from the down point; at ACTION_UP
	 * lastDragged takes the gesture's dragged value so the listener can consume that UP.
	 */
	private boolean lastDragged = false, dragged = false;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private View.OnTouchListener gestureListener;
	static final int NONE = 0, DRAG = 1, ZOOM = 2;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_camera);
		goPreset = -1;
		application = (TouchViewMobile)getApplication();
		// Without a valid application state there is no layout to read, so the splash screen is
		// started and this activity ends before any camera lookup.
		if(!application.isValid())
		{
			startActivity(new Intent(this, SplashActivity.class));
			this.finish();
			return;
		}
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// On first launch the grid index comes from the intent extras; after recreation the saved
		// bundle is used instead.
		if(savedInstanceState == null) {
			savedInstanceState = extras;
		}

		if(savedInstanceState != null) {
			gridIndex = savedInstanceState.getInt("gridIndex");
		}
		
		cameraInfo = application.currentLayout.cameraPositions[gridIndex];

		boolean isOk = true;

		// The camera is used only if its server is found and valid and still lists the camera id;
		// otherwise a toast is shown and the activity finishes.
		CVServer server = application.getServer(cameraInfo.getServerId(), cameraInfo.getChildServerId());
		if (server == null || !server.isValid())
			isOk = false;

		if(isOk) {
			isOk = application.checkCameraId(cameraInfo.getServerId(), cameraInfo.getChildServerId(), cameraInfo.getCameraId());
		}

		if(isOk)
		{
			// Proxy servers hold child servers, so the camera is looked up under the child server
			// id rather than on the server itself.
			if (server.getServerType() == CVServerType.Proxy) {
				this.cam = ((CVProxyServer)server).servers.get(cameraInfo.getChildServerId()).getCameras().get(cameraInfo.getCameraId());
			} else {
				this.cam = server.getCameras().get(cameraInfo.getCameraId());
			}
			// Zoom and Drag
			gestureDetector = new GestureDetector(this, new OnCameraSwipeListener(this, gridIndex));
			mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Scale accumulates by multiplication and is then clamped to 1x to 5x; for
					// example 4.0 times a detector factor of 1.5 gives 6.0, which is clamped to
					// 5.0.
					securityView.setScaleFactor(securityView.getScaleFactor() * detector.getScaleFactor());
					
					// While the pinch is running, the zoom centres on the fingers' focal point.
					if(detector.isInProgress()){
						securityView.setFocusX(detector.getFocusX());
						securityView.setFocusY(detector.getFocusY());
					}
					// Don't let the object get too small or too large.
					securityView.setScaleFactor(Math.max(1f, Math.min(securityView.getScaleFactor(), 5.0f)));
					securityView.invalidate();
					return true;
				}
			});
			
			gestureListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Handle touch events here...

					switch (event.getAction() & MotionEvent.ACTION_MASK) 
					{
						case MotionEvent.ACTION_DOWN: {
							mode = DRAG;
							// Subtracting the previous offset lets a new drag resume from the last
							// position: with previousTranslateX -20 and a touch at x 100, startX
							// is 120, and a move to x 90 gives translateX -30.
							startX = event.getX() - previousTranslateX;
							startY = event.getY() - previousTranslateY;
							break;
						}
						case MotionEvent.ACTION_POINTER_DOWN: {
							mode = ZOOM;
							break;
						}
						// When one of two fingers lifts, the current offset becomes the base for
						// the next drag.
						case MotionEvent.ACTION_POINTER_UP: {
							mode = DRAG;
							previousTranslateX = translateX;
							previousTranslateY = translateY;
							break;
						}
						case MotionEvent.ACTION_UP: {
							mode = NONE;
							lastDragged = dragged;
							dragged = false;
							previousTranslateX = translateX;
							previousTranslateY = translateY;
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							translateX = event.getX() - startX;
							translateY = event.getY() - startY;
							// Because startX + previousTranslateX equals the down point, this is
							// the distance from ACTION_DOWN; a move from (100,100) to (105,100)
							// gives 5 and does not count as a drag.
							double distance = Math.sqrt(Math.pow(event.getX() - (startX + previousTranslateX), 2) + Math.pow(event.getY() - (startY + previousTranslateY), 2));
							if (distance > 10) {
								lastDragged = dragged;
								dragged = true;
							}
							break;
						}
					}

					// At 1x there is nothing to pan, so swipes go to OnCameraSwipeListener first;
					// if it consumes the event, the scale detector never sees it.
					if (securityView.getScaleFactor() == 1 && gestureDetector.onTouchEvent(event)) {
						return true;
					}

					mScaleDetector.onTouchEvent(event);

					// Panning applies only when zoomed in and past the drag threshold, or during a
					// pinch. The offset is clamped between minus the view size and 0, so the focus
					// stays inside the view: with width 400, translateX -500 becomes -400 (focus
					// 400) and 30 becomes 0 (focus 0).
					if ((mode == DRAG && securityView.getScaleFactor() != 1f && dragged) || mode == ZOOM) {
						if (-translateX > securityView.getWidth()) {
							translateX = -securityView.getWidth();
						} else if (-translateX < 0) {
							translateX = 0;
						}
						
						if (-translateY > securityView.getHeight()) {
							translateY = -securityView.getHeight();
						} else if (-translateY < 0) {
							translateY = 0;
						}

						securityView.setFocusX(-translateX);
						securityView.setFocusY(-translateY);
						securityView.invalidate();
						return true;
					}

					// Returning true skips the view's own touch handling, so the UP that ends a
					// drag does not also fire the click listener that closes the activity.
					return lastDragged;
				}
			};

			// The layout's view is cast to the MJPEG view, and this activity receives its render
			// and stream callbacks.
			securityView = (MJPEGSecurityMediaView) this.findViewById(R.id.singleMotionView);
			securityView.setHandler(this);
			securityView.setCamera(this.cam);
			securityView.setOnClickListener(motionViewClickListener);
			securityView.setOnTouchListener(gestureListener);
			securityView.setOnLongClickListener(longClickListener);

			ptzControls = (RelativeLayout) findViewById(R.id.ptzControls);
			// A PTZ camera gets one listener shared by every child control of the overlay; the
			// overlay is hidden here until the PTZ menu item shows it.
			if(cam.getIsPTZ()) {
				View.OnTouchListener ptzListener = new OnPTZTouchListener(this, ptzControls, (PTZCamera)cam, securityView);
				int count = ptzControls.getChildCount();
				for(int i = 0; i < count; i++) {
					ptzControls.getChildAt(i).setOnTouchListener(ptzListener);
				}
			}
			ptzControls.setVisibility(RelativeLayout.GONE);
		} else
		{
			Toast.makeText(this, "Invalid camera.", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	protected void onResume()
	{
		super.onResume();
		application = (TouchViewMobile)getApplication();
		if(!application.isValid())
		{
			startActivity(new Intent(this, SplashActivity.class));
			this.finish();
			return;
		}
		
		// Called for its side effect of storing the display size in cellWidth and cellHeight; the
		// returned orientation is not used here.
		getScreenOrientation();
		// A placeholder frame with a connecting label is drawn at the display's size before video
		// starts.
		securityView.setName("Connecting...");
		securityView.setEstimatedSize(cellWidth, cellHeight);
		securityView.drawBackgroundAndName(null);
		securityView.invalidate();

		// Frame rate and quality are read from settings on each resume, so changes made elsewhere
		// take effect on return; startVideo is matched by stop in onPause.
		securityView.setFps(application.settings.getCameraFrameRate());
		securityView.setQuality(application.settings.getCameraQuality());
		securityView.startVideo();
		
	}

	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the grid index is kept; the camera and server are looked up again from it in
		// onCreate.
		savedInstanceState.putInt("gridIndex", gridIndex);
	}

	protected void onPause()
	{
		super.onPause();
		securityView.stop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back first closes the PTZ overlay and restores the click and touch listeners that
			// the PTZ menu item cleared; only a second back finishes the activity.
			if(ptzControls.getVisibility() == RelativeLayout.VISIBLE)
			{
				ptzControls.setVisibility(RelativeLayout.GONE);
				securityView.setOnClickListener(motionViewClickListener);
				securityView.setOnTouchListener(gestureListener);
				return false;
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.view_camera_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem ptzMenu = menu.findItem(R.id.ptz);
		MenuItem ptzPresetsMenu = menu.findItem(R.id.ptzPresets);
		MenuItem searchMenu = menu.findItem(R.id.search);
		
		boolean isPTZ = false;
		// cam is null when onCreate rejected the camera, and then the PTZ, presets and search
		// items are all disabled. Presets also need a PTZ camera reporting more than zero presets.
		if(cam != null && cam.getIsPTZ()) {
			isPTZ = true;
		}
		ptzMenu.setEnabled(isPTZ);
		
		boolean hasPresets = false;
		if(isPTZ && ((PTZCamera)cam).getPtzCapabilities().getNumberOfPresets() > 0) {
			hasPresets = true;
		}
		
		boolean hasSearch = false;
		if (cam != null && cam.hasPermissionPlayback()) {
			hasSearch = true;
		}
		
		searchMenu.setEnabled(hasSearch);
		ptzPresetsMenu.setEnabled(hasPresets);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if(menuId == R.id.search)
		{
			startActivityWithCameraDetails(new Intent(this, SearchSelectStartDateActivity.class));
			return true;
		} else if(menuId == R.id.ptz)
		{
			// Clearing the listeners stops taps from closing the activity and gestures from
			// zooming while the PTZ controls take input; back restores them.
			securityView.setOnClickListener(null);
			securityView.setOnTouchListener(null);
			ptzControls.setVisibility(RelativeLayout.VISIBLE);
			return true;
		} else if(menuId == R.id.ptzPresets) {
			startActivityWithCameraDetails(new Intent(this, PTZPresetsActivity.class));
			return true;
		} else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one startActivityWithCameraDetails uses for both search and
		// presets; only an OK result changes the pending preset, and a missing extra leaves -1.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				goPreset = data.getIntExtra("goPreset", -1);
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		startActivityWithCameraDetails(new Intent(this, SearchSelectStartDateActivity.class));
		return false;
	}

	/**
	 * Builds the long-press menu: the labels from the string array pair with TakeSnapshot and
	 * SendSnapshot, and light and audio entries are appended only when the camera supports them,
	 * keeping menuOptions and cameraLongPressMenuActions in the same order.
	 */
	private void showCameraOptionsDialog(final int gridIndex)
	{
		
		//Get the correct camera.
		CameraInfo clickedCameraInfo = application.currentLayout.cameraPositions[gridIndex];
		CVServer server = CVServer.getServerFromCameraInfo(clickedCameraInfo,application);
		// A server no longer found gives no camera, so only the snapshot entries are offered.
		final Camera camera = server == null ? null : server.getCameras().get(clickedCameraInfo.getCameraId());
		
		ArrayList<String> menuOptions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.single_camera_press_menu_options)));
		
		cameraLongPressMenuActions = new ArrayList<ViewCamerasActivity.CameraLongPressMenuOptions>();
		cameraLongPressMenuActions.add(ViewCamerasActivity.CameraLongPressMenuOptions.TakeSnapshot);
		cameraLongPressMenuActions.add(ViewCamerasActivity.CameraLongPressMenuOptions.SendSnapshot);
		
		if(camera != null && camera.getLightAvailable())
		{
			menuOptions.add("Control Light");
			cameraLongPressMenuActions.add(ViewCamerasActivity.CameraLongPressMenuOptions.ControlLight);
		}
		
		if(camera != null && camera.getIsAudio())
		{
			menuOptions.add("Toggle Audio");
			cameraLongPressMenuActions.add(ViewCamerasActivity.CameraLongPressMenuOptions.ToggleAudio);
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_camera_options);
		
		final AlertDialog.Builder light_menu_builder = new AlertDialog.Builder(this);
		light_menu_builder.setTitle(R.string.menu_light_control_options);
		// Each choice runs in its own LightThread, so the dialog click returns at once; the value
		// is 100 for on and 0 for off.
		light_menu_builder.setItems(R.array.light_control_menu_options, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
				case 0: //light on
					new LightThread(camera,100).start();
					break;
				case 1: //light off
					new LightThread(camera,0).start();
					break;
				}
				
			}
		});
		
		DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Get the correct camera.
				CameraInfo clickedCameraInfo = application.currentLayout.cameraPositions[gridIndex];
				// The camera is looked up again at click time and this time also requires a valid
				// server, so a server that became invalid after the dialog opened is caught here.
				CVServer server = CVServer.getServerFromCameraInfo(clickedCameraInfo,application);
				Camera camera = null;
				
				if (server != null && server.isValid())
					camera = server.getCameras().get(clickedCameraInfo.getCameraId());
				
				//If there is no camera object, the server must be offline.
				if(camera == null)
				{
					Toast.makeText(ViewCameraActivity.this, "Server is offline.", Toast.LENGTH_SHORT).show();
					return;
				}
						
				// which is the clicked row, used as an index into cameraLongPressMenuActions.
				switch(cameraLongPressMenuActions.get(which))
				{
				case TakeSnapshot:
					if(!camera.hasPermissionSnapshot())
					{
						Toast.makeText(ViewCameraActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						break;
					}
					// The progress dialog is stored in the field before the thread starts, because
					// doWorkFromSnapshotHandler dismisses it when the image comes back.
					progressDialog = new ProgressDialog(ViewCameraActivity.this);
					progressDialog.setMessage("Loading snapshot...");
					progressDialog.setTitle("");
					progressDialog.setIndeterminate(true);
					progressDialog.show();
					new SnapshotThread(camera, false).start();
					break;
				case SendSnapshot:
					if(!camera.hasPermissionSnapshot())
					{
						Toast.makeText(ViewCameraActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						break;
					}
					progressDialog = new ProgressDialog(ViewCameraActivity.this);
					progressDialog.setMessage("Loading snapshot...");
					progressDialog.setTitle("");
					progressDialog.setIndeterminate(true);
					progressDialog.show();
					new SnapshotThread(camera, true).start();
					break;
				case ControlLight:
					if(! camera.getLightAvailable())
					{
						Toast.makeText(ViewCameraActivity.this, "No light available.", Toast.LENGTH_SHORT).show();
						break;
					}
					if(!camera.hasPermissionLight())
					{
						Toast.makeText(ViewCameraActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						break;
					}
					light_menu_builder.create().show();
					break;
				case ToggleAudio:
					if(!camera.hasPermissionAudio())
					{
						Toast.makeText(ViewCameraActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						break;
					}
					// Audio toggles by checking whether the view is already streaming it: stop if
					// so, start if not.
					if(camera.getIsAudio())
					{
						if(securityView.getAudioIsStreaming())
						{
							securityView.stopAudio();
						} else
						{
							securityView.startAudio();
						}
					}
					break;
				}
				
			}
		};
		
		builder.setItems(menuOptions.toArray(new String[menuOptions.size()]), itemClickListener);
		builder.create().show();
	}

	/**
	 * Handles a SnapshotThread message: obj is the image, possibly null, and arg1 is 1 to send or
	 * 0 to save. For sending, application.takeSnapshot gets an ACTION_SEND intent and a chooser
	 * starts only if it succeeds; for saving the intent is null. A null image or a failed
	 * takeSnapshot shows a send or save failure toast.
	 */
	public void doWorkFromSnapshotHandler(Message msg)
	{
		progressDialog.dismiss();
		Bitmap bm = (Bitmap) msg.obj;
		Intent intent = null;
		if (msg.arg1 == 1) {
			intent = new Intent(Intent.ACTION_SEND);
		}
		boolean isOk = false;
		if (bm != null) {
			isOk = application.takeSnapshot(bm, msg.arg1 == 1, intent);
		}
		if (isOk && msg.arg1 == 1) {
			startActivity(Intent.createChooser(intent, "Send Snapshot"));
		}
		if (!isOk) {
			Toast.makeText(ViewCameraActivity.this, "Could not "+ ((msg.arg1 == 1) ? "send" : "save") + " snapshot...", Toast.LENGTH_SHORT).show();
		}
	}
	
	private final View.OnClickListener motionViewClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// A tap on the video closes the activity; the touch listener suppresses this tap after
			// a drag.
			if(view.equals(securityView))
			{
				ViewCameraActivity.this.finish();
			}
		}
	};

	/**
	 * Fetches one image from the camera off the UI thread and posts it to snapshotHandler, with
	 * arg1 set to 1 for send and 0 for save.
	 */
	private class SnapshotThread extends Thread
	{
		private final Camera cam;
		private final boolean send;

		public SnapshotThread(Camera cam, boolean send)
		{
			this.cam = cam;
			this.send = send;
		}

		public void run()
		{
			Bitmap bm = cam.getImage("", "");
			Message message = new Message();
			message.obj = bm;
			message.arg1 = (this.send) ? 1 : 0;
			ViewCameraActivity.this.snapshotHandler.sendMessage(message);
		}
	}




	/**
	 * Holds the activity passed to its constructor and forwards each message to
	 * doWorkFromSnapshotHandler; being a static nested class, it has no implicit reference to the
	 * outer activity.
	 */
	private static class SnapshotHandler extends WeakHandler<ViewCameraActivity>
	{
		public SnapshotHandler(ViewCameraActivity instance)
		{
			super(instance);
		}

		public void handleMessage(ViewCameraActivity obj, Message msg)
		{
			obj.doWorkFromSnapshotHandler(msg);
		}
	}

	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View arg0) {
			// Returning true marks the long press as handled, so the click that would close the
			// activity does not also fire.
			showCameraOptionsDialog(gridIndex);
			
			return true;
		}
	};
	
	/**
	 * Passes the server, child server and camera ids to the started screen and uses request code
	 * 0, which onActivityResult checks.
	 */
	private void startActivityWithCameraDetails(Intent intent) { 
		intent.putExtra("serverId", cameraInfo.getServerId());
		intent.putExtra("childServerId", cameraInfo.getChildServerId());
		intent.putExtra("cameraId", cam.getId());
		this.startActivityForResult(intent, 0);
	}
	
	/**
	 * Moves the PTZ camera to a preset, sending the view's current connection id with the request;
	 * started only from didReceiveMainResponseHeaders.
	 */
	public class GoPresetThread extends Thread
	{
		private final int preset;
		
		GoPresetThread(int preset) {
			this.preset = preset;
		}
		
		public void run()
		{
			((PTZCamera)cam).goToPreset(preset,securityView.getConnectionId());
		}
	}

	/**
	 * Sets the camera light to the given value, 100 from the on entry and 0 from off, on its own
	 * thread.
	 */
	private class LightThread extends Thread
	{
		private final Camera cam;
		private final int lightValue;
	
		public LightThread(Camera cam, int lightValue)
		{
			this.cam = cam;
			this.lightValue = lightValue;
		}
	
		public void run()
		{
			cam.setLightValue(lightValue);
		}
	}

	@Override
	public void didRenderAtTime(String date) {
		
	}

	@Override
	public void didReceiveMainResponseHeaders() {
		if (goPreset != -1) {
			new GoPresetThread(goPreset).start();
			goPreset = -1;
		}
	}

	@Override
	public void didReachEndOfStream() {
		
	}

	/**
	 * Classifies the display by comparing width and height (equal gives SQUARE, narrower gives
	 * PORTRAIT, otherwise LANDSCAPE) and records the full display size as the cell size; for
	 * example 1080 by 1920 gives PORTRAIT with cellWidth 1080 and cellHeight 1920.
	 */
	public int getScreenOrientation()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		int orientation = Configuration.ORIENTATION_UNDEFINED; 

		if(display.getWidth() == display.getHeight()) 
		{ 
			orientation = Configuration.ORIENTATION_SQUARE; 
		} else 
		{ 
			if(display.getWidth() < display.getHeight()) 
			{ 
				orientation = Configuration.ORIENTATION_PORTRAIT; 
			} else 
			{ 
				orientation = Configuration.ORIENTATION_LANDSCAPE; 
			} 
		}
		cellWidth = display.getWidth();
		cellHeight = display.getHeight();
		return orientation; 
	}
}
