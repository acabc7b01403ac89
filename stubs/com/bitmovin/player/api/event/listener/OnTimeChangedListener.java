/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.TimeChangedEvent;

public interface OnTimeChangedListener extends EventListener {

    void onTimeChanged(TimeChangedEvent event);
}
