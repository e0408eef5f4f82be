package com.cynonex.duochang.phone.PickSong;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;

/**
 * A title bar button with an icon and a small count above its right edge (the songs ordered in the
 * room, on the button that opens the queue).
 */
public class RightTextButton extends FrameLayout {
    private final ImageView iconView;
    private final TextView upTextView;

    public RightTextButton(Context context) {
        super(context);
        float density = DisplayUtils.getDensity();
        setClickable(true);
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.picksong_selected_icon);
        LayoutParams iconParams = new LayoutParams((int) (28 * density), (int) (28 * density), Gravity.CENTER);
        addView(iconView, iconParams);
        upTextView = new TextView(context);
        upTextView.setTextSize(10);
        upTextView.setTextColor(Color.WHITE);
        upTextView.setGravity(Gravity.CENTER);
        upTextView.setBackgroundResource(R.drawable.picksong_count_bg);
        upTextView.setMinWidth((int) (16 * density));
        upTextView.setText("0");
        addView(upTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
        setMinimumWidth((int) (44 * density));
    }

    /** The count. */
    public TextView getUpTextView() {
        return upTextView;
    }
}
