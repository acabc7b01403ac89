package draratec.com.framework.constants;

/**
 * Values the framework sends to the server.
 */
public class ServiceConstants {

    /** the backend server; the setting "draratec.server" points the app at it **/
    public static String SERVER_URL = System.getProperty("draratec.server", "http://localhost:8080");

    /** set from the sign-in answer and sent with later requests **/
    public static String MASTER_GUID = "";

    /** the session id of the last authenticated answer, from its "SessionID" header **/
    public static String SESSION_ID = "";
}
