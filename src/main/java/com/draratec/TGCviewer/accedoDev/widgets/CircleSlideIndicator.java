/*
 * Registers itself on the pager given to setViewPager and keeps the selected page index, redrawing
 * whenever onPageSelected reports a new page. All three pager callbacks are forwarded to the
 * optional listener set with setOnPageChangeListener, so the owner listens here rather than on the
 * pager. Dot size and spacing come from the view's height, and the row is centred horizontally.
 */
package com.draratec.TGCviewer.accedoDev.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.draratec.TGCviewer.accedoDev.R;

/**
 * A row of dots, one for each page of a ViewPager, with the current page's dot filled. It follows
 * the pager and passes the pager's page changes on to its own listener.
 */
public class CircleSlideIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private final Paint mFilledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleSlideIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = ContextCompat.getColor(context, R.color.primary);
        mFilledPaint.setColor(color);
        mRingPaint.setColor(color);
        mRingPaint.setStyle(Paint.Style.STROKE);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        // Reads the current item at once, so a pager that is not on page 0 shows the right dot
        // before any page change happens.
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection moves the filled dot; scroll callbacks are just passed on.
        mCurrentPage = position;
        invalidate();
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until a pager with an adapter is set, the view draws nothing.
        if (mViewPager == null || mViewPager.getAdapter() == null)
            return;
        int count = mViewPager.getAdapter().getCount();
        // Example: a height of 40 gives radius 10, centres 40 px apart and a ring stroke of about
        // 3.3 px. With 3 pages and width 200, startX = (200 - 80) / 2 = 60, so the dots sit at 60,
        // 100 and 140.
        float radius = getHeight() / 4f;
        float spacing = radius * 4f;
        float startX = (getWidth() - spacing * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        mRingPaint.setStrokeWidth(radius / 3f);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, radius, i == mCurrentPage ? mFilledPaint : mRingPaint);
        }
    }
}
