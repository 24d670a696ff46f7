/*
 * End-to-end Robolectric tests of recorded-video playback, driven through the app's screens
 * against the server that TestApp.server() returns. Each test resets the process and sets the
 * default time zone to ZONE, so the local times the screens show match the ones computed here. One
 * test reaches a clip through the grid's long-press menu and the two date pickers. The others
 * start the player directly with openClipOfCamera3, which fills the shared player, video and mark
 * fields. expectRequest then checks the requests each control sends, in order, using mark as a
 * cursor into the server's request log.
 */
package com.talvolin.completeviewnvr.views;

import static com.talvolin.completeviewnvr.SearchJobTest.ZONE;
import static com.talvolin.completeviewnvr.SearchJobTest.inZone;
import static com.talvolin.completeviewnvr.SearchJobTest.pick;
import static com.talvolin.completeviewnvr.SearchJobTest.rows;
import static com.talvolin.completeviewnvr.SearchJobTest.standInClips;
import static com.talvolin.completeviewnvr.SearchJobTest.utc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvolin.completeviewnvr.TestApp;
import com.talvolin.completeviewnvr.activities.ViewRecordedVideoActivity;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

/** Playback: from a camera's long-press "search" to a listed clip, played until its end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobTest {
    /**
     * Zone in force before the test, put back in tearDown so that later tests see the JVM's own
     * default again.
     */
    private TimeZone jvmZone;

    @Before
    public void setUp() throws Exception {
        jvmZone = TimeZone.getDefault();
        // LocalDate.now(ZONE) here and the player's local-time text must agree on the day and
        // hour, so both sides work in ZONE.
        inZone(TimeZone.getTimeZone(ZONE));
        TestApp.resetProcess();
        TestApp.server();
    }

    @After
    public void tearDown() {
        inZone(jvmZone);
    }

    @Test
    public void playbackOfAClipFoundFromALongPressReachesItsEnd() throws Exception {
        Activity grid = TestApp.launch();
        longPress(grid, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Search Recordings"
        // follow waits up to the given milliseconds for the screen that the previous one starts;
        // the result list gets the longest wait.
        Activity start = TestApp.follow(grid, 5000);
        // The search window is yesterday from 08:00 to 09:00, local time, picked on the start and
        // end date screens.
        LocalDateTime from = LocalDate.now(ZONE).minusDays(1).atTime(8, 0);
        pick(start, from, R.id.searchSelectStartDateButton);
        Activity end = TestApp.follow(start, 5000);
        pick(end, from.plusHours(1), R.id.searchSelectEndDateButton);
        Activity results = TestApp.follow(end, 20000);
        String clip = rows(results).get(0);
        shadowOf(((ListActivity) results).getListView()).performItemClick(0);
        Activity player = TestApp.follow(results, 5000);

        BaseSecurityMediaView video = player.findViewById(R.id.singleRecordedMotionView);
        TestApp.waitUntil(() -> video.m_lastFrame != null, 10000);
        // A row holds the clip's begin in characters 0–19 and its end in 23–42, in the same
        // fixed-width instant form as m_lastImageDate, so plain string comparison orders them in
        // time.
        String at = video.m_lastImageDate, clipEnd = clip.substring(23, 43);
        // The first frame shown must lie in the half-open range from begin up to, but not
        // including, end.
        assertTrue(clip.substring(0, 20).compareTo(at) <= 0 && at.compareTo(clipEnd) < 0);
        ImageView play = player.findViewById(R.id.playButton);
        // A clip that has just started is playing, so the button offers pause.
        assertTrue(shows(play, R.drawable.pause) && !shows(play, R.drawable.play));

        player.findViewById(R.id.lastButton).performClick();
        // Jumping to the last frame must land exactly on the clip's end and leave playback
        // stopped, with the button offering play again.
        TestApp.waitUntil(() -> clipEnd.equals(video.m_lastImageDate) && shows(play, R.drawable.play), 10000);
    }

    @Test
    public void controlsSeekAndDigitalPtzActOnThePlaybackSession() throws Exception {
        // openClipOfCamera3 sets mark before the player starts, so the first expectRequest also
        // sees the player's opening requests.
        String[] clip = openClipOfCamera3();
        ImageView play = player.findViewById(R.id.playButton);
        SeekBar bar = player.findViewById(R.id.videoSeekBar);
        TextView date = player.findViewById(R.id.dateTextView);

        // Each control's action must show up in this order, because expectRequest consumes the log
        // from mark onward.
        play.performClick();
        expectRequest("action=pause");
        assertTrue(shows(play, R.drawable.play));
        player.findViewById(R.id.stepForwardButton).performClick();
        expectRequest("action=forward");
        player.findViewById(R.id.stepBackButton).performClick();
        expectRequest("action=back");
        player.findViewById(R.id.firstButton).performClick();
        expectRequest("action=first");
        // The first button also puts the bar back at 0.
        assertEquals(0, bar.getProgress());

        // The user drags the bar two seconds short of the end and lets go.
        int to = bar.getMax() - 2;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(to);
        drag.onStopTrackingTouch(bar);
        // The seek is sent as an absolute position of begin plus the bar's seconds; with a max of
        // 3600 the bar stops at 3598, giving begin + 3598 s.
        expectRequest("position=" + Instant.parse(clip[0]).plusSeconds(to));
        // The date text then shows that same second in local time, as formatted by local().
        TestApp.waitUntil(() -> local(clip[0], to).equals(date.getText().toString()), 5000);
        assertEquals(to, bar.getProgress());

        // Digital PTZ of the server acts on this playback connection.
        player.findViewById(R.id.playbackPTZButton).performClick();
        View left = player.findViewById(R.id.ptzPanLeftButton);
        // The PTZ button must make the panel that holds the arrow buttons visible.
        assertEquals(View.VISIBLE, ((View) left.getParent()).getVisibility());
        touch(left, MotionEvent.ACTION_DOWN);
        touch(left, MotionEvent.ACTION_UP);
        // A press and release of the left arrow sends x=-100 tagged with the playback view's
        // connection id as dptz_id.
        expectRequest("/cameras/3/position?x=-100&dptz_id=" + video.getConnectionId() + "&method=put");

        play.performClick();
        expectRequest("action=play");
        // Resumed playback runs on to the clip's end, where the button shows play again.
        TestApp.waitUntil(() -> clip[1].equals(video.m_lastImageDate) && shows(play, R.drawable.play), 10000);
    }

    @Test
    public void speedsMapToTheServersAndAudioPlaysOnlyAt1x() throws Exception {
        openClipOfCamera3();
        View audio = player.findViewById(R.id.audioButton);
        TextView speed = player.findViewById(R.id.playbackSpeedButton);
        // The audio button is clicked only after it has become visible.
        TestApp.waitUntil(() -> audio.getVisibility() == View.VISIBLE, 5000);
        audio.performClick();
        expectRequest("/cameras/3/media?accept=audio/basic");
        assertTrue(video.getAudioIsStreaming());

        // Choosing item i of the speed dialog sends sent[i]; the order 3, 0, 2, 4, 1 sends 2.0,
        // 0.5, 1.5, 4.0 and then 1.0, so the run ends at 1x.
        String[] sent = {"0.5", "1.0", "1.5", "2.0", "4.0"};
        for (int which : new int[]{3, 0, 2, 4, 1}) {
            speed.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            expectRequest("/cameras/3/media?speed=" + sent[which]);
            assertEquals(player.getResources().getStringArray(R.array.playback_speeds)[which], speed.getText().toString());
            // Going from 1x to 2.0 turns streaming audio off with a toast, and pressing audio at
            // that speed is refused with another toast.
            if (which == 3) {
                assertFalse(video.getAudioIsStreaming());
                assertEquals(player.getString(R.string.audio_disabling), ShadowToast.getTextOfLatestToast());
                audio.performClick();
                assertEquals(player.getString(R.string.no_audio_at_speed), ShadowToast.getTextOfLatestToast());
            }
        }
        // Back at 1.0, audio can be started again.
        audio.performClick();
        assertTrue(video.getAudioIsStreaming());
    }

    @Test
    public void aPlayerBuiltAgainWhenTheScreenTurnsSeeksBackToItsFrame() throws Exception {
        openClipOfCamera3();
        // recreate rebuilds the activity as a screen turn does; the rebuilt player must send a
        // position= request found after mark.
        player = TestApp.recreate(player);
        expectRequest("/cameras/3/media?position=");
    }

    /**
     * Set by openClipOfCamera3 and read by the tests and by expectRequest.
     */
    private Activity player;
    private BaseSecurityMediaView video;
    /**
     * Index of the next request-log entry that expectRequest has not yet looked at.
     */
    private int mark;

    /** Plays the Loading Dock's (audio) first motion clip of yesterday morning; returns begin, end. */
    private String[] openClipOfCamera3() throws Exception {
        Activity grid = TestApp.launch();
        // The first motion clip of camera 3 is taken from yesterday 06:00 to 12:00 local time,
        // converted to UTC.
        LocalDateTime from = LocalDate.now(ZONE).minusDays(1).atTime(6, 0);
        String row = standInClips(3, utc(from), utc(from.plusHours(6)), "motion").get(0);
        // Begin and end are cut from the same character ranges as the rows of the result list.
        String[] clip = {row.substring(0, 20), row.substring(23, 43)};
        // The player is started directly from an intent naming the first server the app holds,
        // child server -1 and camera 3.
        Intent intent = new Intent(grid, ViewRecordedVideoActivity.class)
                .putExtra("serverId", ((TouchViewMobile) grid.getApplication()).servers.keySet().iterator().next())
                .putExtra("childServerId", -1L).putExtra("cameraId", 3)
                .putExtra("startDate", clip[0]).putExtra("endDate", clip[1]);
        // mark starts at the log's current size, so the requests this player sends are the first
        // ones expectRequest examines.
        mark = TestApp.server().requestLog().size();
        player = TestApp.start(intent);
        video = player.findViewById(R.id.singleRecordedMotionView);
        // A non-empty date text shows that the player has reported where it is in the clip.
        TestApp.waitUntil(() -> ((TextView) player.findViewById(R.id.dateTextView)).length() > 0, 10000);
        return clip;
    }

    /** Waits until the stand-in has had a request containing part, after the ones seen so far. */
    private void expectRequest(String part) throws Exception {
        List<String> log = TestApp.server().requestLog();
        TestApp.waitUntil(() -> {
            // Every entry looked at advances mark, whether it matched or not, so the requests must
            // arrive in the order the test expects them.
            while (mark < log.size()) {
                if (log.get(mark++).contains(part)) {
                    return true;
                }
            }
            return false;
        }, 5000);
    }

    /** How the screen shows that second of the clip: the device's local time. */
    private static String local(String utc, int seconds) {
        // For example, begin plus 3598 seconds is shifted into ZONE and printed to the second.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.parse(utc).plusSeconds(seconds).atZone(ZONE));
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at (1, 1), inside the view, with both its down time and event
        // time set to now.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    static boolean shows(ImageView view, int drawable) {
        // Drawables loaded from one resource share their ConstantState, so comparing identity
        // tells which icon the button holds.
        return view.getDrawable().getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
    }

    /** Holds a finger on the grid's cell as long as a long press takes. */
    static void longPress(Activity grid, int cell) {
        ViewGroup cells = grid.findViewById(R.id.cameraGrid);
        View v = cells.getChildAt(cell);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at the centre of the cell in screen coordinates; no ACTION_UP
        // follows.
        cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        // Advancing the main looper 100 ms past the long-press timeout lets the pending long-press
        // run, which produces the dialog the test then picks from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    }
}
