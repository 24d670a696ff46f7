/*
 * Lets the user pick an end date, an end time and clip categories for one camera, then searches
 * for clips on a background thread; the server ID, child server ID, camera ID and start date come
 * from the launching intent or from saved state. The click listener checks the choice against the
 * current time and the start date, writes the end timestamp and the categories to fields, and
 * starts SearchForClipsThread. That thread reads those fields, puts any clips on the application
 * and builds a result Message. If the activity is paused when the search ends, the Message is kept
 * in msg and onResume sends it; doWorkFromHandler then opens the results or shows a toast, and
 * re-enables the button.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Clip;
import com.talvolin.completeviewnvr.utils.DateHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SearchSelectEndDateActivity extends Activity {
    private TouchViewMobile application;

    private DatePicker datePicker;
    private TimePicker timePicker;
    private Button searchButton;

    private long serverId = -1;
    private long childServerId = -1;
    private int cameraId = -1;
    private String startDate;
    private String endDate;
    private String categories;
    /**
     * Cleared in onResume and set in onPause; the search thread reads it to decide whether to send
     * its result now or leave it for onResume.
     */
    private boolean isPaused = false;
    /**
     * These three fields are shared between the search thread and the UI thread: the thread stores
     * its result in msg, and handlerCalled records whether that Message has been sent, so onResume
     * can send it once if the search ended while the activity was paused.
     */
    private boolean threadStarted = false;
    private boolean handlerCalled = false;
    private Message msg;

    /**
     * Forwards each message it handles to doWorkFromHandler on this activity.
     */
    final Handler searchForClipsHandler = new Handler(this);

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        application = (TouchViewMobile) getApplication();

        setContentView(R.layout.search_select_end_date);

        searchButton = (Button) findViewById(R.id.searchSelectEndDateButton);
        searchButton.setOnClickListener(searchButtonClickListener);

        datePicker = (DatePicker) findViewById(R.id.searchDatePicker);
        timePicker = (TimePicker) findViewById(R.id.searchTimePicker);

        // Hide the calendar view of the date picker (API 11+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // setCalendarViewShown is looked up and called by reflection; any exception is
                // ignored and the picker keeps its default look.
                Method method = datePicker.getClass().getMethod("setCalendarViewShown", boolean.class);
                method.invoke(datePicker, false);
            }
            catch(Exception e) {
                // Ignore.
            }
        }

        Bundle extras = getIntent().getExtras();

        // Saved state replaces the intent extras as a whole, so after recreation every value comes
        // from the saved bundle.
        if(savedInstanceState != null)
            extras = savedInstanceState;

        // Check if we have a bundle.
        if(extras != null){
            // Get camera ID, server ID, child server ID, and start date.
            serverId = extras.getLong("serverId");
            childServerId = extras.getLong("childServerId");
            // A missing key leaves cameraId at the Bundle default of 0, and startDate at null.
            cameraId = extras.getInt("cameraId");
            startDate = extras.getString("startDate");
        }

        // Verify camera.
        if(!application.checkCameraId(serverId, childServerId, cameraId)){
            // On an unknown camera the user gets a toast and the activity finishes.
            Toast.makeText(this, "Invalid camera", Toast.LENGTH_SHORT).show();
            finish();
        }
    } // /onCreate()

    @Override
    protected void onResume(){
        super.onResume();

        isPaused = false;
        application = (TouchViewMobile) getApplication();
        if(!application.isValid()){
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
            return;
        }

        // The search thread has completed, but the handler was not called so we need to call it.
        if(threadStarted && !handlerCalled){
            // Only a finished search leaves a Message in msg. handlerCalled is set before sending
            // so that the same result is not delivered twice.
            if(msg != null){
                handlerCalled = true;
                searchForClipsHandler.sendMessage(msg);
            }
        }
    } // /onResume()

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Save variables to Bundle.
        outState.putLong("serverId", serverId);
        outState.putLong("childServerId", childServerId);
        outState.putInt("cameraId", cameraId);
        outState.putString("startDate", startDate);
    } // /onSaveInstanceState()

    @Override
    public void onPause(){
        super.onPause();

        // While this is true, a search that finishes keeps its Message in msg instead of sending
        // it.
        isPaused = true;
    }

    private final View.OnClickListener searchButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Get the date that the user selected.
            GregorianCalendar endCal = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());

            // Check if the selected time is later than the current time.
            GregorianCalendar calendar = new GregorianCalendar();
            // The pickers give whole minutes with seconds at zero, while the current time has
            // seconds. For example, at 10:15:30 a choice of 10:15 becomes 10:15:00, which is
            // earlier, so it passes; 10:16 is rejected.
            if(endCal.after(calendar) || endCal.equals(calendar)){
                // Calendar is after current time; show error message.
                showInvalidDateSelectionDialog(R.string.invalid_date_selection_future);
            }
            else{
                // Store current start date, end date, and categories in local variable.
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                int hour = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();
                categories = "";

                CheckBox scheduledCb = (CheckBox) findViewById(R.id.scheduledCheckbox);
                CheckBox motionCb = (CheckBox) findViewById(R.id.motionCheckbox);
                CheckBox alarmCb = (CheckBox) findViewById(R.id.alarmCheckbox);

                // Build categories string.
                if(scheduledCb.isChecked())
                    categories = "scheduled";
                if(motionCb.isChecked()){
                    if(categories.length() > 0)
                        categories += ",";
                    categories += "motion";
                }
                if(alarmCb.isChecked()){
                    if(categories.length() > 0)
                        categories += ",";
                    categories += "alarm";
                }

                // Check if the start date is before the end date.
                Calendar startDateCalendar = DateHelper.getCalendarFromDateTimestamp(startDate);

                // End date needs to be in UTC format.
                GregorianCalendar endDateCalendar = new GregorianCalendar(year, month, day, hour, minute);
                DateHelper.convertCalendarToUTC(endDateCalendar);

                // Zero or negative seconds means the end is not after the start. The method
                // returns before endDate is set or the button is disabled.
                if(DateHelper.getSecondsBetweenCalendars(startDateCalendar, endDateCalendar) <= 0){
                    showInvalidDateSelectionDialog(R.string.invalid_date_selection_end_before_start);
                    return;
                }

                // The search thread reads this field, so it must be set before the thread starts.
                endDate = DateHelper.getDateTimestampFromCalendar(endDateCalendar);

                searchButton.setText(R.string.message_searching);

                // Disable the search button so the user doesn't search twice.
                searchButton.setEnabled(false);

                (new SearchForClipsThread()).start();
            }
        }
    }; // /searchButtonClickListener

    /**
     * Shows an error dialog with the given string resource; because setCancelable(false) is used,
     * only the Ok button closes it.
     */
    private void showInvalidDateSelectionDialog(int messageId){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setTitle("Error");
        alert.setIcon(R.drawable.ic_menu_cancel);
        alert.show();
    }

    /**
     * arg1 of 1 means the thread stored clips in application.clipResults; the results activity
     * gets only the three IDs through the intent.
     */
    public void doWorkFromHandler(Message msg){
        // Check if we found clips.
        if(msg.arg1 == 1){
            // Display the DisplaySearchResultsActivity.
            Intent intent = new Intent(this, DisplaySearchResultsActivity.class);
            intent.putExtra("serverId", serverId);
            intent.putExtra("childServerId", childServerId);
            intent.putExtra("cameraId", cameraId);
            searchButton.setText(R.string.button_search);
            searchButton.setEnabled(true);
            startActivity(intent);
        }
        else{
            // If we did not find clips, display a message.
            Toast.makeText(getApplicationContext(), "No clips found.", Toast.LENGTH_SHORT).show();
            searchButton.setText(R.string.button_search);
            searchButton.setEnabled(true);
        }
    } // /doWorkFromHandler()

    /**
     * The class is static, so it holds no implicit reference to the enclosing activity; the
     * activity is passed into handleMessage.
     */
    private static class Handler extends WeakHandler<SearchSelectEndDateActivity> {
        public Handler(SearchSelectEndDateActivity f) { super(f); }

        @Override
        public void handleMessage(SearchSelectEndDateActivity f, Message msg) {
            f.doWorkFromHandler(msg);
        }
    } // /Handler

    private class SearchForClipsThread extends Thread {

        @Override
        public void run(){
            // Resetting these at the start means onResume cannot send a Message left over from an
            // earlier search.
            threadStarted = true;
            handlerCalled = false;
            msg = null;
            Clip[] clips;

            CVServer server;

            // An ID missing from the servers map is treated as a proxy, and the search runs on
            // that proxy's child server childServerId.
            if( application.servers.get(serverId) == null) {
                // Proxy Server.
                CVProxyServer proxyServer = application.proxyServers.get(serverId);
                server = proxyServer.servers.get(childServerId);
            }
            else{
                // Server
                server = application.servers.get(serverId);
            }

            // Retrieve all clips between start and end dates for this camera.
            clips = server.getCameras().get(cameraId).getClips(startDate, endDate, categories);

            msg = new Message();

            // Only a null result counts as nothing found; a non-null array, even an empty one,
            // gives arg1 of 1.
            if(clips == null){
                msg.arg1 = 0;
            }
            else{
                application.clipResults = clips;
                msg.arg1 = 1;
            }

            // If we are paused, then don't call the handler.
            if(!isPaused) {
                handlerCalled = true;
                searchForClipsHandler.sendMessage(msg);
            }
        } // /run()
    } // /SearchForClipsThread
} // /SearchSelectEndDateActivity
