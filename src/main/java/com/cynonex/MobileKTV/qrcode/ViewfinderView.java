/*
 * Draws the QR scanner overlay. onDraw needs a CameraManager, set through setCameraManager, to
 * supply the framing rectangle. It darkens everything outside that rectangle, then draws either
 * the captured result bitmap inside it or a frame, corner marks, a pulsing laser line and the
 * candidate points fed in through addResultPoint. When no framing rectangle is available, it
 * reuses the last one seen, or a centred square if none was seen yet. The candidate-point list is
 * shared between addResultPoint and onDraw, and each side synchronizes on it.
 */
package com.cynonex.MobileKTV.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cynonex.EvUtils.Logger;
import com.cynonex.MobileKTV.qrcode.camera.CameraManager;
import com.cynonex.duochang.phone.R;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View
{
    /**
     * The laser's alpha steps through these values one per redraw, rising to 255 and falling back,
     * so the line pulses over eight frames; at 80 ms per redraw one cycle takes 640 ms.
     */
    private static final int[] LASER_ALPHAS = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final int LINE_STEP = 15;
    private static final int UNUSED_LIMIT = 20;
    private static final long ANIMATION_DELAY_MS = 80;
    /**
     * Fresh candidate points are drawn at radius 6 with alpha 160, and the previous batch at half
     * of each. At most 20 points are held before trimming.
     */
    private static final int RESULT_POINT_RADIUS = 6;
    private static final int MAX_RESULT_POINTS = 20;
    private static final int RESULT_ALPHA = 160;

    private final Paint paint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int frameColor;
    private final int cornerColor;
    private final int laserColor;
    private final int resultPointColor;
    private int laserIndex;
    /**
     * Copy of the most recent framing rectangle, used to keep drawing the mask and result bitmap
     * while the CameraManager reports none.
     */
    private Rect lastFrame;
    /**
     * Points added since the last draw. onDraw swaps in a new list and moves this one to
     * lastResultPoints, so each batch is drawn once bright and then once faded.
     */
    private List<ResultPoint> possibleResultPoints;
    private List<ResultPoint> lastResultPoints;
    private CameraManager cameraManager;
    private boolean frameVisible = false;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lastFrame = null;
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        frameColor = resources.getColor(R.color.viewfinder_frame);
        cornerColor = resources.getColor(R.color.viewfinder_rect_corner);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        resultPointColor = resources.getColor(R.color.possible_result_points);
        laserIndex = 0;
        possibleResultPoints = new ArrayList<ResultPoint>(5);
        lastResultPoints = null;
    }
    
    /**
     * Darkens four bands around the frame: a full-width band above it, left and right strips
     * covering its rows, and a full-width band below. The +1 offsets treat right and bottom as
     * inclusive, so the mask starts one pixel past them.
     */
    private void drawMask(Canvas canvas, Rect frame)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);
        
        paint.setAntiAlias(true);
    }
    
    private String[] splitText(String text, Paint paint, float textWidth)
    {
        String[] lines;
        int start = 0;
        int end = 1;
        int i = 0;
        int length = text.length();
        float width = paint.measureText(text);
        if (width <= textWidth)
        {
            lines = new String[] {text};
            return lines;
        }
        // The array is sized from the total width divided by the limit, rounded up, so 250 px of
        // text with a 100 px limit gets 3 slots.
        lines = new String[(int) Math.ceil(width / textWidth)];
        // The window start..end grows one character at a time. Once it measures wider than
        // textWidth, it becomes a line and the next line starts at end; whatever remains is stored
        // when end reaches the text's length.
        while (start < length)
        {
            if (paint.measureText(text, start, end) > textWidth)
            {
                lines[i++] = (String) text.subSequence(start, end);
                start = end;
            }
            if (end == length)
            {
                lines[i] = (String) text.subSequence(start, end);
                break;
            }
            end += 1;
        }
        return lines;
    }
    
    private void drawResultBitmap(Canvas canvas, Rect frame)
    {
        if (resultBitmap == null)
        {
            Logger.print("mResultBitmap is null!!!");
            return;
        }
        Matrix matrix = new Matrix();
        // The bitmap is rotated 90 degrees after scaling, so its height maps to the frame's width
        // and its width to the frame's height. A 640x480 bitmap placed in a 300x400 frame scales
        // by 300/480 and 400/640, both 0.625, giving 400x300, which becomes 300x400 after the
        // rotation.
        float scaleX =  (float)frame.width() / (float)resultBitmap.getHeight();
        float scaleY =  (float)frame.height() / (float)resultBitmap.getWidth();
        matrix.setScale(scaleX, scaleY);
        matrix.postRotate(90);
        // A new rotated bitmap is created on every call, and drawBitmap then stretches it to fill
        // the frame exactly.
        Bitmap dstbmp=Bitmap.createBitmap(resultBitmap, 
                0, 0, 
                resultBitmap.getWidth(), 
                resultBitmap.getHeight(), 
                matrix, 
                true);
        canvas.drawBitmap(dstbmp, null, frame, paint);
    }
    
    /**
     * Converts a value in the given TypedValue unit to pixels, using the system display metrics
     * when the view has no context.
     */
    public float applyDimension(int unit, float value) 
    {
        Context context = getContext();
        Resources resources;

        if (context == null) 
        {
            resources = Resources.getSystem();
        } 
        else 
        {
            resources = context.getResources();
        }
        return TypedValue.applyDimension(unit, value, resources.getDisplayMetrics());
    }

    public void requestRedraw()
    {
        invalidate();
    }

    /**
     * Set the result bitmap.
     * 
     * @param bitmap
     *            Picture taken to search qr code.
     * @param recycled
     *            True to recycle the previous bitmap
     */
    public void setResultBitmap(Bitmap bitmap, boolean recycled)
    {
        Logger.log("QrCode", "set resultbitmap....");
        // The previous bitmap is recycled only when asked, and only if it exists and is not
        // already recycled. Passing null returns onDraw to the live frame, laser and points.
        if (recycled)
        {
            if (this.resultBitmap != null && !this.resultBitmap.isRecycled())
            {
                this.resultBitmap.recycle();
            }
        }
        this.resultBitmap = bitmap;
    }

    public void addResultPoint(ResultPoint point)
    {
        // setCameraManager must have been called first, and the preview framing rect must be
        // available.
        int dimensionholeWidth = cameraManager.getPreviewFramingRect().width();

        // The point is rotated into display orientation, (x, y) becoming (width - y, x): with a
        // 400-wide preview rect, (100, 30) becomes (370, 100).
        ResultPoint mirrorPoint = new ResultPoint(dimensionholeWidth - point.getY(), point.getX());

        List<ResultPoint> points = possibleResultPoints;
        synchronized (points)
        {
            points.add(mirrorPoint);
            int size = points.size();
            // Once the list passes 20, the oldest entries are removed and the newest 10 remain; at
            // 21 points, subList(0, 11) is cleared.
            if (size > MAX_RESULT_POINTS)
            {
                // trim it
                points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas)
    {
        // Nothing at all is drawn until a CameraManager has been supplied.
        if (cameraManager == null)
        {
            Logger.log("QrCode", "CameraManager is null....");
            return; // not ready yet
        }
        Rect frame = cameraManager.getFramingRect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (frame == null)
        {
            if (lastFrame != null)
            {
                Logger.log("QrCode", "Frame is null, refresh with last rect....");
                drawMask(canvas, lastFrame);
                drawResultBitmap(canvas, lastFrame);
            }
            else
            {
                Logger.log("QrCode", "Frame is null....");
                // With no frame ever seen, only the bitmap is drawn, without a mask, into a
                // centred square three quarters of the canvas width on a side. On a 1080x1920
                // canvas that is left 135, top 555, right 945, bottom 1365, an 810 px square.
                Rect tmpFrame = new Rect();
                tmpFrame.left = ((width - width * 3/4) / 2);
                tmpFrame.top = ((height - width * 3/4) / 2);
                tmpFrame.right = (width - tmpFrame.left);
                tmpFrame.bottom = (height - tmpFrame.top);
                drawResultBitmap(canvas, tmpFrame);
            }
        }
        else
        {
            this.frameVisible = true;
            Logger.log("QrCode", "draw outside....");
            // Keep a copy for redrawing while the frame is unavailable.
            lastFrame = new Rect(frame);
            drawMask(canvas, frame);
            // A result bitmap replaces the frame decoration and the animation, and no further
            // redraw is scheduled in this branch.
            if (resultBitmap != null)
            {
                Logger.log("QrCode", "draw resultbitmap....");
                drawResultBitmap(canvas, frame);
            }
            else
            {
                // The outline is 2 px thick. Each corner gets an L whose arms are 60 px long and
                // 12 px thick and reach 10 px outside the frame.
                Logger.log("QrCode", "bitmap is null....");
                // Draw frame
                paint.setColor(frameColor);
                // 上边框
                canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);

                // 左边框
                canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);

                // 右边框
                canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);

                // 下边框
                canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

                // Draw frame corners
                paint.setColor(cornerColor);
                // left-top up
                canvas.drawRect(frame.left - 10, frame.top - 10, frame.left + 50, frame.top + 2, paint);
                // left-top left
                canvas.drawRect(frame.left - 10, frame.top, frame.left + 2, frame.top + 50, paint);
                // right-top up
                canvas.drawRect(frame.right - 50, frame.top - 10, frame.right + 10, frame.top + 2, paint);
                // right-top right
                canvas.drawRect(frame.right - 1, frame.top - 10, frame.right + 10, frame.top + 50, paint);
                // left-bottom left
                canvas.drawRect(frame.left - 10, frame.bottom - 50, frame.left + 2, frame.bottom + 10, paint);
                // left-bottom bottom
                canvas.drawRect(frame.left + 2, frame.bottom - 1, frame.left + 50, frame.bottom + 10, paint);
                // right-bottom right
                canvas.drawRect(frame.right - 1, frame.bottom - 50, frame.right + 10, frame.bottom + 10, paint);
                // right-bottom bottom
                canvas.drawRect(frame.right - 50, frame.bottom - 1, frame.right, frame.bottom + 10, paint);
                
                // Draw the "laser scanner" line through the middle to show decoding is active
                paint.setColor(laserColor);
                paint.setAlpha(LASER_ALPHAS[laserIndex]);
                // The index advances modulo the table length, wrapping from the last entry back to
                // 0.
                laserIndex = (laserIndex + 1) % LASER_ALPHAS.length;
                // A 2 px line across the frame's vertical centre: with top 200 and height 400, it
                // sits at y 400 and spans 399 to 401.
                int laserMiddle = (frame.height() / 2) + frame.top;
                canvas.drawRect(frame.left + 2, laserMiddle - 1, frame.right - 1, laserMiddle + 1, paint);

                Rect previewFrame = cameraManager.getPreviewFramingRect();
                if (previewFrame != null)
                {
                    // Points are in preview coordinates, so they are scaled by the display frame's
                    // size over the preview frame's and then offset by the frame's top-left. A 600
                    // px frame over a 300 px preview doubles each coordinate.
                    float scaleX = frame.width() / (float) previewFrame.width();
                    float scaleY = frame.height() / (float) previewFrame.height();

                    List<ResultPoint> currentPossible = possibleResultPoints;
                    List<ResultPoint> currentLast = lastResultPoints;
                    int frameLeft = frame.left;
                    int frameTop = frame.top;
                    // An empty batch clears lastResultPoints, so faded points vanish one frame
                    // after the last bright ones.
                    if (currentPossible == null || currentPossible.isEmpty())
                    {
                        lastResultPoints = null;
                    }
                    else
                    {
                        // A fresh list is swapped in before drawing, so addResultPoint keeps
                        // adding to the new list while the old one is drawn here and kept as the
                        // faded batch for the next frame.
                        possibleResultPoints = new ArrayList<ResultPoint>(5);
                        lastResultPoints = currentPossible;
                        paint.setAlpha(RESULT_ALPHA);
                        paint.setColor(resultPointColor);
                        synchronized (currentPossible)
                        {
                            for (ResultPoint point : currentPossible)
                            {
                                canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
                                        + (int) (point.getY() * scaleY), RESULT_POINT_RADIUS, paint);
                            }
                        }
                    }
                    // The batch captured before the swap is drawn at radius 3 and alpha 80.
                    if (currentLast != null)
                    {
                        paint.setAlpha(RESULT_ALPHA / 2);
                        paint.setColor(resultPointColor);
                        synchronized (currentLast)
                        {
                            float radius = RESULT_POINT_RADIUS / 2.0f;
                            for (ResultPoint point : currentLast)
                            {
                                canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
                                        + (int) (point.getY() * scaleY), radius, paint);
                            }
                        }
                    }
                }
                // Request another update at the animation interval, repainting only the frame area.
                postInvalidateDelayed(ANIMATION_DELAY_MS, frame.left, frame.top, frame.right, frame.bottom);
            }
        }
    }

    /**
     * Must be called before onDraw can draw anything or addResultPoint can read the preview
     * framing rect.
     */
    public void setCameraManager(CameraManager cameraManager)
    {
        this.cameraManager = cameraManager;
    }

}
