package com.cynonex.EvUIKit.animation.transform;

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
        targetView.animate().alpha(alpha).scaleX(scaleX).scaleY(scaleY).setDuration(getDuration())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (autoHide) {
                            targetView.setVisibility(View.INVISIBLE);
                        }
                        finish();
                    }
                });
    }

    @Override
    protected void onStop() {
        if (null != targetView) {
            targetView.animate().cancel();
        }
    }
}
