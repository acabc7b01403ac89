package com.draratec.TGCviewer.accedoDev.chromecast;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import pl.droidsonroids.casty.Casty;

/**
 * The cast session of the full-screen player: sets up its cast button, tells the player when a
 * device connects or disconnects and where the device's playback stands.
 */
public class CastManagerHandler {

    private static final float DISABLED_ALPHA = 0.4f;

    /** What the player does when casting starts, moves on and ends. */
    public interface MediaCastEventListener {

        /** A device is connected: the player hands its lecture to the device's media client. */
        void onCastConnected(RemoteMediaClient remoteMediaClient);

        /** The device's position, about once a second while it plays. */
        void onCastProgress(long progressMs, long durationMs);

        /** The device is gone: the player goes on locally from the device's last position. */
        void onCastDisconnected(long positionMs);
    }

    private static CastManagerHandler sInstance;

    private MediaCastEventListener mListener;
    private RemoteMediaClient mRemoteMediaClient;
    private RelativeLayout mBlocker;
    private RelativeLayout mBlockerContainer;
    private long mLastPositionMs;

    private final RemoteMediaClient.ProgressListener mProgressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            mLastPositionMs = progressMs;
            if (mListener != null) {
                mListener.onCastProgress(progressMs, durationMs);
            }
        }
    };

    public static synchronized CastManagerHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CastManagerHandler();
        }
        return sInstance;
    }

    private CastSession getCurrentSession() {
        return CastContext.getSharedInstance(DraraTecApplication.getInstance()).getSessionManager().getCurrentCastSession();
    }

    public boolean isConnected() {
        return getCurrentSession() != null;
    }

    public void setMediaCastEventListener(MediaCastEventListener listener) {
        mListener = listener;
    }

    /**
     * Lets the button connect and disconnect a device for the button's activity. The blocker lies
     * over the button and takes its clicks while casting is disabled. A device that is already
     * connected is handed the lecture at once.
     */
    public void addMediaCastButton(MediaRouteButton button, RelativeLayout blocker, RelativeLayout blockerContainer) {
        mBlocker = blocker;
        mBlockerContainer = blockerContainer;
        Casty casty = Casty.create(getActivity(button.getContext()));
        casty.setUpMediaRouteButton(button);
        casty.setOnCastSessionUpdatedListener(new Casty.OnCastSessionUpdatedListener() {
            @Override
            public void onCastSessionUpdated(CastSession castSession) {
                attach(castSession);
            }
        });
        casty.setOnConnectChangeListener(new Casty.OnConnectChangeListener() {
            @Override
            public void onConnected() {
                if (mListener != null && mRemoteMediaClient != null) {
                    mListener.onCastConnected(mRemoteMediaClient);
                }
            }

            @Override
            public void onDisconnected() {
                detach();
                if (mListener != null) {
                    mListener.onCastDisconnected(mLastPositionMs);
                }
            }
        });

        if (isConnected()) {
            attach(getCurrentSession());
            if (mListener != null) {
                mListener.onCastConnected(mRemoteMediaClient);
            }
        }
    }

    private static Activity getActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    private void attach(CastSession castSession) {
        detach();
        mLastPositionMs = 0;
        mRemoteMediaClient = castSession.getRemoteMediaClient();
        mRemoteMediaClient.addProgressListener(mProgressListener, 1000);
    }

    private void detach() {
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.removeProgressListener(mProgressListener);
            mRemoteMediaClient = null;
        }
    }

    /** The player is closing: the device stops its lecture and the player's views are let go. */
    public void stop() {
        if (mRemoteMediaClient != null && isConnected()) {
            mRemoteMediaClient.stop();
        }
        detach();
        mListener = null;
        mBlocker = null;
        mBlockerContainer = null;
    }

    /** Casting needs the network: without it the button is dimmed and its clicks are blocked. */
    public void disableEnableCastButton(boolean enable) {
        if (mBlocker != null) {
            mBlocker.setVisibility(enable ? View.GONE : View.VISIBLE);
            mBlockerContainer.setAlpha(enable ? 1 : DISABLED_ALPHA);
        }
    }

    /** The route of the connected device, or null. */
    public MediaRouter.RouteInfo getCurrentRouteInfo() {
        return MediaRouter.getInstance(DraraTecApplication.getInstance()).getSelectedRoute();
    }
}
