package com.draratec.TGCviewer.accedoDev.analytics;

/**
 * An analytics action, sent under its tag name.
 */
public class OmnitureEvent {

    public final String tagName;

    public OmnitureEvent(String tagName) {
        this.tagName = tagName;
    }
}
