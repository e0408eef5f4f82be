package com.cynonex.duochang.phone.Discover.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvDraweeView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

/**
 * A square image whose side follows the width it is given.
 */
public class SquareImageView extends EvDraweeView {

    public SquareImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Without a width constraint there is no size to copy, so normal measurement is used.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The side is the given width; horizontal padding of 10 on each side still leaves a
        // 300 by 300 view for width 300, and the padding is applied inside it when drawing.
        setMeasuredDimension(width, width);
    }
}
