/*
 * Robolectric tests of MainActivity, driving My Courses, search, settings, Manage Downloads and
 * offline mode through AppDriver, and checking grid cards through card(), text() and icon()
 * together with the pager's current page. Some tests set up data without the UI:
 * lecturesFromServer calls LectureBusiness directly, watchedElsewhere saves progress through a
 * second login session, and downloads are started on DownloadManagerService. State shared through
 * the DraraTecApplication singleton's AppStateInfo is changed, and saved where needed, before the
 * screen opens. Counts such as 38, 30, 24 and 14 follow the server's seeded catalogue.
 */
package com.draratec.TGCviewer.accedoDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.LoginActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.fragments.ui.DigitalLibraryFragment;
import com.draratec.TGCviewer.accedoDev.models.AppStateInfo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import draratec.com.framework.business.CallbackProbe;
import draratec.com.framework.business.course.LectureBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.request.LectureProgressRequest;
import draratec.com.framework.models.request.SingleCourseRequest;

/**
 * My Courses, search, settings and network changes, from the start, signed in with the seeded
 * account on the backend stand-in. The server keeps lecture progress for the whole JVM, so the
 * "Recently Watched" order may differ between runs: the tests look at orders that do not depend on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Credentials of the seeded account, used by the requests these tests make outside the app.
     */
    private static final String EMAIL = "student@example.com";
    private static final String PASSWORD = "learn123";

    /**
     * A new driver is built for each test.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    // the jobs

    /** drawn by the host's native graphics, under which the card images are fetched and shown **/
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myCoursesShowsTheServerGridPagesOnScrollAndRefreshesOnPull() {
        driver.toMyCourses();
        // Title order does not depend on recently watched lectures, so card positions are fixed.
        sortBy("Title A-Z");
        // the sort chosen once more changes nothing
        sortBy("Title A-Z");
        View first = card(0);
        assertEquals("Algebra Refreshed", text(first, R.id.title_text));
        assertEquals("- Priya Raman", text(first, R.id.author_text));
        // The placeholder icon follows the course's media type; icon() reads the resource the
        // drawable was created from.
        assertEquals(R.drawable.ic_screen_placeholder, icon(first));
        // A course with more than one professor shows the shared label instead of names.
        assertEquals("- Multiple professors", text(card(1), R.id.author_text));
        // Polled, since the card image is loaded asynchronously.
        assertTrue(driver.waitFor(() -> ((SimpleDraweeView) first.findViewById(R.id.course_image)).getHierarchy().hasImage(), 10000));

        // The first page of the grid holds 30 courses.
        assertEquals(30, grid().getAdapter().getItemCount());
        assertTrue(driver.waitFor(() -> {
            // Scrolling inside the poll keeps asking for the next page until all 38 courses are
            // loaded.
            grid().scrollBy(0, 5000);
            return grid().getAdapter().getItemCount() == 38;
        }, 10000));
        grid().scrollToPosition(37);
        driver.idle(300);
        assertEquals("Wild Animals of the World", text(card(37), R.id.title_text));
        // on past the end, the edge glow shows, and once more while it shows
        driver.drag("recycler_view", 0, -600).drag("recycler_view", 0, -600);
        assertEquals("Wild Animals of the World", text(card(37), R.id.title_text));

        grid().scrollToPosition(0);
        driver.idle(300);
        // A pull down from the top refreshes, which resets the grid to its first 30 courses.
        driver.drag("swipe_refresh_layout", 0, 600);
        assertTrue(driver.waitFor(() -> grid().getAdapter().getItemCount() == 30, 10000));
        assertFalse(((SwipeRefreshLayout) driver.view("swipe_refresh_layout")).isRefreshing());
        assertEquals("Algebra Refreshed", text(card(0), R.id.title_text));
    }

    @Test
    public void searchSuggestsFromThreeCharactersShowsResultsAndOpensACourse() throws Exception {
        driver.toMyCourses();
        driver.click("search_button");
        // Two characters bring no suggestions.
        driver.type("search_edit_text", "Fi");
        driver.idle(1000);
        assertFalse(driver.texts().contains("Personal Finance"));
        // Enter with fewer than three characters opens a dialog instead of searching.
        driver.key("search_edit_text", KeyEvent.KEYCODE_ENTER);
        assertTrue(driver.waitForText("Please enter at least 3 characters to search.", 10000));
        driver.clickText("OK");

        driver.type("search_edit_text", "Fin");
        assertTrue(driver.waitForText("1 result", 10000));
        assertTrue(driver.texts().contains("Personal Finance"));
        // typed on, the suggestions shown are filtered while the server is asked: the row shows the course left
        driver.type("search_edit_text", "Ber");
        assertTrue(driver.waitForText("11 results", 10000));
        HttpServer slow = AppDriver.proxy(3000, Map.of());
        try {
            driver.type("search_edit_text", "Beh");
            // The suggestion row must change within 1500 ms while server answers are slowed, so it
            // comes from filtering suggestions already shown.
            assertTrue(driver.waitFor(() -> "Evolution of Behaviour".equals(((TextView) driver.view("autocomplete_text")).getText().toString()), 1500));
            assertTrue(driver.waitForText("1 result", 10000));
        } finally {
            // Stopped in finally so a failure does not leave later requests going through the slow
            // proxy.
            slow.stop(0);
            AppDriver.backend();
        }

        driver.type("search_edit_text", "the");
        driver.key("search_edit_text", KeyEvent.KEYCODE_ENTER);
        assertTrue(driver.waitForText("17 results", 10000));
        // Both the result text and the grid must reach 17, since the grid fills after the count
        // appears.
        assertTrue(driver.waitFor(() -> grid().getAdapter().getItemCount() == 17, 10000));
        driver.type("search_edit_text", "zzzq");
        driver.key("search_edit_text", KeyEvent.KEYCODE_ENTER);
        assertTrue(driver.waitForText("No courses found.", 10000));

        driver.click("search_button_clear");
        // Clear empties the field and drops the no-results message.
        assertEquals("", ((TextView) driver.view("search_edit_text")).getText().toString());
        assertFalse(driver.texts().contains("No courses found."));

        driver.type("search_edit_text", "Fin");
        assertTrue(driver.waitForText("Personal Finance", 10000));
        driver.clickText("Personal Finance");
        assertTrue(driver.waitForActivity(CourseActivity.class, 10000));
        assertTrue(driver.waitForText("Budgets", 10000));
        driver.back();
        // Back from the course returns to the pager's first page.
        assertTrue(driver.waitFor(() -> pager().getCurrentItem() == 0, 10000));

        driver.click("search_button");
        driver.type("search_edit_text", "Fin");
        // Cancel leaves search with the field emptied, on the first page.
        driver.click("cancel_button");
        driver.idle(500);
        assertEquals(0, pager().getCurrentItem());
        assertEquals("", ((TextView) driver.view("search_edit_text")).getText().toString());
    }

    @Test
    public void settingsChangeDownloadSettingsShareTheAppAndSignOut() {
        driver.toMyCourses();
        driver.click("settings_button");
        driver.click("settings_download_settings");
        // Two taps turn cellular data off and back on; turning it on shows the warning about
        // charges.
        driver.tap("use_cellular_data_switch");
        assertFalse(state().getUseCellularData());
        driver.tap("use_cellular_data_switch");
        assertTrue(state().getUseCellularData());
        assertTrue(driver.waitForText("Downloading over cellular data may incur charges from your carrier.", 10000));
        driver.clickText("OK");

        // The SD switch stays disabled while the device has no removable storage.
        assertFalse(driver.view("use_sd_card_storage_switch").isEnabled());
        // the device's external storage is a card that can be taken out
        ShadowEnvironment.setExternalStorageRemovable(AppDriver.app().getExternalFilesDir(null), true);
        // The settings page is opened again so the switch reads the removable storage.
        driver.click("settings_back_button");
        driver.click("settings_download_settings");
        driver.tap("use_sd_card_storage_switch");
        assertTrue(state().getUseSDCardStorage());
        assertEquals("New downloads will be stored on the SD card.", ShadowToast.getTextOfLatestToast());

        driver.click("share_button");
        // Only one intent has left the app so far: the share chooser.
        Intent chooser = driver.outsideIntents().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I am learning with Course Viewer. Have a look!", send.getStringExtra(Intent.EXTRA_TEXT));

        driver.click("settings_back_button");
        driver.click("settings_sign_out");
        driver.clickText("Sign Out");
        assertTrue(driver.waitForActivity(LoginActivity.class, 10000));
        assertTrue(driver.waitForText("Forgot your password?", 10000));
        // Signing out clears the logged-in flag in the shared app state.
        assertFalse(state().isUserLoggedIn());
    }

    @Test
    public void goingOfflineAndBackChangesTheScreenTheCoursesAndSendsCachedAnalytics() throws Exception {
        driver.toMyCourses();
        // Read while still online, since these lectures were stored in the database when the
        // course was looked at.
        Lecture lecture = firstCourseLectures().get(0);
        driver.click("settings_button");
        // Taken offline while on the settings page.
        driver.networkChange(-1);
        assertTrue(driver.texts().contains("You are offline"));
        for (String tab : new String[] {"search_button", "settings_button"}) {
            assertFalse(driver.view(tab).isEnabled());
            assertEquals(0.4f, driver.view(tab).getAlpha(), 0.01);
        }
        assertTrue(driver.view("share_button").isEnabled());
        // Offline the pager has two pages; online it has three.
        assertEquals(2, pager().getAdapter().getCount());
        assertFalse(((SwipeRefreshLayout) driver.view("swipe_refresh_layout")).isEnabled());
        // the courses of the database, dimmed: none has a download
        assertEquals(main().getDataFragment().getCourses().size(), grid().getAdapter().getItemCount());
        assertEquals(0.4f, card(0).getAlpha(), 0.01);
        assertTrue(driver.texts().contains("Manage Downloads"));

        played(lecture);
        // A play and a stop make two analytics hits, cached in a file while offline.
        assertEquals(2, cachedAnalytics().size());

        driver.networkChange(ConnectivityManager.TYPE_WIFI);
        assertFalse(driver.texts().contains("You are offline"));
        for (String tab : new String[] {"search_button", "settings_button"}) {
            assertTrue(driver.view(tab).isEnabled());
            assertEquals(1f, driver.view(tab).getAlpha(), 0.01);
        }
        assertEquals(3, pager().getAdapter().getCount());
        // Back online the pager stays on page 2, where it was.
        assertEquals(2, pager().getCurrentItem());
        // The cache is emptied once the hits are sent on reconnecting.
        assertTrue(cachedAnalytics().isEmpty());
        driver.click("courses_button");
        // The courses tab shows the full catalogue of 38 again.
        assertTrue(driver.waitForText("38 Courses", 10000));
        assertTrue(driver.waitFor(() -> grid().findViewHolderForAdapterPosition(0) != null, 10000));
        assertEquals(1f, card(0).getAlpha(), 0.01);

        // the hits sent are not cached again with the next offline one
        driver.networkChange(-1);
        played(lecture);
        // The cache holds only the two new hits, not those already sent.
        assertEquals(2, cachedAnalytics().size());
    }

    // the rules they rest on

    @Test
    public void filtersAndSortsAskTheServerAgainAndRecentlyDownloadedPutsDownloadsFirst() throws Exception {
        driver.toMyCourses();
        driver.click("audio_filter_button");
        // Each filter asks the server again: 14 audio, 24 video and 38 in all.
        assertTrue(driver.waitForText("14 Courses", 10000));
        assertEquals(14, grid().getAdapter().getItemCount());
        assertEquals(R.drawable.ic_audio_placeholder, icon(card(0)));
        driver.click("video_filter_button");
        assertTrue(driver.waitForText("24 Courses", 10000));
        assertEquals(R.drawable.ic_screen_placeholder, icon(card(0)));
        driver.click("all_filter_button");
        assertTrue(driver.waitForText("38 Courses", 10000));

        sortBy("Title Z-A");
        assertEquals("Wild Animals of the World", text(card(0), R.id.title_text));
        sortBy("Recently Purchased");
        assertEquals("Personal Finance", text(card(0), R.id.title_text));
        driver.click("sort_options");
        driver.clickText("Recently Downloaded");
        // With no downloads, choosing Recently Downloaded shows a toast; choosing Recently
        // Purchased again keeps that order.
        assertEquals("You have no downloaded lectures yet.", ShadowToast.getTextOfLatestToast());
        driver.clickText("Recently Purchased");
        assertEquals("Personal Finance", text(card(0), R.id.title_text));

        Lecture lecture = lecturesFromServer(102, "Video").get(0);
        // Started directly on the service with the course title, then awaited until its status
        // reaches 8.
        String id = DownloadManagerService.getInstance().downloadMedia(lecture, "The Ancient World").getDownloadId();
        assertTrue(driver.waitFor(() -> DownloadManagerService.getInstance().getDownloadById(id).getStatus() == 8, 10000));
        sortBy("Recently Downloaded");
        assertEquals("The Ancient World", text(card(0), R.id.title_text));
        // The top card shows a badge of one download.
        assertEquals("1", text(card(0), R.id.downloaded_lectures_text));

        // its download removed, the course is listed among the others
        driver.click("settings_button").click("settings_manage_downloads");
        assertTrue(driver.waitFor(() -> driver.shown("manage_row_check"), 10000));
        driver.click("manage_row_check").click("manage_remove");
        // Once the download is removed, course 102 stays in the list.
        assertTrue(library().getRecyclerAdapter().getCourses().stream().anyMatch(c -> c.getCourseID() == 102 && c.getMediaType().equals("Video")));
    }

    @Test
    public void theResumeLayerOffersTheLastLectureWithProgressAndOpensTheCourseAtIt() throws Exception {
        // watched on another device before signing in here, at 9:00 and at 12:30 of a day to come,
        // so that the course stays the most recent for this JVM: the later one is offered
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L));
        // Lecture 11401 at 100 s and lecture 11402 at 300 s; the later access is the one offered,
        // so its progress of 300 is expected.
        watchedElsewhere(114, "Video", 11401, 100, day + " 09:00:00");
        watchedElsewhere(114, "Video", 11402, 300, day + " 12:30:00");
        driver.toMyCourses();
        assertTrue(driver.waitForText("Mountains", 10000));
        assertEquals("Reading the Landscape", ((TextView) driver.view("resume_course_title")).getText().toString());
        assertEquals(300, ((ProgressBar) driver.view("resume_lecture_seek_progress")).getProgress());

        driver.click("resume_lecture_layout");
        assertTrue(driver.waitForActivity(CourseActivity.class, 10000));
        Intent intent = driver.current().getIntent();
        // The course screen is told to start at position 1 and receives the course as JSON under
        // "currentCourse".
        assertEquals(1, intent.getIntExtra("resumeCoursePosition", -1));
        assertEquals(114, new Gson().fromJson(intent.getStringExtra("currentCourse"), Course.class).getCourseID());
        assertTrue(driver.waitForText("Reading the Landscape", 10000));
    }

    @Test
    public void theDownloadCloudShowsWhileADownloadRunsAndLeadsToManageDownloads() throws Exception {
        // A local server whose answer takes about 2 s: 20 chunks of 1 KB with 100 ms between them.
        HttpServer slow = HttpServer.create(new InetSocketAddress(0), 0);
        slow.createContext("/", exchange -> {
            // Declares the full length of 20 * 1024 = 20480 bytes up front.
            exchange.sendResponseHeaders(200, 20 * 1024);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 20; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep cleared.
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        try {
            driver.toMyCourses();
            assertFalse(main().findViewById(R.id.animated_cloud_icon).isShown());
            // a guidebook from a server slow enough for the download to be seen running
            Course course = new Gson().fromJson(new Gson().toJson(library().getCurrentCourses().get(0)), Course.class);
            course.setGuidebookURL("http://localhost:" + slow.getAddress().getPort() + "/guidebook.pdf");
            DownloadManagerService.getInstance().downloadPDF(course);
            // the app handles the download's first event only once the transfer runs: the cloud
            // is for running downloads, and the start of a guidebook sends no event of its own
            long end = System.currentTimeMillis() + 10000;
            // Polls for up to 10 s until the service counts one running download.
            while (DownloadManagerService.getInstance().isDownloading() != 1 && System.currentTimeMillis() < end)
                Thread.sleep(10);
            assertTrue(driver.waitFor(() -> main().findViewById(R.id.animated_cloud_icon).isShown(), 10000));
            driver.click("animated_cloud_icon");
            assertTrue(driver.waitForText("Pause All", 10000));
            // The cloud leads to page 2, where Manage Downloads is.
            assertEquals(2, pager().getCurrentItem());
            // The cloud hides once the roughly 2 s transfer ends.
            assertTrue(driver.waitFor(() -> !main().findViewById(R.id.animated_cloud_icon).isShown(), 10000));
        } finally {
            slow.stop(0);
        }
    }

    /** on a phone tall enough to show the whole list **/
    @Test
    @Config(qualifiers = "h800dp")
    public void manageDownloadsListsByCoursePausesResumesAndRemoves() throws Exception {
        driver.toMyCourses();
        List<Lecture> lectures = lecturesFromServer(102, "Video");
        driver.click("settings_button");
        driver.click("settings_download_settings");
        // Turns cellular downloads off.
        driver.tap("use_cellular_data_switch");
        // on mobile data with downloads over Wi-Fi only: they wait
        driver.networkChange(ConnectivityManager.TYPE_MOBILE);
        // Queued while on mobile data, so both are held back.
        DownloadManagerService.getInstance().downloadMedia(lectures.get(0), "The Ancient World");
        DownloadManagerService.getInstance().downloadMedia(lectures.get(1), "The Ancient World");
        driver.click("settings_back_button");
        driver.click("settings_manage_downloads");
        assertTrue(driver.waitFor(() -> rows("manage_row_title").size() == 2, 10000));
        // the newest first
        assertEquals(List.of("Egypt of the Pharaohs", "The First Cities"), rows("manage_row_title"));
        // the app's records are running: the download manager holds them until there is Wi-Fi
        assertEquals(List.of("Downloading", "Downloading"), rows("manage_row_status"));
        driver.click("manage_pause_all");
        assertEquals(List.of("Paused", "Paused"), rows("manage_row_status"));
        driver.click("manage_resume_all");
        assertEquals(List.of("Downloading", "Downloading"), rows("manage_row_status"));
        driver.networkChange(ConnectivityManager.TYPE_WIFI);
        // Polled because the rows change only once both transfers have finished over Wi-Fi.
        assertTrue(driver.waitFor(() -> rows("manage_row_status").equals(List.of("Downloaded", "Downloaded")), 10000));
        assertEquals("The Ancient World", ((TextView) driver.view("manage_header_title")).getText().toString());
        // The course header shows the count and the total size of its downloads.
        assertEquals("2 downloaded, 0.6 MB", ((TextView) driver.view("manage_header_info")).getText().toString());

        // The record at index 1 of the service's list is expected to be the top row, the one
        // checked and removed below.
        File file = new File(Uri.parse(DownloadManagerService.getInstance().getDownloadsList().get(1).getFileUri()).getPath());
        assertTrue(file.exists());
        driver.click("manage_row_check");
        driver.click("manage_remove");
        assertTrue(driver.waitFor(() -> rows("manage_row_title").equals(List.of("The First Cities")), 10000));
        assertFalse(file.exists());
    }

    @Test
    public void theRateDialogComesWithTheThirdSignInAndRateNowOpensTheStoreOnce() {
        // signed in here twice before
        state().setLastLoggedUser(EMAIL);
        // These values are saved before toMyCourses, so the next sign-in reads them.
        state().setLoginCount(1);
        state().getUserLoginList().add(EMAIL);
        DraraTecApplication.getInstance().saveAppStateInfo();
        driver.toMyCourses();
        assertTrue(driver.waitForText("Enjoying the app?", 10000));
        driver.click("rate_now_button");
        assertFalse(driver.texts().contains("Enjoying the app?"));
        // The store intent is the last one that left the app.
        Intent store = driver.outsideIntents().get(driver.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + AppDriver.app().getPackageName(), store.getDataString());
        // Rate Now turns the rating prompt off for good.
        assertFalse(state().isRateAppEnabled());
    }

    @Test
    public void offlineOnlyCoursesWithDownloadsOpenAndTheFilterReadsTheDatabase() throws Exception {
        driver.toMyCourses();
        Lecture lecture = lecturesFromServer(102, "Video").get(0);
        String id = DownloadManagerService.getInstance().downloadMedia(lecture, "The Ancient World").getDownloadId();
        assertTrue(driver.waitFor(() -> DownloadManagerService.getInstance().getDownloadById(id).getStatus() == 8, 10000));
        driver.networkChange(-1);
        List<Course> shown = library().getRecyclerAdapter().getCourses();
        // Stays -1 until course 102 is found in the shown list.
        int downloaded = -1;
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getCourseID() == 102)
                downloaded = i;
        }
        // the downloads are counted on the tab
        assertTrue(driver.texts().contains("1 Courses"));
        // Any card other than the downloaded one: 1 when the downloaded course is first, otherwise
        // 0.
        int other = downloaded == 0 ? 1 : 0;
        grid().scrollToPosition(other);
        driver.idle(300);
        assertEquals(0.4f, card(other).getAlpha(), 0.01);
        card(other).performClick();
        driver.idle(300);
        assertEquals("This course is not available offline.", ShadowToast.getTextOfLatestToast());
        // Tapping a course without downloads shows a toast and leaves the app on MainActivity.
        assertTrue(driver.current() instanceof MainActivity);
        grid().scrollToPosition(downloaded);
        driver.idle(300);
        assertEquals(1f, card(downloaded).getAlpha(), 0.01);
        assertEquals("1", text(card(downloaded), R.id.downloaded_lectures_text));
        card(downloaded).performClick();
        assertTrue(driver.waitForActivity(CourseActivity.class, 10000));
        driver.back();
        assertTrue(driver.waitForActivity(MainActivity.class, 10000));

        driver.click("audio_filter_button");
        assertTrue(driver.waitFor(() -> grid().getAdapter().getItemCount() > 0
                && library().getRecyclerAdapter().getCourses().stream().allMatch(c -> c.getMediaType().equals("Audio")), 10000));
        // Offline the filter reads the database, so the grid's size matches the audio courses
        // stored there.
        assertEquals(main().getDataFragment().getCourses("Audio", "LastAccessDate", null).size(), grid().getAdapter().getItemCount());
    }

    // helpers

    private MainActivity main() {
        // Valid only while MainActivity is the current activity.
        return (MainActivity) driver.current();
    }

    private DigitalLibraryFragment library() {
        // The first page of the pager holds the course library fragment.
        return (DigitalLibraryFragment) main().getSectionsPagerAdapter().getItem(0);
    }

    private ViewPager pager() {
        return main().findViewById(R.id.container);
    }

    private RecyclerView grid() {
        return (RecyclerView) driver.view("recycler_view");
    }

    private AppStateInfo state() {
        return DraraTecApplication.getInstance().getAppStateInfo();
    }

    private void sortBy(String title) {
        driver.click("sort_options");
        driver.clickText(title);
        // Gives the server's sorted answer time to arrive.
        driver.idle(1500);
    }

    /** the card at the grid's position, laid out **/
    private View card(int position) {
        RecyclerView.ViewHolder holder = grid().findViewHolderForAdapterPosition(position);
        // A null holder means the card is not laid out, for example scrolled off screen.
        if (holder == null)
            throw new AssertionError("no card at " + position + " on " + driver.describe());
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.media_type_image)).getDrawable()).getCreatedFromResId();
    }

    /** the lectures of the first course on My Courses, stored when it was looked at for resuming **/
    private List<Lecture> firstCourseLectures() {
        Course course = library().getCurrentCourses().get(0);
        // Polled until the lectures have been stored in the database.
        assertTrue(driver.waitFor(() -> !main().getDataFragment().getLecturesByCourse(course.getCourseID(), course.getMediaType()).isEmpty(), 10000));
        return main().getDataFragment().getLecturesByCourse(course.getCourseID(), course.getMediaType());
    }

    /** the course with its lectures, as the course screen asks for it; stored in the database **/
    private List<Lecture> lecturesFromServer(int courseId, String mediaType) throws InterruptedException {
        SingleCourseRequest request = new SingleCourseRequest(EMAIL, PASSWORD, state().getSessionId());
        request.setCourseId(courseId);
        request.setMediaType(mediaType);
        CallbackProbe<Course> answer = new CallbackProbe<>();
        new LectureBusiness(AppDriver.app(), DraraTecApplication.okHttpClient).requestSingleCourse(request, answer);
        // The probe blocks until the callback answers; the request uses the app's shared OkHttp
        // client.
        return answer.await().getItem().getLectures();
    }

    /** the user's progress in a lecture, saved now through another session **/
    private static void watchedElsewhere(int courseId, String mediaType, int lectureId, int seconds, String lastAccess) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("email", EMAIL);
        login.addProperty("password", PASSWORD);
        // Signs in separately to get a session of its own, apart from the app's.
        String session = new Gson().fromJson(AppDriver.serverPost("/api/user/login", login.toString()), JsonObject.class).get("sessionID").getAsString();
        LectureProgressRequest progress = new LectureProgressRequest(EMAIL, PASSWORD, session);
        progress.setCourseId(courseId);
        progress.setMediaType(mediaType);
        progress.setLectureId(lectureId);
        progress.setProgress(seconds);
        progress.setLastAccessDate(lastAccess);
        // The server must accept the progress with status 200.
        assertEquals(200, AppDriver.serverRequest("/api/lecture/progress", new Gson().toJson(progress)).getResponseCode());
    }

    /** the texts of the views with the id in the manage downloads list, top down **/
    private List<String> rows(String idName) {
        List<String> texts = new ArrayList<>();
        ListView list = (ListView) driver.view("manage_downloads_list");
        // The view id is looked up by name at run time.
        int id = AppDriver.app().getResources().getIdentifier(idName, "id", AppDriver.app().getPackageName());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(id);
            // Rows without the view, such as course headers, are skipped.
            if (row != null)
                texts.add(row.getText().toString());
        }
        return texts;
    }

    /** the player's analytics of a lecture played and stopped **/
    private static void played(Lecture lecture) {
        OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, lecture);
        OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, lecture);
    }

    @SuppressWarnings("unchecked")
    private static List<String> cachedAnalytics() throws Exception {
        // The analytics cache is a Java-serialized list of strings in the app's files dir.
        File file = new File(AppDriver.app().getFilesDir(), "CachedAnalytic");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<String>) in.readObject();
        }
    }
}
