/*
 * Reads and writes the player settings in one private SharedPreferences file. Each getter returns
 * the stored index or number, or a default when nothing was stored; each setter writes with
 * apply(), so the value is readable at once and reaches disk in the background.
 */
package com.draratec.TGCviewer.accedoDev.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings, kept in the SharedPreferences file "PlaybackPreferences".
 * Skip times are indexes into {10, 15, 20, 30, 60} seconds, where 5 chooses the custom number of
 * seconds; the playback rate is an index into {0.5, 0.75, 1.0, 1.25, 1.5, 2.0}, where 6 chooses the
 * custom rate. The sleep timer is an index into {off, 15, 30, 45, 60} minutes.
 */
public class PlaybackPreferences {

    private static final String PREFERENCES_FILE = "PlaybackPreferences";
    private static final String SKIP_BACK_TIME = "skipBackTime";
    private static final String SKIP_AHEAD_TIME = "skipAheadTime";
    private static final String CUSTOM_SKIP_BACK_TIME = "customSkipBackTime";
    private static final String CUSTOM_SKIP_AHEAD_TIME = "customSkipAheadTime";
    private static final String PLAYBACK_RATE = "playbackRate";
    private static final String CUSTOM_PLAYBACK_RATE = "customPlaybackRate";
    private static final String SLEEP_TIMER = "sleepTimer";

    /**
     * All instances share the same file, so a value set through one is seen by the others.
     */
    private final SharedPreferences mPreferences;

    private PlaybackPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new wrapper around the same preferences file.
     */
    public static PlaybackPreferences newInstance(Context context) {
        return new PlaybackPreferences(context);
    }

    /** default 0: 10 seconds **/
    public int getSkipBackTime() {
        return mPreferences.getInt(SKIP_BACK_TIME, 0);
    }

    public void setSkipBackTime(int index) {
        mPreferences.edit().putInt(SKIP_BACK_TIME, index).apply();
    }

    /** default 3: 30 seconds **/
    public int getSkipAheadTime() {
        return mPreferences.getInt(SKIP_AHEAD_TIME, 3);
    }

    public void setSkipAheadTime(int index) {
        mPreferences.edit().putInt(SKIP_AHEAD_TIME, index).apply();
    }

    public int getCustomSkipBackTime() {
        // The custom value is read when index 5 is chosen; 10 seconds until one is set.
        return mPreferences.getInt(CUSTOM_SKIP_BACK_TIME, 10);
    }

    public void setCustomSkipBackTime(int seconds) {
        mPreferences.edit().putInt(CUSTOM_SKIP_BACK_TIME, seconds).apply();
    }

    public int getCustomSkipAheadTime() {
        // The custom value is read when index 5 is chosen; 30 seconds until one is set.
        return mPreferences.getInt(CUSTOM_SKIP_AHEAD_TIME, 30);
    }

    public void setCustomSkipAheadTime(int seconds) {
        mPreferences.edit().putInt(CUSTOM_SKIP_AHEAD_TIME, seconds).apply();
    }

    /** default 2: normal speed **/
    public int getPlaybackRate() {
        return mPreferences.getInt(PLAYBACK_RATE, 2);
    }

    public void setPlaybackRate(int index) {
        mPreferences.edit().putInt(PLAYBACK_RATE, index).apply();
    }

    public double getCustomPlaybackRate() {
        // SharedPreferences has no double type, so the rate is stored as its long bit pattern and
        // converted back; 1.25 comes back exactly as 1.25, and 1.0 when nothing was stored.
        return Double.longBitsToDouble(mPreferences.getLong(CUSTOM_PLAYBACK_RATE, Double.doubleToLongBits(1.0)));
    }

    public void setCustomPlaybackRate(double rate) {
        // Must stay the mirror of the getter's conversion.
        mPreferences.edit().putLong(CUSTOM_PLAYBACK_RATE, Double.doubleToLongBits(rate)).apply();
    }

    /** default 0: off **/
    public int getSleepTimer() {
        return mPreferences.getInt(SLEEP_TIMER, 0);
    }

    public void setSleepTimer(int index) {
        mPreferences.edit().putInt(SLEEP_TIMER, index).apply();
    }
}
