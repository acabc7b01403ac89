package com.draratec.TGCviewer.accedoDev.players;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.draratec.TGCviewer.accedoDev.activities.PlayerActivity;
import com.draratec.TGCviewer.accedoDev.utils.UIUtil;

/**
 * The full-screen player on a TextureView: android.media.MediaPlayer draws into the activity's
 * player_container_texture, sized to the video's shape. The player is let go when the activity
 * pauses or the surface goes, and made again at the same position.
 */
public class VideoMediaPlayerController extends VideoPlayerController implements TextureView.SurfaceTextureListener {

    private final TextureView mTextureView;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private int mVideoWidth;
    private int mVideoHeight;

    public VideoMediaPlayerController(PlayerActivity activity) {
        super(activity);
        mTextureView = activity.getPlayerContainerTexture();
        mTextureView.setSurfaceTextureListener(this);
        if (mTextureView.isAvailable()) {
            initPlayer();
        }
    }

    /** Makes a player for the current lecture and starts it at the kept position. */
    public void initPlayer() {
        releasePlayer();
        showLoading(true);
        mPlayer = new MediaPlayer();
        mPlayer.setSurface(new Surface(mTextureView.getSurfaceTexture()));
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mStarted = true;
                showLoading(false);
                mp.seekTo(mProgressMs);
                mp.start();
            }
        });
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                resizeTextureView(mActivity.getResources().getConfiguration(), width, height);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onLectureEnded();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releasePlayer();
                showRetry();
                return true;
            }
        });
        try {
            mPlayer.setDataSource(getLectureUrl(getLecture()));
            mPlayer.prepareAsync();
        } catch (Exception ex) {
            releasePlayer();
            showRetry();
        }
    }

    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public int getCurrentProgress() {
        if (mPrepared) {
            setProgress(mPlayer.getCurrentPosition());
        }
        return mProgressMs;
    }

    /**
     * Fits the video into the screen of the configuration, keeping its shape; 0 for a size
     * keeps the one the player last reported.
     */
    public void resizeTextureView(Configuration configuration, int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            mVideoWidth = videoWidth;
            mVideoHeight = videoHeight;
        }
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        float screenWidth = UIUtil.dpToPx(mActivity, configuration.screenWidthDp);
        float screenHeight = UIUtil.dpToPx(mActivity, configuration.screenHeightDp);
        float scale = Math.min(screenWidth / mVideoWidth, screenHeight / mVideoHeight);
        mTextureView.setLayoutParams(new FrameLayout.LayoutParams((int) (mVideoWidth * scale),
                (int) (mVideoHeight * scale), Gravity.CENTER));
    }

    /** The activity pauses: the position is kept and the player let go until initPlayer. */
    public void pauseState() {
        getCurrentProgress();
        releasePlayer();
    }

    public void destroy() {
        releasePlayer();
        mTextureView.setSurfaceTextureListener(null);
    }

    @Override
    protected void loadLecture() {
        initPlayer();
    }

    @Override
    protected void pausePlayer() {
        if (mPrepared) {
            mPlayer.pause();
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        initPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // the view's size follows the video's, see resizeTextureView
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        getCurrentProgress();
        releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // a new frame: nothing to do
    }
}
