/*
 * Image view that squares itself from its width. When the parent constrains the width, the
 * measured height is set equal to that width; otherwise the base view measures as usual.
 */
package com.cynonex.MobileKTV.emoticon.EmoticonView;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvDraweeView;

/**
 * 宽度不变，高度等于宽度
 */
public class SquareWidthImageView extends EvDraweeView
{
    public SquareWidthImageView(Context context)
    {
        super(context);
    }
    
    public SquareWidthImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareWidthImageView(Context context, AttributeSet attrs, int defStyleAttr) 
    { 
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Under UNSPECIFIED the spec's size carries no limit and may be 0, so measuring falls back
        // to the parent class.
        if (widthMode == MeasureSpec.UNSPECIFIED)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
            
            // The height spec is ignored here, so an AT_MOST 200 width gives a 200 by 200 view
            // even if only 150 px of height was offered.
            setMeasuredDimension(measureWidth, measureWidth);
        }
    }
}
