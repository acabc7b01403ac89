/*
 * Stand-in for the Bitmovin player SDK's BitmovinPlayer (a video renderer; not served by any Maven
 * registry). It decodes nothing: it keeps the loaded source, play/pause state and a position driven
 * by SystemClock.uptimeMillis() (so Robolectric's clock moves it), and fires the registered
 * listeners on the main looper: ready after load (or an error for an empty URL or a missing
 * file:// file), play, time changed every 500 ms while playing, seeked, playback finished at the
 * end. Every source lasts defaultDuration seconds. Stall events come only from setStalled.
 */
package com.bitmovin.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent;
import com.bitmovin.player.api.event.data.ErrorEvent;
import com.bitmovin.player.api.event.data.TimeChangedEvent;
import com.bitmovin.player.api.event.listener.EventListener;
import com.bitmovin.player.api.event.listener.OnErrorListener;
import com.bitmovin.player.api.event.listener.OnPlayListener;
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener;
import com.bitmovin.player.api.event.listener.OnReadyListener;
import com.bitmovin.player.api.event.listener.OnSeekedListener;
import com.bitmovin.player.api.event.listener.OnStallEndedListener;
import com.bitmovin.player.api.event.listener.OnStallStartedListener;
import com.bitmovin.player.api.event.listener.OnTimeChangedListener;
import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.config.track.SubtitleTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BitmovinPlayer {

    /** Length in seconds given to each source loaded from now on (the stand-in reads no media). */
    public static double defaultDuration = 1800;

    private static final long TICK_MS = 500;
    /** Seconds the stand-in counts as buffered ahead of the position. */
    private static final double BUFFER_AHEAD = 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private final PlayerConfiguration config = new PlayerConfiguration();
    private final Runnable tick = this::tick;
    private SourceItem source;
    private boolean ready;
    private boolean paused = true;
    private boolean stalled;
    private boolean suspended;
    private double duration;
    private double base;
    private long clockStart;
    private float speed = 1;
    private String subtitle = "off";

    private interface Call<T> {
        void on(T listener);
    }

    public PlayerConfiguration getConfig() {
        return config;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void load(SourceConfiguration configuration) {
        SourceItem item = configuration.getFirstSourceItem();
        change(() -> {
            source = item;
            ready = false;
            paused = true;
            base = 0;
            duration = defaultDuration;
        });
        handler.post(() -> {
            if (source == item)
                prepare();
        });
    }

    private void prepare() {
        String url = source == null ? null : source.getSource().getUrl();
        Uri uri = Uri.parse(url == null ? "" : url);
        if (url == null || url.isEmpty() || "file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
            ErrorEvent error = new ErrorEvent(1000, "Source could not be loaded: " + url);
            fire(OnErrorListener.class, l -> l.onError(error));
            return;
        }
        change(() -> {
            ready = true;
            base = Math.min(base, duration);
            if (config.getPlaybackConfiguration().isAutoplayEnabled())
                paused = false;
        });
        fire(OnReadyListener.class, l -> l.onReady(new BitmovinPlayerEvent()));
        if (!paused)
            fire(OnPlayListener.class, l -> l.onPlay(new BitmovinPlayerEvent()));
    }

    /** Asked before the source is ready, playback starts when it is. At the end it starts over. */
    public void play() {
        if (source == null || !paused)
            return;
        change(() -> {
            paused = false;
            if (ready && base >= duration)
                base = 0;
        });
        if (ready)
            fire(OnPlayListener.class, l -> l.onPlay(new BitmovinPlayerEvent()));
    }

    public void pause() {
        change(() -> paused = true);
    }

    /** Seconds. */
    public void seek(double time) {
        change(() -> base = Math.max(0, ready ? Math.min(duration, time) : time));
        fire(OnSeekedListener.class, l -> l.onSeeked(new BitmovinPlayerEvent()));
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        change(() -> speed = playbackSpeed);
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlaying() {
        return ready && !paused;
    }

    public boolean isStalled() {
        return stalled;
    }

    /** Stand-in control (for tests): a stall holds the position and fires the stall listeners. */
    public void setStalled(boolean stall) {
        if (stall == stalled)
            return;
        change(() -> stalled = stall);
        if (stall)
            fire(OnStallStartedListener.class, l -> l.onStallStarted(new BitmovinPlayerEvent()));
        else
            fire(OnStallEndedListener.class, l -> l.onStallEnded(new BitmovinPlayerEvent()));
    }

    /** Seconds; 0 until the source is ready. */
    public double getDuration() {
        return ready ? duration : 0;
    }

    public double getVideoBufferLength() {
        return ready ? Math.min(BUFFER_AHEAD, duration - position()) : 0;
    }

    public double getAudioBufferLength() {
        return getVideoBufferLength();
    }

    /** The stand-in's sources carry no subtitles: only the "off" track. */
    public SubtitleTrack[] getAvailableSubtitles() {
        return new SubtitleTrack[]{new SubtitleTrack("off", "Off")};
    }

    public void setSubtitle(String trackId) {
        subtitle = trackId;
    }

    /** While the view is paused the clock holds still. */
    void setSuspended(boolean suspend) {
        change(() -> suspended = suspend);
    }

    /** The view is gone: no more events. */
    void destroy() {
        change(() -> {
            source = null;
            ready = false;
            paused = true;
        });
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private boolean running() {
        return ready && !paused && !stalled && !suspended;
    }

    private double position() {
        if (!running())
            return base;
        return Math.min(duration, base + (SystemClock.uptimeMillis() - clockStart) * speed / 1000.0);
    }

    /** Applies a state change with the position carried over. */
    private void change(Runnable change) {
        base = position();
        change.run();
        clockStart = SystemClock.uptimeMillis();
        retime();
    }

    /** The next tick comes in TICK_MS, or right at the end if that is sooner. */
    private void retime() {
        handler.removeCallbacks(tick);
        if (running())
            handler.postDelayed(tick, Math.max(1, Math.min(TICK_MS, (long) Math.ceil((duration - position()) * 1000 / speed))));
    }

    private void tick() {
        double time = position();
        TimeChangedEvent event = new TimeChangedEvent(time);
        fire(OnTimeChangedListener.class, l -> l.onTimeChanged(event));
        if (time >= duration) {
            change(() -> paused = true);
            fire(OnPlaybackFinishedListener.class, l -> l.onPlaybackFinished(new BitmovinPlayerEvent()));
        } else {
            retime();
        }
    }

    /** Listeners hear events on the main looper, after the call that caused them returns. */
    private <T extends EventListener> void fire(Class<T> type, Call<T> call) {
        handler.post(() -> {
            for (EventListener listener : new ArrayList<>(listeners))
                if (type.isInstance(listener))
                    call.on(type.cast(listener));
        });
    }
}
