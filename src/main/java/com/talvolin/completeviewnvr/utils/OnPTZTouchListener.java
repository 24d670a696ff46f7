/*
 * Drives a PTZ camera from on-screen arrow and zoom buttons. On each touch it finds which button
 * in the control layout was touched by comparing the touched view with each button in turn.
 * Pressing a button starts the matching movement at the speed from the app settings and shows the
 * button's lit image. Releasing or cancelling sends the same command with speed 0 and restores the
 * normal image. Commands are tagged with the media view's current connection id.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

/**
 * An instance of the OnTouchListener interface that responds to touches by the user to control the PTZCamera that it is connected to.
 */
public class OnPTZTouchListener implements View.OnTouchListener{
	/* The PTZCamera to control. */
	private PTZCamera ptzCam = null;
	/* The BaseSecurityMediaView for which the camera is associated with. */
	private BaseSecurityMediaView view = null;
	/* The layout that contains the ptz buttons. */
	private final RelativeLayout ptzControls;
	
	/**
	 * Used only to read the PTZ speed from the app settings at press time, so a speed change
	 * applies to the next press.
	 */
	private final TouchViewMobile application;

	/**
	 * Instantiates a new touch listener for the ptz controls
	 * @param context The context of the current activity.
	 * @param ptzControls The layout holding the ptz controls associated with this listener.
	 * @param ptzCam The PTZCamera to control.
	 * @param view The BaseSecurityMediaView associated with the camera.
	 */
	public OnPTZTouchListener(Context context, RelativeLayout ptzControls, PTZCamera ptzCam, BaseSecurityMediaView view){	
		this.ptzControls = ptzControls;
		this.ptzCam = ptzCam;
		this.view = view;
		// The application context is cast to TouchViewMobile, so the app must run with that
		// Application class.
		this.application = (TouchViewMobile) context.getApplicationContext();
	}
	
	/**
	 * Called when a ptz button is either pressed or released.
	 * @param view The View that the touch occurred on.
	 * @param event The MotionEvent capturing the type of touch to occur.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {		
		// Get the connection ID of the media view
		int connectionID = this.view.getConnectionId();
		
		// Checks to see what was clicked
		ImageView btn = (ImageView) ptzControls.findViewById(R.id.ptzPanLeftButton);
		// The touched view is compared with each button in a fixed order, and the first match
		// handles the event. A view matching no button is ignored but still consumed. Actions
		// other than down, up and cancel, such as moves, change nothing.
		if(view.equals(btn)){
			// A press starts motion at the configured speed and swaps in the lit image.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				ptzCam.panLeft(application.settings.getPTZSpeed(), connectionID);
				btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.left_arrow_on));
			}
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				// Speed 0 stops the movement. Cancel is handled like up, so motion also stops when
				// the gesture is taken away from the button.
				ptzCam.panLeft(0, connectionID);
				btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.left_arrow));
			}
		}
		else{
			// Pan right follows the same press and release pattern.
			btn = (ImageView) ptzControls.findViewById(R.id.ptzPanRightButton);
			if(view.equals(btn)){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					ptzCam.panRight(application.settings.getPTZSpeed(), connectionID);
					btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.right_arrow_on));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					ptzCam.panRight(0, connectionID);
					btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.right_arrow));
				}
			}
			else{
				// Tilt up: the configured speed on press, 0 on release or cancel.
				btn = (ImageView) ptzControls.findViewById(R.id.ptzTiltUpButton);
				if(view.equals(btn)){
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						ptzCam.tiltUp(application.settings.getPTZSpeed(), connectionID);
						btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_arrow_on));
					}
					else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
						ptzCam.tiltUp(0, connectionID);
						btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_arrow));
					}
				}
				else{
					// Tilt down: same pattern.
					btn = (ImageView) ptzControls.findViewById(R.id.ptzTiltDownButton);
					if(view.equals(btn)){
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							ptzCam.tiltDown(application.settings.getPTZSpeed(), connectionID);
							btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_arrow_on));
						}
						else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
							ptzCam.tiltDown(0, connectionID);
							btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_arrow));
						}
					}
					else{
						// The diagonal buttons send the combined tilt commands, such as
						// tiltUpLeft, instead of separate pan and tilt calls.
						btn = (ImageView) ptzControls.findViewById(R.id.upLeftArrow);
						if(view.equals(btn)){
							if(event.getAction() == MotionEvent.ACTION_DOWN){
								ptzCam.tiltUpLeft(application.settings.getPTZSpeed(), connectionID);
								btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_left_arrow_on));
							}
							else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
								ptzCam.tiltUpLeft(0, connectionID);
								btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_left_arrow));
							}
						}
						else{
							btn = (ImageView) ptzControls.findViewById(R.id.upRightArrow);
							if(view.equals(btn)){
								if(event.getAction() == MotionEvent.ACTION_DOWN){
									ptzCam.tiltUpRight(application.settings.getPTZSpeed(), connectionID);
									btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_right_arrow_on));
								}
								else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
									ptzCam.tiltUpRight(0, connectionID);
									btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.up_right_arrow));
								}
							}
							else{
								// Down-left diagonal: same press and release pattern.
								btn = (ImageView) ptzControls.findViewById(R.id.downLeftArrow);
								if(view.equals(btn)){
									if(event.getAction() == MotionEvent.ACTION_DOWN){
										ptzCam.tiltDownLeft(application.settings.getPTZSpeed(), connectionID);
										btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_left_arrow_on));
									}
									else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
										ptzCam.tiltDownLeft(0, connectionID);
										btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_left_arrow));
									}
								}
								else{
									// Down-right diagonal: the last direction button checked.
									btn = (ImageView) ptzControls.findViewById(R.id.downRightArrow);
									if(view.equals(btn)){
										if(event.getAction() == MotionEvent.ACTION_DOWN){
											ptzCam.tiltDownRight(application.settings.getPTZSpeed(), connectionID);
											btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_right_arrow_on));
										}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
											ptzCam.tiltDownRight(0, connectionID);
											btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.down_right_arrow));
										}
									}
									else{
										// Zoom in uses the same press and release pattern with its
										// own on and off images.
										btn = (ImageView) ptzControls.findViewById(R.id.ptzZoomInButton);
										if(view.equals(btn)){
											if(event.getAction() == MotionEvent.ACTION_DOWN){
												ptzCam.zoomIn(application.settings.getPTZSpeed(), connectionID);
												btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.ic_menu_add_camera_on));
											}
											else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
												ptzCam.zoomIn(0, connectionID);
												btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.ic_menu_add_camera));
											}
										}
										else{
											// Zoom out is the last button checked; a view matching
											// none of them falls through with no command.
											btn = (ImageView) ptzControls.findViewById(R.id.ptzZoomOutButton);
											if(view.equals(btn)){
												if(event.getAction() == MotionEvent.ACTION_DOWN){
													ptzCam.zoomOut(application.settings.getPTZSpeed(), connectionID);
													btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.zoom_out_on));
												}
												else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
													ptzCam.zoomOut(0, connectionID);
													btn.setImageDrawable(ptzControls.getResources().getDrawable(R.drawable.zoom_out));
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Returning true consumes the down event, which Android requires for this listener to
		// receive the matching up or cancel that stops the camera.
		return true;
	}
}
