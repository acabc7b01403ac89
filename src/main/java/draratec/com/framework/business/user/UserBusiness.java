package draratec.com.framework.business.user;

import android.content.Context;

import java.io.IOException;

import draratec.com.framework.business.BaseBusiness;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The user's account on the server: sign in and out, session progress, forgotten password, new account.
 * The callbacks read the answers (LoginResponse JSON; 400/401/403 carry an error text).
 */
public class UserBusiness extends BaseBusiness {

    public UserBusiness(Context context, OkHttpClient httpClient) {
        super(context, httpClient);
    }

    public Call loginUser(String email, String password, Callback callback) {
        return post("/api/user/login", fields("email", email, "password", password), callback);
    }

    /** waits for the session's progress answer: its body, or null when the call fails or is refused **/
    public String getSessionProgress(String sessionId) {
        Request request = new Request.Builder().url(url("/api/user/progress").addQueryParameter("sessionId", sessionId).build()).build();
        try (Response response = mHttpClient.newCall(request).execute()) {
            return response.code() == 200 ? response.body().string() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public Call forgotPassword(String email, Callback callback) {
        return post("/api/user/forgot", fields("email", email), callback);
    }

    public Call createAccount(String email, String password, String firstName, String lastName, String deviceInfo, Callback callback) {
        return post("/api/user/create", fields("email", email, "password", password, "firstName", firstName,
                "lastName", lastName, "deviceInfo", deviceInfo), callback);
    }

    public Call logoutUser(String login, String sessionId, Callback callback) {
        return post("/api/user/logout", fields("email", login, "sessionId", sessionId), callback);
    }
}
