/*
 * Draws a rounded pill whose left half stands for video and right half for audio. The chosen half
 * is filled with the accent colour and its label drawn in white, while the other label uses the
 * primary colour. All state is the single flag mIsVideo: setTogglePosition and toggleSwitch change
 * it and request a redraw. onDraw derives every size from the view's current width and height, so
 * the switch scales with its layout.
 */
package com.draratec.TGCviewer.accedoDev.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.draratec.TGCviewer.accedoDev.R;

/**
 * A two-part switch between the video and the audio of a lecture. The chosen half is filled; a
 * click is handled by the owner, which calls toggleSwitch.
 */
public class AudioVideoSwitch extends View {

    /**
     * Starts on video. Read through getIsVideo and changed only by setTogglePosition, which
     * toggleSwitch also goes through.
     */
    private boolean mIsVideo = true;
    private final String mVideoText;
    private final String mAudioText;
    /**
     * The paints are made once and restyled in onDraw, because the stroke width and text size
     * depend on the height at draw time.
     */
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The chosen colour is white, drawn over the filled half; the other colour is the primary one,
     * shared with the frame.
     */
    private final int mChosenTextColor;
    private final int mOtherTextColor;
    private final RectF mRect = new RectF();

    public AudioVideoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideoText = context.getString(R.string.av_switch_video);
        mAudioText = context.getString(R.string.av_switch_audio);
        mChosenTextColor = ContextCompat.getColor(context, R.color.white);
        mOtherTextColor = ContextCompat.getColor(context, R.color.primary);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(mOtherTextColor);
        mFillPaint.setColor(ContextCompat.getColor(context, R.color.accent));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Makes the view take touches so the owner's click listener fires; the switch itself never
        // flips on a click.
        setClickable(true);
    }

    public void setTogglePosition(boolean isVideo) {
        mIsVideo = isVideo;
        // invalidate schedules onDraw so the filled half follows the new flag.
        invalidate();
    }

    public boolean getIsVideo() {
        return mIsVideo;
    }

    public void toggleSwitch() {
        setTogglePosition(!mIsVideo);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float half = width / 2f;
        float corner = height / 2f;
        // Example: a height of 60 px gives a 3 px frame, 24 px text and a 30 px corner radius, so
        // both ends are fully round.
        mFramePaint.setStrokeWidth(height / 20f);
        mTextPaint.setTextSize(height / 2.5f);

        // the chosen half: video on the left, audio on the right
        mRect.set(mIsVideo ? 0 : half, 0, mIsVideo ? half : width, height);
        canvas.drawRoundRect(mRect, corner, corner, mFillPaint);
        mRect.set(0, 0, width, height);
        canvas.drawRoundRect(mRect, corner, corner, mFramePaint);

        // Centres the text vertically. The ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the middle: with ascent -20 and descent 5 at height 60,
        // the baseline is 30 + 7.5 = 37.5.
        float textY = height / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        mTextPaint.setColor(mIsVideo ? mChosenTextColor : mOtherTextColor);
        // Each label sits at the middle of its half, at a quarter and three quarters of the width.
        canvas.drawText(mVideoText, half / 2f, textY, mTextPaint);
        mTextPaint.setColor(mIsVideo ? mOtherTextColor : mChosenTextColor);
        canvas.drawText(mAudioText, half + half / 2f, textY, mTextPaint);
    }
}
