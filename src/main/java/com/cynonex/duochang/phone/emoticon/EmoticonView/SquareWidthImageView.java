/*
 * Image view that measures itself as a square whose side is the width the parent offers, making
 * its height equal to that width. An unspecified width falls back to the normal measuring of the
 * parent class.
 */
package com.cynonex.duochang.phone.emoticon.EmoticonView;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvDraweeView;

public class SquareWidthImageView extends EvDraweeView {


    public SquareWidthImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareWidthImageView(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // 当parent指定我的widthMode为UNSPECIFIED时，如ListView。
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The height spec is ignored here: an EXACTLY or AT_MOST width of 200px gives a 200×200
        // view.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(widthSize, widthSize);
    }
}
