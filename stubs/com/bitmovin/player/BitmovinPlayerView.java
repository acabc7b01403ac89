/*
 * Stand-in for the Bitmovin player SDK's BitmovinPlayerView (a video renderer; not served by any
 * Maven registry): a black area holding one BitmovinPlayer. Pausing the view holds the player's
 * clock; destroying it ends the player.
 */
package com.bitmovin.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BitmovinPlayerView extends FrameLayout {

    private final BitmovinPlayer player = new BitmovinPlayer();
    private boolean uiVisible = true;

    public BitmovinPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public BitmovinPlayer getPlayer() {
        return player;
    }

    /** The stand-in draws no built-in controls; this only keeps the setting. */
    public void setUiVisible(boolean visible) {
        uiVisible = visible;
    }

    public void onResume() {
        player.setSuspended(false);
    }

    public void onPause() {
        player.setSuspended(true);
    }

    public void onDestroy() {
        player.destroy();
    }
}
