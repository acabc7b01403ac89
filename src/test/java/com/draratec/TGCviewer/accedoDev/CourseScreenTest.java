/*
 * Robolectric tests that drive the course screen through the AppDriver rule: each test opens a
 * course from My Courses, acts on views found by id name, then checks the shown texts, the
 * selected tabs, the intents that leave the app and the download records. Expected values come
 * from the server's own data through AppDriver.serverCourse and AppDriver.serverBytes, so the
 * assertions follow the seeded catalogue rather than fixed strings. One test points the global
 * ServiceConstants.SERVER_URL at a closed port and restores it in a finally block. Another turns
 * the network off with AppDriver.network(-1) before reopening a course.
 */
package com.draratec.TGCviewer.accedoDev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.activities.PDFViewerActivity;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.fragments.service.CoursePresenterFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;

/**
 * The course screen opened from My Courses (job 9) and its guidebook (job 10), against the
 * backend stand-in with the seeded account.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseScreenTest {

    /**
     * A new driver is built for each test; the tests reach the app only through it.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void courseFromMyCoursesShowsItsLecturesOverviewProfessorsAndSharesTheShortLink() throws Exception {
        CourseActivity screen = driver.openFirstCourse();
        Course course = screen.getCurrentCourse();
        // The expected first lecture comes from the server's copy of the course, not the screen's,
        // so the list on screen is checked against its source.
        Lecture first = AppDriver.serverCourse(course.getCourseID(), course.getMediaType()).getLectures().get(0);

        // the lectures page comes first; the tabs turn the pages
        assertTrue(driver.texts().contains(first.getTitle()));
        driver.click("overview_button").idle(700);
        assertTrue(driver.texts().contains(course.getDescription()));
        driver.click("professor_button").idle(700);
        // getProfessorNames joins the names with ", ", so its first name is enough to prove the
        // professors page is shown.
        assertTrue(driver.texts().contains(course.getProfessorNames().split(", ")[0]));

        // a swipe to the right turns back to the lectures, and their tab lights up
        ViewPager pager = (ViewPager) driver.view("container");
        // A positive drag offset pulls the pager toward the earlier page; 70% of the width carries
        // it past the point where the page turns on release.
        pager.beginFakeDrag();
        pager.fakeDragBy(0.7f * pager.getWidth());
        pager.endFakeDrag();
        driver.idle(700);
        assertTrue(driver.view("lectures_button").isSelected());
        assertFalse(driver.view("professor_button").isSelected());
        assertTrue(driver.texts().contains(first.getTitle()));

        driver.click("share_button");
        // The share intent leaves asynchronously, so the test polls the recorded outside intents
        // for up to 10 s.
        assertTrue(driver.waitFor(() -> !driver.outsideIntents().isEmpty(), 10000));
        // The recorded intent is a chooser; the actual send intent is wrapped in its EXTRA_INTENT.
        Intent shared = driver.outsideIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(course.getTitle()));
        // The link is expected on https even though the server base URL is http, with a /s/ path
        // after it.
        assertTrue(text, text.contains(AppDriver.backend().getBaseUrl().replace("http://", "https://") + "/s/"));

        // made again (another language, a folded screen), the screen keeps its one presenter
        CourseActivity again = (CourseActivity) driver.recreate();
        driver.idle(500);
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CoursePresenterFragment).count());
    }

    @Test
    public void aFailedLoadShowsRetryAndRetryLoadsTheCourse() throws Exception {
        driver.toMyCourses();
        // SERVER_URL is a static read by the whole app, so its value is kept here for the finally
        // block to restore.
        String server = ServiceConstants.SERVER_URL;
        // Port 0 asks for any free port; closing the socket at once leaves a port with nothing
        // listening, so the course request fails with a refused connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            ServiceConstants.SERVER_URL = "http://localhost:" + closed.getLocalPort();
        }
        try {
            driver.clickFirstCard();
            assertTrue(driver.waitFor(() -> driver.shown("retry_button"), 10000));
            assertTrue(driver.texts().contains(driver.current().getString(R.string.data_network_error)));
        } finally {
            // Restored before retry is tapped, so the retry reaches the working server.
            ServiceConstants.SERVER_URL = server;
        }
        driver.click("retry_button");
        Course course = driver.waitForLectures().getCurrentCourse();
        assertTrue(driver.texts().contains(AppDriver.serverCourse(course.getCourseID(), course.getMediaType()).getLectures().get(0).getTitle()));
    }

    @Test
    public void theSameCourseOpensOfflineFromTheDatabase() throws Exception {
        Course course = driver.openFirstCourse().getCurrentCourse();
        Lecture first = AppDriver.serverCourse(course.getCourseID(), course.getMediaType()).getLectures().get(0);
        driver.click("back_button");
        assertTrue(driver.waitForActivity(MainActivity.class, 10000));

        // From here on the app sees no network.
        AppDriver.network(-1);
        // as My Courses and its resume layer open a course: without lectures and professors
        course.setLectures(null);
        course.setProfessorsList(null);
        driver.openCourse(course);

        assertTrue(driver.texts().contains(first.getTitle()));
        RecyclerView lectures = (RecyclerView) driver.view("lectures_recycler_view");
        // Offline, lecture rows are drawn at alpha 0.4; 0.01 is the float tolerance.
        assertEquals(0.4f, lectures.getChildAt(0).getAlpha(), 0.01f);
        driver.click("professor_button").idle(300);
        assertTrue(driver.texts().contains(course.getProfessorNames().split(", ")[0]));
    }

    @Test
    public void theGuidebookDownloadsIntoStorageOpensInTheViewerAndOpensAtOnceAfterwards() throws Exception {
        Course course = driver.openFirstCourse().getCurrentCourse();
        driver.click("overview_button").idle(300);
        driver.click("guide_book_button");
        // the stand-in server's guidebook has one page; the viewer stays in front with it
        assertTrue(driver.describe(), driver.waitFor(() -> driver.current() instanceof PDFViewerActivity && driver.texts().contains("1 page"), 10000));
        driver.idle(500);
        assertTrue(driver.describe(), driver.current() instanceof PDFViewerActivity && driver.texts().contains(course.getTitle()));

        // The viewer receives the course as JSON in the "courseJson" extra; parsing it back and
        // comparing ids proves the right course was passed.
        assertEquals(course.getCourseID(), Course.jsonToItem(driver.current().getIntent().getStringExtra("courseJson")).getCourseID());
        // Guidebook records are keyed by FileUtils.getGuidebookName(course), so this finds the
        // record the click created.
        Download pdf = DownloadManagerService.getInstance().getDownloadById(FileUtils.getGuidebookName(course));
        assertEquals(8, (int) pdf.getStatus());
        File file = new File(pdf.getFileUri());
        // Guidebooks are stored under the app's files dir in Download/GuideBook.
        assertTrue(file.getPath().startsWith(new File(AppDriver.app().getFilesDir(), "Download/GuideBook").getPath()));
        // Byte-for-byte equality with the server's file proves the download was neither cut short
        // nor altered.
        assertArrayEquals(AppDriver.serverBytes("/files/guidebook/" + course.getCourseID()), Files.readAllBytes(file.toPath()));

        // downloaded: the viewer opens on the click itself, without a new download
        driver.back();
        assertTrue(driver.describe(), driver.waitForActivity(CourseActivity.class, 10000));
        driver.click("guide_book_button");
        assertTrue(driver.describe(), driver.current() instanceof PDFViewerActivity && driver.texts().contains("1 page"));
        // An unchanged manager id proves the second click enqueued no new download.
        assertEquals(pdf.getManagerId(), DownloadManagerService.getInstance().getDownloadById(FileUtils.getGuidebookName(course)).getManagerId());
    }
}
