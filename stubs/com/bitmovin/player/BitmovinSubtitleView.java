/*
 * Stand-in for the Bitmovin player SDK's BitmovinSubtitleView (not served by any Maven registry).
 * The stand-in's sources have no subtitles, so it stays an empty view bound to its player.
 */
package com.bitmovin.player;

import android.content.Context;
import android.view.View;

public class BitmovinSubtitleView extends View {

    private BitmovinPlayer player;

    public BitmovinSubtitleView(Context context) {
        super(context);
    }

    public void setPlayer(BitmovinPlayer player) {
        this.player = player;
    }
}
