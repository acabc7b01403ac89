/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.api.event.data;

public class TimeChangedEvent extends BitmovinPlayerEvent {

    private final double time;

    public TimeChangedEvent(double time) {
        this.time = time;
    }

    /** Playback position in seconds. */
    public double getTime() {
        return time;
    }
}
