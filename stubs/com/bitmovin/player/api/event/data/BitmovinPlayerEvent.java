/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 * An event that carries no data beyond its kind (ready, play, seeked, finished, stall start/end).
 */
package com.bitmovin.player.api.event.data;

public class BitmovinPlayerEvent {
}
