/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.config.media;

public class HLSSource extends MediaSource {

    public HLSSource(String url) {
        super(url);
    }
}
