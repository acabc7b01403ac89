/*
 * Keeps a mode and a percent, set together through setMode by the four public setters, which also
 * request a redraw. onDraw picks the picture from the mode, and onClick picks the listener method
 * from the same mode, so picture and action always match. The position passed to the listener is
 * whatever setPosition last stored, 0 until then. Every size derives from the smaller side of the
 * padded area, so the drawing stays a centred circle in any view shape.
 */
package com.draratec.TGCviewer.accedoDev.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.common.Enums;
import com.draratec.TGCviewer.accedoDev.interfaces.IDownloadButtonPushEvent;

/**
 * The download button of a lecture row. It shows the state of the lecture's download: remote
 * (a download arrow), in progress (a ring filled to the percent, with a pause sign), paused (the
 * ring with a play sign) or local (an image). A click is reported to the listener with the
 * button's list position: remote starts, in progress pauses, paused resumes, local is a local
 * mode click.
 */
public class CircularProgress extends View implements View.OnClickListener {

    /**
     * A new button starts in remote mode with 0 percent.
     */
    private Enums.CIRCULAR_PROGRESS mMode = Enums.CIRCULAR_PROGRESS.REMOTE;
    /**
     * Percent for the progress arc; 100 sweeps the full 360 degrees.
     */
    private int mProgress;
    /**
     * Only drawn in local mode; it is null until setLocalMode, and a null drawable leaves the
     * local button blank.
     */
    private Drawable mLocalDrawable;
    private int mPosition;
    private IDownloadButtonPushEvent mListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSignPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRing = new RectF();
    private final Path mPath = new Path();

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.black_50));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.accent));
        mSignPaint.setStyle(Paint.Style.STROKE);
        mSignPaint.setStrokeCap(Paint.Cap.ROUND);
        mSignPaint.setColor(ContextCompat.getColor(context, R.color.primary));
        // The view is its own click listener, so a caller's setOnClickListener would replace the
        // mode dispatch done in onClick.
        setOnClickListener(this);
    }

    public void setRemoteMode() {
        // Remote mode draws no arc, so the progress is reset to 0.
        setMode(Enums.CIRCULAR_PROGRESS.REMOTE, 0);
    }

    public void setInProgressMode(int progress) {
        setMode(Enums.CIRCULAR_PROGRESS.IN_PROGRESS, progress);
    }

    public void setResumeMode(int progress) {
        setMode(Enums.CIRCULAR_PROGRESS.RESUME, progress);
    }

    public void setLocalMode(int drawableResource) {
        // The drawable is loaded before the mode changes, so the redraw already has it. Local
        // stores 100 percent, though that value is not drawn.
        mLocalDrawable = ContextCompat.getDrawable(getContext(), drawableResource);
        setMode(Enums.CIRCULAR_PROGRESS.LOCAL, 100);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setDownloadPushEventListener(IDownloadButtonPushEvent listener) {
        mListener = listener;
    }

    private void setMode(Enums.CIRCULAR_PROGRESS mode, int progress) {
        mMode = mode;
        mProgress = progress;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // Without a listener a click does nothing.
        if (mListener == null)
            return;
        switch (mMode) {
            case REMOTE:
                mListener.downloadStartEvent(mPosition);
                break;
            case IN_PROGRESS:
                mListener.pauseDownloadEvent(mPosition);
                break;
            case RESUME:
                mListener.resumeDownloadEvent(mPosition);
                break;
            case LOCAL:
                mListener.localModeClickEvent(mPosition);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square's side is the smaller of the padded width and height. Example: a 100x80 view
        // with no padding gives size 80, stroke 8, radius 36 and sign 18, with the centre at (50,
        // 40).
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float stroke = size / 10f;
        // Subtracting the stroke keeps the half of the stroke that lies outside the oval within
        // the square: 36 + 4 = 40 reaches exactly the edge of an 80 px square.
        float radius = (size - stroke) / 2f;
        float sign = radius / 2f;
        mTrackPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        mSignPaint.setStrokeWidth(stroke);
        mRing.set(cx - radius, cy - radius, cx + radius, cy + radius);

        switch (mMode) {
            case REMOTE:
                // a ring around an arrow pointing down
                canvas.drawOval(mRing, mSignPaint);
                canvas.drawLine(cx, cy - sign, cx, cy + sign, mSignPaint);
                canvas.drawLine(cx - sign / 2f, cy + sign / 2f, cx, cy + sign, mSignPaint);
                canvas.drawLine(cx + sign / 2f, cy + sign / 2f, cx, cy + sign, mSignPaint);
                break;
            case IN_PROGRESS:
                drawProgress(canvas);
                // pause sign: two bars
                canvas.drawLine(cx - sign / 3f, cy - sign / 2f, cx - sign / 3f, cy + sign / 2f, mSignPaint);
                canvas.drawLine(cx + sign / 3f, cy - sign / 2f, cx + sign / 3f, cy + sign / 2f, mSignPaint);
                break;
            case RESUME:
                drawProgress(canvas);
                // play sign: a triangle pointing right
                mPath.reset();
                mPath.moveTo(cx - sign / 3f, cy - sign / 2f);
                mPath.lineTo(cx + sign / 2f, cy);
                mPath.lineTo(cx - sign / 3f, cy + sign / 2f);
                mPath.close();
                canvas.drawPath(mPath, mSignPaint);
                break;
            case LOCAL:
                if (mLocalDrawable != null) {
                    // The drawable fills the whole square of side size, without the stroke inset
                    // that the ring uses.
                    mLocalDrawable.setBounds((int) (cx - size / 2f), (int) (cy - size / 2f),
                            (int) (cx + size / 2f), (int) (cy + size / 2f));
                    mLocalDrawable.draw(canvas);
                }
                break;
        }
    }

    private void drawProgress(Canvas canvas) {
        canvas.drawOval(mRing, mTrackPaint);
        // The track is drawn first so the arc covers it. The arc starts at -90 degrees (the top)
        // and runs clockwise: 25 percent sweeps 90 degrees, ending at the right-hand side.
        canvas.drawArc(mRing, -90f, 360f * mProgress / 100f, false, mProgressPaint);
    }
}
