/*
 * Gives each business test a fresh backend on its own port, the DBFlow database and a signed-in
 * session of the seeded account. JUnit runs this @Before ahead of a subclass's own @Before
 * methods, so server, client and sessionId are set by the time the subclasses build their business
 * objects.
 */
package draratec.com.framework.business;

import com.raizlabs.android.dbflow.config.FlowManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import draratec.com.framework.business.user.UserBusiness;
import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.response.LoginResponse;
import draratec.server.BackendServer;
import okhttp3.OkHttpClient;

/** For the tests of a business: a backend stand-in of each test's own, the database, and a session of the seeded account. */
public abstract class SeededSession {

    protected BackendServer server;
    protected OkHttpClient client;
    protected String sessionId;

    @Before
    public void signIn() throws Exception {
        server = BackendServer.start(0);
        // The port changes with each test, so the shared server address is set again every time.
        ServiceConstants.SERVER_URL = server.getBaseUrl();
        FlowManager.init(RuntimeEnvironment.getApplication());
        client = new OkHttpClient();
        CallbackProbe<Object> login = new CallbackProbe<>();
        new UserBusiness(null, client).loginUser("student@example.com", "learn123", login);
        // The session id comes from the raw body the probe kept.
        sessionId = LoginResponse.jsonToItem(login.await().body).getSessionID();
    }

    @After
    public void stopServer() {
        server.stop();
        FlowManager.getDatabaseForTable(Course.class).getWritableDatabase().close();
    }
}
