/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 * The stand-in draws no built-in controls; this only keeps the setting.
 */
package com.bitmovin.player.config;

public class StyleConfiguration {

    private boolean uiEnabled = true;

    public void setUiEnabled(boolean uiEnabled) {
        this.uiEnabled = uiEnabled;
    }
}
