/*
 * Robolectric tests of lecture downloads: they tap a row's download button through clickDownload,
 * poll the DownloadManagerService record (keyed by FileUtils.getLectureName) until it reaches
 * STATUS_SUCCESSFUL, then compare the file's folder, decrypted name and bytes with the server's.
 * Helpers read two sides of each download, the app's Download record and the novoda
 * DownloadManager's own row (library), plus the row button's private CircularProgress mode by
 * reflection, notifications through Robolectric shadows and the download badge on My Courses.
 * Settings are changed on the AppStateInfo held by the DraraTecApplication singleton. One test
 * routes media requests through a local throttling proxy by replacing the JVM-wide ProxySelector,
 * and restores it in a finally block.
 */
package com.draratec.TGCviewer.accedoDev;

import static com.draratec.TGCviewer.accedoDev.AppDriver.serverBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.common.Enums;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.models.AppStateInfo;
import com.draratec.TGCviewer.accedoDev.utils.AESHelper;
import com.draratec.TGCviewer.accedoDev.widgets.CircularProgress;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.novoda.downloadmanager.lib.Query;
import com.novoda.downloadmanager.lib.Request;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

/**
 * Lecture downloads from the course screen (job 11) against the backend stand-in, through the
 * download manager stand-in that really downloads; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * A new driver is built for each test.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void aLectureDownloadsIntoStorageAndThenToTheSdCardUnderItsEncodedName() throws Exception {
        CourseActivity screen = driver.openFirstCourse();
        Course course = screen.getCurrentCourse();
        // The adapter's item at a position is the lecture of the row that clickDownload taps at
        // the same position.
        Lecture lecture = screen.getAdapter().getItem(0);
        clickDownload(0);
        Download download = waitForFinished(lecture);

        File file = new File(download.getFileUri());
        // Downloads to internal storage land directly in the files dir's Download/Lectures folder.
        assertEquals(new File(AppDriver.app().getFilesDir(), "Download/Lectures"), file.getParentFile());
        // Stored names are hex of the AES-encrypted lecture name; decodedName reverses that with
        // the app's seed and must give back FileUtils.getLectureName.
        assertEquals(FileUtils.getLectureName(lecture), decodedName(file));
        assertArrayEquals(serverBytes("/files/media/" + lecture.getMediaID()), Files.readAllBytes(file.toPath()));
        // Once the file is on the device, the row's button switches to LOCAL mode.
        assertEquals(Enums.CIRCULAR_PROGRESS.LOCAL, mode(0));
        // The edit-downloads control appears once the course has a downloaded lecture.
        assertTrue(driver.texts().contains(screen.getString(R.string.lectures_edit_downloads)));

        // with SD storage on (download settings), the next one goes to the card
        appState().setUseSDCardStorage(true);
        Lecture second = screen.getAdapter().getItem(1);
        clickDownload(1);
        File onCard = new File(waitForFinished(second).getFileUri());
        // The record itself notes that this file went to the card.
        assertTrue(download(second).getSaveInSDCard());
        assertEquals(new File(DraraTecApplication.getInstance().getSDCardDirectory()), onCard.getParentFile());
        assertEquals(FileUtils.getLectureName(second), decodedName(onCard));
        assertArrayEquals(serverBytes("/files/media/" + second.getMediaID()), Files.readAllBytes(onCard.toPath()));

        driver.click("back_button");
        // Back on My Courses, the card's badge counts both downloads; it is polled because the
        // count arrives asynchronously.
        assertTrue(driver.waitFor(() -> "2".equals(badge(course)), 10000));
    }

    @Test
    public void withCellularDataOffALectureWaitsForWifiAndTheEventReachesMyCourses() throws Exception {
        driver.toMyCourses();
        // The mobile network is set before the course opens, so the screen starts on cellular
        // data.
        AppDriver.network(ConnectivityManager.TYPE_MOBILE);
        CourseActivity screen = driver.clickFirstCard().waitForLectures();
        Course course = screen.getCurrentCourse();

        // cellular data on: a toast tells, and the lecture downloads over mobile data
        Lecture first = screen.getAdapter().getItem(0);
        clickDownload(0);
        // clickDownload has already run the main looper, so the toast can be read at once.
        assertEquals(screen.getString(R.string.lecture_network_download), ShadowToast.getTextOfLatestToast());
        waitForFinished(first);

        // cellular data off: a dialog tells, and the lecture waits for Wi-Fi, with a notification
        appState().setUseCellularData(false);
        Lecture second = screen.getAdapter().getItem(1);
        clickDownload(1);
        assertTrue(driver.texts().contains(screen.getString(R.string.lecture_network_wifi)));
        driver.idle(1500);
        // Status and reason are joined into one string so a failure shows both columns of the
        // manager's row.
        assertEquals(DownloadManager.STATUS_PENDING + "/3", library(download(second), DownloadManager.COLUMN_STATUS) + "/"
                + library(download(second), DownloadManager.COLUMN_REASON));
        // No file exists yet at the manager's local path: the transfer has not started.
        assertFalse(new File(library(download(second), DownloadManager.COLUMN_LOCAL_FILENAME)).exists());
        // The app's own row still shows the download as in progress while the manager holds it
        // back.
        assertEquals(Enums.CIRCULAR_PROGRESS.IN_PROGRESS, mode(1));
        Notification queued = notification(second);
        assertEquals(screen.getString(R.string.download_notification_queued), queued.extras.getString(Notification.EXTRA_TEXT));

        driver.click("back_button");
        assertTrue(driver.waitForActivity(MainActivity.class, 10000));
        // Two idle seconds show that the held download does not finish on its own: the badge stays
        // at 1.
        driver.idle(2000);
        assertEquals("1", badge(course));

        AppDriver.network(ConnectivityManager.TYPE_WIFI);
        // Changing the network type alone sends no event; broadcasting CONNECTIVITY_ACTION lets
        // the manager and the app react to Wi-Fi.
        driver.current().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(driver.waitFor(() -> "2".equals(badge(course)), 10000));
        assertArrayEquals(serverBytes("/files/media/" + second.getMediaID()), Files.readAllBytes(new File(download(second).getFileUri()).toPath()));
        // The queued notification is gone once the lecture has finished.
        assertNull(notification(second));
    }

    @Test
    public void aPausedDownloadKeepsItsBytesResumesToTheEndAndIsRemoved() throws Exception {
        CourseActivity screen = driver.openFirstCourse();
        Lecture lecture = screen.getAdapter().getItem(0);
        // The expected bytes are fetched before the proxy is installed, so this request is not
        // throttled.
        byte[] media = serverBytes("/files/media/" + lecture.getMediaID());
        // The JVM-wide selector is saved so the finally block can put it back.
        ProxySelector network = ProxySelector.getDefault();
        HttpServer slowMedia = slowMedia();
        try {
            clickDownload(0);
            // its progress shows on the row, in the notification and as the cloud
            assertTrue(driver.waitFor(() -> download(lecture).getTotalProgress() > 0, 10000));
            assertEquals(Enums.CIRCULAR_PROGRESS.IN_PROGRESS, mode(0));
            assertTrue(notification(lecture).extras.getString(Notification.EXTRA_TEXT).endsWith(" downloaded"));
            assertTrue(driver.shown("animated_cloud_icon"));

            // A second tap on the running button pauses the download.
            clickDownload(0);
            driver.idle(500);
            assertEquals(Enums.CIRCULAR_PROGRESS.RESUME, mode(0));
            assertEquals(String.valueOf(DownloadManager.STATUS_PAUSED), library(download(lecture), DownloadManager.COLUMN_STATUS));
            File partial = new File(library(download(lecture), DownloadManager.COLUMN_LOCAL_FILENAME));
            // The partial file's length is kept, and after a further idle second it must be
            // unchanged, proving the transfer has really stopped.
            long kept = partial.length();
            assertTrue(kept > 0 && kept < media.length);
            driver.idle(1000);
            assertEquals(kept, partial.length());

            // A third tap resumes; the proxy forwards the Range header, so the download can
            // continue from the bytes kept.
            clickDownload(0);
            waitForFinished(lecture);
        } finally {
            // Restored even on failure, so later tests in the same JVM do not go through the slow
            // proxy.
            ProxySelector.setDefault(network);
            slowMedia.stop(0);
        }
        File file = new File(download(lecture).getFileUri());
        assertArrayEquals(media, Files.readAllBytes(file.toPath()));
        assertFalse(driver.shown("animated_cloud_icon"));

        // removal: the selection mode lists the downloads; a tap selects one
        Download finished = download(lecture);
        driver.click("lectures_edit_downloads");
        // In selection mode the same row button selects the download instead of starting one.
        clickDownload(0);
        driver.click("lectures_remove_selected");
        assertNull(download(lecture));
        assertFalse(file.exists());
        // The manager's row is removed along with the app's record and the file.
        assertNull(library(finished, DownloadManager.COLUMN_STATUS));
        assertFalse(driver.shown("lectures_edit_downloads"));
        assertEquals(Enums.CIRCULAR_PROGRESS.REMOTE, mode(0));
    }

    @Test
    public void aLectureBiggerThanTheFreeSpaceIsRefusedWithTheMessageOfItsStorage() throws Exception {
        CourseActivity screen = driver.openFirstCourse();
        Lecture lecture = screen.getAdapter().getItem(0);
        // larger than any free space: in MB, as the server gives sizes
        lecture.setSize(1e12);
        clickDownload(0);
        assertTrue(driver.texts().contains(screen.getString(R.string.em_no_internal_space)));
        driver.click("ok_button");

        appState().setUseSDCardStorage(true);
        // The same lecture is refused on the card with the card's own message, and no record is
        // created.
        clickDownload(0);
        assertTrue(driver.texts().contains(screen.getString(R.string.em_no_sd_space)));
        assertNull(download(lecture));
        assertEquals(Enums.CIRCULAR_PROGRESS.REMOTE, mode(0));
    }

    /**
     * The sync at start (the splash, the lectures list) settles the records with what the download
     * manager did while the app did not listen: finished, failed, unknown to the app, or gone.
     */
    @Test
    public void theSyncSettlesRecordsWithTheDownloadManager() throws Exception {
        // The service is called directly, with no screen involved.
        DownloadManagerService service = DownloadManagerService.getInstance();
        AppDriver.network(ConnectivityManager.TYPE_WIFI);
        // lectures of the first course of the catalogue: ids are the course id * 100 + number
        Lecture finished = lecture(13201);
        Lecture failed = lecture(13299);
        Lecture gone = lecture(13202);
        DownloadManager manager = service.getDownloadManager();
        service.downloadMedia(finished, "");
        service.downloadMedia(failed, "");
        // Removed from the manager right after it is enqueued, leaving an app record that has no
        // manager row.
        manager.removeDownloads(service.downloadMedia(gone, "").getManagerId());
        // Enqueued straight in the manager, so this download has no app record.
        manager.enqueue(new Request(android.net.Uri.parse(AppDriver.backend().getBaseUrl() + "/files/media/ZV13203"))
                .setDestinationInInternalFilesDir("Download", "Lectures/leftover"));
        // the manager works on; its news stays unread on the main thread until the sync
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until every manager row is successful or failed; Thread.sleep keeps
        // the main looper from running, so the app's listeners never see these events.
        while (!settled(manager) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        File leftover = new File(AppDriver.app().getFilesDir(), "Download/Lectures/leftover");
        assertTrue(leftover.exists());
        // The app's record still says running, which proves the manager's news has not been read
        // yet.
        assertEquals(DownloadManager.STATUS_RUNNING, (int) download(finished).getStatus());

        // The sync reports success when it has settled every record.
        assertTrue(service.syncSystemManagerWithDatabase());

        Download done = download(finished);
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, (int) done.getStatus());
        assertArrayEquals(serverBytes("/files/media/" + finished.getMediaID()), Files.readAllBytes(new File(done.getFileUri()).toPath()));
        assertNull(download(failed));
        assertNull(download(gone));
        // The sync deletes the leftover file and leaves only the finished download's row in the
        // manager.
        assertFalse(leftover.exists());
        try (Cursor rows = manager.query(new Query())) {
            assertEquals(1, rows.getCount());
        }
    }

    // helpers

    private static AppStateInfo appState() {
        return DraraTecApplication.getInstance().getAppStateInfo();
    }

    private static Download download(Lecture lecture) {
        // Records are looked up by the lecture's file name; null when there is none.
        return DownloadManagerService.getInstance().getDownloadById(FileUtils.getLectureName(lecture));
    }

    /** the column of the download's row in the download manager, null without a row **/
    private static String library(Download download, String column) {
        // Filtering by the record's manager id gives at most one row; the try-with-resources
        // closes the cursor.
        try (Cursor row = DownloadManagerService.getInstance().getDownloadManager().query(new Query().setFilterById(download.getManagerId()))) {
            return row.moveToFirst() ? row.getString(row.getColumnIndex(column)) : null;
        }
    }

    /**
     * True when every row is successful or failed, which includes a manager with no rows at all.
     */
    private static boolean settled(DownloadManager manager) {
        try (Cursor rows = manager.query(new Query())) {
            while (rows.moveToNext()) {
                int status = rows.getInt(rows.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED)
                    return false;
            }
            return true;
        }
    }

    private static Lecture lecture(int lectureId) {
        Lecture lecture = new Lecture();
        lecture.setLectureId(lectureId);
        // Course and number come from the id: 13201 / 100 = 132 and 13201 % 100 = 1.
        lecture.setCourseId(lectureId / 100);
        lecture.setNumber(lectureId % 100);
        lecture.setMediaType("Video");
        lecture.setMediaID("ZV" + lectureId);
        lecture.setTitle("Lecture " + lectureId);
        return lecture;
    }

    private static String decodedName(File file) throws Exception {
        // The file name is a hex string; fromHexString turns it into the encrypted bytes that
        // decrypt reads with the seed.
        return AESHelper.decrypt(appState().getFileNameSeed(), StringUtil.fromHexString(file.getName()));
    }

    private void clickDownload(int position) {
        // idle(0) runs the main-thread tasks the click posted, so their effects can be checked
        // right after.
        driver.row(position).findViewById(R.id.download_button).performClick();
        driver.idle(0);
    }

    private Enums.CIRCULAR_PROGRESS mode(int position) throws Exception {
        // mMode is private to CircularProgress, so it is read by reflection.
        Field mode = CircularProgress.class.getDeclaredField("mMode");
        mode.setAccessible(true);
        return (Enums.CIRCULAR_PROGRESS) mode.get(driver.row(position).findViewById(R.id.download_button));
    }

    private Download waitForFinished(Lecture lecture) {
        // Checks for null first, because the record may not exist yet when polling starts.
        assertTrue(driver.waitFor(() -> download(lecture) != null && download(lecture).getStatus() == DownloadManager.STATUS_SUCCESSFUL, 10000));
        // Further idle time lets the row and badges catch up with the finished record.
        driver.idle(300);
        return download(lecture);
    }

    /** the number of downloads on the course's card in My Courses, null when it shows none **/
    private String badge(Course course) {
        // Only laid-out children are scanned; a card that is off screen ends in the AssertionError
        // below.
        RecyclerView grid = (RecyclerView) driver.view("recycler_view");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            TextView title = card.findViewById(R.id.title_text);
            if (title != null && course.getTitle().equals(title.getText().toString())) {
                TextView count = card.findViewById(R.id.downloaded_lectures_text);
                // A hidden count gives null, the same as a course with no downloads.
                return count.isShown() ? count.getText().toString() : null;
            }
        }
        throw new AssertionError("no card of " + course.getTitle());
    }

    private static Notification notification(Lecture lecture) {
        NotificationManager notifications = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches on the notification title, which is the lecture title; the first match is
        // returned.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (lecture.getTitle().equals(n.extras.getString(Notification.EXTRA_TITLE)))
                return n;
        }
        return null;
    }

    /**
     * Lets the lecture media reach the download manager slowly, 4 KB each 100 ms, as over a slow
     * network: a proxy the media requests go through (the other requests go straight on).
     */
    private static HttpServer slowMedia() throws IOException {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool keeps a paused or sleeping exchange from blocking other requests.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", exchange -> {
            // Proxy requests carry the absolute URI, so it is fetched directly; NO_PROXY keeps
            // this fetch from coming back through the proxy.
            HttpURLConnection source = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Forwarding Range lets a resumed download receive only the rest of the file.
            if (range != null)
                source.setRequestProperty("Range", range);
            // The source's status and length are passed on so the download manager knows the full
            // size.
            exchange.sendResponseHeaders(source.getResponseCode(), source.getContentLengthLong());
            try (InputStream in = source.getInputStream(); OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[4096];
                // Writes one chunk of up to 4096 bytes, flushes, then sleeps 100 ms, about 40 KB a
                // second, until the source has no more bytes.
                for (int n; (n = in.read(chunk)) > 0; Thread.sleep(100)) {
                    out.write(chunk, 0, n);
                    out.flush();
                }
            } catch (IOException | InterruptedException stopped) {
                // the download was paused
            }
            exchange.close();
        });
        proxy.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only paths under /files/media/ go through the proxy; every other request goes
                // direct.
                return Collections.singletonList(uri.getPath().startsWith("/files/media/")
                        ? new Proxy(Proxy.Type.HTTP, proxy.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return proxy;
    }
}
