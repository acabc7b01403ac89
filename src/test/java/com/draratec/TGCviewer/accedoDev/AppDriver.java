package com.draratec.TGCviewer.accedoDev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bitmovin.player.BitmovinPlayer;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.LoginActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.activities.TutorialActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.fragments.ui.SimpleErrorDialogFragment;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import draratec.com.framework.business.course.CourseBusiness;
import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.request.SingleCourseRequest;
import draratec.server.BackendServer;

/**
 * Runs the app as its host (Robolectric) does and takes the steps a person takes on the screen:
 * type into a view, click a view, back, wait, save a PNG of the window. It follows the activities
 * the app starts and finishes, as the system would. Used by the tests and by the start command.
 * As a test's rule it makes the app's singletons fresh before each test (see before()).
 */
public class AppDriver extends ExternalResource {

    private static BackendServer backend;

    /** an activity the driver runs, with the request code it was started for (-1 for none) **/
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean inFront = true;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> outsideIntents = new ArrayList<>();
    private Activity anyActivity;

    /** the backend stand-in of this JVM, started once; the app's server setting points at it **/
    public static synchronized BackendServer backend() {
        try {
            if (backend == null) {
                backend = BackendServer.start(0);
                System.setProperty("draratec.server", backend.getBaseUrl());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ServiceConstants.SERVER_URL = backend.getBaseUrl();
        return backend;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** connects the device to Wi-Fi, to mobile data, or to nothing (type -1) **/
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * starts the launcher activity, with the backend stand-in running and the device on Wi-Fi; view
     * animations run as on a device, on the frames the driver draws (see drawFrame)
     **/
    public AppDriver start() {
        return start(ConnectivityManager.TYPE_WIFI);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** intents the app sent outside itself (share chooser, store page...) **/
    public List<Intent> outsideIntents() {
        return outsideIntents;
    }

    /** lets the app run for the given time: its clock, its main thread and its background work **/
    public AppDriver idle(long millis) {
        long start = System.currentTimeMillis();
        long last = start;
        do {
            last = frame(last);
        } while (System.currentTimeMillis() < start + millis);
        return this;
    }

    /** runs the app until the condition holds, for at most the given time **/
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            last = frame(last);
            if (condition.getAsBoolean())
                return true;
        }
        return condition.getAsBoolean();
    }

    /**
     * one frame: the app's clock moves on as far as real time did since the last frame (10 ms at
     * least), so that its timers keep pace with the servers and the background threads
     **/
    private long frame(long last) {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, now - last)));
        drawFrame();
        follow();
        stickyConnectivity();
        sleep(10);
        return now;
    }

    /** waits for an activity of the class to be in front **/
    public boolean waitForActivity(Class<? extends Activity> activityClass, long millis) {
        return waitFor(() -> activityClass.isInstance(current()), millis);
    }

    /** waits for a view showing exactly the text, in any window **/
    public boolean waitForText(String text, long millis) {
        return waitFor(() -> texts().contains(text), millis);
    }

    /** the view with the id in the window most in front, one on the screen before one off it (a pager's other page) **/
    public View view(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View shown = null;
            for (View v : withId(roots.get(i), id, new ArrayList<>())) {
                if (v.getGlobalVisibleRect(new Rect()))
                    return v;
                if (shown == null)
                    shown = v;
            }
            if (shown != null)
                return shown;
        }
        throw new AssertionError("no visible view " + idName + " on " + describe());
    }

    private static List<View> withId(View v, int id, List<View> found) {
        if (!v.isShown())
            return found;
        if (id != 0 && v.getId() == id)
            found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                withId(((ViewGroup) v).getChildAt(i), id, found);
        }
        return found;
    }

    public AppDriver click(String idName) {
        View v = view(idName);
        if (!v.performClick() && !(v instanceof CompoundButton))
            throw new AssertionError(idName + " is not clickable");
        return idle(0);
    }

    public AppDriver type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        return idle(0);
    }

    /** the back key, to the window in front: a dialog's, else the activity's **/
    public AppDriver back() {
        List<View> roots = roots();
        View front = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        if (front != null && front != current().getWindow().getDecorView()) {
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            current().onBackPressed();
        }
        return idle(0);
    }

    /** the texts shown on the screen, windows in front last **/
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots())
            collectTexts(root, texts);
        return texts;
    }

    public String describe() {
        Activity activity = current();
        return (activity == null ? "(no activity)" : activity.getClass().getSimpleName()) + " " + texts();
    }

    /** saves a picture of the windows on the screen **/
    public void png(String path) throws IOException {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            if (root.getWidth() == 0)
                continue;
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** the windows of the activity in front: its own, its dialogs' and the popups they anchor **/
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (current() == null)
            return roots;
        String owner = "/" + current().getClass().getName() + "/";
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<View> popups = new ArrayList<>();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown() && name.contains(owner))
                roots.add(root == current().getWindow().getDecorView() ? 0 : roots.size(), root);
            else if (root != null && root.isShown())
                popups.add(root);
        }
        for (View popup : popups) {
            for (int i = 0; i < roots.size(); i++) {
                if (((WindowManager.LayoutParams) popup.getLayoutParams()).token == roots.get(i).getWindowToken()) {
                    roots.add(popup);
                    break;
                }
            }
        }
        return roots;
    }

    private static void collectTexts(View v, List<String> texts) {
        if (!v.isShown() || v.getAlpha() == 0)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect()))
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }

    /** a configuration change (another language, a folded screen): the activity in front is made again, and returned **/
    public Activity recreate() {
        return stack.get(stack.size() - 1).controller.recreate().get();
    }

    /** starts the activities the app asked for and closes those it finished, as the system does **/
    private void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            // the started activities of the whole app, read through any activity's shadow
            ShadowActivity.IntentForResult next = shadowOf(anyActivity).getNextStartedActivityForResult();
            if (next != null) {
                launch(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    close(i);
                    changed = true;
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            outsideIntents.add(intent);
            return;
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty())
                destroy(stack.size() - 1);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (activityClass.isInstance(stack.get(i).controller.get())) {
                    while (stack.size() > i)
                        destroy(stack.size() - 1);
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            top.controller.pause().stop();
            top.inFront = false;
        }
        stack.add(new Entry(Robolectric.buildActivity(activityClass, intent).setup(), requestCode));
    }

    private void close(int index) {
        boolean top = index == stack.size() - 1;
        Entry closing = stack.get(index);
        ShadowActivity shadow = shadowOf(closing.controller.get());
        destroy(index);
        if (top && !stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            below.controller.restart();
            if (closing.requestCode >= 0)
                shadowOf(below.controller.get()).callOnActivityResult(closing.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            below.controller.resume();
            below.inFront = true;
        }
    }

    private void destroy(int index) {
        Entry entry = stack.remove(index);
        if (entry.inFront)
            entry.controller.pause().stop();
        if (!entry.controller.get().isDestroyed())
            entry.controller.destroy();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** starts the launcher activity, with the backend stand-in running and the device on the network (see network) **/
    public AppDriver start(int networkType) {
        backend();
        network(networkType);
        ShadowView.setUseRealViewAnimations(true);
        stack.add(new Entry(Robolectric.buildActivity(LoginActivity.class).setup(), -1));
        anyActivity = current();
        idle(0);
        return this;
    }

    private Bitmap frame;

    /**
     * draws the windows in front, as the display does each frame: the host draws nothing by itself,
     * and scrolls and view animations that advance while drawing (a pager's page change, the pull
     * to refresh circle) stand still without it. The frame's drawing time is the clock's, and the
     * canvas has the window's size, or the views outside its clip are skipped.
     **/
    private void drawFrame() {
        for (View root : roots()) {
            if (root.getWidth() == 0 || root.getHeight() == 0)
                continue;
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(frame));
        }
    }

    /**
     * clicks what shows the text, in the window most in front: a row of a list (a menu, a drop-down)
     * or the clickable view holding it
     **/
    public AppDriver clickText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View shown = findText(roots.get(i), text);
            for (View v = shown; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return idle(0);
                }
                if (v.isClickable()) {
                    v.performClick();
                    return idle(0);
                }
            }
        }
        throw new AssertionError("nothing to click shows " + text + " on " + describe());
    }

    private static View findText(View v, String text) {
        if (!v.isShown())
            return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getGlobalVisibleRect(new Rect()))
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** presses and lets go a key (Enter, Search...) on the view, as a keyboard does **/
    public AppDriver key(String idName, int keyCode) {
        View v = view(idName);
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return idle(0);
    }

    /** touches the view's middle and lets go, as a finger does (the view is pressed while it handles the click) **/
    public AppDriver tap(String idName) {
        return drag(idName, 0, 0);
    }

    /** touches the view's middle, moves the finger by dx, dy in ten steps and lets go **/
    public AppDriver drag(String idName, float dx, float dy) {
        View v = view(idName);
        long time = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10 && (dx != 0 || dy != 0); step++)
            v.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        return idle(0);
    }

    /**
     * connects the device to another network (type as for network(int)) and tells the app, as the
     * system does: each receiver of CONNECTIVITY_ACTION gets the context it was registered with, an
     * activity for the receivers of an activity or of its fragments. (The host's sendBroadcast passes
     * the application's context to all of them.)
     **/
    public AppDriver networkChange(int type) {
        network(type);
        for (BroadcastReceiver receiver : connectivityReceivers()) {
            toldConnectivity.add(receiver);
            tellConnectivity(receiver, false);
        }
        return idle(0);
    }

    private final Set<BroadcastReceiver> toldConnectivity = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * the system's sticky CONNECTIVITY_ACTION, which the host does not send: a receiver hears the
     * network's state as it registers, as an initial sticky broadcast
     **/
    private void stickyConnectivity() {
        for (BroadcastReceiver receiver : connectivityReceivers()) {
            if (toldConnectivity.add(receiver))
                tellConnectivity(receiver, true);
        }
    }

    private static List<BroadcastReceiver> connectivityReceivers() {
        List<BroadcastReceiver> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) app()).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
                receivers.add(wrapper.broadcastReceiver);
        }
        return receivers;
    }

    private void tellConnectivity(BroadcastReceiver receiver, boolean sticky) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        ClassParameter<?> result = ClassParameter.from(BroadcastReceiver.PendingResult.class, !sticky ? null
                : ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "createSticky", ClassParameter.from(Intent.class, change)));
        ReflectionHelpers.callInstanceMethod(receiver, "setPendingResult", result);
        receiver.onReceive(registeredBy(receiver), change);
    }

    /** the running activity that holds the receiver, itself or through one of its fragments; else the application **/
    private Context registeredBy(Object receiver) {
        for (Entry entry : stack) {
            Activity activity = entry.controller.get();
            if (holds(activity, receiver))
                return activity;
            if (activity instanceof FragmentActivity) {
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (holds(fragment, receiver))
                        return activity;
                }
            }
        }
        return app();
    }

    /** whether a field of the app's own classes of the owner refers to the value **/
    private static boolean holds(Object owner, Object value) {
        for (Class<?> c = owner.getClass(); c != Object.class && !c.getName().startsWith("android"); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())
                    continue;
                field.setAccessible(true);
                try {
                    if (field.get(owner) == value)
                        return true;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return false;
    }

    /**
     * the app's singletons outlive the application of a test: the download manager service is made
     * again for this test's application (the one of an earlier test would still work for that test's
     * application and storage; one this application made stays, or its receivers would hear each
     * download event twice), the shared error dialog and the analytics tracker with the hits it
     * cached start anew, and the player stand-in plays its media for its usual length again
     **/
    @Override
    protected void before() {
        backend();
        if (DownloadManagerService.getInstance() == null || ReflectionHelpers.getField(DownloadManagerService.getInstance(), "mContext") != app()) {
            ReflectionHelpers.setStaticField(DownloadManagerService.class, "mInstance", null);
            DownloadManagerService.init(app());
        }
        ReflectionHelpers.setStaticField(SimpleErrorDialogFragment.class, "mErrorDialogFragment", null);
        ReflectionHelpers.setStaticField(OmnitureTracking.class, "instance", null);
        BitmovinPlayer.defaultDuration = 1800;
    }

    /**
     * closes the test's activities, as the system does when the app ends: an answer that comes late
     * from the server finds them inactive and does not show its dialog in the next test
     **/
    @Override
    protected void after() {
        while (!stack.isEmpty())
            destroy(stack.size() - 1);
    }

    /** a request to the backend stand-in (never through a proxy): a GET of the path, or a POST of the JSON when there is one **/
    public static HttpURLConnection serverRequest(String path, String json) throws IOException {
        HttpURLConnection request = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection(Proxy.NO_PROXY);
        if (json != null) {
            request.setDoOutput(true);
            try (OutputStream out = request.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return request;
    }

    /**
     * the backend stand-in behind a proxy the app is pointed at: each answer comes after the delay,
     * and a path of the map is answered with its code and a page that is no JSON, as a proxy's
     * error or sign-in page is
     **/
    public static HttpServer proxy(long delay, Map<String, Integer> pages) throws IOException {
        HttpServer proxy = HttpServer.create(new InetSocketAddress(0), 0);
        proxy.createContext("/", exchange -> {
            byte[] sent = exchange.getRequestBody().readAllBytes();
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Integer code = pages.get(exchange.getRequestURI().getPath());
            byte[] body = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            if (code == null) {
                HttpURLConnection answer = serverRequest(exchange.getRequestURI().toString(),
                        sent.length > 0 ? new String(sent, StandardCharsets.UTF_8) : null);
                code = answer.getResponseCode();
                try (InputStream in = code < 400 ? answer.getInputStream() : answer.getErrorStream()) {
                    body = in.readAllBytes();
                }
                if (answer.getHeaderField("SessionID") != null)
                    exchange.getResponseHeaders().add("SessionID", answer.getHeaderField("SessionID"));
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        ServiceConstants.SERVER_URL = "http://localhost:" + proxy.getAddress().getPort();
        return proxy;
    }

    /** the body of the backend stand-in's answer to a GET of the path **/
    public static byte[] serverBytes(String path) throws IOException {
        try (InputStream in = serverRequest(path, null).getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** the body of the backend stand-in's answer to a POST of the JSON to the path **/
    public static String serverPost(String path, String json) throws IOException {
        try (InputStream in = serverRequest(path, json).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** the course with its lectures as the server gives it to the signed-in user (not stored, unlike LectureBusiness does) **/
    public static Course serverCourse(int courseId, String mediaType) {
        SingleCourseRequest request = new SingleCourseRequest("", "", DraraTecApplication.getInstance().getAppStateInfo().getSessionId());
        request.setCourseId(courseId);
        request.setMediaType(mediaType);
        try {
            return Course.jsonToItem(serverPost("/api/course", new Gson().toJson(request)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** whether a view with the id is on the screen **/
    public boolean shown(String idName) {
        try {
            view(idName);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** starts the app and signs in with the email and password once the sign-in screen shows **/
    public AppDriver signIn(String email, String password) {
        start();
        assertTrue(describe(), waitFor(() -> texts().contains("Forgot your password?") && shown("edit_login_email"), 10000));
        return type("edit_login_email", email).type("edit_login_password", password).click("login_button");
    }

    /**
     * signs in with the seeded account and closes the tutorial that comes at the account's first
     * sign-in on the device (only then): My Courses is in front with its cards
     **/
    public AppDriver toMyCourses() {
        boolean firstSignIn = !DraraTecApplication.getInstance().listContainsUser("student@example.com");
        signIn("student@example.com", "learn123");
        assertTrue(describe(), waitForActivity(firstSignIn ? TutorialActivity.class : MainActivity.class, 10000));
        if (firstSignIn)
            click("back_button");
        assertTrue(describe(), waitFor(() -> current() instanceof MainActivity && texts().contains("38 Courses")
                && shown("recycler_view") && ((RecyclerView) view("recycler_view")).getChildCount() > 0, 10000));
        return this;
    }

    /** a click on the first card of My Courses **/
    public AppDriver clickFirstCard() {
        ((RecyclerView) view("recycler_view")).getChildAt(0).performClick();
        return idle(0);
    }

    /** signs in and opens the first course of My Courses by its card; returns once the lectures are listed **/
    public CourseActivity openFirstCourse() {
        toMyCourses().clickFirstCard();
        return waitForLectures();
    }

    /** signs in and opens the course, once My Courses has stored it, as its card does; returns once the lectures are listed **/
    public CourseActivity openCourse(int courseId, String mediaType) {
        toMyCourses();
        assertTrue(waitFor(() -> current() instanceof MainActivity && new CourseBusiness().getCourse(courseId, mediaType) != null, 10000));
        return openCourse(new CourseBusiness().getCourse(courseId, mediaType));
    }

    /** opens the course screen from the activity in front with the extras a card of My Courses gives it; returns once the lectures are listed **/
    public CourseActivity openCourse(Course course) {
        current().startActivityForResult(new Intent(current(), CourseActivity.class)
                .putExtra(CourseActivity.CURRENT_COURSE_KEY, new Gson().toJson(course)), 1);
        return waitForLectures();
    }

    /** waits for the course screen to list its lectures, the first row laid out **/
    public CourseActivity waitForLectures() {
        assertTrue(describe(), waitFor(() -> current() instanceof CourseActivity && !shown("loading_view")
                && ((CourseActivity) current()).getAdapter() != null && ((CourseActivity) current()).getAdapter().getItemCount() > 0
                && row(0) != null, 10000));
        idle(300);
        return (CourseActivity) current();
    }

    /** the row of the course screen's lecture list at the position, null while it is not laid out **/
    public View row(int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) view("lectures_recycler_view")).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
