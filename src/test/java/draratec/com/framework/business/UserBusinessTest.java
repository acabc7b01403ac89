/*
 * Checks sign-in against a backend started for each test on port 0, with its address put into
 * ServiceConstants.SERVER_URL. The test runs under the plain JUnit runner, and UserBusiness gets a
 * null context and an OkHttpClient of its own. Answers are read from the CallbackProbe's raw body,
 * parsed as a LoginResponse.
 */
package draratec.com.framework.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import draratec.com.framework.business.user.UserBusiness;
import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.response.LoginResponse;
import draratec.server.BackendServer;
import okhttp3.OkHttpClient;

public class UserBusinessTest {

    private BackendServer server;
    private UserBusiness userBusiness;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        ServiceConstants.SERVER_URL = server.getBaseUrl();
        userBusiness = new UserBusiness(null, new OkHttpClient());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInWithTheRightPasswordOpensASession() throws Exception {
        CallbackProbe<Object> answer = new CallbackProbe<>();
        userBusiness.loginUser("student@example.com", "learn123", answer);
        assertEquals(200, answer.await().code);

        LoginResponse login = LoginResponse.jsonToItem(answer.body);
        assertEquals("student@example.com", login.getEmail());
        assertFalse(login.getSessionID().isEmpty());
        assertFalse(login.getMasterGUID().isEmpty());

        // getSessionProgress answers at once with JSON text for a known session and with null for
        // an unknown one.
        LoginResponse progress = LoginResponse.jsonToItem(userBusiness.getSessionProgress(login.getSessionID()));
        assertTrue(progress.getProgressRefresh() > 0);
        assertNull(userBusiness.getSessionProgress("unknown-session"));
    }

    @Test
    public void signInWithAWrongPasswordIsRefusedWithAText() throws Exception {
        CallbackProbe<Object> answer = new CallbackProbe<>();
        userBusiness.loginUser("student@example.com", "wrong", answer);
        // A wrong password gets 400 with an error text, while an unknown email gets 401, so the
        // two refusals stay distinguishable.
        assertEquals(400, answer.await().code);
        assertFalse(LoginResponse.jsonToItem(answer.body).getError().isEmpty());

        CallbackProbe<Object> unknown = new CallbackProbe<>();
        userBusiness.loginUser("nobody@example.com", "learn123", unknown);
        assertEquals(401, unknown.await().code);
    }
}
