/*
 * Stand-in for Google Cast's SessionManager (a cast device; not served by any Maven registry).
 * There is no device until startSession connects one by name (a MediaRouteButton set up by
 * Casty does so on click, or a test calls it); endCurrentSession disconnects it. Listeners are
 * told on the calling thread.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    /** Stand-in hook through which Casty hears of connections. */
    public interface SessionListener {
        void onSessionStarted(CastSession session);

        void onSessionEnded(CastSession session);
    }

    private final List<SessionListener> listeners = new ArrayList<>();
    private CastSession current;

    /** Null while no cast device is connected. */
    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Stand-in control: connects a cast device with this name (ending any current session first). */
    public void startSession(String deviceName) {
        endCurrentSession(true);
        current = new CastSession(deviceName);
        for (SessionListener listener : new ArrayList<>(listeners))
            listener.onSessionStarted(current);
    }

    /** Disconnects; stopCasting also stops what the device plays. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession ended = current;
        if (ended == null)
            return;
        current = null;
        ended.end(stopCasting);
        for (SessionListener listener : new ArrayList<>(listeners))
            listener.onSessionEnded(ended);
    }

    public void addSessionListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void removeSessionListener(SessionListener listener) {
        listeners.remove(listener);
    }
}
