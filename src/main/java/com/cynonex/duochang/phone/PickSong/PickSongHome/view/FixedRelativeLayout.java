/*
 * Forces the layout's height to seven sixteenths of the screen width, whatever height the parent
 * offers, while width is measured by the normal relative layout rules. The four constructors only
 * pass their arguments to the platform constructors.
 */
package com.cynonex.duochang.phone.PickSong.PickSongHome.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cynonex.duochang.phone.utils.ThemeUtils;

/**
 * @description 高度固定为屏幕宽度 7/16 的相对布局
 */
public class FixedRelativeLayout extends RelativeLayout {
    public FixedRelativeLayout(Context context) {
        super(context);
    }

    public FixedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Computed in floating point before truncating, so a 1080 px wide screen gives 1080 / 16 *
        // 7 = 472.5, stored as 472.
        int w = (int) (ThemeUtils.getScreenWidth() * 1.0 / 16 * 7);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
    }
}
