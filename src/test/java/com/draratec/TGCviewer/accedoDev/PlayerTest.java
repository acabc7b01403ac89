/*
 * Drives the app through the AppDriver rule: each test opens a course screen, starts a lecture
 * from a row, then moves the main looper's clock in whole seconds and checks the player's media
 * address, the progress bar, the progress stored on the device and what the backend later reports.
 * The static helpers only work once the course screen is current, because they find the player
 * fragment through CourseActivity. They also need play() to have shown that fragment first, since
 * they look up its views by resource name. AnalyticsTest reuses them with its own driver.
 */
package com.draratec.TGCviewer.accedoDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.BitmovinPlayerView;
import com.bitmovin.player.config.media.SourceItem;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.PlayerActivity;
import com.draratec.TGCviewer.accedoDev.activities.SettingsActivity;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.fragments.ui.AVPlayerFragment;
import com.draratec.TGCviewer.accedoDev.players.MusicService;
import com.draratec.TGCviewer.accedoDev.preferences.PlaybackPreferences;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import draratec.com.framework.business.course.LectureBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

/**
 * Playing lectures in the course screen (job 12), the full-screen player (job 13) and casting (job 14)
 * from the start, against the backend, player and cast stand-ins; then the rules they rest on (the
 * next and previous lecture, progress saving). Each test takes a course of its own: the progress it
 * saves stays on the backend stand-in, which the whole test run shares.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * A fresh driver for each test, which starts the app and gives access to the current activity,
     * list rows and the backend.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void aVideoLectureStreamsFromItsUrlAndItsProgressIsSavedAndListed() {
        CourseActivity screen = driver.openCourse(126, "Video");
        Lecture lecture = screen.getAdapter().getItem(0);
        // play() returns only once the fragment is visible and playing, so the source check below
        // sees the first lecture's address.
        BitmovinPlayer player = play(driver, 0);
        assertEquals(stream(lecture), source(player));
        // The title shows the 1-based list position before the lecture's name, so row 0 reads "1.
        // …".
        assertTrue(text("lecturetitle").endsWith("1. " + lecture.getTitle()));

        clock(20);
        assertEquals(20, position(driver));
        press("play_pause_button");
        // Five seconds pass while paused and the bar must stay at 20.
        clock(5);
        assertTrue(player.isPaused());
        assertEquals(20, position(driver));
        press("skip_ahead_button");
        clock(1);
        assertTrue(player.isPlaying());
        // From 20 the skip adds 30, giving 50, and the second of play after it gives 51.
        assertEquals(51, position(driver));
        press("skip_back_button");
        clock(1);
        // From 51 the skip back takes off 10, giving 41, and one more second of play gives 42.
        assertEquals(42, position(driver));

        // a tap halfway along the progress bar goes there, and keeps the place
        SeekBar bar = (SeekBar) playerView(driver, "player_progress");
        // The track's middle, leaving out the padding on both sides, so the touch lands on half
        // the lecture's duration.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        int sought = bar.getProgress();
        // The bar counts seconds, and a 30 s tolerance absorbs rounding from the pixel position.
        assertEquals(lecture.getDuration() / 2, sought, 30);
        // A seek stores its position at once, without waiting for the save interval.
        assertEquals(sought, saved(lecture));
        clock(1);
        assertEquals(sought + 1, position(driver));

        press("done_button");
        driver.idle(500);
        assertFalse(playerFragment(driver).isVisible());
        // Closing the player stores where it stopped: the sought place plus the second played
        // after it.
        assertEquals(sought + 1, saved(lecture));
        // The backend save runs asynchronously, so the test polls for up to 10 s before checking
        // the row's elapsed-time text.
        assertTrue(driver.waitFor(() -> AppDriver.serverCourse(126, "Video").getLectures().get(0).getProgress() == sought + 1, 10000));
        assertEquals(StringUtil.timerDurationSetter(sought + 1), ((TextView) driver.row(0).findViewById(R.id.elapsed_time_text)).getText().toString());
    }

    @Test
    public void anAudioLecturePlaysInThePlayerOverTheCoursePicture() {
        // the course screen binds MusicService for an audio course: connected, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(AppDriver.app(), MusicService.class),
                Robolectric.buildService(MusicService.class).create().get().onBind(null));
        // The binding above is set before the course opens, so the screen's bind call gets a live
        // service.
        CourseActivity screen = driver.openCourse(130, "Audio");
        // the soundtrack preferred for video courses
        screen.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putBoolean("isVideoPreferred", false).commit();
        Lecture lecture = screen.getAdapter().getItem(0);
        BitmovinPlayer player = play(driver, 0);
        assertEquals(stream(lecture), source(player));
        // Audio playback shows the course poster in place of the video view, and there is no
        // soundtrack switch.
        assertTrue(playerView(driver, "poster").isShown());
        assertFalse(playerView(driver, "playerView").isShown());
        assertFalse(playerView(driver, "av_switch_selector").isShown());
        clock(10);
        assertEquals(10, position(driver));
        // The first analytics request is expected to carry the audio media type.
        assertTrue(AnalyticsTest.posted().get(0).contains("v44=audio"));

        // cast, an audio course has its own stream played
        SessionManager sessions = CastContext.getSharedInstance(screen).getSessionManager();
        sessions.startSession("Living Room TV");
        driver.idle(500);
        MediaInfo media = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        // Casting sends the plain streaming URL with manifest=none, not the https m3u address used
        // on the device.
        assertEquals(lecture.getStreamingURL() + "?manifest=none", media.getContentId());
        assertEquals(screen.getString(R.string.content_type_audio), media.getContentType());
    }

    @Test
    public void theSoundtrackSwitchShowsWhereTheServerHasOneAndPlaysIt() {
        CourseActivity screen = driver.openCourse(114, "Video");
        BitmovinPlayer player = play(driver, 0);
        assertTrue(playerView(driver, "av_switch_selector").isShown());
        press("av_switch_selector");
        // Switching loads the soundtrack file from the backend's soundtrack path, so the test
        // polls until that address is loaded and playing.
        assertTrue(driver.waitFor(() -> (AppDriver.backend().getBaseUrl() + "/files/soundtrack/114/ST11401").equals(source(player))
                && player.isPlaying(), 10000));
        assertTrue(playerView(driver, "poster").isShown());
        // The switch is remembered as a preference, and lecture 2 below is played with it still
        // set.
        assertFalse(screen.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean("isVideoPreferred", true));

        // lecture 2 has no soundtrack: it plays its video, and says so
        press("done_button");
        BitmovinPlayer second = play(driver, 1);
        assertEquals(stream(screen.getAdapter().getItem(1)), source(second));
        // A lecture with no soundtrack falls back to its video and shows the video-only notice.
        assertTrue(driver.texts().contains(screen.getString(R.string.player_video_only)));
        assertFalse(playerView(driver, "av_switch_selector").isShown());

        // cast, the soundtrack still preferred: it plays on the device alone
        press("done_button");
        SessionManager sessions = CastContext.getSharedInstance(screen).getSessionManager();
        sessions.startSession("Living Room TV");
        driver.idle(500);
        // Starting the row from the list while a session is active sends the lecture to the cast
        // device.
        driver.row(0).findViewById(R.id.play_pause_button).performClick();
        String soundtrack = AppDriver.backend().getBaseUrl() + "/files/soundtrack/114/ST11401";
        RemoteMediaClient device = sessions.getCurrentCastSession().getRemoteMediaClient();
        assertTrue(driver.waitFor(() -> device.getMediaInfo() != null && soundtrack.equals(device.getMediaInfo().getContentId()), 10000));
        driver.idle(1000);
        // After a second of idling, the local player must not have loaded the soundtrack as well.
        assertFalse(soundtrack.equals(source(player(driver))));
    }

    @Test
    public void settingsChangeSpeedAndSkipTimeAndTheSleepTimerPausesPlayback() {
        driver.openCourse(127, "Video");
        BitmovinPlayer player = play(driver, 0);
        press("settings_button");
        // Settings opens as its own activity, and the player state is checked only after the
        // course screen is current again.
        assertTrue(driver.waitForActivity(SettingsActivity.class, 10000));
        for (String choice : new String[]{"speed_1_5", "skip_ahead_60", "sleep_15"})
            driver.view(choice).performClick();
        driver.click("settings_done_button");
        assertTrue(driver.waitForActivity(CourseActivity.class, 10000));

        assertEquals("60", text("skip_ahead_text"));
        int start = position(driver);
        clock(10);
        // At 1.5× speed, 10 s of clock moves the lecture on by 15 s.
        assertEquals(start + 15, position(driver), 1);
        press("skip_ahead_button");
        clock(1);
        // 15 plus the 60 s skip gives 75, and the next second at 1.5× adds about 1.5, so the
        // tolerance is 1.
        assertEquals(start + 76, position(driver), 1);
        assertEquals(4, PlaybackPreferences.newInstance(driver.current()).getPlaybackRate());

        // The sleep timer counts clock time: 10 + 1 + 840 = 851 s is still under 15 minutes, and
        // the next 60 s pass 900 s.
        clock(14 * 60);
        assertTrue(player.isPlaying());
        clock(60);
        assertTrue(player.isPaused());
    }

    @Test
    public void theNotificationButtonsPauseResumeAndGoToTheNextLecture() {
        CourseActivity screen = driver.openCourse(117, "Video");
        BitmovinPlayer player = play(driver, 0);
        // The notification's text shows the playing lecture's title.
        assertEquals(screen.getAdapter().getItem(0).getTitle(), notificationText());
        notificationButton(R.id.notify_pause_button);
        assertTrue(player.isPaused());
        notificationButton(R.id.notify_pause_button);
        assertTrue(player.isPlaying());
        // the toggle command pauses and plays again
        for (boolean paused : new boolean[]{true, false}) {
            // The same pause and play action sent as a broadcast, not through the notification
            // view.
            AppDriver.app().sendBroadcast(new Intent("com.draratec.TGCviewer.accedoDev.common.PLAYER.TOGGLE"));
            driver.idle(300);
            assertEquals(paused, player.isPaused());
        }
        notificationButton(R.id.notify_next_button);
        // The next button loads lecture 2 into the same player instance, which the test polls for.
        assertTrue(driver.waitFor(() -> stream(screen.getAdapter().getItem(1)).equals(source(player)) && player.isPlaying(), 10000));
        assertEquals(screen.getAdapter().getItem(1).getTitle(), notificationText());
    }

    @Test
    public void aDownloadedLecturePlaysFromItsFileOffline() {
        driver.openCourse(111, "Video");
        Download download = download(driver, 0);
        // Going offline after the download finishes, so playback has to use the local file.
        setOnline(driver, false);
        BitmovinPlayer player = play(driver, 0);
        assertEquals("file://" + download.getFileUri(), source(player));
        clock(30);
        assertTrue(player.isPlaying());
        assertEquals(30, position(driver));
    }

    @Test
    public void theFullScreenPlayerPlaysTheLectureAndHandsBackItsProgress() {
        CourseActivity screen = driver.openCourse(115, "Video");
        // a watched lecture before it: the player leaves it out of its own list
        markWatched(0);
        Lecture second = screen.getAdapter().getItem(1);
        // The full-screen player is opened for list position 1, with a result so the course screen
        // can take its progress back.
        screen.startActivityForResult(PlayerActivity.newInstance(screen, screen.getCurrentCourse(), 1), 1);
        assertTrue(driver.waitForActivity(PlayerActivity.class, 10000));
        // The full-screen screen puts the player view as the first child of its container.
        BitmovinPlayer player = ((BitmovinPlayerView) ((ViewGroup) driver.view("player_container")).getChildAt(0)).getPlayer();
        assertTrue(driver.waitFor(player::isPlaying, 10000));
        assertEquals(stream(second), source(player));

        clock(42);
        driver.back();
        assertTrue(driver.waitForActivity(CourseActivity.class, 10000));
        driver.idle(500);
        // The progress is copied back while returning to the course screen, and lecture 1, never
        // played, stays at 0.
        assertEquals(42, saved(second));
        assertEquals(0, saved(screen.getAdapter().getItem(0)));
    }

    @Test
    public void castingHandsTheLectureToTheDeviceAndDisconnectingResumesHere() {
        CourseActivity screen = driver.openCourse(121, "Video");
        Lecture lecture = screen.getAdapter().getItem(0);
        Course course = screen.getCurrentCourse();
        BitmovinPlayer player = play(driver, 0);
        // The local player has played 20 s before the session starts.
        clock(20);

        SessionManager sessions = CastContext.getSharedInstance(screen).getSessionManager();
        sessions.startSession("Living Room TV");
        driver.idle(500);
        RemoteMediaClient device = sessions.getCurrentCastSession().getRemoteMediaClient();
        MediaInfo media = device.getMediaInfo();
        // The cast request carries the numbered title, the course title as subtitle, the course
        // image, and the local position of 20 000 ms within 1 s.
        assertEquals(lecture.getStreamingURL() + "?manifest=none", media.getContentId());
        assertEquals(screen.getString(R.string.content_type_mp4), media.getContentType());
        assertEquals("1. " + lecture.getTitle(), media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(course.getTitle(), media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(Uri.parse(course.getImageURL()), media.getMetadata().getImages().get(0).getUrl());
        assertEquals(20000, device.getApproximateStreamPosition(), 1000);
        assertTrue(device.isPlaying());
        // Handing over to the device pauses the local player.
        assertTrue(player.isPaused());

        clock(30);
        assertTrue(player.isPaused());
        // The progress bar follows the device's position while casting: 20 + 30 = 50 s, although
        // the local player stays paused.
        assertEquals(50, position(driver), 1);
        sessions.endCurrentSession(true);
        driver.idle(500);
        // Ending the session resumes local play at the device's last position.
        assertTrue(player.isPlaying());
        assertEquals(50, position(driver), 1);
    }

    // the rules: next and previous lecture, progress saving

    @Test
    public void anEndedLectureIsMarkedWatchedAndTheNextUnwatchedOnePlays() {
        CourseActivity screen = driver.openCourse(123, "Video");
        markWatched(1);
        // A static field on the player class: every lecture started after this ends after 5 s of
        // clock.
        BitmovinPlayer.defaultDuration = 5;
        BitmovinPlayer player = play(driver, 0);

        // Lecture 1 ends, and the watched lecture 2 is skipped, so the third row plays next.
        assertTrue(driver.waitFor(() -> stream(screen.getAdapter().getItem(2)).equals(source(player)) && player.isPlaying(), 10000));
        Lecture first = screen.getAdapter().getItem(0);
        assertTrue(first.getIsMarked());
        // A lecture that ends is stored with its full duration as progress.
        assertEquals(first.getDuration(), saved(first));
        assertTrue(driver.waitFor(() -> AppDriver.serverCourse(123, "Video").getLectures().get(0).getIsMarked(), 10000));
        assertTrue(text("lecturetitle").startsWith("3. "));

        // the last one ends: nothing unwatched follows, the player closes
        assertTrue(driver.waitFor(() -> stream(screen.getAdapter().getItem(3)).equals(source(player)), 10000));
        // After the fourth row ends nothing unwatched is left, so the fragment hides itself.
        assertTrue(driver.waitFor(() -> !playerFragment(driver).isVisible(), 10000));
        driver.idle(300);
        // All four rows end up checked: two ended, one marked by hand, and the last one ended.
        for (int i = 0; i < 4; i++)
            assertTrue(((CheckBox) driver.row(i).findViewById(R.id.lecture_read_checkbox)).isChecked());
    }

    @Test
    public void rewindGoesBackToAnUnwatchedLectureOrRestartsAndFastForwardSkipsWatchedOnes() {
        CourseActivity screen = driver.openCourse(124, "Video");
        markWatched(1);
        BitmovinPlayer player = play(driver, 0);
        // Each pair is a button and the row expected to play next: forward skips watched row 1 to
        // row 2, then goes to row 3; rewind goes to row 2, then past row 1 to row 0.
        for (int[] step : new int[][]{{R.id.fast_forward_button, 2}, {R.id.fast_forward_button, 3}, {R.id.rewind_button, 2}, {R.id.rewind_button, 0}}) {
            // within the first 10 s rewind goes to the previous unwatched lecture
            playerFragment(driver).getView().findViewById(step[0]).performClick();
            // Each step waits for the new stream to play, and the adapter's selected index follows
            // it.
            assertTrue(driver.waitFor(() -> stream(screen.getAdapter().getItem(step[1])).equals(source(player)) && player.isPlaying(), 10000));
            assertEquals(step[1], screen.getAdapter().getSelectedLectureIndex());
        }
        // later on it starts the same lecture again
        clock(20);
        press("rewind_button");
        clock(2);
        assertEquals(stream(screen.getAdapter().getItem(0)), source(player));
        // Two seconds after the restart, the bar reads 2.
        assertEquals(2, position(driver), 1);
    }

    @Test
    public void progressIsSavedOnceAServerGivenIntervalOfPlayHasPassed() {
        CourseActivity screen = driver.openCourse(129, "Video");
        Lecture lecture = screen.getAdapter().getItem(0);
        // the interval is the "progressRefresh" of the sign-in answer, in seconds of play
        int interval = DraraTecApplication.getInstance().getAppStateInfo().getLectureProgressRefreshTrigger();
        play(driver, 0);
        // One second short of the interval, nothing has been stored yet.
        clock(interval - 1);
        assertEquals(0, saved(lecture));
        clock(2);
        // After interval + 1 s of play, the stored value is the interval itself, because the save
        // happens when the interval passes.
        assertEquals(interval, saved(lecture));
        assertTrue(driver.waitFor(() -> AppDriver.serverCourse(129, "Video").getLectures().get(0).getProgress() == interval, 10000));
        clock(interval);
        // The next save comes one interval later: 2 × interval.
        assertEquals(2 * interval, saved(lecture));
    }

    private void press(String idName) {
        playerView(driver, idName).performClick();
        // Runs the tasks the click posted without moving the clock.
        driver.idle(0);
    }

    private String text(String idName) {
        return ((TextView) playerView(driver, idName)).getText().toString();
    }

    private void markWatched(int position) {
        driver.row(position).findViewById(R.id.lecture_read_checkbox).performClick();
    }

    private static int saved(Lecture lecture) {
        // Reads the progress stored on the device for the lecture's id and media type, not the
        // backend's.
        return new LectureBusiness().getLectureProgress(lecture.getLectureId(), lecture.getMediaType());
    }

    /** the stream address as the lecture list builds it **/
    private static String stream(Lecture lecture) {
        // The list turns http into https and asks for an m3u manifest, so this is the expected
        // value for source().
        return lecture.getStreamingURL().replace("http://", "https://") + "?manifest=m3u";
    }

    /** clicks a button of the player notification's expanded view, as the system shows it **/
    private void notificationButton(int id) {
        // The inflated copy's buttons send the same intents as on a device, and 300 ms lets their
        // handling finish.
        notificationBar().findViewById(id).performClick();
        driver.idle(300);
    }

    private String notificationText() {
        return ((TextView) notificationBar().findViewById(R.id.notify_lecture_text)).getText().toString();
    }

    private static View notificationBar() {
        NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the expanded layout of the notification posted under id 777 so its views can be
        // found and clicked.
        return shadowOf(manager).getNotification(777).bigContentView.apply(AppDriver.app(), null);
    }

    // helpers, also used by AnalyticsTest

    /** clicks the row's play button and waits for the player to play **/
    static BitmovinPlayer play(AppDriver driver, int position) {
        driver.row(position).findViewById(R.id.play_pause_button).performClick();
        // Polls for up to 10 s, because the fragment is added and the player started
        // asynchronously after the click.
        assertTrue(driver.waitFor(() -> playerFragment(driver) != null && playerFragment(driver).isVisible()
                && player(driver).isPlaying(), 10000));
        return player(driver);
    }

    static AVPlayerFragment playerFragment(AppDriver driver) {
        // The fragment is found by the tag of its class name, and the cast fails if another
        // activity is current.
        return (AVPlayerFragment) ((CourseActivity) driver.current()).getSupportFragmentManager().findFragmentByTag(AVPlayerFragment.class.getName());
    }

    static View playerView(AppDriver driver, String idName) {
        // Resolves the id from its name at runtime, so tests can pass plain strings.
        return playerFragment(driver).getView().findViewById(AppDriver.app().getResources().getIdentifier(idName, "id", AppDriver.app().getPackageName()));
    }

    static BitmovinPlayer player(AppDriver driver) {
        return ((BitmovinPlayerView) playerView(driver, "playerView")).getPlayer();
    }

    /** the seconds the player's progress bar shows **/
    static int position(AppDriver driver) {
        return ((SeekBar) playerView(driver, "player_progress")).getProgress();
    }

    /** the media address the player stand-in was given (it keeps it to itself) **/
    static String source(BitmovinPlayer player) {
        try {
            Field source = BitmovinPlayer.class.getDeclaredField("source");
            source.setAccessible(true);
            SourceItem item = (SourceItem) source.get(player);
            // Gives null when no source item has been loaded.
            return item == null ? null : item.getSource().getUrl();
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test with the reflection error as its cause.
            throw new IllegalStateException(e);
        }
    }

    /** lets the app's clock run (the players' positions follow it) **/
    static void clock(long seconds) {
        // Moving the main looper's clock also runs the tasks that come due, which moves the player
        // positions and fires timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void setOnline(AppDriver driver, boolean online) {
        // -1 stands for no network, and Wi-Fi for online.
        AppDriver.network(online ? ConnectivityManager.TYPE_WIFI : -1);
        // The broadcast makes the app re-read connectivity; without it the change would go
        // unnoticed until something else checked.
        driver.current().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        driver.idle(500);
    }

    /** clicks the row's download button and waits for the lecture's download to finish **/
    static Download download(AppDriver driver, int position) {
        Lecture lecture = ((CourseActivity) driver.current()).getAdapter().getItem(position);
        driver.row(position).findViewById(R.id.download_button).performClick();
        // Polls for up to 15 s until the download record for the lecture's file name exists and
        // has status 8.
        assertTrue(driver.waitFor(() -> {
            Download download = DownloadManagerService.getInstance().getDownloadById(FileUtils.getLectureName(lecture));
            return download != null && download.getStatus() == 8;
        }, 15000));
        // Read again after the wait, because the lambda's local value can't leave it.
        return DownloadManagerService.getInstance().getDownloadById(FileUtils.getLectureName(lecture));
    }
}
