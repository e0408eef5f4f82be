/*
 * Image view that measures itself as a square whose side is the height the parent offers, making
 * its width equal to that height. An unspecified height falls back to the normal measuring of the
 * parent class.
 */
package com.cynonex.duochang.phone.emoticon.EmoticonView;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.EvDraweeView;

public class SquareHeightImageView extends EvDraweeView {


    public SquareHeightImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareHeightImageView(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // 当parent指定我的heightMode为UNSPECIFIED时，如ListView。
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The width spec is ignored here: an EXACTLY or AT_MOST height of 120px gives a 120×120
        // view.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(heightSize, heightSize);
    }
}
