package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvolin.completeviewnvr.enums.PlaybackAction;
import com.talvolin.completeviewnvr.enums.PlaybackSpeed;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.DateHelper;
import com.talvolin.completeviewnvr.utils.OnPTZTouchListener;
import com.talvolin.completeviewnvr.utils.PTZCamera;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.MJPEGSecurityMediaView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity to view a recorded video clip of a single camera
 */
public class ViewRecordedVideoActivity extends Activity implements BaseSecurityMediaView.BaseSecurityMediaViewHandler
{
	/**
	 * server id of the server to view
	 */
	private long serverId = -1;
	
	/**
	 * child server's id, if server is a proxy server
	 */
	private long childServerId = -1;
	
	/**
	 * the id of the camera to view
	 */
	private int cameraId = -1;
	
	/**
	 * date timestamp for the start of the clip
	 */
	private String startDate;
	
	/**
	 * date timestamp for the end of the clip
	 */
	private String endDate;
	
	/**
	 * a progress bar like view and seek control
	 */
	private SeekBar videoSeekBar;
	
	/**
	 * the persistent application reference
	 */
	private TouchViewMobile application;
	
	/**
	 * a reference to the current server being viewed
	 */
	private CVServer server;
	
	/**
	 * the security view
	 */
	private BaseSecurityMediaView securityView;
	
	/**
	 * reference to the camera to play
	 */
	private Camera camera;
	
	/**
	 * textview for the date
	 */
	private TextView dateTextView;
	
	/**
	 * button to display available playback speeds
	 */
	private TextView playbackSpeedButton;
	
	/**
	 * button to pause/resume playback
	 */
	private ImageView playButton;
	
	/**
	 * button to allow audio recordings to be played, if present
	 */
	private ImageView audioButton;
	
	/**
	 * flag set when the clip is playing as opposed to paused/stopped
	 */
	private boolean clipPlaying = false;
	
	/**
	 * flag set when the clip has reached the end of playback
	 */
	private boolean clipEnded = false;
	
	/**
	 * pointer to where to seek to in the recorded clip
	 */
	private int seekPos = 0;
	
	/**
	 * current calendar object set with the current time being viewed
	 */
	private Calendar current;
	
	/**
	 * calendar cast of the start of the clip
	 */
	private Calendar start;
	
	/**
	 * the status of seeking
	 */
	private int seekStatus;
	
	/**
	 * the width of the view
	 */
	private int cellWidth;
	
	/**
	 * the height of the view
	 */
	private int cellHeight;
	
	/**
	 * index of the selected playback speed, defaulting to 1, the real-time playback speed
	 */
	private int selectedPlaybackSpeedIndex = 1;
	
	/**
	 * timer used to seek to the lastest time in the PTZ enabled playback clip
	 */
	private Timer ptzSeekTimer;
	
	/**
	 * RelativeLayout used to house the PTZ controls
	 */
	private RelativeLayout ptzControls;
	
	/**
	 * flag set when the PTZ controls are displayed
	 */
	private boolean ptzControlsDisplayed = false;
	
	/**
	 * set when the activity is resumed with a known position, so that the view
	 * seeks back to that position once the main response headers are received
	 */
	private boolean seekOnResumePending = false;
	
	/**
	 * handler to pass actions from the security view object to the UI thread
	 */
	private final SecurityMediaViewHandler securityMediaViewHandler = new SecurityMediaViewHandler(this);
	
	/**
	 * callback for when a playback speed is selected
	 */
	private final DialogInterface.OnClickListener playbackSpeedClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which){
			setPlaybackSpeedButtonText(which);
			// which indexes PlaybackSpeed.values(), so the playback_speeds array must list its
			// items in the same order as the enum constants.
			PlaybackSpeed playbackSpeed = PlaybackSpeed.values()[which];

			// Audio is stopped before the speed is sent, and the audio button image is updated to
			// match.
			if(	securityView.getAudioIsStreaming() &&
				playbackSpeed != PlaybackSpeed.PlaybackSpeed100)
			{
				// audio can only be played at 1x speed, so disable it if it is running and
				// the speed will make it unuseable
				securityView.stopAudio();
				toggleAudioButtons();
				Toast.makeText(	ViewRecordedVideoActivity.this,
								R.string.audio_disabling,
								Toast.LENGTH_SHORT).show();
			}

			camera.setPlaybackSpeed(playbackSpeed);
			dialog.dismiss();
		}
	};
	
	/**
	 * called when the activity is first created
	 * @param savedInstanceState The Bundle with the activity's previous state, if present
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_recorded_video);
		
		application = (TouchViewMobile )this.getApplication();
		
		Bundle bundle = getIntent().getExtras();
		seekStatus = 0;
		
		// On recreation the saved state replaces the intent extras. It uses the same keys as
		// onSaveInstanceState.
		if (savedInstanceState != null)
			bundle = savedInstanceState;
		
		if (bundle != null){
			this.serverId = bundle.getLong("serverId");
			this.childServerId = bundle.getLong("childServerId");
			this.cameraId = bundle.getInt("cameraId");
			this.startDate = bundle.getString("startDate");
			this.endDate = bundle.getString("endDate");
			this.current = (Calendar) bundle.getSerializable("current");
		}
		
		// finish() does not return, so the view setup sits in the else branch and never runs for
		// an invalid camera. In that case securityView stays null, and the later lifecycle methods
		// check for this.
		if (!application.checkCameraId(this.serverId, this.childServerId, this.cameraId))
		{
			Toast.makeText(this, "Invalid camera", Toast.LENGTH_SHORT).show();			
			finish();
		}
		else{
			// Every child of the playback bar shares one listener, which dispatches on the view
			// id.
			LinearLayout playbackControlsLinearLayout = (LinearLayout )findViewById(R.id.playbackControlsLinearLayout);
			this.playButton = (ImageView )playbackControlsLinearLayout.findViewById(R.id.playButton);
			this.audioButton = (ImageView )playbackControlsLinearLayout.findViewById(R.id.audioButton);
			this.playbackSpeedButton = (TextView )findViewById(R.id.playbackSpeedButton);
			TextView ptzButton = (TextView )findViewById(R.id.playbackPTZButton);
			
			for (int i = 0; i < playbackControlsLinearLayout.getChildCount(); i++)
				playbackControlsLinearLayout.getChildAt(i).setOnClickListener(this.playbackControlListener);
			
			this.start = DateHelper.getCalendarFromDateTimestamp(this.startDate);
			Calendar end = DateHelper.getCalendarFromDateTimestamp(this.endDate);
			this.server = application.servers.get(this.serverId);
			
			// If serverId is not a direct server, it is taken as a proxy server and the camera is
			// looked up on its child server.
			if (this.server == null)
				this.server = application.proxyServers.get(this.serverId).servers.get(this.childServerId);
			
			this.camera = server.getCameras().get(this.cameraId);
			int seconds = DateHelper.getSecondsBetweenCalendars(this.start, end);
			
			this.videoSeekBar = (SeekBar )findViewById(R.id.videoSeekBar);
			// Progress is in whole seconds from the clip start. Example: a 10-minute clip gives a
			// maximum of 600.
			this.videoSeekBar.setMax(seconds);
			this.videoSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			
			this.dateTextView = (TextView )findViewById(R.id.dateTextView);
			this.securityView = (MJPEGSecurityMediaView )findViewById(R.id.singleRecordedMotionView);
			this.securityView.setHandler(this);
			this.securityView.setIsPlayback(true);
			this.securityView.setStartAndStopDate(this.startDate, this.endDate);
			this.securityView.setCamera(this.camera);
			this.clipPlaying = true;
			this.togglePlayPauseButtons();
			
			// A camera without PTZ is wrapped in a PTZCamera so the touch listener can take it as
			// one. securityView received the camera before this wrap, so it keeps the unwrapped
			// object, while this activity's playback actions and seeks go through the wrapper.
			if(server.supportsDPTZInPlayback()){
				// if the server supports digital PTZ controls, display controls for this feature
				if(!camera.getIsPTZ())
					this.camera = new PTZCamera(camera);
				
				ptzButton.setVisibility(View.VISIBLE);
				RelativeLayout ptzControlsContainer = (RelativeLayout )findViewById(R.id.playbackPtzControlsContainer);
				this.ptzControls = (RelativeLayout )this.getLayoutInflater().inflate(R.layout.ptz_controls,
																					 null);
				// The controls start hidden and are shown only through the PTZ button.
				this.ptzControls.setVisibility(View.GONE);
				ptzControlsContainer.addView(this.ptzControls);
				
				OnPlaybackPTZTouchListener playbackPtzTouchListener = new OnPlaybackPTZTouchListener(	this,
																										this.ptzControls,
																										(PTZCamera )camera,
																										securityView);
				for(int i = 0; i < this.ptzControls.getChildCount(); i++){
					this.ptzControls.getChildAt(i).setOnTouchListener(playbackPtzTouchListener);
				}
			}
			else
				ptzButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * restore the activities state when it has been paused or stopped
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		application = (TouchViewMobile )this.getApplication();
		
		// If the application is not valid, the activity goes to the splash screen and returns
		// before touching securityView.
		if (!application.isValid()){
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
			this.finish();
			return;
		}
		
		this.getScreenOrientation();
		
		if (this.securityView != null){
			// A non-null current means a position was reached before the pause. startVideo
			// restarts the stream, so the seek is deferred to didReceiveMainResponseHeaders.
			if(this.current != null)
				// store that we want to seek to the current position, but will do it when the renderer resumes
				this.seekOnResumePending = true;
			
			this.clipPlaying = true;
			this.togglePlayPauseButtons();
			this.securityView.setName("Connecting...");
			this.securityView.setEstimatedSize(this.cellWidth, this.cellHeight);
			this.securityView.drawBackgroundAndName(null);
			this.securityView.invalidate();
			this.securityView.setFps(application.settings.getCameraFrameRate());
			this.securityView.setQuality(application.settings.getCameraQuality());
			this.securityView.startVideo();
			// This matches onPause, which resets the button text and this index to 1.
			this.selectedPlaybackSpeedIndex = 1;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle save)
	{
		super.onSaveInstanceState(save);
		save.putLong("serverId", this.serverId);
		save.putLong("childServerId", this.childServerId);
		save.putInt("cameraId", this.cameraId);
		save.putString("startDate", this.startDate);
		save.putString("endDate", this.endDate);
		save.putSerializable("current", this.current);
	}
	
	/**
	 * stop the video in the event this activity goes into the background
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// This also resets selectedPlaybackSpeedIndex, so the dialog opens at index 1 after
		// returning.
		this.setPlaybackSpeedButtonText(1);
		
		if(this.securityView != null)
			this.securityView.stop();
		
		if(this.ptzSeekTimer != null)
			this.ptzSeekTimer.cancel();
		
		// streamCookie is static, so clearing it affects every stream in the application.
		TouchViewMobile.streamCookie = null;
	}
	
	/**
	 * stop position updating and streaming when the view is not being used
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(securityView != null)
			securityView.stop();
		
		if(ptzSeekTimer != null)
			ptzSeekTimer.cancel();
	}
	
	/**
	 * stop the video in the event this activity gets shut down/
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(this.securityView != null)
			this.securityView.stop();
		
		if(this.ptzSeekTimer != null)
			this.ptzSeekTimer.cancel();
	}
	
	/**
	 * called when a key is pressed
	 * @param keyCode The key code of the pressed key
	 * @param event The android.view.KeyEvent object for the event being sent
	 * @return Returns true if the event was handled by the method
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the PTZ controls are shown, back hides them instead of leaving the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(this.ptzControlsDisplayed){
				this.ptzControls.setVisibility(View.GONE);
				this.ptzControlsDisplayed = false;
				return false;
			}
			else{
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * onClickListener to handle the actions when one of the buttons is pressed
	 */
	private final View.OnClickListener playbackControlListener = new View.OnClickListener()
	{
		/**
		 * called when a view is clicked
		 * @param v The view object that was clicked
		 */
		public void onClick(View v)
		{
			int id = v.getId();
			// Any control click clears the ended state.
			clipEnded = false;
			v.setHapticFeedbackEnabled(true);
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			if (id == R.id.firstButton){
				camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionFirst);
				// Only the first action moves the seek bar here. The other actions update it
				// through rendered frames.
				videoSeekBar.setProgress(0);
			}
			
			else if (id == R.id.stepBackButton){
				camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionStepBack);
				clipPlaying = false;
				togglePlayPauseButtons();
				
			}
			else if (id == R.id.playButton){
				if (clipPlaying){
					camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionPause);
					clipPlaying = false;
					togglePlayPauseButtons();
				}
				else if (!clipPlaying && !clipEnded){
					camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionPlay);
					clipPlaying = true;
					togglePlayPauseButtons();
				}
			}
			else if (id == R.id.stepForwardButton){
				camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionStepForward);
				clipPlaying = false;
				togglePlayPauseButtons();
			}
			
			else if (id == R.id.lastButton){
				camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionLast);
				clipPlaying = false;
				togglePlayPauseButtons();
			}
			else if (id == R.id.audioButton){
				// Audio is allowed only at speed index 1.
				if(selectedPlaybackSpeedIndex != 1)
					Toast.makeText(	ViewRecordedVideoActivity.this,
									R.string.no_audio_at_speed,
									Toast.LENGTH_SHORT).show();
				else if (securityView.getClipHasAudio()){
					// This check returns before the audio state or its button changes.
					if (!camera.hasPermissionAudio()){
						Toast.makeText(ViewRecordedVideoActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if (securityView.getAudioIsStreaming())
						securityView.stopAudio();
					
					else
						securityView.startAudio();
					
					toggleAudioButtons();
				}
				else
					Toast.makeText(	ViewRecordedVideoActivity.this,
									R.string.no_audio_support,
									Toast.LENGTH_SHORT).show();
			}
			else if(id == R.id.playbackSpeedButton){
				// show the playback speed dialog
				displayPlaybackSpeedDialog();
			}
			else if(id == R.id.playbackPTZButton){
				int ptzControlsVisibility = View.VISIBLE;
				
				if(ViewRecordedVideoActivity.this.ptzControlsDisplayed)
					ptzControlsVisibility = View.GONE;
				
				ViewRecordedVideoActivity.this.ptzControls.setVisibility(ptzControlsVisibility);
				ViewRecordedVideoActivity.this.ptzControlsDisplayed = !ViewRecordedVideoActivity.this.ptzControlsDisplayed;
			}
		}
	};
	
	//==============================================================================================
	// SeekBarChangeListener
	//==============================================================================================
	/**
	 * SeekBar handler
	 */
	public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{
		
		public void onStartTrackingTouch(SeekBar seekBar){
			seekStatus = 1;
			clipEnded = false;
			securityView.setName("Seeking...");
			securityView.drawBackgroundAndNameWithFrame();
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){}
		
		public void onStopTrackingTouch(SeekBar seekBar){
			// start is cloned so that seeking never moves the clip start. Example: start 12:00:00
			// with progress 90 gives 12:01:30.
			current = (Calendar) start.clone();
			current.add(Calendar.SECOND, seekBar.getProgress());
			camera.seekToDate(DateHelper.getDateTimestampFromCalendar(current));
			seekStatus = 2;
			seekPos = seekBar.getProgress();
		}
	}
	
	/**
	 * called when the renderer reaches the end of the stream and all frames have been displayed
	 */
	public void didReachEndOfStream(){
		// These flags are set on the calling thread. The button update is posted to the handler,
		// which runs the UI work on the UI thread.
		clipPlaying = false;
		clipEnded = true;
		Message msg = new Message();
		msg.arg1 = SecurityMediaViewHandlerAction.DidReachEndOfStream.ordinal();
		securityMediaViewHandler.sendMessage(msg);
	}
	
	/**
	 * called when the renderer renders a frame at the given timestamp
	 * @param dateTimestamp The timestamp of the current frame
	 */
	public void didRenderAtTime(String dateTimestamp){
		// seekStatus is 0 when idle, 1 while the user drags the seek bar, and 2 after a seek is
		// sent but before a frame at seekPos arrives. Frames are ignored during a drag so the
		// thumb is not moved under the finger.
		if(clipEnded || seekStatus == 1)
			return;
		
		// End of clip is detected by string equality, so the renderer's timestamps must use the
		// same format as endDate.
		if(dateTimestamp.equals(endDate)){
			Message msg = new Message();
			msg.arg1 = SecurityMediaViewHandlerAction.DidReachEndOfStream.ordinal();
			this.securityMediaViewHandler.sendMessage(msg);
			return;
		}
		current = DateHelper.getCalendarFromDateTimestamp(dateTimestamp);
		int seconds = DateHelper.getSecondsBetweenCalendars(start, current);
		
		// Example: in a default zone of UTC-5 the offset is -18,000,000 ms, so a frame at 15:00
		// UTC is shown as 10:00. The shift is applied before formatting with the UTC formats.
		if(seekStatus == 0){
			// shift the time by the default time zone's offset for display
			Calendar displayTime = (Calendar) current.clone();
			displayTime.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(displayTime.getTimeInMillis()));
			String dateString = DateHelper.UTCDateFormat.format(displayTime.getTime());
			String timeString = DateHelper.UTCTimeFormat.format(displayTime.getTime());
			dateTimestamp = dateString + " " + timeString;
			
			Message msg = new Message();
			msg.obj = dateTimestamp;
			msg.arg1 = SecurityMediaViewHandlerAction.DidRenderAtTime.ordinal();
			msg.arg2 = seconds;
			securityMediaViewHandler.sendMessage(msg);
		}
		else if(seekStatus == 2)
			// changed postion, server is still rendering, but pos is same, all is good
			if(seconds == seekPos){
				seekStatus = 0;
				didRenderAtTime(dateTimestamp);
			}
	}
	
	/**
	 * called when the server has returned main response headers for the clip
	 */
	public void didReceiveMainResponseHeaders(){
		// The audio button is shown only when the clip has audio.
		if (this.securityView.getClipHasAudio()){
			// let the main thread handle showing the button from here
			Message msg = new Message();
			msg.arg1 = SecurityMediaViewHandlerAction.DidReceiveMainResponseHeaders.ordinal();
			msg.arg2 = camera.hasPermissionAudio() ? 1 : 0;
			securityMediaViewHandler.sendMessage(msg);
		}
		
		// This runs at most once per resume, because the flag is cleared after the seek.
		if(this.seekOnResumePending && this.current != null){
			this.camera.seekToDate(DateHelper.getDateTimestampFromCalendar(this.current));
			this.seekOnResumePending = false;
		}
	}
	
	/**
	 * toggle the play/pause button from the lower activity bar
	 */
	private void togglePlayPauseButtons(){
		if (this.clipPlaying)
			this.playButton.setImageDrawable(this.getResources().getDrawable(R.drawable.pause));
		else
			this.playButton.setImageDrawable(this.getResources().getDrawable(R.drawable.play));
	}
	
	/**
	 * toggle the audio button from the lower activity bar
	 */
	private void toggleAudioButtons(){
		if (this.securityView.getAudioIsStreaming())
			this.audioButton.setImageDrawable(this.getResources().getDrawable(R.drawable.audio));
		else
			this.audioButton.setImageDrawable(this.getResources().getDrawable(R.drawable.audio_off));
	}
	
	/**
	 * Set's the text on the playback speed button
	 * @param playbackSpeedIndex The index of the selected playback speed
	 */
	private void setPlaybackSpeedButtonText(int playbackSpeedIndex){
		String[] playbackSpeeds = this.getResources().getStringArray(R.array.playback_speeds);
		this.selectedPlaybackSpeedIndex = playbackSpeedIndex;
		this.playbackSpeedButton.setText(playbackSpeeds[playbackSpeedIndex]);
	}
	
	/**
	 * Display the playback speed dialog
	 */
	private void displayPlaybackSpeedDialog(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.select_playback_speed)
			.setSingleChoiceItems(R.array.playback_speeds, this.selectedPlaybackSpeedIndex, playbackSpeedClickListener)
			.show();
	}

	/**
	 * detect the orientation of the device
	 * @return The new orientation, will be android.Configuration.ORIENTATION_PORTRAIT,
	 * android.Configuration.ORIENTATION_LANDSCAPE, or
	 * android.Configuration.ORIENTATION_SQUARE
	 */
	public int getScreenOrientation(){
		Display display = getWindowManager().getDefaultDisplay();
		
		int orientation;
		
		if (display.getWidth() == display.getHeight())
			orientation = android.content.res.Configuration.ORIENTATION_SQUARE;
		
		else{
			if (display.getWidth() < display.getHeight())
				orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
			
			else
				orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		}
		
		// The display size is stored for setEstimatedSize in onResume.
		this.cellWidth = display.getWidth();
		this.cellHeight = display.getHeight();
		
		return orientation;
	}

	//==============================================================================================
	// Work from handlers
	//==============================================================================================
	
	/**
	 * updates the seek bar and date text after a frame has been rendered
	 */
	public void doWorkFromRenderHandler(String dateString, int progress){
		this.videoSeekBar.setProgress(progress);
		this.dateTextView.setText(dateString);
	}
	
	/**
	 * called once the clip has reached the end of playback
	 */
	public void doWorkFromEndOfStreamHandler(){
			// This repeats the state set in didReachEndOfStream, now on the handler's thread,
			// before the button image changes.
			clipPlaying = false;
			clipEnded = true;
			togglePlayPauseButtons();
	}
	
	/**
	 * called once the initial HTTP response headers are received
	 */
	public void doWorkFromMainResponseHeadersHandler(){
		ImageView audioButton = (ImageView )findViewById(R.id.audioButton);
		audioButton.setVisibility(View.VISIBLE);
	}
	
	//==============================================================================================
	// PTZ Controls
	//==============================================================================================
	
	/**
	 * a timer task used to continuously seek to the last known position in a longclick
	 */
	private class PTZSeekTimerTask extends TimerTask{

		@Override
		public void run() {
			// The seek runs only while paused, so the paused frame is fetched again as the digital
			// PTZ view changes.
			if(!clipPlaying)
				camera.seekToDate(DateHelper.getDateTimestampFromCalendar(current));
		}
		
	}
	
	/**
	 * event listener for the PTZ controls
	 */
	private class OnPlaybackPTZTouchListener extends OnPTZTouchListener{

		/**
		 * default constructor
		 * @param context The application context
		 * @param ptzControls The RelativeLayout that houses the PTZ control images
		 * @param camera A reference to the current PTZCamera being viewed
		 * @param securityView A reference to the current BaseSecurityMediaView being used
		 */
		public OnPlaybackPTZTouchListener(	Context context,
											RelativeLayout ptzControls,
											PTZCamera camera,
											BaseSecurityMediaView securityView)
		{
			super(context, ptzControls, camera, securityView);
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event){
			// start or stop the seek timer while a PTZ control is touched
			if(server.supportsDPTZInPlayback() &&
			   ViewRecordedVideoActivity.this.ptzControlsDisplayed)
			{		
				// A timer starts only on touch down while paused, and touch up cancels it.
				if(event.getAction() == MotionEvent.ACTION_DOWN && !clipPlaying){
					// starts a new timer task that calls seekToDate on the server every 500 ms,
					// in place of any earlier one
					if(ptzSeekTimer != null)
						ptzSeekTimer.cancel();
					ptzSeekTimer = new Timer();
					// There is no initial delay, then it repeats every 500 ms until cancelled.
					ptzSeekTimer.schedule(new PTZSeekTimerTask(), 0, 500);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					// halts the task from running when the touch is released or cancelled
					if(ptzSeekTimer != null)
						ptzSeekTimer.cancel();
				}
			}
			
			return super.onTouch(view, event);
		}
		
	}
	
	//==============================================================================================
	// Handler
	//==============================================================================================
	
	private enum SecurityMediaViewHandlerAction
	{
		DidRenderAtTime,
		DidReachEndOfStream,
		DidReceiveMainResponseHeaders
	};
	
	/**
	 * This is a static nested class, so it holds no implicit reference to the activity.
	 */
	private static class SecurityMediaViewHandler extends WeakHandler<ViewRecordedVideoActivity>
	{
		public SecurityMediaViewHandler(ViewRecordedVideoActivity owner)
		{
			super(owner);
		}
		
		@Override
		public void handleMessage(final ViewRecordedVideoActivity owner, Message msg)
		{
			// arg1 carries an ordinal of SecurityMediaViewHandlerAction, so every sender must set
			// it from this enum. Any other value throws ArrayIndexOutOfBoundsException here.
			SecurityMediaViewHandlerAction sel = SecurityMediaViewHandlerAction.values()[msg.arg1];
			
			switch (sel){
				// For a rendered frame, obj is the display string and arg2 is the number of
				// seconds from the clip start, which becomes the seek bar progress.
				case DidRenderAtTime: owner.doWorkFromRenderHandler((String)msg.obj, msg.arg2); break;
				case DidReachEndOfStream: owner.doWorkFromEndOfStreamHandler(); break;
				case DidReceiveMainResponseHeaders: owner.doWorkFromMainResponseHeadersHandler(); break;
				default: break;
			}
		}
	};
}
