package com.talvolin.completeviewnvr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talvolin.completeviewnvr.activities.ViewCameraActivity;

public class OnCameraSwipeListener implements GestureDetector.OnGestureListener {
	private final int startingGridIndex;
	private int gridIndex = 0;
	private final Context context;
	private final TouchViewMobile application;
	
	/**
	 * An OnGestureListener for listening for gestures to jump to the next or last camera.
	 * @param context The context of the current activity.
	 * @param gridIndex The starting grid index.
	 */
	public OnCameraSwipeListener(Context context, int gridIndex){
		this.context = context;
		this.gridIndex = gridIndex;
		this.startingGridIndex = gridIndex;
		this.application = (TouchViewMobile) context.getApplicationContext();
	}
	
	/**
	 * Event that is called after a finger swipes across the screen. Swipes of over 120 pixels with a
	 * horizontal velocity of over 200 pixels/second switch to the next or previous camera.
	 * @param e1 The first point of touch.
	 * @param e2 The release point of the swipe.
	 * @param velocityX The amount of velocity in the x-axis.
	 * @param velocityY The amount of velocity in the y-axis.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    try{
	        if (Math.abs(e1.getY() - e2.getY()) > 250)
	            return false;
	        
	        Intent intent = new Intent(context, ViewCameraActivity.class);
	        
	        // right to left swipe
	        float xDistance = e1.getX() - e2.getX();
	        float absVelocityX = Math.abs(velocityX);
	        if(xDistance > 120 && absVelocityX > 200) 
	        {
	        	// Check if last camera
	        	if(gridIndex == application.currentLayout.getNumRows() * application.currentLayout.getNumCols() - 1){
	        		vibrate(200);
	        		return true;
	        	}
	        	
	        	// Increase grid index by one
				gridIndex += 1;
				while(application.currentLayout.cameraPositions[gridIndex] == null){
					// Check if last camera
					if(gridIndex == application.currentLayout.getNumRows() * application.currentLayout.getNumCols() - 1){
						vibrate(200);
						gridIndex = startingGridIndex;
						return true;
					}
					gridIndex++;
				} 
				intent.putExtra("gridIndex", gridIndex);
		        context.startActivity(intent);
		        ((Activity) context).finish();
		        return true;
	        }
	        // left to right swipe
	        else if(-xDistance > 120 && absVelocityX > 200)
	        {
	        	// Check if first camera
	        	if(gridIndex == 0){
	        		vibrate(200);
	        		return true;
	        	}
	        	
	        	// Decrease grid index by one
	        	gridIndex -= 1;
	        	while(application.currentLayout.cameraPositions[gridIndex] == null){
	        		// Check if first camera
	        		if(gridIndex == 0){
	        			vibrate(200);
	            		gridIndex = startingGridIndex;
	            		return true;
	            	}
	        		gridIndex--;
	        	}
	        	intent.putExtra("gridIndex", gridIndex);
		        context.startActivity(intent);
		        ((Activity) context).finish();
		        return true;
	        }
	    }catch(Exception e){
	        return false;
	    }
	    return true;
	}
	
	public void vibrate(int milliseconds) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliseconds);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {	
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

}
