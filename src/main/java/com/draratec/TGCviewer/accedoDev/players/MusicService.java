/*
 * Runs one MediaPlayer at a time for the bound course screen. startLecture builds the player and
 * prepares it asynchronously; once ready it seeks to the saved point and starts. While playing, a
 * one-second tick on the main thread pushes the position to the listener and asks it to save every
 * few ticks. Play, pause, seek and abort arrive through the binder, while completion and errors
 * release the player and report ENDED or FAILED. createServiceMonitor must come first, because
 * every other path calls the listener without a check.
 */
package com.draratec.TGCviewer.accedoDev.players;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.common.Enums;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.interfaces.IMusicServiceListener;
import com.draratec.TGCviewer.accedoDev.interfaces.IServiceMonitor;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;

/**
 * Plays the lectures of an audio course with MediaPlayer for the course screen that binds it.
 * The binder is the screen's IServiceMonitor; states, progress and errors go back through the
 * IMusicServiceListener. While a lecture is loaded a notification (the player's id 777) carries
 * play/pause, next and previous buttons, which broadcast the PLAYER.* commands.
 */
public class MusicService extends Service {

    public static final String ACTION_PLAY = "com.draratec.TGCviewer.accedoDev.common.PLAYER.PLAY";
    public static final String ACTION_PAUSE = "com.draratec.TGCviewer.accedoDev.common.PLAYER.PAUSE";
    public static final String ACTION_NEXT = "com.draratec.TGCviewer.accedoDev.common.PLAYER.NEXT";
    public static final String ACTION_PREV = "com.draratec.TGCviewer.accedoDev.common.PLAYER.PREV";
    private static final int NOTIFICATION_ID = 777;
    /**
     * Tick period in milliseconds; with the default trigger of 10, the listener is asked to save
     * about every ten seconds of playing.
     */
    private static final int TICK_MS = 1000;
    /**
     * The download status that getLectureSource treats as finished; any other status falls back to
     * streaming.
     */
    private static final int DOWNLOAD_FINISHED = 8;

    /**
     * Static so isPlaying works without a binding. Only resume sets it and only stopTicking clears
     * it, so it is false while loading, paused or released.
     */
    private static boolean sPlaying;

    private final IBinder mBinder = new ServiceMonitor();
    private Handler mHandler;
    private Course mCourse;
    private IMusicServiceListener mListener;
    private MediaPlayer mPlayer;
    /**
     * True only between onPrepared and the next releasePlayer; binder calls that need the player
     * return early while it is false.
     */
    private boolean mPrepared;
    private Lecture mLecture;
    /**
     * -1 until the first startLecture. releasePlayer resets neither this nor mLecture, so
     * getLecturePosition still returns the last started lecture after a release.
     */
    private int mLecturePosition = -1;
    /**
     * Never reset, so the save cadence runs on across pauses and lectures.
     */
    private int mTicks;
    /**
     * Set only by a seek made while playing, so onSeekComplete knows to send PLAYING after the
     * SEEK state.
     */
    private boolean mSeeking;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Math.max guards the modulo: a stored trigger of 0 or less would divide by zero, so
            // it becomes 1 and every tick saves.
            int trigger = Math.max(1, DraraTecApplication.getInstance().getAppStateInfo().getLectureProgressRefreshTrigger());
            // The count is incremented before the test; with trigger 10, ticks 10, 20 and 30 ask
            // for a save and the others only update the display.
            reportProgress(++mTicks % trigger == 0);
            // Reposts itself, so only the removeCallbacks in resume and stopTicking end the loop.
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    /** Whether a lecture is playing now; RemoteController turns the play/pause key into PLAY or PAUSE by it. */
    public static boolean isPlaying() {
        return sPlaying;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so the ticks and the listener calls they make run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        cancelNotification();
        super.onDestroy();
    }

    private class ServiceMonitor extends Binder implements IServiceMonitor {

        @Override
        public void createServiceMonitor(Course course, IMusicServiceListener listener) {
            mCourse = course;
            mListener = listener;
        }

        /** Plays the lecture; if it is the loaded one, pauses it while playing and resumes it otherwise. */
        @Override
        public void audioPlayStopUIEvent(Lecture lecture, int lecturePosition) {
            // The same position and the same lecture number mean the loaded lecture. If it is
            // still preparing, togglePlayer returns false and the tap does nothing.
            if (mPlayer != null && lecturePosition == mLecturePosition && mLecture.getNumber().equals(lecture.getNumber())) {
                togglePlayer();
            } else {
                startLecture(lecture, lecturePosition);
            }
        }

        /** Seconds from the start; the listener sees SEEK and the loading view while a playing lecture moves. */
        @Override
        public void audioSeekUIEvent(int seekTime) {
            if (mPlayer == null || !mPrepared) {
                return;
            }
            // A seek while paused sends no SEEK and so no PLAYING afterwards; onSeekComplete still
            // reports the new position.
            mSeeking = mPlayer.isPlaying();
            if (mSeeking) {
                mListener.updatePlayerState(Enums.PLAYER_STATE.SEEK);
            }
            // Seconds to milliseconds: 90 becomes 90000.
            mPlayer.seekTo(seekTime * 1000);
        }

        @Override
        public boolean togglePlayer() {
            // False tells the caller nothing was loaded and ready to toggle.
            if (mPlayer == null || !mPrepared) {
                return false;
            }
            if (mPlayer.isPlaying()) {
                pause();
            } else {
                resume();
            }
            return true;
        }

        @Override
        public void onPause(boolean pause) {
            if (mPlayer == null || !mPrepared) {
                return;
            }
            // Acts only on a change of state, so repeated calls with the same flag do nothing.
            if (pause && mPlayer.isPlaying()) {
                pause();
            } else if (!pause && !mPlayer.isPlaying()) {
                resume();
            }
        }

        @Override
        public int getLecturePosition() {
            return mLecturePosition;
        }

        @Override
        public void closeNotificationBar() {
            cancelNotification();
        }

        /** Stops and drops the lecture, keeping its progress, and takes the notification away. */
        @Override
        public void abortPlaying() {
            // Read before releasePlayer clears sPlaying, so PAUSED is sent only when a lecture was
            // really playing.
            boolean playing = sPlaying;
            saveLastLecture();
            releasePlayer();
            cancelNotification();
            if (playing) {
                mListener.updatePlayerState(Enums.PLAYER_STATE.PAUSED);
            }
        }
    }

    private void startLecture(Lecture lecture, int position) {
        // The old lecture is saved, then released, before mLecture is replaced, since
        // saveLastLecture reads mLecture and the old player.
        saveLastLecture();
        releasePlayer();
        mLecture = lecture;
        mLecturePosition = position;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                // A lecture heard to the end starts over
                if (mLecture.getProgress() > 0 && mLecture.getProgress() < mLecture.getDuration()) {
                    // For example, progress 120 with duration 1800 seeks to 120000 ms; a progress
                    // of 0 or of 1800 leaves playback at the start.
                    mp.seekTo(mLecture.getProgress() * 1000);
                }
                // Starts right after the seek request, without waiting for onSeekComplete.
                resume();
            }
        });
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Updates the display only; no save is requested.
                reportProgress(false);
                if (mSeeking) {
                    mSeeking = false;
                    mListener.updatePlayerState(Enums.PLAYER_STATE.PLAYING);
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // the listener marks the lecture and starts the next one, or closes the notification
                releasePlayer();
                // Sent after the release, so when the listener picks the next lecture, sPlaying is
                // already false and no tick is running.
                mListener.updatePlayerState(Enums.PLAYER_STATE.ENDED);
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releasePlayer();
                cancelNotification();
                mListener.updatePlayerState(Enums.PLAYER_STATE.FAILED);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        try {
            // setDataSource throws at once for a source it cannot use; failures during
            // prepareAsync arrive later through onError.
            mPlayer.setDataSource(getLectureSource(lecture));
            mPlayer.prepareAsync();
        } catch (Exception ex) {
            // the address or the downloaded file cannot be opened at all
            releasePlayer();
            mListener.displayErrorDialog();
            // Returns so that LOADING is not sent for a player that no longer exists.
            return;
        }
        mListener.updatePlayerState(Enums.PLAYER_STATE.LOADING);
    }

    /** The downloaded file when its download has finished, else the stream as the lecture list builds it. */
    private static String getLectureSource(Lecture lecture) {
        // Downloads are looked up by the lecture file name that FileUtils builds.
        Download download = DownloadManagerService.getInstance().getDownloadById(FileUtils.getLectureName(lecture));
        if (download != null && download.getStatus() == DOWNLOAD_FINISHED) {
            return download.getFileUri();
        }
        // A stream given as http becomes https with ?manifest=m3u appended; an https address only
        // gains the suffix.
        return lecture.getStreamingURL().replace("http://", "https://") + "?manifest=m3u";
    }

    private void resume() {
        mPlayer.start();
        sPlaying = true;
        // Removing before posting keeps a second resume from starting a second tick loop.
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MS);
        // Rebuilt with the pause button and made ongoing.
        showNotification(true);
        mListener.updatePlayerState(Enums.PLAYER_STATE.PLAYING);
    }

    private void pause() {
        mPlayer.pause();
        // Stops the loop before this final report, which asks the listener to save the paused
        // point.
        stopTicking();
        reportProgress(true);
        showNotification(false);
        mListener.updatePlayerState(Enums.PLAYER_STATE.PAUSED);
    }

    private void stopTicking() {
        sPlaying = false;
        mHandler.removeCallbacks(mTick);
    }

    private void reportProgress(boolean save) {
        // Milliseconds are truncated to whole seconds: 65432 becomes 65. The callers reach this
        // only while a player exists.
        int seconds = mPlayer.getCurrentPosition() / 1000;
        mLecture.setProgress(seconds);
        mListener.updateMusicLectureStatus(seconds, save);
    }

    /** The lecture being left keeps the point it was heard to. */
    private void saveLastLecture() {
        // Skipped while the lecture is still preparing, so the stored progress of a lecture not
        // yet started stays as it was.
        if (mPlayer != null && mPrepared) {
            mLecture.setProgress(mPlayer.getCurrentPosition() / 1000);
            mListener.updateLastLectureProgress(mLecture);
        }
    }

    private void releasePlayer() {
        // Ticks stop first, so mTick never runs against a null player.
        stopTicking();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Clearing mPrepared makes later binder calls return early. With no player, this call only
        // resets the flags.
        mPrepared = false;
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private PendingIntent command(String action) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(action).setPackage(getPackageName());
        // Every command uses request code 0, but the actions differ, so each action gets its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces the earlier one with the same action.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /** Ongoing while playing, so only a paused lecture's notification can be swiped away. */
    private void showNotification(boolean playing) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once on Android O and later, at low importance with sound and
        // vibration off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(DraraTecApplication.getChannelID()) == null) {
            NotificationChannel channel = new NotificationChannel(DraraTecApplication.getChannelID(), "NOTIPLAYER", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, CourseActivity.class);
        // Tapping the notification reopens the course screen with the course as JSON and the
        // number of the lecture to resume.
        intent.putExtra(CourseActivity.CURRENT_COURSE_KEY, new Gson().toJson(mCourse));
        intent.putExtra(CourseActivity.RESUME_LECTURE_POSITION_KEY, mLecture.getNumber());
        intent.putExtra(CourseActivity.IS_RESUME_LECTURE_KEY, true);
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing intent, so a tap opens the
        // lecture that is loaded now.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Titles may hold HTML entities or tags; fromHtml renders them as styled text.
        CharSequence courseTitle = Html.fromHtml(mCourse.getTitle());
        CharSequence lectureTitle = Html.fromHtml(mLecture.getNumber() + ". " + mLecture.getTitle());
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_audio_bar);
        RemoteViews expandedViews = new RemoteViews(getPackageName(), R.layout.notification_audio_bar_expanded);
        // Both layouts get the titles and the single play/pause button, which sends PAUSE while
        // playing and PLAY otherwise.
        for (RemoteViews remoteViews : new RemoteViews[]{views, expandedViews}) {
            remoteViews.setTextViewText(R.id.notify_course_text, courseTitle);
            remoteViews.setTextViewText(R.id.notify_lecture_text, lectureTitle);
            remoteViews.setImageViewResource(R.id.notify_pause_button, playing ? R.drawable.ic_pause_holo_dark : R.drawable.ic_play_holo_dark);
            remoteViews.setOnClickPendingIntent(R.id.notify_pause_button, command(playing ? ACTION_PAUSE : ACTION_PLAY));
        }
        expandedViews.setOnClickPendingIntent(R.id.notify_next_button, command(ACTION_NEXT));
        expandedViews.setOnClickPendingIntent(R.id.notify_prev_button, command(ACTION_PREV));
        // With 12 lectures, position 11 hides next and position 0 hides previous; INVISIBLE keeps
        // their space in the layout.
        expandedViews.setViewVisibility(R.id.notify_next_button, mLecturePosition < mCourse.getLectureCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        expandedViews.setViewVisibility(R.id.notify_prev_button, mLecturePosition > 0 ? View.VISIBLE : View.INVISIBLE);

        // Each pause and resume reposts under the same id, which replaces the notification, and
        // setOnlyAlertOnce keeps those updates silent.
        Notification notification = new NotificationCompat.Builder(this, DraraTecApplication.getChannelID())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setCustomContentView(views)
                .setCustomBigContentView(expandedViews)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
