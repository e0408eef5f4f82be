package com.cynonex.EvUIKit.animation.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import com.cynonex.EvUIKit.animation.BaseAnimation;

/**
 * Takes a view from full size and opacity to the given alpha and scale over the duration. With
 * autoShow the view is made visible when it starts, with autoHide hidden when it ends.
 */
public class TransformAnimation extends BaseAnimation {

    public float alpha = 1.0f;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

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
        if (null == targetView) {
            finish();
            return;
        }
        targetView.setAlpha(1f);
        targetView.setScaleX(1f);
        targetView.setScaleY(1f);
        if (autoShow) {
            targetView.setVisibility(View.VISIBLE);
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(getDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                targetView.setAlpha(1f + (alpha - 1f) * f);
                targetView.setScaleX(1f + (scaleX - 1f) * f);
                targetView.setScaleY(1f + (scaleY - 1f) * f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != animator) {
                    return;
                }
                animator = null;
                if (autoHide) {
                    targetView.setVisibility(View.INVISIBLE);
                }
                finish();
            }
        });
        animator.start();
    }

    @Override
    protected void onStop() {
        if (null != animator) {
            ValueAnimator a = animator;
            animator = null;
            a.cancel();
        }
    }
}
