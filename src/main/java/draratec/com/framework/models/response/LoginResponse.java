/*
 * Holds the server's answer to sign-in and related account calls: session id, masterGUID, the
 * user's email, names and web user id, a progressRefresh value and an error text. jsonToItem
 * builds it from the response body with Gson, which fills fields by their names. Fields absent
 * from the JSON keep their defaults, null for strings and 0 for progressRefresh.
 */
package draratec.com.framework.models.response;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * The server's answer to sign-in, session progress, create account and forgot password.
 */
public class LoginResponse {

    private String sessionID;
    private String masterGUID;
    private String email;
    private String firstName;
    private String lastName;
    private String webUserID;
    private int progressRefresh;
    /**
     * Null when the answer carries no error text.
     */
    private String error;

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getMasterGUID() {
        return masterGUID;
    }

    public void setMasterGUID(String masterGUID) {
        this.masterGUID = masterGUID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(String webUserID) {
        this.webUserID = webUserID;
    }

    public int getProgressRefresh() {
        return progressRefresh;
    }

    public void setProgressRefresh(int progressRefresh) {
        this.progressRefresh = progressRefresh;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** parses the answer, or returns null when the text is not one **/
    public static LoginResponse jsonToItem(String json) {
        // Gson returns null for null or empty input too, so callers must check for null both when
        // the text is bad and when it is empty.
        try {
            // A fresh Gson each call; fields are matched by name, so a renamed field silently
            // stays null.
            return new Gson().fromJson(json, LoginResponse.class);
        } catch (JsonSyntaxException e) {
            // Malformed JSON becomes null instead of an exception.
            return null;
        }
    }

}
