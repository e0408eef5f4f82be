package com.cynonex.MobileKTV.Discover.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvDraweeView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class SquareImageView extends EvDraweeView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    /**
     * Any width mode other than UNSPECIFIED makes the view square, and the height spec is ignored.
     * For example, width 300 with padding 10 on each side gives 300 x 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(size, size);
        }
    }

}
