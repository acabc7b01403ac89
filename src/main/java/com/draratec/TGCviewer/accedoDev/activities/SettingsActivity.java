package com.draratec.TGCviewer.accedoDev.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.fragments.ui.AVPlayerFragment;
import com.draratec.TGCviewer.accedoDev.preferences.PlaybackPreferences;

import java.lang.ref.WeakReference;

/**
 * The player's settings, opened from the player: skip back and skip ahead times, playback speed
 * and sleep timer, kept in PlaybackPreferences when the screen is left (Done or back). The player
 * reads the skip times again when it resumes; the speed is given to it here. The sleep timer runs
 * in this process and, when it runs out, pauses the player the way it pauses for another app's
 * sound.
 */
public class SettingsActivity extends BaseActivity {

    private static final int CUSTOM_SKIP = 5;
    private static final int CUSTOM_RATE = 6;
    private static final double MIN_RATE = 0.5;
    private static final double MAX_RATE = 2.0;
    private static final float[] RATES = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private static final int[] SLEEP_MINUTES = {0, 15, 30, 45, 60};
    private static final int[] SKIP_BACK_IDS = {R.id.skip_back_10, R.id.skip_back_15, R.id.skip_back_20,
            R.id.skip_back_30, R.id.skip_back_60, R.id.skip_back_custom};
    private static final int[] SKIP_AHEAD_IDS = {R.id.skip_ahead_10, R.id.skip_ahead_15, R.id.skip_ahead_20,
            R.id.skip_ahead_30, R.id.skip_ahead_60, R.id.skip_ahead_custom};
    private static final int[] SPEED_IDS = {R.id.speed_0_5, R.id.speed_0_75, R.id.speed_1_0, R.id.speed_1_25,
            R.id.speed_1_5, R.id.speed_2_0, R.id.speed_custom};
    private static final int[] SLEEP_IDS = {R.id.sleep_off, R.id.sleep_15, R.id.sleep_30, R.id.sleep_45, R.id.sleep_60};

    /** The player that opened the settings; the speed and the sleep timer act on it. */
    private static WeakReference<AVPlayerFragment> sPlayer = new WeakReference<>(null);
    /** Holds the running sleep timer, null when none runs. */
    private static Handler sSleepHandler;

    private PlaybackPreferences mPreferences;
    private RadioGroup mSkipBackGroup;
    private RadioGroup mSkipAheadGroup;
    private RadioGroup mSpeedGroup;
    private RadioGroup mSleepGroup;
    private EditText mCustomSkipBack;
    private EditText mCustomSkipAhead;
    private EditText mCustomSpeed;

    public static Intent newInstance(Context context, AVPlayerFragment player) {
        sPlayer = new WeakReference<>(player);
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mPreferences = PlaybackPreferences.newInstance(this);
        mSkipBackGroup = (RadioGroup) findViewById(R.id.settings_skip_back_group);
        mSkipAheadGroup = (RadioGroup) findViewById(R.id.settings_skip_ahead_group);
        mSpeedGroup = (RadioGroup) findViewById(R.id.settings_speed_group);
        mSleepGroup = (RadioGroup) findViewById(R.id.settings_sleep_group);
        mCustomSkipBack = (EditText) findViewById(R.id.settings_skip_back_custom);
        mCustomSkipAhead = (EditText) findViewById(R.id.settings_skip_ahead_custom);
        mCustomSpeed = (EditText) findViewById(R.id.settings_speed_custom);

        // a timer that ended with the process is off
        if (sSleepHandler == null) {
            mPreferences.setSleepTimer(0);
        }
        mSkipBackGroup.check(SKIP_BACK_IDS[mPreferences.getSkipBackTime()]);
        mSkipAheadGroup.check(SKIP_AHEAD_IDS[mPreferences.getSkipAheadTime()]);
        mSpeedGroup.check(SPEED_IDS[mPreferences.getPlaybackRate()]);
        mSleepGroup.check(SLEEP_IDS[mPreferences.getSleepTimer()]);
        mCustomSkipBack.setText(String.valueOf(mPreferences.getCustomSkipBackTime()));
        mCustomSkipAhead.setText(String.valueOf(mPreferences.getCustomSkipAheadTime()));
        mCustomSpeed.setText(String.valueOf(mPreferences.getCustomPlaybackRate()));

        findViewById(R.id.settings_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        saveSettings();
        super.onBackPressed();
    }

    private void saveSettings() {
        mPreferences.setSkipBackTime(getCheckedIndex(mSkipBackGroup, SKIP_BACK_IDS));
        mPreferences.setCustomSkipBackTime(getSeconds(mCustomSkipBack, mPreferences.getCustomSkipBackTime()));
        mPreferences.setSkipAheadTime(getCheckedIndex(mSkipAheadGroup, SKIP_AHEAD_IDS));
        mPreferences.setCustomSkipAheadTime(getSeconds(mCustomSkipAhead, mPreferences.getCustomSkipAheadTime()));

        int rate = getCheckedIndex(mSpeedGroup, SPEED_IDS);
        mPreferences.setPlaybackRate(rate);
        mPreferences.setCustomPlaybackRate(getRate(mCustomSpeed, mPreferences.getCustomPlaybackRate()));
        AVPlayerFragment player = sPlayer.get();
        if (player != null && player.isAdded()) {
            player.setPlaybackRate(rate == CUSTOM_RATE ? (float) mPreferences.getCustomPlaybackRate() : RATES[rate]);
        }

        // choosing the running timer again does not start it over
        int sleep = getCheckedIndex(mSleepGroup, SLEEP_IDS);
        if (sleep != mPreferences.getSleepTimer()) {
            mPreferences.setSleepTimer(sleep);
            startSleepTimer(getApplicationContext(), SLEEP_MINUTES[sleep]);
        }
    }

    private static int getCheckedIndex(RadioGroup group, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == group.getCheckedRadioButtonId()) {
                return i;
            }
        }
        return 0;
    }

    /** Whole seconds above 0, else the value kept before. */
    private static int getSeconds(EditText field, int previous) {
        try {
            int seconds = Integer.parseInt(field.getText().toString().trim());
            return seconds > 0 ? seconds : previous;
        } catch (NumberFormatException ex) {
            return previous;
        }
    }

    /** A rate within the offered ones, else the value kept before. */
    private static double getRate(EditText field, double previous) {
        try {
            double rate = Double.parseDouble(field.getText().toString().trim());
            return rate >= MIN_RATE && rate <= MAX_RATE ? rate : previous;
        } catch (NumberFormatException ex) {
            return previous;
        }
    }

    /** Replaces the running timer; 0 minutes only stops it. */
    private static void startSleepTimer(final Context context, int minutes) {
        if (sSleepHandler != null) {
            sSleepHandler.removeCallbacksAndMessages(null);
            sSleepHandler = null;
        }
        if (minutes == 0) {
            return;
        }
        sSleepHandler = new Handler(Looper.getMainLooper());
        sSleepHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sSleepHandler = null;
                PlaybackPreferences.newInstance(context).setSleepTimer(0);
                AVPlayerFragment player = sPlayer.get();
                if (player != null && player.isAdded()) {
                    player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
                }
            }
        }, minutes * 60000L);
    }
}
