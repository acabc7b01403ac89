/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.config.media;

public class SourceItem {

    private final MediaSource source;
    private String posterImage;

    public SourceItem(MediaSource source) {
        this.source = source;
    }

    public MediaSource getSource() {
        return source;
    }

    /** The stand-in shows no poster; the flag (keep the poster during playback) is not needed. */
    public void setPosterImage(String url, boolean persistent) {
        posterImage = url;
    }
}
