/*
 * Robolectric tests that drive the app through AppDriver and PlayerTest's helpers and check
 * analytics by reading what was logged. Adobe hits are read from the "ADBMobile" log lines, which
 * exist only because setUp turns on the library's debug logging. Custom hits are read from
 * messages under the "OT" tag that start with "http", and hits held offline are read from the
 * "CachedAnalytic" file. Every field check wraps fields in "&" so a short field name cannot match
 * inside a longer one.
 */
package com.draratec.TGCviewer.accedoDev;

import static com.draratec.TGCviewer.accedoDev.PlayerTest.clock;
import static com.draratec.TGCviewer.accedoDev.PlayerTest.download;
import static com.draratec.TGCviewer.accedoDev.PlayerTest.play;
import static com.draratec.TGCviewer.accedoDev.PlayerTest.playerView;
import static com.draratec.TGCviewer.accedoDev.PlayerTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.mobile.Config;
import com.bitmovin.player.BitmovinPlayer;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import draratec.com.framework.models.database.Lecture;

/**
 * Analytics from the start (job 17): reports reach the Adobe library (the real one; its debug log
 * tells each hit it queues), custom media hits are built with their query, cached offline and sent
 * again online; then the milestone rule. The collection server is outside, not rebuilt.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppDriver.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // adobeHits reads only the library's debug log, so without this every waitForAdobeHit
        // would time out.
        Config.setDebugLogging(true);
    }

    @Test
    public void screensAndDownloadEventsReachAdobeWithTheirContextData() {
        CourseActivity screen = driver.openCourse(108, "Video");
        // The user token each hit must carry, taken from the app state's web user id.
        String user = "usertoken=" + DraraTecApplication.getInstance().getAppStateInfo().getWebUserID();
        // All listed fields must appear in one single hit; spaces inside values are URL-encoded as
        // %20.
        assertTrue(waitForAdobeHit("pageName=Course%20Lectures", user, "connected=1", "sforward=30", "sback=10", "pbspeed=1.0"));

        Lecture lecture = screen.getAdapter().getItem(0);
        download(driver, 0);
        // The lecture's media id and duration come from row 0 of the adapter, and course 108 is
        // expected to be reported as "V108".
        assertTrue(waitForAdobeHit("action=Start%20Lecture%20Download", user, "connected=1", "lectureID=" + lecture.getMediaID(),
                "courseID=V108", "mediaLength=" + lecture.getDuration(), "posInMedia=0"));

        driver.back();
        assertTrue(driver.waitForActivity(MainActivity.class, 10000));
        // Each click is followed by an idle so the next screen is showing before the next click.
        driver.click("settings_button").idle(500).click("settings_manage_downloads").idle(500).click("manage_pause_all");
        assertTrue(waitForAdobeHit("action=Pause%20All%20Downloads", user, "connected=1", "sforward=30"));
    }

    @Test
    public void mediaHitsAreCachedWhileOfflineAndSentAgainOnceOnline() throws Exception {
        CourseActivity screen = driver.openCourse(112, "Video");
        Lecture lecture = screen.getAdapter().getItem(0);
        download(driver, 0);
        play(driver, 0);
        // The first custom hit posted is the play hit. Each field must sit between "?" or "&" and
        // "&", so "c30=1" does not match "c30=10".
        String play = posted().get(0);
        for (String field : new String[]{"events=event4,event23", "v34=" + lecture.getMediaID(), "c9=" + lecture.getMediaID(), "c26=112",
                "v44=video", "c16=" + lecture.getTitle().replace(" ", "%20").replace("?", "%3F"), "c30=1", "c35=25",
                "v29=" + DraraTecApplication.getInstance().getAppStateInfo().getWebUserID()})
            assertTrue(play, (play + "&").contains("?" + field + "&") || (play + "&").contains("&" + field + "&"));

        // With the app offline, the clock moves 12 s and two taps pause and then resume, giving
        // two cached hits: a pause hit with event22 and c30=0, then a play hit with
        // event4,event23.
        setOnline(driver, false);
        clock(12);
        playerView(driver, "play_pause_button").performClick();
        driver.idle(300);
        playerView(driver, "play_pause_button").performClick();
        driver.idle(300);
        List<String> offline = cached();
        assertEquals(2, offline.size());
        assertTrue(offline.get(0).contains("events=event22=1") && offline.get(0).contains("c30=0&"));
        assertTrue(offline.get(1).contains("events=event4,event23"));

        int before = posted().size();
        setOnline(driver, true);
        // Going online empties the cache and posts the held hits in their original order; each
        // posted URL is cut after its "?" to compare it with the cached query.
        assertEquals(0, cached().size());
        List<String> sent = posted().subList(before, posted().size());
        assertEquals(offline, sent.stream().map(url -> url.substring(url.indexOf('?') + 1)).collect(Collectors.toList()));

        // offline again: only the new hit waits
        setOnline(driver, false);
        // After the resend only the new pause hit waits, so the cache holds exactly one entry.
        playerView(driver, "play_pause_button").performClick();
        driver.idle(300);
        assertEquals(1, cached().size());
        assertTrue(cached().get(0).contains("events=event22="));
    }

    @Test
    public void milestonesAreSentOnceAsThePlayedShareOfTheLecturePassesThem() {
        CourseActivity screen = driver.openCourse(110, "Video");
        Lecture lecture = screen.getAdapter().getItem(0);
        // 25 % of this lecture is reached after 488 s, 50 % after 976 s; the player ends at 1100 s
        assertEquals(1953, lecture.getDuration());
        // The player ends at 1100 s while the lecture's duration is 1953 s, so milestones follow
        // the lecture's duration: 25 % is 488.25 s, 50 % is 976.5 s and 75 % is 1464.75 s, which
        // is never reached.
        BitmovinPlayer.defaultDuration = 1100;
        play(driver, 0);

        // At 485 s no hit carries event24; 5 s more reaches 490 s, past 488 s, so exactly one
        // event23,event24 hit is sent.
        clock(485 - PlayerTest.position(driver));
        assertEquals(0, countPosted(",event24&"));
        clock(5);
        assertEquals(1, countPosted(",event23,event24&"));

        // a skip is reported, and the count goes on from where it lands
        playerView(driver, "skip_ahead_button").performClick();
        assertTrue(waitForAdobeHit("action=Skip%20Forward", "eventType=Skip%20Forward", "lectureID=" + lecture.getMediaID()));
        clock(1);
        // Running to 1090 s passes 976.5 s, so one event25 hit is sent and event24 is not
        // repeated; neither the 75 % hit nor the completion event8 has happened yet.
        clock(1090 - PlayerTest.position(driver));
        assertEquals(1, countPosted(",event23,event24&"));
        assertEquals(1, countPosted(",event23,event25&"));
        assertEquals(0, countPosted(",event26&"));
        assertEquals(0, countPosted(",event8&"));
        // 15 s more goes past the player's 1100 s end and gives one completion hit, and the
        // completion report carries the lecture's 1953, not the player's 1100.
        clock(15);
        assertEquals(1, countPosted(",event23,event8&"));
        assertTrue(waitForAdobeHit("action=Lecture%20Complete%20Checked", "lectureID=" + lecture.getMediaID(), "mediaLength=1953"));
    }

    /** the hits the Adobe library queued, as its debug log tells them **/
    private static List<String> adobeHits() {
        // Keeps the text after the first "(" of each queued-request line and appends "&", so the
        // hit's last field matches "&field&" too.
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile"))
            if (item.msg.contains("Analytics - Request Queued ("))
                hits.add(item.msg.substring(item.msg.indexOf('(') + 1) + "&");
        return hits;
    }

    private boolean waitForAdobeHit(String... fields) {
        // Hands the check and a 10000 timeout to driver.waitFor; one hit must hold every field.
        return driver.waitFor(() -> adobeHits().stream().anyMatch(hit -> {
            for (String field : fields)
                if (!hit.contains("&" + field + "&"))
                    return false;
            return true;
        }), 10000);
    }

    /** the custom hits OmnitureTracking posted to the collection server, with their query **/
    static List<String> posted() {
        // Only "OT" messages starting with "http" count as posted hits; other log lines under the
        // tag are skipped.
        return ShadowLog.getLogsForTag("OT").stream().map(item -> item.msg).filter(msg -> msg.startsWith("http")).collect(Collectors.toList());
    }

    private static long countPosted(String part) {
        // Appending "&" lets a part ending in "&" match the last field; ",event24&" also counts
        // hits that carry ",event23,event24".
        return posted().stream().filter(url -> (url + "&").contains(part)).count();
    }

    /** the query strings kept in the cache file **/
    @SuppressWarnings("unchecked")
    private static List<String> cached() throws Exception {
        // A missing cache file means no hit is held, so an empty list is returned.
        try (ObjectInputStream in = new ObjectInputStream(AppDriver.app().openFileInput("CachedAnalytic"))) {
            return (List<String>) in.readObject();
        } catch (FileNotFoundException e) {
            return new ArrayList<>();
        }
    }
}
