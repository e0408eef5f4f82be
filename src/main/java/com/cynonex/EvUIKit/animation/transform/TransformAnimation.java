/*
 * Drives a view's alpha, scale and vertical offset with a ValueAnimator running from 0 to 1. Each
 * frame moves from the start state (opacity 1, startScale, no offset) toward the target fields.
 * The view is put into its start state before running. When the animator ends, the view is
 * optionally hidden and reset unless fillAfter is set, and the BaseAnimation finishes so its
 * listeners are told.
 */
package com.cynonex.EvUIKit.animation.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.cynonex.EvUIKit.animation.BaseAnimation;

/**
 * Takes a view from its start scale and full opacity to the given alpha, scale and move down over
 * the duration (repeated and paced as set). With autoShow the view is made visible when it
 * starts, with autoHide hidden when it ends; without fill-after it goes back to its start.
 */
public class TransformAnimation extends BaseAnimation {

    public float alpha = 1.0f;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    /** The scale it starts from, and how far down it moves (pixels). */
    public float startScale = 1.0f;
    public float translateY = 0f;

    private View targetView = null;
    private boolean autoShow = false;
    private boolean autoHide = false;
    private ValueAnimator animator = null;

    public void setTargetView(View view) {
        this.targetView = view;
    }

    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    @Override
    protected void onStart() {
        // With no target there is nothing to animate, so the animation finishes at once and its
        // listeners are still told.
        if (null == targetView) {
            finish();
            return;
        }
        reset();
        if (autoShow) {
            targetView.setVisibility(View.VISIBLE);
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(getDuration());
        // With repeats, the ValueAnimator runs (repeatCount + 1) times its duration before
        // onAnimationEnd fires, so finish comes only after the last repeat.
        animator.setRepeatCount(repeatCount);
        animator.setRepeatMode(repeatMode == RepeatMode.Reverse ? ValueAnimator.REVERSE : ValueAnimator.RESTART);
        animator.setInterpolator(interpolation == Interpolation.EaseIn ? new AccelerateInterpolator()
                : interpolation == Interpolation.EaseOut ? new DecelerateInterpolator() : new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // Each property moves linearly in f; for example with alpha 0.2 at f = 0.5 the
                // view's alpha is 1 + (0.2 - 1) * 0.5 = 0.6.
                targetView.setAlpha(1f + (alpha - 1f) * f);
                targetView.setScaleX(startScale + (scaleX - startScale) * f);
                targetView.setScaleY(startScale + (scaleY - startScale) * f);
                targetView.setTranslationY(translateY * f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // An end from any animator other than the current one is ignored, so an animator
                // that is no longer current does not hide, reset or finish.
                if (animation != animator) {
                    return;
                }
                animator = null;
                if (autoHide) {
                    targetView.setVisibility(View.INVISIBLE);
                }
                if (!fillAfter) {
                    reset();
                }
                finish();
            }
        });
        animator.start();
    }

    private void reset() {
        targetView.setAlpha(1f);
        targetView.setScaleX(startScale);
        targetView.setScaleY(startScale);
        targetView.setTranslationY(0f);
    }

    @Override
    protected void onStop() {
        if (null != animator) {
            // The field is cleared before cancel, so the end callback that cancel triggers sees a
            // different animator, returns early, and the stopped animation does not call finish.
            ValueAnimator a = animator;
            animator = null;
            a.cancel();
        }
    }
}
