/*
 * Drawee image view that draws upload status over its photo. setProgress stores a value taken from
 * MyKmeAlbumManager's callbacks and requests a redraw. onDraw draws the image and, when progress
 * is below 101, adds a shaded band and a centred caption: "upload failed" for
 * STATUS_UPLOAD_FAILED, "waiting" for STATUS_WAITING, otherwise the percentage.
 */
package com.cynonex.duochang.phone.MyKme.KmeAlbum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class ProcessImageView extends EvDraweeView {

    private Paint paint = new Paint();
    /**
     * At 101, which equals STATUS_COMPLETE, no overlay is drawn; any smaller value draws one.
     */
    private int progress = 101; //照片上传的进度条

    public ProcessImageView(Context context) {
        super(context);
    }

    public ProcessImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProcessImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProcessImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < 101) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#70000000"));
            // Worked example: with height 200 and progress 30, the split is 200 - 60 = 140, so the
            // top 140 px are shaded. For a negative status such as -1, the split is 200 + 2 = 202,
            // so the shading covers the whole view.
            canvas.drawRect(0, 0, getWidth(), getHeight() - getHeight() * progress / 100, paint);
            paint.setColor(Color.parseColor("#00000000"));
            canvas.drawRect(0, getHeight() - getHeight() * progress / 100, getWidth(), getHeight(), paint);
            paint.setTextSize(StyleManager.getInstance().textSize);
            paint.setColor(Color.parseColor("#FFFFFF"));
            paint.setStrokeWidth(2);
            Rect rect = new Rect();
            if (progress == MyKmeAlbumManager.STATUS_UPLOAD_FAILED) {
                paint.getTextBounds("上传失败", 0, 4, rect);
                canvas.drawText("上传失败", getWidth() / 2 - rect.width() / 2, getHeight() / 2 + rect.height() / 2, paint);
            } else if (progress == MyKmeAlbumManager.STATUS_WAITING) {
                paint.getTextBounds("等待中", 0, 3, rect);
                canvas.drawText("等待中", getWidth() / 2 - rect.width() / 2, getHeight() / 2 + rect.height() / 2, paint);
            } else {
                // Centring uses the bounds of "100%" instead of the actual text, so the percentage
                // starts at the same x position for every value.
                paint.getTextBounds("100%", 0, 4, rect);
                canvas.drawText(progress + "%", getWidth() / 2 - rect.width() / 2, getHeight() / 2 + rect.height() / 2, paint);
            }
        }
    }

    /**
     * postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }
}
