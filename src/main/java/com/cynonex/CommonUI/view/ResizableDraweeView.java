package com.cynonex.CommonUI.view;

import android.content.Context;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

/**
 * A drawee view that takes the shape of its image once the image's size is known: it keeps its
 * width and sets its height by the image's aspect ratio.
 */
public class ResizableDraweeView extends EvDraweeView {

    private int imageWidth = 0;
    private int imageHeight = 0;

    public ResizableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (imageWidth > 0 && imageHeight > 0) {
            int w = getMeasuredWidth();
            setMeasuredDimension(w, (int) ((long) w * imageHeight / imageWidth));
        }
    }
}
