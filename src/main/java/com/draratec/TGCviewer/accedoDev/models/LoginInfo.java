/*
 * Holds the fields of one sign-in as plain getters and setters. Nothing here checks, trims or
 * copies values, so each field stays null until it is set.
 */
package com.draratec.TGCviewer.accedoDev.models;

/**
 * The user data of a successful sign-in, handed to DraraTecApplication.logUserIn.
 */
public class LoginInfo {

    private String userLogin;
    private String userPassword;
    private String userFirstName;
    private String userLastName;
    /**
     * The session and password are the two values AppStateInfo.logoutReset clears on sign-out. The
     * login and names last until AppStateInfo.Reset.
     */
    private String sessionId;
    private String masterGUID;
    /**
     * Spelled webUserId here; AppStateInfo takes the matching value through setWebUserID.
     */
    private String webUserId;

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

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMasterGUID() {
        return masterGUID;
    }

    public void setMasterGUID(String masterGUID) {
        this.masterGUID = masterGUID;
    }

    public String getWebUserId() {
        return webUserId;
    }

    public void setWebUserId(String webUserId) {
        this.webUserId = webUserId;
    }
}
