/*
 * Sends app analytics: screen and action calls go through the Adobe Mobile SDK, while lecture
 * playback reports go out as hand-built HTTP requests. A single shared instance holds per-lecture
 * playback state: the milestone positions, the index of the next milestone, a repeating one-minute
 * ping timer and the progress value last reported as time played. A PLAY media event must come
 * first, because it builds the milestones and starts the timer. After that, trackMediaProgress
 * sends each milestone as progress crosses it, and each timer expiry reports the seconds played
 * since the previous report. While offline, request query strings are serialized to a private
 * file, and sendCachedAnalytics replays them later.
 */
package com.draratec.TGCviewer.accedoDev.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Media;
import com.raizlabs.android.dbflow.StringUtils;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.preferences.PlaybackPreferences;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.Tools;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import draratec.com.framework.constants.StreamType;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.StringUtil;

public class OmnitureTracking {
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static OmnitureTracking instance;

    /**
     * Title of the lecture last passed to trackMediaEvent, used as the media name for
     * Media.complete and Media.close. It is cleared after either call, so a CLOSE that follows a
     * COMPLETE makes no second Media call.
     */
    private String currentMediaName;

    /**
     * Repeats every 60 seconds while playback runs, because onFinish restarts the same timer.
     */
    private CountDownTimer pingTimer;

    /**
     * Progress value at the last time-played report. It stays null until startPingTimer first
     * runs, and getTimePlayed returns 0 while it is null.
     */
    private Integer lastTimePlayedSentPosition;

    /**
     * Indexed by the skip-ahead and skip-back preference values. An index equal to the array
     * length (5) selects the user's custom value instead.
     */
    private String[] times = {"10", "15", "20", "30", "60"};
    /**
     * Indexed by the playback-rate preference. An index equal to the length (6) selects the custom
     * rate.
     */
    private String[] rates = {"0.5", "0.75", "1.0", "1.25", "1.5", "2.0"};

    /**
     * Lecture positions at 25, 50, 75 and 95 percent of the duration. The list stays null until
     * initializeLecture runs, and trackMediaProgress does nothing while it is null.
     */
    private ArrayList<Float> milestones = null;

    /**
     * Query strings waiting to be sent while offline. The whole list is rewritten to the cache
     * file on each addition.
     */
    private List<String> analyticCache = new ArrayList<String>();

    private CacheAnalytics cacheAnalytics = new CacheAnalytics();

    /**
     * getURLString appends a slash and a random number to this value, and POSTAnalytics changes
     * the scheme to https before sending.
     */
    private String baseTrackingURLString = "http://tracking.example/b/ss/REPORT_SUITE_ID/1/G.4--NS";

    /**
     * Index into milestones of the next milestone to send. Once it passes the last index, no more
     * milestones are sent until the next PLAY rebuilds the list.
     */
    private int nextMilestoneIndexToSend = 0;

    // Each milestone value is a percent of the total duration of a lecture
    private int segmentValues[] = {25, 50, 75, 95};

    // Appropriate Adobe milestones events for milestone segmentValues
    private String[] milestoneEvents = {"event24", "event25", "event26", "event27"};

    /**
     * Skip events clear this flag so that jumping past a milestone does not report it; only PLAY
     * sets it again.
     */
    private boolean mediaProgressTrackingEnabled = true;

    public static OmnitureTracking getInstance(){
        if (instance == null)
            instance = new OmnitureTracking();

        return instance;
    }

    /**
     * Merges the shared base parameters with the caller's extras and sends them as an SDK action.
     */
    public void trackEvent(OmnitureEvent event, HashMap<String, Object> extraParams) {

        HashMap<String, Object> params = getBaseParamsForAnyRequestWithParams(extraParams);
        Analytics.trackAction(event.tagName, params);
    }

    /**
     * Same as trackEvent but sent as an SDK state for a screen.
     */
    public void trackScreen(OmnitureScreen screen, HashMap<String, Object> extraParams) {

        HashMap<String, Object> params = getBaseParamsForAnyRequestWithParams(extraParams);
        Analytics.trackState(screen.tagName, params);
    }

    // milestones hold the position in seconds at each segment percent of the duration
    private int getCurrentMilestoneSegmentIndex(Lecture lecture) {
        // Returns the first segment whose position is at or beyond the current progress, or the
        // last one when progress is past them all. For example, with a duration of 1000 the
        // milestones are 250, 500, 750 and 950: progress 300 gives 1 and progress 980 gives 3.
        // milestones must already be built.
        int segmentIndex;

        int currentProgress = lecture.getProgress();

        for (segmentIndex = 0; segmentIndex < milestones.size(); segmentIndex++) {
            // The cast truncates the float position, so 237.5 compares as 237.
            if (currentProgress <= (int) milestones.get(segmentIndex).floatValue()) {
                return segmentIndex;
            }
        }

        return milestones.size()-1;
    }


    /**
     * Cancels any running timer first so that only one ping loop exists at a time.
     */
    private void startPingTimer(final Lecture lecture) {
        if (pingTimer != null) {
            pingTimer.cancel();
        }
        pingTimer = null;

        // The one-second tick does nothing. Only expiry matters: it sends a ping and restarts the
        // timer, looping until the timer is cancelled.
        pingTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                pingTimerPopped(lecture);
                pingTimer.start();
            }
        }.start();

        // Sets the baseline that the first ping or stop event measures time played against.
        lastTimePlayedSentPosition = lecture.getProgress();
    }


    /**
     * The timer is cancelled but the reference is kept, so trackMediaProgress can restart it with
     * start().
     */
    private void stopPingTimer() {
        if (pingTimer != null)
            pingTimer.cancel();
    }


    /**
     * Called on each 60-second expiry of the ping timer.
     */
    private void pingTimerPopped(Lecture lecture) {
        // send event22 ping
        sendPing(lecture);
    }


    /**
     * Rebuilds the milestones from the duration. Dividing by 100.0 keeps the math in floating
     * point, so a duration of 600 gives 150, 300, 450 and 570.
     */
    public void initializeLecture(Lecture lecture) {
        milestones = new ArrayList<Float>();

        int totalDurationInSeconds = lecture.getDuration();

        for (int i = 0; i < segmentValues.length; i++) {
            milestones.add(i, (float) totalDurationInSeconds * (float) (segmentValues[i] / 100.0));
        }

        // Starts from the segment the resume position falls in. Resuming at 400 of 600 gives index
        // 2, so the 25 and 50 percent milestones are not sent again.
        nextMilestoneIndexToSend = getCurrentMilestoneSegmentIndex(lecture);
    }

    public void trackMediaEvent(OmnitureEvents.MediaEvent event, Lecture lecture) {
        // no lecture to set state for, bail out
        if (lecture == null && event != OmnitureEvents.MediaEvent.MEDIA_EVENT_CLOSE) {
            return;
        }

        if (lecture != null) {
            currentMediaName = lecture.getTitle();
        }

        switch (event) {
            case MEDIA_EVENT_PLAY:
                // initializeLecture must run before sendPlayEvent, because addStandardParameters
                // reads milestones to pick the current segment. startPingTimer then sets the
                // time-played baseline.
                initializeLecture(lecture);
                sendPlayEvent(lecture);

                startPingTimer(lecture);
                mediaProgressTrackingEnabled = true;
                break;
            case MEDIA_EVENT_STOP:
                // The timer is cancelled first so no ping fires after the stop. The stop event
                // reports the time played since the last report.
                stopPingTimer();
                sendStopEvent(lecture);
                break;
            case MEDIA_EVENT_SKIP_FORWARD: {
                // Disables milestone tracking until the next PLAY.
                mediaProgressTrackingEnabled = false;
                // Builds base parameters, adds the lecture fields, then records the skip tag in
                // the eventType parameter as well.
                HashMap<String, Object> extraParams = getBaseParamsForAnyRequestWithParams(null);
                extraParams = getBaseParamsForMediaWithParams(extraParams, lecture);
                extraParams.put("eventType", OmnitureEvents.SKIP_FORWARD_EVENT.tagName);
                Analytics.trackAction(
                        OmnitureEvents.SKIP_FORWARD_EVENT.tagName,
                        extraParams);
                break;
            }

            case MEDIA_EVENT_SKIP_BACK: {
                mediaProgressTrackingEnabled = false;
                HashMap<String, Object> extraParams = getBaseParamsForAnyRequestWithParams(null);
                extraParams = getBaseParamsForMediaWithParams(extraParams, lecture);
                extraParams.put("eventType", OmnitureEvents.SKIP_BACK_EVENT.tagName);
                Analytics.trackAction(
                        OmnitureEvents.SKIP_BACK_EVENT.tagName,
                        extraParams);
                break;
            }

            case MEDIA_EVENT_COMPLETE:
                stopPingTimer();
                // Ends the SDK media session at the current progress, then sendMilestone(-1) posts
                // the completion event8 with the final time played.
                Media.complete(currentMediaName, lecture.getProgress());
                currentMediaName = null;
                sendMilestone(-1, lecture);
                break;
            case MEDIA_EVENT_CLOSE:
                stopPingTimer();
                // Closes only when a media name is still held, so a lecture already completed is
                // not closed again.
                if (StringUtils.isNotNullOrEmpty(currentMediaName)) {
                    Media.close(currentMediaName);
                    currentMediaName = null;
                }
                break;

            case MEDIA_EVENT_PREV:
            {
                HashMap<String, Object> extraParams = getBaseParamsForAnyRequestWithParams(null);
                extraParams = getBaseParamsForMediaWithParams(extraParams, lecture);
                // Previous and next actions are sent without the media type field.
                extraParams.remove("a.mediaType");
                Analytics.trackAction(OmnitureEvents.PREV_EVENT.tagName, extraParams);
                break;
            }

            case MEDIA_EVENT_NEXT:
            {
                HashMap<String, Object> extraParams = getBaseParamsForAnyRequestWithParams(null);
                extraParams = getBaseParamsForMediaWithParams(extraParams, lecture);
                extraParams.remove("a.mediaType");
                Analytics.trackAction(OmnitureEvents.NEXT_EVENT.tagName, extraParams);
                break;
            }

            default:
                break;
        }
    }

    /**
     * The first switch adds lecture fields for the five lecture-specific events and drops the
     * event when the lecture is null. The second switch picks the tag and removes fields that do
     * not apply: a start drops the size, and pause or resume drop the position and length.
     * List-wide events such as pause-all carry only the base parameters.
     */
    public void trackDownloadEvent(OmnitureEvents.DownloadEvent event, HashMap<String, Object> extraParams, Lecture lecture) {

        HashMap<String, Object> params = getBaseParamsForAnyRequestWithParams(extraParams);

        switch (event) {
            case START_LECTURE_DOWNLOAD:
            case DELETE_DOWNLOADED_LECTURE:
            case PAUSE_DOWNLOADED_LECTURE:
            case RESUME_DOWNLOADED_LECTURE:
            case DOWNLOAD_LECTURE_COMPLETE:
                if (lecture == null) {
                    return;
                }

                params = getBaseParamsForDownloadsWithParams(params, lecture);
                break;
            default:
               break;
        }

        String eventTag = "";

        switch (event) {
            case START_LECTURE_DOWNLOAD:
                eventTag = OmnitureEvents.START_LECTURE_DOWNLOAD_EVENT.tagName;
                params.remove("mediaSize");
                break;
            case DELETE_DOWNLOADED_LECTURE:
                eventTag = OmnitureEvents.DELETE_DOWNLOADED_LECTURE_EVENT.tagName;
                break;
            case PAUSE_DOWNLOADED_LECTURE:
                eventTag = OmnitureEvents.PAUSE_DOWNLOADED_LECTURE_EVENT.tagName;
                params.remove("posInMedia");
                params.remove("mediaLength");
                break;
            case RESUME_DOWNLOADED_LECTURE:
                eventTag = OmnitureEvents.RESUME_DOWNLOADED_LECTURE_EVENT.tagName;
                params.remove("posInMedia");
                params.remove("mediaLength");
                break;
            case DOWNLOAD_LECTURE_COMPLETE:
                eventTag = OmnitureEvents.DOWNLOAD_LECTURE_COMPLETE_EVENT.tagName;
                break;
            case REMOVE_SELECTED_DOWNLOADS:
                eventTag = OmnitureEvents.REMOVE_SELECTED_DOWNLOADS_EVENT.tagName;
                break;
            case PAUSE_ALL_DOWNLOADS:
                eventTag = OmnitureEvents.PAUSE_ALL_DOWNLOADS_EVENT.tagName;
                break;
            case RESUME_ALL_DOWNLOADS:
                eventTag = OmnitureEvents.RESUME_ALL_DOWNLOADS_EVENT.tagName;
                break;
            case DEVICE_OUT_OF_SPACE:
                eventTag = OmnitureEvents.DEVICE_OUT_OF_SPACE_EVENT.tagName;
                break;
        }

        Analytics.trackAction(eventTag, params);
    }

    /**
     * Sends a completion action with the base parameters plus the lecture's identity, position and
     * length.
     */
    public void trackLectureCompleteEvent(OmnitureEvent event, HashMap<String, Object> extraParams, Lecture lecture) {

        HashMap<String, Object> params = getBaseParamsForAnyRequestWithParams(extraParams);
        params = getBaseParamsForLectureCompleteWithParams(params, lecture);
        Analytics.trackAction(event.tagName, params);
    }

    /**
     * Meant to be called repeatedly as progress changes. Each call sends at most one milestone: if
     * progress jumps from 100 to 460 with milestones 150, 300 and 450, one call sends the 25
     * percent milestone and later calls send the rest in order.
     */
    public void trackMediaProgress(Lecture lecture) {

        if (milestones == null)
            return;

        if (mediaProgressTrackingEnabled == false)
            return;

        // track for milestone 25, 50, 75, 95
        if (nextMilestoneIndexToSend <= milestones.size()-1) {
            // time to send a milestone
            float nextMilestone = milestones.get(nextMilestoneIndexToSend);

            // The cast truncates, matching the comparison in getCurrentMilestoneSegmentIndex.
            if (lecture.getProgress() >= (int) nextMilestone) {
                // Pausing the timer around the milestone makes the next ping come a full minute
                // after the milestone, which already carries the time played.
                if (pingTimer != null) {
                    pingTimer.cancel();
                }

                // send milestone
                sendMilestone(nextMilestoneIndexToSend, lecture);

                nextMilestoneIndexToSend++;

                // restart pingTimer
                if (pingTimer != null) {
                    pingTimer.start();
                } else {
                    // When no timer exists yet, this creates one with the same ping-and-restart
                    // loop as startPingTimer.
                    pingTimer = new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            pingTimerPopped(lecture);
                            pingTimer.start();
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Copies the extras into a new map, so the caller's map is not modified. It then adds a 1 or 0
     * connection flag, the user token when one is set, and the skip and rate preferences.
     */
    public HashMap<String, Object> getBaseParamsForAnyRequestWithParams(HashMap<String, Object> extraParams) {

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (extraParams != null) {
            params.putAll(extraParams);
        }

        boolean isConnected = NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance());
        params.put("connected", isConnected ? 1 : 0);

        if (!StringUtil.stringIsNullOrEmpty(DraraTecApplication.getInstance().getAppStateInfo().getWebUserID())) {
            params.put("usertoken", DraraTecApplication.getInstance().getAppStateInfo().getWebUserID());
        }

        PlaybackPreferences playbackPreferences = PlaybackPreferences.newInstance(DraraTecApplication.getInstance()
                .getApplicationContext());

        // For example, a skip-ahead preference of 2 gives "20", while 5 (the array length) sends
        // the custom skip-ahead time.
        if (playbackPreferences.getSkipAheadTime() == times.length) {
            params.put("sforward", playbackPreferences.getCustomSkipAheadTime());
        } else {
            params.put("sforward", times[playbackPreferences.getSkipAheadTime()]);
        }

        if (playbackPreferences.getSkipBackTime() == times.length) {
            params.put("sback", String.valueOf(playbackPreferences.getCustomSkipBackTime()));
        } else {
            params.put("sback", times[playbackPreferences.getSkipBackTime()]);
        }

        if (playbackPreferences.getPlaybackRate() == rates.length) {
            params.put("pbspeed", String.valueOf(playbackPreferences.getCustomPlaybackRate()));
        } else {
            params.put("pbspeed", rates[playbackPreferences.getPlaybackRate()]);
        }

        params.put("sleeptime", "");

        return params;
    }

    /**
     * Returns null for a null lecture. Otherwise it adds the lecture identity, the course ID
     * formatted for the media type, and the current position.
     */
    public HashMap<String, Object> getBaseParamsForMediaWithParams(HashMap<String, Object> params, Lecture lecture) {

        if (lecture == null) {
            return null;
        }

        HashMap<String, Object> allParams = new HashMap<String, Object>();
        if (params != null) {
            allParams.putAll(params);
        }

        allParams.put("lectureID", lecture.getMediaID());
        allParams.put("lectureTitle", lecture.getTitle());
        allParams.put("courseID", getCourseId(lecture.getCourseId(), lecture.getMediaType()));
        allParams.put("streampos", lecture.getProgress());
        allParams.put("a.mediaType", lecture.getMediaType());

        return allParams;
    }

    /**
     * Adds position, length and file size. trackDownloadEvent removes whichever of these a given
     * event does not use.
     */
    public HashMap<String, Object> getBaseParamsForDownloadsWithParams(HashMap<String, Object> params, Lecture lecture) {

        if (lecture == null) {
            return null;
        }

        HashMap<String, Object> allParams = new HashMap<String, Object>();
        if (params != null) {
            allParams.putAll(params);
        }

        allParams.put("lectureID", lecture.getMediaID());
        allParams.put("lectureTitle", lecture.getTitle());
        allParams.put("courseID", getCourseId(lecture.getCourseId(), lecture.getMediaType()));
        allParams.put("posInMedia", lecture.getProgress());
        allParams.put("mediaLength", lecture.getDuration());
        allParams.put("mediaSize", lecture.getSize());

        return allParams;
    }

    /**
     * Like the download parameters but without the file size.
     */
    public HashMap<String, Object> getBaseParamsForLectureCompleteWithParams(HashMap<String, Object> params, Lecture lecture) {

        if (lecture == null) {
            return null;
        }

        HashMap<String, Object> allParams = new HashMap<String, Object>();
        if (params != null) {
            allParams.putAll(params);
        }

        allParams.put("lectureID", lecture.getMediaID());
        allParams.put("lectureTitle", lecture.getTitle());
        allParams.put("courseID", getCourseId(lecture.getCourseId(), lecture.getMediaType()));
        allParams.put("posInMedia", lecture.getProgress());
        allParams.put("mediaLength", lecture.getDuration());

        return allParams;
    }

    // adds the standard parameters to the given map and returns it
    private HashMap<String, Object> addStandardParameters(HashMap<String, Object> extraParams, Lecture lecture) {

        // Media type defaults to "video"; only the soundtrack and audio stream types change it.
        StreamType streamType = lecture.getStreamType();

        String mediaTypeName = "video";
        if(streamType == StreamType.VIDEO){
            Log.d("OMNITURE EVENT", "EVENT IS AN VIDEO EVENT");
        }else if(lecture.getStreamType() == StreamType.SOUNDTRACK){
            Log.d("OMNITURE EVENT", "EVENT IS A SOUNDTRACK EVENT");
            mediaTypeName = "soundtrack";
        }else if(lecture.getStreamType() == StreamType.AUDIO){
            Log.d("OMNITURE EVENT", "EVENT IS AN AUDIO EVENT");
            mediaTypeName = "audio";
        }



        // Short-named report variables carry the media type, user ID, lecture ID, title, course ID
        // and connection flag.
        extraParams.put("v44", mediaTypeName);
        extraParams.put("v29", DraraTecApplication.getInstance().getAppStateInfo().getWebUserID());
        extraParams.put("v34", lecture.getMediaID());

        extraParams.put("c9", lecture.getMediaID());
        extraParams.put("c16", lecture.getTitle());
        extraParams.put("c26", lecture.getCourseId());

        boolean isConnected = NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance());
        extraParams.put("c30", isConnected ? 1 : 0);

        // i.e. 25, 50, 75, 95
        int segmentIndex = getCurrentMilestoneSegmentIndex(lecture);
        // Uses the segment for the current progress. For example, progress 300 of 1000 gives index
        // 1 and sends "50". milestones must be built before this runs.
        extraParams.put("c35", String.valueOf(segmentValues[segmentIndex]));

        // Current time in milliseconds since the epoch.
        extraParams.put("ts", Calendar.getInstance().getTimeInMillis());

        return extraParams;
    }


    /**
     * Returns the progress gained since the last report and moves the baseline forward. For
     * example, a baseline of 120 and progress of 185 return 65 and set the baseline to 185.
     */
    private int getTimePlayed(Lecture lecture) {
        int timePlayed = 0;
        if (lecture != null && lastTimePlayedSentPosition != null) {
            timePlayed = lecture.getProgress() - lastTimePlayedSentPosition;
            lastTimePlayedSentPosition = lecture.getProgress();
        }
        return timePlayed;
    }


    private void sendPlayEvent(Lecture lecture) {
        Log.d("OT", ">>>>>>>>>>>>>>>>>>>>>>>>Sending play at " + lecture.getProgress());

        if (lecture == null) {
            return;
        }

        HashMap<String, Object> extraParams = new HashMap<String, Object>();
        // event4 and event23 are sent together, without a time-played count.
        extraParams.put("events", "event4,event23");

        extraParams = addStandardParameters(extraParams, lecture);
        String queryString = Tools.generateQueryString(extraParams);
        POSTwithQueryString(queryString);
    }


    private void sendStopEvent(Lecture lecture) {
        if (lecture == null) {
            return;
        }

        HashMap<String, Object> extraParams = new HashMap<String, Object>();
        int timePlayed = getTimePlayed(lecture);

        Log.d("OT", ">>>>>>>>>>>>>>>>>>>>>>>>Sending stop at " + (lecture.getProgress() - timePlayed));
        // Reports the time played since the last ping, for example "event22=65".
        String eventsString = String.format(Locale.US, "event22=%d", timePlayed);
        extraParams.put("events", eventsString);
        extraParams = addStandardParameters(extraParams, lecture);
        String queryString = Tools.generateQueryString(extraParams);
        POSTwithQueryString(queryString);
    }

    /**
     * An identifier of -1 marks completion and sends event8; any other value selects the milestone
     * event, so index 2 gives event26. The result looks like "event22=65,event23,event26".
     */
    private void sendMilestone(int milestoneIdentifier, Lecture lecture) {

        if (lecture == null) {
            return;
        }

        HashMap<String, Object> extraParams = new HashMap<String, Object>();
        int timePlayed = getTimePlayed(lecture);

        // this is the last milestone for this lecture, use complete event
        String previousEvent = "event8";

        if (milestoneIdentifier != -1) {
            previousEvent = milestoneEvents[milestoneIdentifier];
        }

        String eventsString = String.format(Locale.US, "event22=%d,event23,%s", timePlayed, previousEvent);
        extraParams.put("events", eventsString);
        extraParams = addStandardParameters(extraParams, lecture);
        String queryString = Tools.generateQueryString(extraParams);
        POSTwithQueryString(queryString);
    }

    private void sendPing(Lecture lecture) {
        if (lecture == null) {
            return;
        }

        HashMap<String, Object> extraParams = new HashMap<String, Object>();
        int timePlayed = getTimePlayed(lecture);

        // Nothing is sent when progress has not moved since the last report, for example while
        // paused.
        if (timePlayed == 0)
            return;

        Log.d("OT", String.format(Locale.US, ">>>>>>>>>>>>>>>>>>>>>>>>Sending ping at %d - timePlayed %d", lecture.getProgress(), timePlayed));
        String eventsString = String.format(Locale.US, "event22=%d", timePlayed);
        extraParams.put("events", eventsString);
        extraParams = addStandardParameters(extraParams, lecture);
        String queryString = Tools.generateQueryString(extraParams);
        POSTwithQueryString(queryString);
    }


    private int getRandomNumberBetween(int min, int max) {
        Random random = new Random();
        // Random.nextInt excludes its bound, so the +1 makes max reachable as well.
        return random.nextInt((max - min) + 1) + min;
    }

    private String getURLString() {
        // The number is drawn from 100000 through 10000000 inclusive, so each request gets its own
        // path segment.
        int value = getRandomNumberBetween(100000, 10000000);

        String randomIdentifier = String.format(Locale.US, "%d", value);
        String finalUrlString = baseTrackingURLString;

        if (finalUrlString != null) {
            finalUrlString = finalUrlString.concat("/" + randomIdentifier);
        }

        return finalUrlString;
    }

    private void POSTwithQueryString(String queryString) {

        String urlString = getURLString();
        if (urlString == null) {
            return;
        }

        // Only spaces and question marks are escaped; every other character is sent as
        // Tools.generateQueryString produced it.
        queryString = queryString.replaceAll(" ", "%20");
        queryString = queryString.replaceAll("\\?", "%3F");

        urlString = urlString.concat("?").concat(queryString);
        Log.d("OT", urlString);

        POST(urlString, null);
    }

    private void POST(String url, HashMap<String, Object> params) {

        boolean isConnected = NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance().getApplicationContext());

        // When offline, the text after the first "?" (the already escaped query string) is added
        // to the cache. The whole list is then serialized to the "CachedAnalytic" file, and a
        // write error is only printed.
        if (isConnected == false) {
            // store the query string for retry when network becomes available.
            String queryString = url.substring(url.indexOf ("?") + 1,url.length());
            if (analyticCache != null && cacheAnalytics != null) {
                analyticCache.add(queryString);
                try{
                    cacheAnalytics.writeObject(DraraTecApplication.getInstance().getApplicationContext(), "CachedAnalytic", analyticCache);
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        } else {
            // When online, the request runs on an AsyncTask so the network call stays off the
            // calling thread.
            new POSTAnalytics().execute(url);
        }
    }

    // reposts the query strings that were cached while offline
    public void sendCachedAnalytics() {
        try {
            if (cacheAnalytics != null){
                List<String> queryStrings;
                queryStrings = (List<String>)cacheAnalytics.readObject(DraraTecApplication.getInstance().getApplicationContext(), "CachedAnalytic");
                if(queryStrings != null){
                    Iterator<String> iter = queryStrings.iterator();
                    while (iter.hasNext()) {
                        String queryString = iter.next();
                        POSTwithQueryString(queryString);

                        iter.remove();
                        if(queryStrings.isEmpty())
                            cacheAnalytics.writeObject(DraraTecApplication.getInstance().getApplicationContext(), "CachedAnalytic", queryStrings);
                    }
                    analyticCache.clear();
                }
             }
        } catch (IOException ie) {
            ie.printStackTrace();
        }catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Runs one tracking request, passed as the only URL argument, on a background thread.
     */
    public class POSTAnalytics extends AsyncTask<String, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... params) {

            String urlString = params[0];
            // Upgrades the plain-HTTP base URL to HTTPS before connecting.
            urlString = urlString.replace("http://","https://");

            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setReadTimeout(15000 /*milliseconds*/ );
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("POST");

                // Opening and closing the output stream sends an empty POST body; all data travels
                // in the query string.
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.close();

                conn.connect();

                int responseCode = conn.getResponseCode();

                // A non-200 response is only logged. The request is neither cached nor retried,
                // and the same holds for exceptions below.
                if (responseCode != 200) {
                    String message = conn.getResponseMessage();
                    Log.d("OT", String.format(Locale.US, "%d Error on Adobe tracking post (%s).", responseCode, message));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Stores one Java-serialized object per key in a file private to the app.
     */
    public final class CacheAnalytics{

        private CacheAnalytics(){}

        public void writeObject(Context context, String key, Object object) throws IOException {
            // MODE_PRIVATE replaces any existing file, so each write stores the full list anew.
            FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
            fos.close();
        }

        /**
         * Returns null when the file is missing or cannot be read, while a ClassNotFoundException
         * from deserialization passes to the caller.
         */
        public Object readObject(Context context, String key) throws ClassNotFoundException {
            try (FileInputStream fis = context.openFileInput(key);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                return ois.readObject();
            } catch(IOException io){
                // file missing or unreadable
                return null;
            }
        }
    }

    /**
     * Formats the course ID into a string resource. The type "Audio" (exact, case-sensitive match)
     * selects the audio format, and any other type selects the video one.
     */
    private String getCourseId(int courseId, String type) {
        String returnVal = "";
        if (type.equals("Audio")) {
            String courseIdPrefix = DraraTecApplication.getInstance().getApplicationContext().getResources().getString(R.string.omniture_course_id_audio);
            returnVal = String.format(courseIdPrefix, courseId);
        } else {
            String courseIdPrefix = DraraTecApplication.getInstance().getApplicationContext().getResources().getString(R.string.omniture_course_id_video);
            returnVal = String.format(courseIdPrefix, courseId);
        }

        return returnVal;
    }
}
