/*
 * Stand-in for Google Cast's RemoteMediaClient (a cast device; not served by any Maven registry):
 * the device's player. It records the media it is asked to load (MediaInfo, autoplay, start
 * position, rate) and keeps a position driven by SystemClock.uptimeMillis() at that rate. Every
 * medium lasts defaultStreamDuration ms. Progress listeners hear the position on the main looper
 * at their period while playing, and once after each load, play, pause, seek or stop.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMediaClient {

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    /** Length in ms given to each medium loaded from now on (the stand-in reads no media). */
    public static long defaultStreamDuration = 1800000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ProgressListener, Runnable> listeners = new LinkedHashMap<>();
    private MediaInfo mediaInfo;
    private boolean playing;
    private long duration;
    private long base;
    private long clockStart;
    private double rate = 1;

    /** Stand-in: what the device was last asked to load (null after stop). */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void load(MediaInfo info, boolean autoplay, long positionMs) {
        change(() -> {
            mediaInfo = info;
            duration = defaultStreamDuration;
            base = Math.max(0, Math.min(duration, positionMs));
            playing = autoplay;
        });
    }

    public void setPlaybackRate(double playbackRate) {
        change(() -> rate = playbackRate);
    }

    /** Stand-in: the rate the device plays at. */
    public double getPlaybackRate() {
        return rate;
    }

    public void play() {
        change(() -> playing = mediaInfo != null);
    }

    public void pause() {
        change(() -> playing = false);
    }

    public void stop() {
        change(() -> {
            mediaInfo = null;
            playing = false;
            base = 0;
        });
    }

    public void seek(long positionMs) {
        change(() -> base = Math.max(0, Math.min(duration, positionMs)));
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPaused() {
        return mediaInfo != null && !playing;
    }

    /** The stand-in device has its media at once. */
    public boolean isBuffering() {
        return false;
    }

    /** Ms; 0 with nothing loaded. */
    public long getStreamDuration() {
        return mediaInfo == null ? 0 : duration;
    }

    public long getApproximateStreamPosition() {
        return playing ? Math.min(duration, base + (long) ((SystemClock.uptimeMillis() - clockStart) * rate)) : base;
    }

    public void addProgressListener(ProgressListener listener, long periodMs) {
        removeProgressListener(listener);
        Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            if (playing && getApproximateStreamPosition() >= duration)
                change(() -> playing = false);
            listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
            if (playing)
                handler.postDelayed(tick[0], periodMs);
        };
        listeners.put(listener, tick[0]);
        if (playing)
            handler.postDelayed(tick[0], periodMs);
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable tick = listeners.remove(listener);
        if (tick != null)
            handler.removeCallbacks(tick);
    }

    /** The session is over: no more progress. */
    public void release() {
        for (Runnable tick : listeners.values())
            handler.removeCallbacks(tick);
        listeners.clear();
    }

    /** Applies a state change with the position carried over, then tells each listener once. */
    private void change(Runnable change) {
        base = getApproximateStreamPosition();
        change.run();
        clockStart = SystemClock.uptimeMillis();
        for (Runnable tick : listeners.values()) {
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }
}
