package com.draratec.TGCviewer.accedoDev.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.wunderlist.slidinglayer.SlidingLayer;

/**
 * The "resume last lecture" layer of the course library: a SlidingLayer whose finger swiping can
 * be switched off, so that only its arrow opens and closes it.
 */
public class ResumeLectureSlidingLayer extends SlidingLayer
{
    public ResumeLectureSlidingLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setSwipeEnable(boolean enable)
    {
        setSlidingEnabled(enable);
    }
}
