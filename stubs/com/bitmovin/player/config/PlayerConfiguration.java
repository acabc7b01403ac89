/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.config;

public class PlayerConfiguration {

    private final PlaybackConfiguration playbackConfiguration = new PlaybackConfiguration();

    public PlaybackConfiguration getPlaybackConfiguration() {
        return playbackConfiguration;
    }
}
