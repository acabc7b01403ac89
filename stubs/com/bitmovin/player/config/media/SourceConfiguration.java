/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.config.media;

import java.util.ArrayList;
import java.util.List;

public class SourceConfiguration {

    private final List<SourceItem> items = new ArrayList<>();

    public void addSourceItem(SourceItem item) {
        items.add(item);
    }

    /** The item the player loads, or null when none was added. */
    public SourceItem getFirstSourceItem() {
        return items.isEmpty() ? null : items.get(0);
    }
}
