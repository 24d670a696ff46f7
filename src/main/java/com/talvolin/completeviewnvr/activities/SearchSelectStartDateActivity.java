/*
 * Lets the user pick a search start date and time for one camera and passes it on to the end-date
 * screen. The camera is named by server, child server and camera ids. They are read in onCreate
 * from saved state or intent extras, checked against the application, and stored again in
 * onSaveInstanceState. When the button is pressed, the picker values are compared with the current
 * time, turned into a DateHelper timestamp string, and sent with the ids to
 * SearchSelectEndDateActivity. onResume sends the user to SplashActivity whenever the application
 * reports itself not valid.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talvolin.completeviewnvr.utils.DateHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SearchSelectStartDateActivity extends Activity {
    
    /**
     * -1 marks an id that was not supplied. The ids stay -1 only when neither saved state nor
     * extras exist, because Bundle.getLong and getInt return 0 for a missing key.
     */
    private long serverId = -1;
    private long childServerId = -1;
    private int cameraId = -1;
    private DatePicker datePicker;
    private TimePicker timePicker;
    
    private TouchViewMobile application;
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        application = (TouchViewMobile) getApplication();
        
        final Bundle extras = getIntent().getExtras();
        // Saved state wins over the launch extras, so after recreation the ids come from
        // onSaveInstanceState rather than the original intent.
        Bundle values = (savedInstanceState == null) ? extras : savedInstanceState;
        
        if (values != null) {
            serverId = values.getLong("serverId");
            childServerId = values.getLong("childServerId");
            cameraId = values.getInt("cameraId");
        }
        
        this.setContentView(R.layout.search_select_start_date);
        
        final Button selectDateAndTimeButton = (Button) this.findViewById(R.id.searchSelectStartDateButton);
        selectDateAndTimeButton.setOnClickListener(nextButtonClickListener);
        
        this.datePicker = (DatePicker) this.findViewById(R.id.searchDatePicker);
        this.timePicker = (TimePicker) this.findViewById(R.id.searchTimePicker);
        
        // hide calendar view in android versions that allow this
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	try {
				// The method is looked up by reflection. If the lookup or the call throws, the
				// exception is swallowed and the picker keeps its default look.
				Method setCalendarViewShown = datePicker.getClass().getMethod("setCalendarViewShown", boolean.class);
				setCalendarViewShown.invoke(datePicker, false);
			} catch (Exception e) {
				// do nothing
			}
        }
        
        // If the application rejects this id combination, the screen closes before any date can be
        // chosen.
        if (!application.checkCameraId(serverId, childServerId, cameraId)) {
        	Toast.makeText(this, "Invalid camera", Toast.LENGTH_SHORT).show();
        	finish();
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	application = (TouchViewMobile) getApplication();
    	// This check runs on every resume, not only on creation, so coming back after the
    	// application has lost its state goes through the splash screen.
    	if(!application.isValid()) {
    		startActivity(new Intent(this, SplashActivity.class));
    		finish();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putLong("serverId", serverId);
        icicle.putLong("childServerId", childServerId);
        icicle.putInt("cameraId", cameraId);
    }
    
    private final OnClickListener nextButtonClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // verify the date/time is in the future, if so, display error message
            Calendar selectedCal = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                                                datePicker.getDayOfMonth(), timePicker.getCurrentHour(),timePicker.getCurrentMinute());
            // now carries the current seconds and milliseconds, while the selection is built to
            // the minute with zero seconds.
            GregorianCalendar now = new GregorianCalendar();
            
			// A start at or after the present moment is refused with a dialog, and nothing is
			// forwarded.
			if (selectedCal.after(now) || selectedCal.equals(now)) {
				showInvalidDateSelectionDialog(R.string.invalid_date_selection_future);
                return;
            }
			
            int year = datePicker.getYear();
            int month = datePicker.getMonth();
            int day = datePicker.getDayOfMonth();
            int hourOfDay = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();
            
            // DatePicker months are zero-based, as this constructor expects, so 5 March gives
            // month 2.
            GregorianCalendar cal = new GregorianCalendar(year, month, day, hourOfDay, minute);
            
            // The return value is ignored, so the timestamp below is read from cal after this
            // call.
            DateHelper.convertCalendarToUTC(cal);
            String dateTimestamp = DateHelper.getDateTimestampFromCalendar(cal);
            
            Intent intent = new Intent(SearchSelectStartDateActivity.this, SearchSelectEndDateActivity.class);
            intent.putExtra("serverId", serverId);
            intent.putExtra("childServerId", childServerId);
            intent.putExtra("cameraId", cameraId);
            intent.putExtra("startDate", dateTimestamp);
            startActivity(intent);
        }
    };

    /**
     * Shows a non-cancelable error dialog whose single Ok button only dismisses it. The caller
     * returns right after, so the pickers keep their values for another try.
     */
    private void showInvalidDateSelectionDialog(int errorMessageId) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setMessage(errorMessageId)
    		.setCancelable(false)
    		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    			}
    		});    	
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle("Error");
		alertDialog.setIcon(R.drawable.ic_menu_cancel);
		alertDialog.show();
	}
    
}
