/*
 * Stand-in for Wunderlist's SlidingLayer (not served by any Maven registry; the published build is
 * on android.support). A FrameLayout stuck to one edge of its parent that slides out of view,
 * leaving the offset distance visible when closed. openLayer/closeLayer translate it (animated when
 * smooth) and tell the OnInteractListener; with sliding enabled a finger drags it, and a tap
 * toggles it.
 */
package com.wunderlist.slidinglayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -3;
    public static final int STICK_TO_BOTTOM = -4;

    /** This stand-in has no preview state, so onShowPreview and onPreviewShowed are never called. */
    public interface OnInteractListener {
        void onOpen();

        void onShowPreview();

        void onClose();

        void onOpened();

        void onPreviewShowed();

        void onClosed();
    }

    private int stickTo = STICK_TO_RIGHT;
    private int offsetDistance;
    private boolean opened;
    private boolean unsettled;
    private boolean slidingEnabled = true;
    private OnInteractListener listener;
    private final int touchSlop;
    private float downPosition;
    private float downTranslation;
    private boolean dragging;
    private Animator animator;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smooth) {
        moveTo(true, smooth);
    }

    public void closeLayer(boolean smooth) {
        moveTo(false, smooth);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
        setTranslationX(0);
        setTranslationY(0);
        snap();
    }

    /** How many pixels stay in view when the layer is closed. */
    public void setOffsetDistance(int offsetDistance) {
        this.offsetDistance = offsetDistance;
        snap();
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        snap();
    }

    /** Puts the layer where its state says, at once. */
    private void snap() {
        cancelAnimation();
        jumpTo(opened ? 0 : closedTranslation());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!slidingEnabled)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            startTouch(event);
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
            dragging |= Math.abs(position(event) - downPosition) > touchSlop;
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slidingEnabled)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.abs(position(event) - downPosition) > touchSlop;
                if (dragging) {
                    float closed = closedTranslation();
                    float t = downTranslation + position(event) - downPosition;
                    setTranslation(Math.max(Math.min(0, closed), Math.min(Math.max(0, closed), t)));
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag settles on the nearer end; a tap toggles.
                moveTo(dragging ? Math.abs(translation()) < Math.abs(closedTranslation()) / 2f : !opened, true);
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                moveTo(opened, true);
                dragging = false;
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent event) {
        cancelAnimation();
        downPosition = position(event);
        downTranslation = translation();
        dragging = false;
    }

    /** Fires onOpen/onClose when the state changes, then onOpened/onClosed once the layer gets there. */
    private void moveTo(boolean open, boolean smooth) {
        if (open != opened) {
            opened = open;
            unsettled = true;
            if (listener != null) {
                if (open)
                    listener.onOpen();
                else
                    listener.onClose();
            }
        }
        float target = open ? 0 : closedTranslation();
        cancelAnimation();
        if (!smooth || translation() == target) {
            jumpTo(target);
            return;
        }
        animator = ObjectAnimator.ofFloat(this, horizontal() ? "translationX" : "translationY", target).setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled)
                    jumpTo(target);
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null)
            animator.cancel();
        animator = null;
    }

    private void jumpTo(float target) {
        setTranslation(target);
        if (unsettled && listener != null) {
            if (opened)
                listener.onOpened();
            else
                listener.onClosed();
        }
        unsettled = false;
    }

    private boolean horizontal() {
        return stickTo == STICK_TO_RIGHT || stickTo == STICK_TO_LEFT;
    }

    /** Where the layer sits when closed: pushed past its edge, all but the offset distance. */
    private float closedTranslation() {
        int size = horizontal() ? getWidth() : getHeight();
        float distance = Math.max(0, size - offsetDistance);
        return stickTo == STICK_TO_LEFT || stickTo == STICK_TO_TOP ? -distance : distance;
    }

    private float translation() {
        return horizontal() ? getTranslationX() : getTranslationY();
    }

    private void setTranslation(float value) {
        if (horizontal())
            setTranslationX(value);
        else
            setTranslationY(value);
    }

    private float position(MotionEvent event) {
        return horizontal() ? event.getRawX() : event.getRawY();
    }
}
