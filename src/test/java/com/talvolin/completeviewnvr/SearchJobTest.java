package com.talvolin.completeviewnvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import com.talvolin.completeviewnvr.activities.DisplaySearchResultsActivity;
import com.talvolin.completeviewnvr.activities.SearchSelectEndDateActivity;
import com.talvolin.completeviewnvr.activities.SearchSelectStartDateActivity;
import com.talvolin.completeviewnvr.utils.DateHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

/**
 * Search: from the grid's menu, pick server, camera, start and end; the stand-in's clips are
 * listed. In a zone at UTC+05:30: the pickers are local time, the server speaks UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    /**
     * Asia/Kolkata is UTC+05:30 all year, so utc() always subtracts exactly 5 h 30 min.
     */
    public static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");
    private TimeZone jvmZone;

    @Before
    public void setUp() throws Exception {
        // Saved so tearDown can restore it; the default zone is process-wide and would otherwise
        // carry over into later tests.
        jvmZone = TimeZone.getDefault();
        inZone(TimeZone.getTimeZone(ZONE));
        TestApp.resetProcess();
        TestApp.server();
    }

    @After
    public void tearDown() {
        inZone(jvmZone);
    }

    /** The device's zone, as a process started in it has it (DateHelper's formats too). */
    public static void inZone(TimeZone zone) {
        TimeZone.setDefault(zone);
        // DateHelper's formats are static and keep their own zone, so changing the default alone
        // would not reach them.
        DateHelper.UTCDateFormat.setTimeZone(zone);
        DateHelper.UTCTimeFormat.setTimeZone(zone);
    }

    @Test
    public void searchFromTheGridMenuListsTheStandInsClips() throws Exception {
        Activity grid = TestApp.launch();
        shadowOf(grid).clickMenuItem(R.id.search);
        Activity servers = TestApp.follow(grid, 5000);
        clickRow(servers, "Demo NVR");
        Activity cameras = TestApp.follow(servers, 5000);
        clickRow(cameras, "Back Office");
        Activity start = TestApp.follow(cameras, 5000);
        // Yesterday from 08:00 to 09:00 local, which is in the past and in UTC is 02:30Z to 03:30Z
        // on the same day.
        LocalDateTime from = LocalDate.now(ZONE).minusDays(1).atTime(8, 0), to = from.plusHours(1);
        pick(start, from, R.id.searchSelectStartDateButton);
        Activity end = TestApp.follow(start, 5000);
        pick(end, to, R.id.searchSelectEndDateButton);
        Activity results = TestApp.follow(end, 20000);

        // Queries the server directly with all three categories; more than one clip makes the
        // order comparison meaningful.
        List<String> clips = standInClips(4, utc(from), utc(to), "scheduled,motion,alarm");
        assertTrue(clips.size() > 1);
        assertEquals(clips, rows(results));
    }

    @Test
    public void dateChecksCategoriesAndEmptyResultsFollowTheScreensRules() throws Exception {
        Activity grid = TestApp.launch();
        // The first key of the servers map becomes the serverId extra, alongside childServerId -1
        // and cameraId 4.
        long serverId = ((TouchViewMobile) grid.getApplication()).servers.keySet().iterator().next();
        Activity start = TestApp.start(new Intent(grid, SearchSelectStartDateActivity.class)
                .putExtra("serverId", serverId).putExtra("childServerId", -1L).putExtra("cameraId", 4));
        // Two minutes ahead is still in the future while the test runs, so both date screens must
        // reject it.
        LocalDateTime soon = LocalDateTime.now(ZONE).plusMinutes(2);
        // 02:00 local is 20:30Z on the previous day, so the UTC date differs from the local one;
        // the end, 03:30 local, is 22:00Z.
        LocalDateTime from = LocalDate.now(ZONE).minusDays(1).atTime(2, 0), to = from.plusMinutes(90);
        pick(start, soon, R.id.searchSelectStartDateButton);
        assertMessage(start, R.string.invalid_date_selection_future);
        // A rejected date starts no screen.
        assertNull(shadowOf(start).getNextStartedActivity());
        pick(start, from, R.id.searchSelectStartDateButton);
        TestApp.waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null, 5000);
        // The end screen is built from the intent the start screen sent, and setup runs it through
        // create, start and resume; the controller is kept so pause and resume can be driven
        // later.
        ActivityController<SearchSelectEndDateActivity> screen =
                Robolectric.buildActivity(SearchSelectEndDateActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        Activity end = screen.get();
        // The start date reaches the end screen already converted to UTC.
        assertEquals(utc(from), end.getIntent().getStringExtra("startDate"));

        pick(end, soon, R.id.searchSelectEndDateButton);
        assertMessage(end, R.string.invalid_date_selection_future);
        pick(end, from.minusMinutes(1), R.id.searchSelectEndDateButton);
        assertMessage(end, R.string.invalid_date_selection_end_before_start);
        // An end equal to the start is refused as well, not only an end before it.
        pick(end, from, R.id.searchSelectEndDateButton);
        assertMessage(end, R.string.invalid_date_selection_end_before_start);

        // Ticked categories are joined in a fixed order; Back Office records no alarms.
        String range = "&start=" + utc(from) + "&stop=" + utc(to) + "&categories=";
        ((CheckBox) end.findViewById(R.id.motionCheckbox)).setChecked(false);
        // With motion unticked, scheduled and alarm are joined in that order; the trailing & shows
        // that the categories value ends there.
        search(end, to, range + "scheduled,alarm&");
        assertEquals(DisplaySearchResultsActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        ((CheckBox) end.findViewById(R.id.scheduledCheckbox)).setChecked(false);
        // With only alarm ticked the server returns no clips, so the screen toasts and starts no
        // results screen.
        search(end, to, range + "alarm&");
        assertEquals("No clips found.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(end).getNextStartedActivity());
        ((CheckBox) end.findViewById(R.id.alarmCheckbox)).setChecked(false);
        // With nothing ticked the categories value is empty, and the results match the server's
        // own answer to that empty value.
        search(end, to, range + "&");
        assertEquals(standInClips(4, utc(from), utc(to), ""), rows(TestApp.follow(end, 5000)));

        // A search that ends while the user is away is shown on return, and only that once.
        screen.pause();
        pick(end, to, R.id.searchSelectEndDateButton);
        // Each thread whose class is named SearchForClipsThread is joined for up to 20 s, so the
        // search has ended before anything is checked.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals("SearchForClipsThread")) {
                t.join(20000);
            }
        }
        // A search that ended while paused starts nothing yet.
        assertNull(shadowOf(end).getNextStartedActivity());
        screen.resume();
        // Resuming shows the held result.
        assertTrue(TestApp.follow(end, 5000) instanceof DisplaySearchResultsActivity);
        // A second pause and resume must not start it again.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(end).getNextStartedActivity());
    }

    private static void assertMessage(Activity screen, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button and waiting for the dialog to close means the next
        // getLatestAlertDialog call sees a fresh dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> !dialog.isShowing(), 1000);
    }

    /** Searches up to t and waits for the result; the stand-in must have been asked for query. */
    private static void search(Activity end, LocalDateTime t, String query) throws Exception {
        // Records the log length first, so only requests made by this search are searched for the
        // query.
        int mark = TestApp.server().requestLog().size();
        pick(end, t, R.id.searchSelectEndDateButton);
        View button = end.findViewById(R.id.searchSelectEndDateButton);
        // Waits up to 20 s for the end button to be enabled again, which is taken as the sign that
        // the search has ended.
        TestApp.waitUntil(button::isEnabled, 20000);
        List<String> log = TestApp.server().requestLog();
        assertTrue(log.subList(mark, log.size()).stream().anyMatch(r -> r.contains(query)));
    }

    /** Sets the date screen's pickers to the local time t and presses its button. */
    public static void pick(Activity screen, LocalDateTime t, int buttonId) {
        ((DatePicker) screen.findViewById(R.id.searchDatePicker)).updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        // The date above takes a 0-based month, hence getMonthValue() - 1; the time picker takes a
        // 24-hour hour.
        TimePicker time = screen.findViewById(R.id.searchTimePicker);
        time.setHour(t.getHour());
        time.setMinute(t.getMinute());
        // The pickers are set before the click, so the screen reads the local time t.
        screen.findViewById(buttonId).performClick();
    }

    public static String utc(LocalDateTime local) {
        // Reads the local time in Asia/Kolkata and formats the same instant in UTC with a literal
        // Z; for example, 08:00 local gives 02:30:00Z.
        return local.atZone(ZONE).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }

    public static List<String> rows(Activity list) {
        ListAdapter adapter = ((ListActivity) list).getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a null item into "null" instead of throwing.
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    private static void clickRow(Activity list, String text) {
        // Checking that the row is present first keeps indexOf from returning -1.
        assertTrue(rows(list).contains(text));
        shadowOf(((ListActivity) list).getListView()).performItemClick(rows(list).indexOf(text));
    }

    /** The clips the stand-in itself gives for that range, as "begin - end (type)". */
    public static List<String> standInClips(int camera, String start, String stop, String categories) throws Exception {
        // Queries the server directly, without going through the app, for the given camera, range
        // and categories, which may be empty, with at most 100 clips.
        URL url = new URL("http://127.0.0.1:18080/cameras/" + camera + "/clips?accept=application/json&start=" + start
                + "&stop=" + stop + "&categories=" + categories + "&limit=100");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Adds a Basic authorization header made from the Base64 of a name and password pair.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes()));
        List<String> rows = new ArrayList<>();
        try (InputStream in = c.getInputStream()) {
            // The body is a JSON object whose clips array holds begin, end and type strings, and
            // each clip becomes one row.
            JSONArray clips = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("clips");
            for (int i = 0; i < clips.length(); i++) {
                JSONObject clip = clips.getJSONObject(i);
                rows.add(clip.getString("begin") + " - " + clip.getString("end") + " (" + clip.getString("type") + ")");
            }
        }
        return rows;
    }
}
