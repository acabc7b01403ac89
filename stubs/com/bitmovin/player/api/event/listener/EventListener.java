/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 * Common type of the listeners that BitmovinPlayer.addEventListener takes.
 */
package com.bitmovin.player.api.event.listener;

public interface EventListener {
}
