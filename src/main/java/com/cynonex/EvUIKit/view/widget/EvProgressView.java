/*
 * Draws a horizontal progress bar from two drawables: the background fills the whole view and the
 * foreground is stretched over the left part, whose width is progress times the view width. Both
 * drawables default to those of the shared ProgressStyle, except in the layout editor. Progress is
 * kept between 0 and 1, and setProgress redraws only when the filled width in whole pixels
 * changes.
 */
package com.cynonex.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.EvUIKit.res.style.ProgressStyle;

public class EvProgressView extends View {

    private Drawable progressBg = null;
    private Drawable progressFg = null;
    private float progress = 0;
    /**
     * Filled width in pixels from the last draw or progress change; it starts at -1, so the first
     * setProgress always invalidates.
     */
    private int lastWidth = -1;

    public EvProgressView(Context context) {
        super(context);
        applyStyle(context);
    }

    public EvProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    public EvProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        if (!isInEditMode()) {
            setProgressBg(ProgressStyle.getInstance().getProgressBg());
            setProgressFg(ProgressStyle.getInstance().getProgressFg());
        }
    }

    public float getProgress() {
        return progress;
    }

    public Drawable getProgressBg() {
        return progressBg;
    }

    public Drawable getProgressFg() {
        return progressFg;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed here because the width may have changed since the last setProgress; e.g.
        // width 200 and progress 0.25 give 50.
        lastWidth = (int) (getWidth() * progress);

        if (progressBg != null) {
            progressBg.setBounds(0, 0, getWidth(), getHeight());
            progressBg.draw(canvas);
        }

        if (progressFg != null) {
            progressFg.setBounds(0, 0, lastWidth, getHeight());
            progressFg.draw(canvas);
        }
    }

    /**
     * Width takes the full given size under AT_MOST and EXACTLY; UNSPECIFIED uses the larger of
     * the current width and the drawables' intrinsic widths, where a drawable without one reports
     * -1 and so never wins.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalWidth = 0;
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                finalWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.EXACTLY:
                finalWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED: {
                finalWidth = getWidth();

                if (progressBg != null) {
                    finalWidth = Math.max(finalWidth, progressBg.getIntrinsicWidth());
                }

                if (progressFg != null) {
                    finalWidth = Math.max(finalWidth, progressFg.getIntrinsicWidth());
                }
                break;
            }
        }

        int finalHeight = 0;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            // AT_MOST uses the taller drawable capped by the limit, e.g. limit 40 and intrinsic
            // height 12 give 12; if neither drawable reports a positive height, the whole limit is
            // used.
            case MeasureSpec.AT_MOST: {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                if (progressBg != null) {
                    finalHeight = Math.max(finalHeight, progressBg.getIntrinsicHeight());
                }

                if (progressFg != null) {
                    finalHeight = Math.max(finalHeight, progressFg.getIntrinsicHeight());
                }

                if (finalHeight != 0) {
                    finalHeight = Math.min(height, finalHeight);
                } else {
                    finalHeight = height;
                }
                break;
            }
            case MeasureSpec.EXACTLY: {
                finalHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            }
            // Without a limit the height is the tallest intrinsic height, or 0 when none is
            // reported.
            case MeasureSpec.UNSPECIFIED: {
                if (progressBg != null) {
                    finalHeight = Math.max(finalHeight, progressBg.getIntrinsicHeight());
                }

                if (progressFg != null) {
                    finalHeight = Math.max(finalHeight, progressFg.getIntrinsicHeight());
                }
                break;
            }
        }

        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * Clamps to the range 0 to 1, so 1.3 becomes 1 and -0.2 becomes 0, then invalidates only if
     * the pixel width changes: on a 200 px view 0.251 and 0.252 both give 50, so the second call
     * does not redraw.
     */
    public void setProgress(float currSize) {
        if (currSize < 0) {
            progress = 0;
        } else if (currSize > 1) {
            progress = 1;
        } else {
            progress = currSize;
        }
        int currWidth = (int) (getWidth() * progress);
        if (currWidth != lastWidth) {
            lastWidth = currWidth;
            invalidate();
        }
    }

    public void setProgressBg(Drawable progressBg) {
        this.progressBg = progressBg;
    }

    public void setProgressFg(Drawable progressFg) {
        this.progressFg = progressFg;
    }
}
