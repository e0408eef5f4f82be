/*
 * A RelativeLayout whose height is forced to a fixed fraction of the screen width, whatever the
 * parent or layout params ask for. The constructors only pass through to the superclass.
 */
package com.cynonex.MobileKTV.PickSong.PickSongHome.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cynonex.MobileKTV.utils.Navigator;

public class FixedRelativeLayout extends RelativeLayout {
    public FixedRelativeLayout(Context context) {
        super(context);
    }

    public FixedRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FixedRelativeLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @TargetApi(21)
    public FixedRelativeLayout(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
    }

    // Height is always fixed to 7/16 of the screen size
    @Override
    protected void onMeasure(int i, int i2) {
        // The height spec is replaced with an EXACTLY spec of screen width × 7 / 16, truncated.
        // For example, a width of 1080 gives 472.5, so 472. The width spec passes through
        // unchanged.
        super.onMeasure(i, MeasureSpec.makeMeasureSpec((int) ((Navigator.getScreenWidth() * 1.0d) / 16.0d * 7.0d), MeasureSpec.EXACTLY));
    }
}
