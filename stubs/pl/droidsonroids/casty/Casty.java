/*
 * Stand-in for the Casty library (cast helper; not served by any Maven registry), written from the
 * app's calls, over the Google Cast stand-in. A MediaRouteButton given to setUpMediaRouteButton
 * connects the stand-in device "Living Room TV" on click and disconnects it on the next click.
 * Listeners are told on connect and disconnect until the activity is destroyed.
 */
package pl.droidsonroids.casty;

import android.app.Activity;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import java.lang.ref.WeakReference;

public class Casty {

    /** Name of the device a MediaRouteButton click connects. */
    public static final String STAND_IN_DEVICE = "Living Room TV";

    public interface OnConnectChangeListener {
        void onConnected();

        void onDisconnected();
    }

    public interface OnCastSessionUpdatedListener {
        void onCastSessionUpdated(CastSession castSession);
    }

    private final SessionManager sessions;
    private final CastyPlayer player;
    private OnConnectChangeListener connectChangeListener;
    private OnCastSessionUpdatedListener sessionUpdatedListener;

    private Casty(Activity activity) {
        sessions = CastContext.getSharedInstance(activity).getSessionManager();
        player = new CastyPlayer(sessions);
        WeakReference<Activity> owner = new WeakReference<>(activity);
        sessions.addSessionListener(new SessionManager.SessionListener() {
            @Override
            public void onSessionStarted(CastSession session) {
                if (gone())
                    return;
                if (sessionUpdatedListener != null)
                    sessionUpdatedListener.onCastSessionUpdated(session);
                if (connectChangeListener != null)
                    connectChangeListener.onConnected();
            }

            @Override
            public void onSessionEnded(CastSession session) {
                if (!gone() && connectChangeListener != null)
                    connectChangeListener.onDisconnected();
            }

            private boolean gone() {
                Activity a = owner.get();
                if (a != null && !a.isDestroyed())
                    return false;
                sessions.removeSessionListener(this);
                return true;
            }
        });
    }

    public static Casty create(Activity activity) {
        return new Casty(activity);
    }

    public boolean isConnected() {
        return sessions.getCurrentCastSession() != null;
    }

    public CastyPlayer getPlayer() {
        return player;
    }

    public void setUpMediaRouteButton(MediaRouteButton button) {
        button.setOnClickListener(v -> {
            if (isConnected())
                sessions.endCurrentSession(true);
            else
                sessions.startSession(STAND_IN_DEVICE);
        });
    }

    public void setOnCastSessionUpdatedListener(OnCastSessionUpdatedListener listener) {
        sessionUpdatedListener = listener;
    }

    public void setOnConnectChangeListener(OnConnectChangeListener listener) {
        connectChangeListener = listener;
    }
}
