/*
 * Image view that squares itself from its height. When the parent constrains the height, the
 * measured width is set equal to that height; otherwise the base view measures as usual.
 */
package com.cynonex.MobileKTV.emoticon.EmoticonView;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvDraweeView;

/**
 * 高度不变，宽度等于高度
 */
public class SquareHeightImageView extends EvDraweeView
{
    public SquareHeightImageView(Context context)
    {
        super(context);
    }
    
    public SquareHeightImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public SquareHeightImageView(Context context, AttributeSet attrs, int defStyleAttr) 
    { 
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Under UNSPECIFIED the spec's size carries no limit and may be 0, so measuring falls back
        // to the parent class.
        if (heightMode == MeasureSpec.UNSPECIFIED)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
            
            // The width spec is ignored here, so an EXACTLY 120 height gives a 120 by 120 view
            // even if only 80 px of width was offered.
            setMeasuredDimension(measureHeight, measureHeight);
        }
    }
}
