/*
 * Holds the analytics vocabulary as shared constants, grouped by the part of the app they belong
 * to. Each OmnitureEvent carries only its tag string, so the string, not the constant's name, is
 * what gets sent, and several tags are worded differently from their names. The two enums carry no
 * strings of their own, and the download enum lines up name for name with the download constants.
 */
package com.draratec.TGCviewer.accedoDev.analytics;

/**
 * The actions that OmnitureTracking reports, and the media and download events it takes.
 */
public class OmnitureEvents {

    /** what happens to the lecture in the player (OmnitureTracking.trackMediaEvent) **/
    public enum MediaEvent {
        /**
         * Skip forward, skip back, previous and next have player constants of the same stem below.
         * Play, stop, complete and close have no same-named constant in this class.
         */
        MEDIA_EVENT_PLAY,
        MEDIA_EVENT_STOP,
        MEDIA_EVENT_SKIP_FORWARD,
        MEDIA_EVENT_SKIP_BACK,
        MEDIA_EVENT_PREV,
        MEDIA_EVENT_NEXT,
        MEDIA_EVENT_COMPLETE,
        MEDIA_EVENT_CLOSE
    }

    /** what happens to a lecture download (OmnitureTracking.trackDownloadEvent) **/
    public enum DownloadEvent {
        /**
         * Each member has a constant in the downloads group below with the same name plus _EVENT,
         * nine for nine, so either one can be found from the other by name.
         */
        START_LECTURE_DOWNLOAD,
        PAUSE_DOWNLOADED_LECTURE,
        RESUME_DOWNLOADED_LECTURE,
        DOWNLOAD_LECTURE_COMPLETE,
        DELETE_DOWNLOADED_LECTURE,
        REMOVE_SELECTED_DOWNLOADS,
        PAUSE_ALL_DOWNLOADS,
        RESUME_ALL_DOWNLOADS,
        DEVICE_OUT_OF_SPACE
    }

    // application
    public static final OmnitureEvent APP_CAME_TO_FOREGROUND_EVENT = new OmnitureEvent("App Came To Foreground");
    public static final OmnitureEvent APP_SENT_TO_BACKGROUND_EVENT = new OmnitureEvent("App Sent To Background");

    // account
    public static final OmnitureEvent LOGIN_SUCCESS_EVENT = new OmnitureEvent("Login Success");
    public static final OmnitureEvent LOGIN_FAIL_EVENT = new OmnitureEvent("Login Fail");
    /**
     * This is sent as "Forgot Password Request"; the constant's name shortens the tag.
     */
    public static final OmnitureEvent FORGOT_PWD_REQUEST_EVENT = new OmnitureEvent("Forgot Password Request");
    public static final OmnitureEvent CREATE_ACCOUNT_REQUEST_EVENT = new OmnitureEvent("Create Account Request");
    public static final OmnitureEvent CREATE_ACCOUNT_SUCCESS_EVENT = new OmnitureEvent("Create Account Success");
    public static final OmnitureEvent CREATE_ACCOUNT_FAIL_EVENT = new OmnitureEvent("Create Account Fail");

    // my courses
    public static final OmnitureEvent MY_COURSES_REFRESH_EVENT = new OmnitureEvent("My Courses Refresh");
    public static final OmnitureEvent ALL_FILTER_EVENT = new OmnitureEvent("All Filter");
    public static final OmnitureEvent VIDEO_FILTER_EVENT = new OmnitureEvent("Video Filter");
    public static final OmnitureEvent AUDIO_FILTER_EVENT = new OmnitureEvent("Audio Filter");
    public static final OmnitureEvent BANNER_OPEN_EVENT = new OmnitureEvent("Banner Open");
    public static final OmnitureEvent BANNER_CLOSE_EVENT = new OmnitureEvent("Banner Close");
    public static final OmnitureEvent RESUME_LAST_LECTURE_EVENT = new OmnitureEvent("Resume Last Lecture");

    // settings
    public static final OmnitureEvent USE_CELLULAR_DATA_EVENT = new OmnitureEvent("Use Cellular Data");

    // player
    public static final OmnitureEvent SKIP_FORWARD_EVENT = new OmnitureEvent("Skip Forward");
    public static final OmnitureEvent SKIP_BACK_EVENT = new OmnitureEvent("Skip Back");
    /**
     * PREV and NEXT are sent as "Previous Lecture" and "Next Lecture", so a search of the reports
     * for the constant's name will not find them.
     */
    public static final OmnitureEvent PREV_EVENT = new OmnitureEvent("Previous Lecture");
    public static final OmnitureEvent NEXT_EVENT = new OmnitureEvent("Next Lecture");
    /**
     * Ticking and unticking the complete box are two separate events rather than one event with a
     * value, because an OmnitureEvent holds only a name.
     */
    public static final OmnitureEvent LECTURE_COMPLETE_CHECKED_EVENT = new OmnitureEvent("Lecture Complete Checked");
    public static final OmnitureEvent LECTURE_COMPLETE_UNCHECKED_EVENT = new OmnitureEvent("Lecture Complete Unchecked");
    public static final OmnitureEvent CHROMECAST_STARTED_EVENT = new OmnitureEvent("Chromecast Started");
    public static final OmnitureEvent CHROMECAST_ENDED_EVENT = new OmnitureEvent("Chromecast Ended");

    // downloads
    public static final OmnitureEvent START_LECTURE_DOWNLOAD_EVENT = new OmnitureEvent("Start Lecture Download");
    /**
     * The tag reads "Pause Lecture Download" while the constant says DOWNLOADED_LECTURE. The same
     * holds for resume, and the complete event's tag puts its words in a different order.
     */
    public static final OmnitureEvent PAUSE_DOWNLOADED_LECTURE_EVENT = new OmnitureEvent("Pause Lecture Download");
    public static final OmnitureEvent RESUME_DOWNLOADED_LECTURE_EVENT = new OmnitureEvent("Resume Lecture Download");
    public static final OmnitureEvent DOWNLOAD_LECTURE_COMPLETE_EVENT = new OmnitureEvent("Lecture Download Complete");
    public static final OmnitureEvent DELETE_DOWNLOADED_LECTURE_EVENT = new OmnitureEvent("Delete Downloaded Lecture");
    public static final OmnitureEvent REMOVE_SELECTED_DOWNLOADS_EVENT = new OmnitureEvent("Remove Selected Downloads");
    public static final OmnitureEvent PAUSE_ALL_DOWNLOADS_EVENT = new OmnitureEvent("Pause All Downloads");
    public static final OmnitureEvent RESUME_ALL_DOWNLOADS_EVENT = new OmnitureEvent("Resume All Downloads");
    public static final OmnitureEvent DEVICE_OUT_OF_SPACE_EVENT = new OmnitureEvent("Device Out Of Space");
}
