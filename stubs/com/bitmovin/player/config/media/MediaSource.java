/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 * Common type of the HLS and progressive sources: a media URL.
 */
package com.bitmovin.player.config.media;

public abstract class MediaSource {

    private final String url;

    protected MediaSource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
