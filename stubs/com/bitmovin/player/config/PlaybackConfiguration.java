/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.config;

public class PlaybackConfiguration {

    private boolean autoplayEnabled;

    /** On: a loaded source starts playing as soon as it is ready. */
    public void setAutoplayEnabled(boolean autoplayEnabled) {
        this.autoplayEnabled = autoplayEnabled;
    }

    public boolean isAutoplayEnabled() {
        return autoplayEnabled;
    }
}
