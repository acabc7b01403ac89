package com.draratec.TGCviewer.accedoDev.analytics;

/**
 * An analytics screen state, sent under its tag name.
 */
public class OmnitureScreen {

    public final String tagName;

    public OmnitureScreen(String tagName) {
        this.tagName = tagName;
    }
}
