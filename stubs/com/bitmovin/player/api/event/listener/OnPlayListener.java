/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent;

public interface OnPlayListener extends EventListener {

    void onPlay(BitmovinPlayerEvent event);
}
