/*
 * Plays the activity's current lecture either in a Bitmovin player view added to the activity's
 * player container or, while a cast device is connected, on that device. Both paths share the base
 * class's position in ms: local time events and cast progress write it through setProgress, and
 * every load starts from it. Connecting pauses and hides the local player and loads the lecture on
 * the device; disconnecting keeps the device's last position and loads locally again. Whether
 * mRemoteMediaClient is set decides where loadLecture plays. destroy must be called to release the
 * view.
 */
package com.draratec.TGCviewer.accedoDev.players;

import android.view.View;
import android.view.ViewGroup;

import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.BitmovinPlayerView;
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent;
import com.bitmovin.player.api.event.data.ErrorEvent;
import com.bitmovin.player.api.event.data.TimeChangedEvent;
import com.bitmovin.player.api.event.listener.OnErrorListener;
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener;
import com.bitmovin.player.api.event.listener.OnReadyListener;
import com.bitmovin.player.api.event.listener.OnTimeChangedListener;
import com.bitmovin.player.config.media.HLSSource;
import com.bitmovin.player.config.media.ProgressiveSource;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.media.SourceItem;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.PlayerActivity;
import com.draratec.TGCviewer.accedoDev.chromecast.CastManagerHandler;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import draratec.com.framework.models.database.Lecture;

/**
 * The full-screen player on a view group: a Bitmovin player view in the activity's
 * player_container. While a cast device is connected the device plays the lecture instead and
 * the activity shows what is being cast.
 */
public class VideoMPXPlayerController extends VideoPlayerController {

    private final BitmovinPlayerView mPlayerView;
    private final BitmovinPlayer mPlayer;
    private final Player mPlayerHolder = new Player();
    /**
     * Set only in onCastConnected and cleared in onCastDisconnected, so it is non-null just while
     * a device is connected; play, loadLecture and onReady branch on it.
     */
    private RemoteMediaClient mRemoteMediaClient;

    /** What PlayerActivity drives through getPlayer(). */
    public class Player {

        /** The player view: its onPause holds playback with the activity, onResume lets it go on. */
        public BitmovinPlayerView getLifecycle() {
            return mPlayerView;
        }
    }

    /**
     * Handed to the cast handler through getRemoteCastEventListener, which then calls back here.
     */
    private final CastManagerHandler.MediaCastEventListener mCastEventListener = new CastManagerHandler.MediaCastEventListener() {
        @Override
        public void onCastConnected(RemoteMediaClient remoteMediaClient) {
            mRemoteMediaClient = remoteMediaClient;
            // Marks playback as started even when the local player never became ready.
            mStarted = true;
            mPlayer.pause();
            mPlayerView.setVisibility(View.INVISIBLE);
            // The local player no longer loads, so its loading bar would otherwise stay up.
            showLoading(false);
            castLecture();
        }

        @Override
        public void onCastProgress(long progressMs, long durationMs) {
            // Device progress becomes the shared position, so a disconnect or the next cast load
            // resumes from it.
            setProgress((int) progressMs);
            // A duration of 0 means the device does not know it yet; without the check, progress 0
            // against duration 0 would end the lecture at once.
            if (durationMs > 0 && progressMs >= durationMs) {
                onLectureEnded();
            }
        }

        @Override
        public void onCastDisconnected(long positionMs) {
            // Cleared before loadLecture below, so that call plays locally instead of casting
            // again.
            mRemoteMediaClient = null;
            mActivity.showCastLayout(false);
            mPlayerView.setVisibility(View.VISIBLE);
            // onReady later seeks the local player to this position.
            setProgress((int) positionMs);
            loadLecture();
        }
    };

    public VideoMPXPlayerController(PlayerActivity activity) {
        super(activity);
        mPlayerView = new BitmovinPlayerView(activity, null);
        activity.getPlayerContainerViewGroup().addView(mPlayerView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPlayer = mPlayerView.getPlayer();

        mPlayer.addEventListener(new OnReadyListener() {
            @Override
            public void onReady(BitmovinPlayerEvent event) {
                mStarted = true;
                showLoading(false);
                // seek takes seconds while mProgressMs is in ms, e.g. 90500 becomes 90.5.
                mPlayer.seek(mProgressMs / 1000.0);
                // If a device connected while the local source was loading, the local player stays
                // paused.
                if (mRemoteMediaClient == null) {
                    mPlayer.play();
                }
            }
        });
        mPlayer.addEventListener(new OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimeChangedEvent event) {
                // The event time is in seconds: 12.345 becomes 12345 ms.
                setProgress((int) (event.getTime() * 1000));
            }
        });
        mPlayer.addEventListener(new OnPlaybackFinishedListener() {
            @Override
            public void onPlaybackFinished(BitmovinPlayerEvent event) {
                // onLectureEnded marks the lecture, moves to the next one and calls loadLecture.
                onLectureEnded();
            }
        });
        mPlayer.addEventListener(new OnErrorListener() {
            @Override
            public void onError(ErrorEvent event) {
                showRetry();
            }
        });
    }

    public CastManagerHandler.MediaCastEventListener getRemoteCastEventListener() {
        return mCastEventListener;
    }

    public Player getPlayer() {
        return mPlayerHolder;
    }

    /** Starts the lecture the activity was opened with, unless a cast device already plays it. */
    public void play() {
        if (mRemoteMediaClient == null) {
            loadLecture();
        }
    }

    @Override
    protected void loadLecture() {
        // onLectureEnded and the network resume in the base class call this too, so a connected
        // device gets the next lecture.
        if (mRemoteMediaClient != null) {
            castLecture();
            return;
        }
        showLoading(true);
        String url = getLectureUrl(getLecture());
        SourceConfiguration configuration = new SourceConfiguration();
        configuration.addSourceItem(url.startsWith("file://") ? new SourceItem(new ProgressiveSource(url)) : new SourceItem(new HLSSource(url)));
        mPlayer.load(configuration);
    }

    @Override
    protected void pausePlayer() {
        mPlayer.pause();
    }

    /** The device plays the lecture's stream from the current position. */
    private void castLecture() {
        Lecture lecture = getLecture();
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(MediaMetadata.KEY_TITLE, lecture.getNumber() + ". " + lecture.getTitle());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, mActivity.getCurrentCourse().getTitle());
        // The device gets the lecture's streaming URL with manifest=none and an mp4 content type,
        // even for a downloaded lecture.
        MediaInfo mediaInfo = new MediaInfo.Builder(lecture.getStreamingURL() + "?manifest=none")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .setContentType(mActivity.getString(R.string.content_type_mp4))
                .build();
        // Starts playing at once, from the shared position.
        mRemoteMediaClient.load(mediaInfo, true, mProgressMs);
        mActivity.showCastLayout(true);
    }

    public void destroy() {
        // The view's own teardown runs before it is taken out of the container.
        mPlayerView.onDestroy();
        mActivity.getPlayerContainerViewGroup().removeView(mPlayerView);
    }
}
