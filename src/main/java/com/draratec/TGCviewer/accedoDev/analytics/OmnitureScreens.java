/*
 * Lists the screen states as shared constants, one OmnitureScreen per screen, each carrying only
 * the name that is sent for it. The objects hold no other state, so the same instance serves every
 * visit to its screen.
 */
package com.draratec.TGCviewer.accedoDev.analytics;

/**
 * The screens that OmnitureTracking.trackScreen reports.
 */
public class OmnitureScreens {

    public static final OmnitureScreen SPLASH_SCREEN = new OmnitureScreen("Splash");
    public static final OmnitureScreen CREATE_ACCOUNT_SCREEN = new OmnitureScreen("Create Account");
    public static final OmnitureScreen PRIVACY_POLICY_SCREEN = new OmnitureScreen("Privacy Policy");
    public static final OmnitureScreen TUTORIAL_SCREEN = new OmnitureScreen("Tutorial");
    public static final OmnitureScreen MY_COURSES_SCREEN = new OmnitureScreen("My Courses");
    public static final OmnitureScreen SEARCH_SCREEN = new OmnitureScreen("Search");
    public static final OmnitureScreen SETTINGS_SCREEN = new OmnitureScreen("Settings");
    public static final OmnitureScreen DOWNLOAD_SETTINGS_SCREEN = new OmnitureScreen("Download Settings");
    /**
     * The course screen's three tabs each report on their own. They match the overview, lectures
     * and professors pages of CourseActivitySectionsAdapter.
     */
    public static final OmnitureScreen OVERVIEW_SCREEN = new OmnitureScreen("Course Overview");
    public static final OmnitureScreen LECTURES_SCREEN = new OmnitureScreen("Course Lectures");
    public static final OmnitureScreen PROFESSOR_SCREEN = new OmnitureScreen("Course Professors");
}
