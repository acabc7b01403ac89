package com.draratec.TGCviewer.accedoDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draratec.TGCviewer.accedoDev.activities.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import draratec.com.framework.constants.ServiceConstants;
import draratec.server.BackendServer;

/**
 * Runs the app as its host (Robolectric) does and takes the steps a person takes on the screen:
 * type into a view, click a view, back, wait, save a PNG of the window. It follows the activities
 * the app starts and finishes, as the system would. Used by the tests and by the start command.
 */
public class AppDriver {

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
    private final List<Intent> startedActivities = new ArrayList<>();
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

    /** starts the launcher activity, with the backend stand-in running and the device on Wi-Fi **/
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
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            follow();
            drawFrame();
            sleep(10);
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** runs the app until the condition holds, for at most the given time **/
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(0);
            if (condition.getAsBoolean())
                return true;
        }
        return condition.getAsBoolean();
    }

    /** waits for an activity of the class to be in front **/
    public boolean waitForActivity(Class<? extends Activity> activityClass, long millis) {
        return waitFor(() -> activityClass.isInstance(current()), millis);
    }

    /** waits for a view showing exactly the text, in any window **/
    public boolean waitForText(String text, long millis) {
        return waitFor(() -> texts().contains(text), millis);
    }

    public View view(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = id == 0 ? null : roots.get(i).findViewById(id);
            if (found != null && found.isShown())
                return found;
        }
        throw new AssertionError("no visible view " + idName + " on " + describe());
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

    /**
     * draws the windows in front, as the screen would: the host lays them out but draws nothing,
     * and scrolls (a pager turning its page) and view animations only move on when drawn
     **/
    private void drawFrame() {
        for (View root : roots()) {
            if (root.getWidth() == 0 || root.getHeight() == 0)
                continue;
            if (frameCanvas == null || frameCanvas.getWidth() != root.getWidth() || frameCanvas.getHeight() != root.getHeight())
                frameCanvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            root.draw(frameCanvas);
        }
    }

    private Canvas frameCanvas;

    /** the windows of the activity in front: its own, then its dialogs' **/
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (current() == null)
            return roots;
        String owner = "/" + current().getClass().getName() + "/";
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown() && name.contains(owner))
                roots.add(root == current().getWindow().getDecorView() ? 0 : roots.size(), root);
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
        startedActivities.add(intent);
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
        stack.add(new Entry(Robolectric.buildActivity(LoginActivity.class).setup(), -1));
        anyActivity = current();
        idle(0);
        return this;
    }

    /** the intents of the app's own activities that the app started, in order (also those that closed again) **/
    public List<Intent> startedActivities() {
        return startedActivities;
    }
}
