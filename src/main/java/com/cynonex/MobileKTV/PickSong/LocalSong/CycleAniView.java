/*
 * Draws a decoded resource bitmap circling inside the view's padding, redrawn every 30 ms while
 * the animation runs. The handler runnable moves the angle on by 8 degrees, turns it into a draw
 * offset with updateOffset, requests a redraw and posts itself again. start and stop add and
 * remove that runnable, and the running flag keeps it from being queued twice. setImgRes decodes
 * and replaces the bitmap and raises the minimum size to fit it. release stops the loop and
 * recycles the bitmap.
 */
package com.cynonex.MobileKTV.PickSong.LocalSong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvImageView;
import com.cynonex.EvUIKit.DisplayUtils;

public class CycleAniView extends EvImageView {
    private static final int INTERVAL_MS = 30;
    private static final int STEP_DEGREES = 8;

    private int padding = 0;
    private int imgRes = 0;
    private Bitmap bitmap = null;
    private int drawX = 0;
    private int drawY = 0;
    private int radius = 0;
    private int angle = 0;
    private boolean running = false;
    private Handler handler = new Handler();
    private Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            // The angle runs 0, 8, …, 352, and then 360 fails the test and wraps to 0. That makes
            // 45 steps per turn, so one lap takes about 1350 ms.
            int nextAngle = angle + STEP_DEGREES;
            if (nextAngle < 360) {
                angle += STEP_DEGREES;
            } else {
                angle = 0;
            }
            updateOffset(angle);
            postInvalidate();
            // Reposting keeps the loop alive until stop removes the pending callback.
            handler.postDelayed(animRunnable, INTERVAL_MS);
        }
    };

    public CycleAniView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initSizes(context, attributeSet);
    }

    public CycleAniView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initSizes(context, attributeSet);
    }

    // Places the bitmap on a circle of the given radius, one quadrant at a time
    private void updateOffset(int degree) {
        // The bitmap's top-left corner follows a circle centred at (radius, radius). With radius
        // 20: 0° gives (0,20), 90° gives (20,0), 180° gives (40,20) and 270° gives (20,40). That
        // is left, top, right, bottom, which on screen is clockwise.
        if (degree <= 90) {
            double dInPi = (((double) degree) * Math.PI) / 180.0d;
            drawX = (int) (((double) radius) - (Math.cos(dInPi) * ((double) radius)));
            drawY = (int) (((double) radius) - (Math.sin(dInPi) * ((double) radius)));
        } else if (degree <= 180) {
            double dInPi2 = (((double) (180 - degree)) * Math.PI) / 180.0d;
            drawX = (int) (((double) radius) + (Math.cos(dInPi2) * ((double) radius)));
            drawY = (int) (((double) radius) - (Math.sin(dInPi2) * ((double) radius)));
        } else if (degree <= 270) {
            double dInPi3 = (((double) (degree - 180)) * Math.PI) / 180.0d;
            drawX = (int) (((double) radius) + (Math.cos(dInPi3) * ((double) radius)));
            drawY = (int) (((double) radius) + (Math.sin(dInPi3) * ((double) radius)));
        } else {
            double dInPi4 = (((double) (360 - degree)) * Math.PI) / 180.0d;
            drawX = (int) (((double) radius) - (Math.cos(dInPi4) * ((double) radius)));
            drawY = (int) (((double) radius) + (Math.sin(dInPi4) * ((double) radius)));
        }
    }

    private void initSizes(Context context, AttributeSet attributeSet) {
        this.padding = (int) (10.0f * DisplayUtils.getDensity());
        setPadding(padding, padding, padding, padding);
        // The radius equals the padding, so the offsets range from 0 to twice the padding and the
        // bitmap stays within the extra space reserved in setImgRes.
        this.radius = padding;
        // drawX is 0 and drawY is the radius, which is already the 0° position, so the first frame
        // before any tick matches the animation's start.
        this.drawY = padding;
    }

    public void start() {
        // Without this guard, a second start would queue a second copy of the runnable and double
        // the speed.
        if (!running) {
            running = true;
            handler.post(animRunnable);
        }
    }

    public void stop() {
        // Removing the callback ends the self-reposting chain; the angle is kept, so a later start
        // resumes from the same position.
        handler.removeCallbacks(animRunnable);
        running = false;
    }

    public void release() {
        stop();
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            try {
                // The offset is applied from the canvas origin, not inside the padding, which is
                // why the radius equals the padding.
                canvas.drawBitmap(bitmap, (float) drawX, (float) drawY, null);
            } catch (Exception e) {
            }
        }
    }

    public void setImgRes(int i) {
        // Setting the same resource again skips the decode and keeps the current bitmap.
        if (imgRes != i) {
            imgRes = i;
            // The old bitmap is recycled before decoding so the two are never held at once.
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
            }
            try {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), imgRes);
            } catch (Exception | OutOfMemoryError e) {
                bitmap = null;
            }
            if (bitmap != null) {
                // Twice the padding is added to each dimension so the bitmap's full circular
                // travel fits inside the minimum size.
                setMinimumWidth(bitmap.getWidth() + (padding * 2));
                setMinimumHeight(bitmap.getHeight() + (padding * 2));
            }
        }
    }
}
