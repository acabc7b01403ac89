package com.draratec.TGCviewer.accedoDev.players;

import android.view.View;

import com.draratec.TGCviewer.accedoDev.activities.PlayerActivity;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;

import java.util.List;

import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;

/**
 * What PlayerActivity's two players share: the lecture being played (an index into the activity's
 * course, whose lectures are the unmarked ones), its position in ms, where it is played from, and
 * going on to the next lecture when one ends.
 */
abstract class VideoPlayerController {

    private static final int DOWNLOAD_FINISHED = 8;

    protected final PlayerActivity mActivity;
    protected int mLectureIndex;
    protected int mProgressMs;
    protected boolean mStarted;
    private boolean mNetworkPaused;

    VideoPlayerController(PlayerActivity activity) {
        mActivity = activity;
        mLectureIndex = activity.getCurrentLectureIndex();
        mProgressMs = getStartMs(getLecture());
    }

    /** Plays the current lecture from mProgressMs. */
    protected abstract void loadLecture();

    protected abstract void pausePlayer();

    public boolean isPlayerStart() {
        return mStarted;
    }

    public int getCurrentProgress() {
        return mProgressMs;
    }

    public int getCurrentLectureIndex() {
        return mLectureIndex;
    }

    /**
     * Called on each network change but the first: a streamed lecture stops while the network is
     * gone, with the notice shown, and goes on from where it stopped when it is back.
     */
    public void blockNextBackButton(boolean isInternetAccess) {
        if (!isInternetAccess && getFinishedDownload(getLecture()) == null) {
            mNetworkPaused = true;
            pausePlayer();
            showRetry();
        } else if (isInternetAccess && mNetworkPaused) {
            mNetworkPaused = false;
            loadLecture();
        }
    }

    protected Lecture getLecture() {
        return mActivity.getCurrentCourse().getLectures().get(mLectureIndex);
    }

    /** The saved progress, or the start for a lecture heard to the end. */
    private static int getStartMs(Lecture lecture) {
        return lecture.getProgress() < lecture.getDuration() ? lecture.getProgress() * 1000 : 0;
    }

    /** The lecture keeps its position too, so the course the activity saves holds it. */
    protected void setProgress(int progressMs) {
        mProgressMs = progressMs;
        getLecture().setProgress(progressMs / 1000);
    }

    private static Download getFinishedDownload(Lecture lecture) {
        Download download = DownloadManagerService.getInstance().getDownloadById(FileUtils.getLectureName(lecture));
        return download != null && download.getStatus() == DOWNLOAD_FINISHED ? download : null;
    }

    /** The downloaded file, else the stream as the lecture list builds it. */
    protected static String getLectureUrl(Lecture lecture) {
        Download download = getFinishedDownload(lecture);
        if (download != null) {
            return "file://" + download.getFileUri();
        }
        return lecture.getStreamingURL().replace("http://", "https://") + "?manifest=m3u";
    }

    /** Marks and saves the lecture, then plays the next one that can be played now, or leaves. */
    protected void onLectureEnded() {
        Lecture lecture = getLecture();
        lecture.setProgress(lecture.getDuration());
        lecture.setIsMarked(true);
        mActivity.getDataFragment().updateLecture(lecture, true);
        mActivity.getDataFragment().updateCourseProgress(lecture);

        int next = getNextLectureIndex();
        if (next < 0) {
            mActivity.onBackPressed();
            return;
        }
        mLectureIndex = next;
        mActivity.setCurrentLectureIndex(next);
        mProgressMs = getStartMs(getLecture());
        loadLecture();
    }

    /** Online the next lecture of the list; offline the next downloaded one; -1 when none. */
    private int getNextLectureIndex() {
        List<Lecture> lectures = mActivity.getCurrentCourse().getLectures();
        if (NetworkStateUtil.isNetworkOnline(mActivity)) {
            return mLectureIndex + 1 < lectures.size() ? mLectureIndex + 1 : -1;
        }
        for (Lecture lecture : mActivity.getOfflineLectures(lectures, mLectureIndex, false)) {
            if (lecture.getOnlineIndex() > mLectureIndex) {
                return lecture.getOnlineIndex();
            }
        }
        return -1;
    }

    protected void showLoading(boolean show) {
        mActivity.getLoadingBar().setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mActivity.getRetryContainer().setVisibility(View.GONE);
        }
    }

    /** The lecture cannot be played: the notice replaces the loading bar. */
    protected void showRetry() {
        mActivity.getRetryContainer().setVisibility(View.VISIBLE);
        mActivity.getLoadingBar().setVisibility(View.GONE);
    }
}
