/*
 * Turns an asynchronous OkHttp callback into a blocking wait for tests. The network thread records
 * the status code and the body text and then releases the latch, and await holds the test thread
 * until either callback has run. Because the fields are read only after the latch opens, the test
 * thread sees the values written on the other thread.
 */
package draratec.com.framework.business;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import draratec.com.framework.models.generic.CustomCallbackModel;
import okhttp3.Call;
import okhttp3.Response;

/** Waits for a web call's answer: its code, the item the business set, and the body if still unread. */
public class CallbackProbe<T> extends CustomCallbackModel<T> {

    private final CountDownLatch done = new CountDownLatch(1);
    public int code;
    public String body;

    @Override
    public void onFailure(Call call, IOException e) {
        // A failure only opens the latch, so code stays 0 and body stays null.
        done.countDown();
    }

    @Override
    public void onResponse(Call call, Response response) {
        code = response.code();
        // If the body was already consumed (OkHttp throws IllegalStateException for a closed body)
        // or reading fails, body is null but code is still set.
        try {
            body = response.body().string();
        } catch (IOException | IllegalStateException alreadyRead) {
            body = null;
        }
        done.countDown();
    }

    public CallbackProbe<T> await() throws InterruptedException {
        assertTrue("no answer from the server", done.await(10, TimeUnit.SECONDS));
        return this;
    }
}
