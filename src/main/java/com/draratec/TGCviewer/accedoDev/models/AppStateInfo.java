package com.draratec.TGCviewer.accedoDev.models;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import draratec.com.framework.models.database.Course;

/**
 * The application state kept between runs (AppPreferences stores it as one JSON string).
 * Reset() clears what belongs to the signed-in user when another user signs in; logoutReset()
 * clears what signing out ends. Device settings, the tutorial list and the file name seed stay.
 */
public class AppStateInfo {

    /** the number of forward progress ticks between two saves of the lecture progress **/
    public static final int DEFAULT_PROGRESS_REFRESH_TRIGGER = 10;

    // the signed-in user
    private String userLogin = "";
    private String userPassword = "";
    private String sessionId = "";
    private String userFirstName = "";
    private String userLastName = "";
    private String masterGUID = "";
    private String webUserID;
    private boolean userLoggedIn;
    private String lastLoggedUser = "";
    private int loginCount;
    private int rateAppCounter;
    private boolean rateAppEnabled = true;
    private Course lastCourseLecture;
    private boolean isFromResult;

    // device settings and screen state
    private boolean useCellularData = true;
    private boolean useSDCardStorage;
    private boolean promoBannerOpen = true;
    private boolean resumeLayoutOpen = true;
    private boolean showTutorial;
    private List<String> userLoginList = new ArrayList<String>();
    private int lectureProgressRefreshTrigger = DEFAULT_PROGRESS_REFRESH_TRIGGER;
    // key of the lecture file names, made once and kept so that stored downloads stay readable
    private String fileNameSeed;

    public AppStateInfo() {
        fileNameSeed = UUID.randomUUID().toString();
    }

    /** clears the user's data before another user is recorded as signed in **/
    public void Reset() {
        userLogin = "";
        userPassword = "";
        sessionId = "";
        userFirstName = "";
        userLastName = "";
        masterGUID = "";
        userLoggedIn = false;
        loginCount = 0;
        rateAppCounter = 0;
        lastCourseLecture = null;
        isFromResult = false;
    }

    /** signs the user out: the session, the password and the signed-in flag go **/
    public void logoutReset() {
        sessionId = "";
        userPassword = "";
        userLoggedIn = false;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public void setMasterGUID(String masterGUID) {
        this.masterGUID = masterGUID;
    }

    public String getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(String webUserID) {
        this.webUserID = webUserID;
    }

    public boolean isUserLoggedIn() {
        return userLoggedIn;
    }

    public void setUserLoggedIn(boolean userLoggedIn) {
        this.userLoggedIn = userLoggedIn;
    }

    public String getLastLoggedUser() {
        return lastLoggedUser;
    }

    public void setLastLoggedUser(String lastLoggedUser) {
        this.lastLoggedUser = lastLoggedUser;
    }

    public int getLoginCount() {
        return loginCount;
    }

    public void setLoginCount(int loginCount) {
        this.loginCount = loginCount;
    }

    public void setRateAppCounter(int rateAppCounter) {
        this.rateAppCounter = rateAppCounter;
    }

    /** counts one more launch towards the rate dialog and returns the new count **/
    public int incRateAppCounter() {
        return ++rateAppCounter;
    }

    public boolean isRateAppEnabled() {
        return rateAppEnabled;
    }

    /** false once the user has rated the app or asked never to be asked again **/
    public void setRateAppEnabled(boolean rateAppEnabled) {
        this.rateAppEnabled = rateAppEnabled;
    }

    public Course getLastCourseLecture() {
        return lastCourseLecture;
    }

    public void setLastCourseLecture(Course lastCourseLecture) {
        this.lastCourseLecture = lastCourseLecture;
    }

    public boolean isFromResult() {
        return isFromResult;
    }

    public void setIsFromResult(boolean isFromResult) {
        this.isFromResult = isFromResult;
    }

    public boolean getUseCellularData() {
        return useCellularData;
    }

    public void setUseCellularData(boolean useCellularData) {
        this.useCellularData = useCellularData;
    }

    public boolean getUseSDCardStorage() {
        return useSDCardStorage;
    }

    public void setUseSDCardStorage(boolean useSDCardStorage) {
        this.useSDCardStorage = useSDCardStorage;
    }

    public boolean isPromoBannerOpen() {
        return promoBannerOpen;
    }

    public void setPromoBannerOpen(boolean promoBannerOpen) {
        this.promoBannerOpen = promoBannerOpen;
    }

    public boolean isResumeLayoutOpen() {
        return resumeLayoutOpen;
    }

    public void setResumeLayoutOpen(boolean resumeLayoutOpen) {
        this.resumeLayoutOpen = resumeLayoutOpen;
    }

    public boolean getShowTutorial() {
        return showTutorial;
    }

    public void setShowTutorial(boolean showTutorial) {
        this.showTutorial = showTutorial;
    }

    /** the users who have seen the tutorial on this device **/
    public List<String> getUserLoginList() {
        return userLoginList;
    }

    public int getLectureProgressRefreshTrigger() {
        return lectureProgressRefreshTrigger;
    }

    public void setLectureProgressRefreshTrigger(int lectureProgressRefreshTrigger) {
        this.lectureProgressRefreshTrigger = lectureProgressRefreshTrigger;
    }

    public String getFileNameSeed() {
        return fileNameSeed;
    }
}
