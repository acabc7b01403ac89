/*
 * Animates views in and out and grows or shrinks their height. Fades and slides go through
 * animateIn, which shows the view before starting, or animateOut, which wraps the caller's
 * listener so the view is set GONE just before that listener hears the end. Height changes go
 * through resizeHeight, which drives the layout height frame by frame with a ValueAnimator and
 * puts it back to WRAP_CONTENT at the end.
 */
package com.draratec.TGCviewer.accedoDev.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.draratec.TGCviewer.accedoDev.R;

/**
 * View animations. A view that animates in is made visible first; a view that animates out is
 * removed from the layout (GONE) at the end. The listener, when given, hears the animation too.
 */
public class AnimationHelpers {

    public static void fadeInView(Context context, View view, Animation.AnimationListener listener) {
        animateIn(view, AnimationUtils.loadAnimation(context, R.anim.fade_in), listener);
    }

    public static void fadeOutView(Context context, View view, Animation.AnimationListener listener) {
        animateOut(view, AnimationUtils.loadAnimation(context, R.anim.fade_out), listener);
    }

    /** fades the first view out and the second in **/
    public static void fadeSwitchViews(Context context, View outView, View inView) {
        fadeOutView(context, outView, null);
        fadeInView(context, inView, null);
    }

    public static void leftInView(Context context, View view, Animation.AnimationListener listener) {
        // Offsets are fractions of the view's own size: -1 starts one full width to the left.
        animateIn(view, slide(context, -1, 0, 0, 0), listener);
    }

    public static void leftOutView(Context context, View view, Animation.AnimationListener listener) {
        // Ends one full width to the left, then the view goes GONE.
        animateOut(view, slide(context, 0, -1, 0, 0), listener);
    }

    public static void bottomInView(Context context, View view, Animation.AnimationListener listener) {
        // 1 starts one full height below the view's place.
        animateIn(view, slide(context, 0, 0, 1, 0), listener);
    }

    public static void bottomOutView(Context context, View view, Animation.AnimationListener listener) {
        animateOut(view, slide(context, 0, 0, 0, 1), listener);
    }

    /** grows the view from no height to the height its content needs **/
    public static void expandView(final View view) {
        // The view needs a parent that has been laid out; a parent width of 0 would measure the
        // view as 0 wide.
        int width = ((View) view.getParent()).getWidth();
        // Exact width with unspecified height makes getMeasuredHeight the height the content
        // needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Height is set to 0 before the view becomes visible so it does not show at full height
        // for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        resizeHeight(view, 0, view.getMeasuredHeight(), View.VISIBLE);
    }

    /** shrinks the view to no height and then removes it from the layout **/
    public static void collapseView(final View view) {
        // Starts from the current drawn height, so a view not yet laid out collapses from 0.
        resizeHeight(view, view.getHeight(), 0, View.GONE);
    }

    private static void resizeHeight(final View view, int from, int to, final int endVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        // The platform's short animation time, unlike the medium one used by slides.
        animator.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the height straight into the layout params; requestLayout
                // applies it.
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                // Back to WRAP_CONTENT so later content changes size the view; after a collapse
                // the view is GONE and takes no space anyway.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.start();
    }

    private static Animation slide(Context context, float fromX, float toX, float fromY, float toY) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        return animation;
    }

    private static void animateIn(View view, Animation animation, Animation.AnimationListener listener) {
        view.setVisibility(View.VISIBLE);
        // A null listener is passed on as is, meaning no callbacks.
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    private static void animateOut(final View view, Animation animation, final Animation.AnimationListener listener) {
        // The wrapper checks the caller's listener for null at every callback, since it may be
        // absent.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null)
                    listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set before the caller hears the end, so its onAnimationEnd already sees
                // the view removed from the layout.
                view.setVisibility(View.GONE);
                if (listener != null)
                    listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null)
                    listener.onAnimationRepeat(animation);
            }
        });
        view.startAnimation(animation);
    }
}
