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
import com.draratec.TGCviewer.accedoDev.activities.TutorialActivity;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.request.SingleCourseRequest;
import draratec.com.framework.utils.FileUtils;

/**
 * The course screen opened from My Courses (job 9) and its guidebook (job 10), against the
 * backend stand-in with the seeded account.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseScreenTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        freshDownloadService();
    }

    @Test
    public void courseFromMyCoursesShowsItsLecturesOverviewProfessorsAndSharesTheShortLink() throws Exception {
        CourseActivity screen = openFirstCourse(driver);
        Course course = screen.getCurrentCourse();
        Lecture first = serverCourse(course).getLectures().get(0);

        // the lectures page comes first; the tabs turn the pages
        assertTrue(driver.texts().contains(first.getTitle()));
        driver.click("overview_button").idle(700);
        assertTrue(driver.texts().contains(course.getDescription()));
        driver.click("professor_button").idle(700);
        assertTrue(driver.texts().contains(course.getProfessorNames().split(", ")[0]));

        // a swipe to the right turns back to the lectures, and their tab lights up
        ViewPager pager = (ViewPager) driver.view("container");
        pager.beginFakeDrag();
        pager.fakeDragBy(0.7f * pager.getWidth());
        pager.endFakeDrag();
        driver.idle(700);
        assertTrue(driver.view("lectures_button").isSelected());
        assertFalse(driver.view("professor_button").isSelected());
        assertTrue(driver.texts().contains(first.getTitle()));

        driver.click("share_button");
        assertTrue(driver.waitFor(() -> !driver.outsideIntents().isEmpty(), 5000));
        Intent shared = driver.outsideIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(course.getTitle()));
        assertTrue(text, text.contains(AppDriver.backend().getBaseUrl().replace("http://", "https://") + "/s/"));
    }

    @Test
    public void aFailedLoadShowsRetryAndRetryLoadsTheCourse() throws Exception {
        signIn(driver);
        String server = ServiceConstants.SERVER_URL;
        try (ServerSocket closed = new ServerSocket(0)) {
            ServiceConstants.SERVER_URL = "http://localhost:" + closed.getLocalPort();
        }
        try {
            clickFirstCard(driver);
            assertTrue(driver.waitFor(() -> shown(driver, "retry_button"), 10000));
            assertTrue(driver.texts().contains(driver.current().getString(R.string.data_network_error)));
        } finally {
            ServiceConstants.SERVER_URL = server;
        }
        driver.click("retry_button");
        CourseActivity screen = waitForLectures(driver);
        assertTrue(driver.texts().contains(serverCourse(screen.getCurrentCourse()).getLectures().get(0).getTitle()));
    }

    @Test
    public void theSameCourseOpensOfflineFromTheDatabase() throws Exception {
        Course course = openFirstCourse(driver).getCurrentCourse();
        Lecture first = serverCourse(course).getLectures().get(0);
        driver.click("back_button");
        assertTrue(driver.waitForActivity(MainActivity.class, 5000));

        AppDriver.network(-1);
        // as My Courses and its resume layer open a course: without lectures and professors
        course.setLectures(null);
        course.setProfessorsList(null);
        driver.current().startActivityForResult(new Intent(driver.current(), CourseActivity.class)
                .putExtra(CourseActivity.CURRENT_COURSE_KEY, new Gson().toJson(course)), 1);
        waitForLectures(driver);

        assertTrue(driver.texts().contains(first.getTitle()));
        RecyclerView lectures = (RecyclerView) driver.view("lectures_recycler_view");
        assertEquals(0.4f, lectures.getChildAt(0).getAlpha(), 0.01f);
        driver.click("professor_button").idle(300);
        assertTrue(driver.texts().contains(course.getProfessorNames().split(", ")[0]));
    }

    @Test
    public void theGuidebookDownloadsIntoStorageOpensInTheViewerAndOpensAtOnceAfterwards() throws Exception {
        Course course = openFirstCourse(driver).getCurrentCourse();
        driver.click("overview_button").idle(300);
        driver.click("guide_book_button");
        assertTrue(driver.waitFor(() -> viewersStarted(driver) == 1, 10000));

        Intent viewer = driver.startedActivities().get(driver.startedActivities().size() - 1);
        assertEquals(course.getCourseID(), Course.jsonToItem(viewer.getStringExtra("courseJson")).getCourseID());
        Download pdf = DownloadManagerService.getInstance().getDownloadById(FileUtils.getGuidebookName(course));
        assertEquals(8, (int) pdf.getStatus());
        File file = new File(pdf.getFileUri());
        assertTrue(file.getPath().startsWith(new File(AppDriver.app().getFilesDir(), "Download/GuideBook").getPath()));
        assertArrayEquals(serverBytes("/files/guidebook/" + course.getCourseID()), Files.readAllBytes(file.toPath()));

        // downloaded: the viewer opens on the click itself, without a new download
        driver.click("guide_book_button");
        assertEquals(2, viewersStarted(driver));
        assertEquals(pdf.getManagerId(), DownloadManagerService.getInstance().getDownloadById(FileUtils.getGuidebookName(course)).getManagerId());
    }

    private static long viewersStarted(AppDriver driver) {
        return driver.startedActivities().stream()
                .filter(i -> i.getComponent().getClassName().equals(PDFViewerActivity.class.getName())).count();
    }

    // helpers shared with DownloadsTest

    /**
     * DownloadManagerService is one per process, but each test has an application of its own: the
     * service of an earlier test would still work for that test's application and storage, so it
     * is made again for this one.
     */
    static void freshDownloadService() throws Exception {
        AppDriver.backend();
        Field instance = DownloadManagerService.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DownloadManagerService.init(AppDriver.app());
    }

    static boolean shown(AppDriver driver, String idName) {
        try {
            driver.view(idName);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** signs in with the seeded account and closes the tutorial: My Courses is in front **/
    static void signIn(AppDriver driver) {
        driver.start();
        assertTrue(driver.waitFor(() -> shown(driver, "edit_login_email"), 10000));
        driver.type("edit_login_email", "student@example.com").type("edit_login_password", "learn123").click("login_button");
        assertTrue(driver.waitForActivity(TutorialActivity.class, 10000));
        driver.click("back_button");
        assertTrue(driver.waitFor(() -> driver.current() instanceof MainActivity
                && shown(driver, "recycler_view") && ((RecyclerView) driver.view("recycler_view")).getChildCount() > 0, 10000));
    }

    /** a click on the first card of My Courses **/
    static void clickFirstCard(AppDriver driver) {
        ((RecyclerView) driver.view("recycler_view")).getChildAt(0).performClick();
        driver.idle(0);
    }

    static CourseActivity waitForLectures(AppDriver driver) {
        assertTrue(driver.waitFor(() -> driver.current() instanceof CourseActivity && !shown(driver, "loading_view")
                && ((CourseActivity) driver.current()).getAdapter().getItemCount() > 0, 10000));
        driver.idle(300);
        return (CourseActivity) driver.current();
    }

    static CourseActivity openFirstCourse(AppDriver driver) {
        signIn(driver);
        clickFirstCard(driver);
        return waitForLectures(driver);
    }

    /** the course with its lectures as the server gives it to the signed-in user (not stored, unlike LectureBusiness does) **/
    static Course serverCourse(Course course) throws Exception {
        SingleCourseRequest request = new SingleCourseRequest("", "", DraraTecApplication.getInstance().getAppStateInfo().getSessionId());
        request.setCourseId(course.getCourseID());
        request.setMediaType(course.getMediaType());
        HttpURLConnection post = (HttpURLConnection) new URL(AppDriver.backend().getBaseUrl() + "/api/course").openConnection(Proxy.NO_PROXY);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            return Course.jsonToItem(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static byte[] serverBytes(String path) throws Exception {
        try (InputStream in = new URL(AppDriver.backend().getBaseUrl() + path).openConnection(Proxy.NO_PROXY).getInputStream()) {
            return in.readAllBytes();
        }
    }
}
