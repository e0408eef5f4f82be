/*
 * An image view that paints upload progress over its picture. setProgress stores a value and
 * schedules a redraw, and onDraw overlays a band and a centered label whenever the value is below
 * 101. The starting value 101 means no overlay, -2 and -1 select two fixed labels, and any other
 * value shows as a percentage.
 */
package com.cynonex.MobileKTV.MyKme.KmeAlbum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvDraweeView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.cynonex.EvUIKit.res.style.StyleManager;

public class ProcessImageView extends EvDraweeView {
    private Paint paint = new Paint();
    /**
     * 101 means no overlay; any smaller value turns the overlay on.
     */
    private int progress =101;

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

        if(progress<101){
            //进度条背景
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#70000000"));
            // The top band covers the part not yet done: at height 200 and progress 30 it runs
            // from 0 to 200 - 60 = 140, and the rest is drawn with zero alpha. For -1 the bottom
            // edge is 200 + 2 = 202, past the view, so the whole view is covered.
            canvas.drawRect(0.0f, 0.0f,getWidth(),getHeight()-getHeight()*progress/100, paint);
            paint.setColor(Color.parseColor("#00000000"));
            canvas.drawRect(0.0f, getHeight()-getHeight()*progress/100,getWidth(),getHeight(), paint);

            paint.setTextSize(StyleManager.getInstance().getTextSize());
            paint.setColor(Color.parseColor("#FFFFFF"));
            paint.setStrokeWidth(2);
            Rect rect = new Rect();//文字边界
            if (progress == -2){
                paint.getTextBounds("上传失败", 0, "上传失败".length(), rect);
                // x and y center the measured text; y adds half the text height because drawText
                // positions the baseline.
                float x = getWidth() / 2 - rect.width() / 2;
                int y = getHeight() / 2 + rect.height() / 2;
                canvas.drawText("上传失败", x, y, paint);
            } else if(progress == -1){
                paint.getTextBounds("等待中", 0, "等待中".length(), rect);
                float x = getWidth() / 2 - rect.width() / 2;
                int y = getHeight() / 2 + rect.height() / 2;
                canvas.drawText("等待中", x, y, paint);
            }else {
                // The width is measured on the widest label, 100%, not on the actual title, so
                // each percentage starts at the same x and the text does not shift as the digits
                // change.
                paint.getTextBounds("100%", 0, "100%".length(), rect);
                String title = progress+"%";
                float x = getWidth() / 2 - rect.width() / 2;
                int y = getHeight() / 2 + rect.height() / 2;
                canvas.drawText(title, x, y, paint);
            }
        }
    }

    public void setProgress(int progress){
        this.progress = progress;
        // postInvalidate, not invalidate, so progress can be reported from a thread other than the
        // UI thread.
        postInvalidate();
    }
}
