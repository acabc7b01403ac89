package draratec.com.framework.models.upgrade;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * The server's force-upgrade information: the app versions it refuses, comma separated, and the message.
 */
public class ForceUpgrade {

    private String badVersions;
    private String message;

    public String getBadVersions() {
        return badVersions;
    }

    public void setBadVersions(String badVersions) {
        this.badVersions = badVersions;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** parses the information, or returns null when the text is not one **/
    public static ForceUpgrade jsonToItem(String json) {
        try {
            return new Gson().fromJson(json, ForceUpgrade.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

}
