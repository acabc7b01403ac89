/*
 * Holds the login, password and session id given to the constructor, plus a masterGUID set
 * separately. Each request class here extends it and passes the three constructor values straight
 * through.
 */
package draratec.com.framework.models.request;

/**
 * What every authenticated request carries.
 */
public class BaseRequest {

    private String userLogin;
    private String userPassword;
    private String sessionId;
    /**
     * Not taken by the constructor, so it stays null until setMasterGUID is called.
     */
    private String masterGUID;

    /**
     * Stores the values exactly as given; nothing is checked, so null values pass through.
     */
    public BaseRequest(String userLogin, String userPassword, String sessionId) {
        this.userLogin = userLogin;
        this.userPassword = userPassword;
        this.sessionId = sessionId;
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

    public String getMasterGUID() {
        return masterGUID;
    }

    public void setMasterGUID(String masterGUID) {
        this.masterGUID = masterGUID;
    }

}
