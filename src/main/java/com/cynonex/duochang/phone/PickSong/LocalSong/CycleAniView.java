/*
 * Draws a bitmap whose top-left corner travels round a small circle, making a circling animation
 * inside the view's padding. start posts a task on the handler that reschedules itself. Every 30
 * ms it advances the angle, turns it into a draw offset through updatePosition and invalidates the
 * view. onDraw then paints the bitmap at that offset. setImgRes decodes the image and sets a
 * minimum size that holds the whole orbit, and release stops the loop and recycles the bitmap.
 */
package com.cynonex.duochang.phone.PickSong.LocalSong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvImageView;
import com.cynonex.EvUIKit.DisplayUtils;

public class CycleAniView extends EvImageView {
    /**
     * Set to 10 dp in init, and used as both the view padding and the orbit radius, so the
     * bitmap's offset stays within 0..2*padding on each axis.
     */
    private int padding = 0;

    private int imageRes = 0;
    private Bitmap bitmap = null;

    /**
     * Starts at (0, radius), which is the position updatePosition gives for angle 0, so a frame
     * drawn before start matches the orbit.
     */
    private int drawX = 0;
    private int drawY = 0;

    private int radius = 0;

    private int angle = 0;

    private boolean running = false;

    /**
     * Created on the constructing thread's Looper, so rotateTask runs on that thread.
     */
    private Handler handler = new Handler();

    private Runnable rotateTask = new Runnable() {

        @Override
        public void run() {
            // The angle steps 0, 8, ..., 352; then 352 + 8 = 360 fails the test and it wraps to 0,
            // giving 45 frames per turn, about 1.35 s at 30 ms each.
            if (angle + STEP_DEGREES < 360) {
                angle += STEP_DEGREES;
            }
            else {
                angle = 0;
            }
            updatePosition(angle);
            postInvalidate();
            // Reschedules itself, so the loop keeps going until stop removes the pending post.
            handler.postDelayed(rotateTask, FRAME_DELAY_MS);
        }
    };

    private static final int STEP_DEGREES = 8;
    private static final int FRAME_DELAY_MS = 30;

    ////////////////
    // life cycle //
    ////////////////
    public CycleAniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CycleAniView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    ////////////////////
    // public methods //
    ////////////////////

    public void setImgRes(int imgRes) {
        // The same id with a bitmap already loaded returns before any decoding, so the current bitmap is kept.
        if (imageRes == imgRes && bitmap != null) {
            return;
        }

        imageRes = imgRes;
        // The old bitmap is recycled before the new one is decoded; if the decode throws or runs
        // out of memory, bitmap stays null and onDraw draws nothing.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        try {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), imageRes);
        } catch (Exception | OutOfMemoryError e) {
            bitmap = null;
        }

        if (null == bitmap) {
            return;
        }

        // The minimum size is the bitmap plus padding on both sides, which covers the 0..2*radius
        // range of the draw offset; e.g. a 40 px bitmap at density 2 gives padding 20 and an 80 px
        // minimum.
        final int width = bitmap.getWidth() + padding * 2;
        final int height = bitmap.getHeight() + padding * 2;
        setMinimumWidth(width);
        setMinimumHeight(height);

        return;
    }

    public void release() {
        // Stopping first ends the rotation before the bitmap is dropped; after this, onDraw draws
        // nothing until setImgRes loads another image.
        stop();
        if (bitmap != null) {
            if(!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    public void start() {
        // The guard prevents a second post of rotateTask, which would run two chains at once and
        // double the rotation speed.
        if (running) {
            return;
        }

        running = true;
        handler.post(rotateTask);
    }

    public void stop() {
        // Removing the pending frame before clearing running means no further rotation step runs
        // after stop.
        handler.removeCallbacks(rotateTask);
        running = false;
    }

    ///////////////////////
    // private methods   //
    ///////////////////////

    private void init(Context context, AttributeSet attrs) {
        float density = DisplayUtils.getDensity();
        padding = (int)(10 * density);
        setPadding(padding, padding, padding, padding);

        radius = padding;
        drawY = radius;
    }

    /**
     * 计算图片位置,假定原点在(0, 0) （左上角为原点，向右为X轴正方向，向下为Y轴正方向）
     * Member variable radius must be initialized when call this method.
     * @param angle 角度 (0 - 360)
     */
    private void updatePosition(int angle) {
        final double PI = Math.PI;
        // Every quadrant reduces to drawX = r - r*cos(angle), drawY = r - r*sin(angle), truncated
        // to int. With r = 20: 0° gives (0, 20), 90° (20, 0), 180° (40, 20) and 270° (20, 40), so
        // on screen the image moves left, top, right, bottom, clockwise.
        if (angle <= 90) {
            final double beta = angle * PI / 180;
            drawX = (int) (radius - radius * Math.cos(beta));
            drawY = (int) (radius - radius * Math.sin(beta));
        } else if (angle <= 180) {
            final double beta = (180 - angle) * PI / 180;
            drawX = (int) (radius + radius * Math.cos(beta));
            drawY = (int) (radius - radius * Math.sin(beta));
        } else if (angle <= 270) {
            final double beta = (angle - 180) * PI / 180;
            drawX = (int) (radius + radius * Math.cos(beta));
            drawY = (int) (radius + radius * Math.sin(beta));
        } else {
            final double beta = (360 - angle) * PI / 180;
            drawX = (int) (radius - radius * Math.cos(beta));
            drawY = (int) (radius + radius * Math.sin(beta));
        }
    }

    ///////////////////////
    // protected methods //
    ///////////////////////

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setImgRes has decoded a bitmap, or after release has dropped it.
        if (null == bitmap) {
            return;
        }

        try {
            canvas.drawBitmap(bitmap, drawX, drawY, null);
        } catch (Exception e) {
            // do nothing
        }
    }
}
