/*
 * Stand-in for the Casty library's CastyPlayer (not served by any Maven registry): controls the
 * connected cast device's media; with no device connected it does nothing and reports not playing.
 */
package pl.droidsonroids.casty;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastyPlayer {

    private final SessionManager sessions;

    CastyPlayer(SessionManager sessions) {
        this.sessions = sessions;
    }

    private RemoteMediaClient client() {
        CastSession session = sessions.getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }

    /** Loads the media at positionMs, playing at once when autoPlay, at the given rate. */
    public void loadMediaAndPlay(MediaInfo mediaInfo, boolean autoPlay, long positionMs, double rate) {
        RemoteMediaClient client = client();
        if (client == null)
            return;
        client.load(mediaInfo, autoPlay, positionMs);
        client.setPlaybackRate(rate);
    }

    public void play() {
        if (client() != null)
            client().play();
    }

    public void pause() {
        if (client() != null)
            client().pause();
    }

    public void seek(long positionMs) {
        if (client() != null)
            client().seek(positionMs);
    }

    public boolean isPlaying() {
        return client() != null && client().isPlaying();
    }

    public boolean isPaused() {
        return client() != null && client().isPaused();
    }

    public boolean isBuffering() {
        return client() != null && client().isBuffering();
    }
}
