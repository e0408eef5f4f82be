/*
 * Shows a small white-text badge with the age between spaces and a gender icon spanned over the
 * leading space. A gender of 0 gives the male icon and background, and any other value is treated
 * as 1, female. The icon is sized from the current text size in pixels, which setCustomTextSize
 * keeps in step.
 */
package com.cynonex.duochang.phone.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;

/**
 * 显示用户性别和年龄的文本控件
 */
public class GenderAndAgeView extends TextView {

    private static final int TEXT_SIZE = 8;
    /**
     * Icon edge in pixels, kept equal to the text size times the scaled density.
     */
    private int iconSize = 0;

    public GenderAndAgeView(Context context) {
        super(context);
        initView(context);
    }

    public GenderAndAgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GenderAndAgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The density is truncated before doubling, so 2.75 gives (int) 2.75 * 2 = 4 px.
        int paddingPx = (int) (1.0f * DisplayUtils.getDensity()) * 2;
        setPadding(paddingPx, 0, paddingPx, 0);
        setTextSize(TEXT_SIZE);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER_VERTICAL);

        // For example, a scaled density of 3.0 gives 3.0 * 8 = 24 px.
        iconSize = (int) (DisplayUtils.getScaledDensity() * TEXT_SIZE);
    }

    /**
     * 设置控件上显示的性别和年龄
     */
    public void setGenderAndAge(int gender, int age) {
        Drawable drawable = null;

        // Forcing gender to 0 or 1 ensures one of the branches below assigns drawable before
        // setBounds uses it.
        if (gender != 0 && gender != 1) {
            gender = 1;
        }

        // 设置背景
        int backgroundRes = R.drawable.gender_female_bg;
        if (gender == 0) {
            drawable = getContext().getResources().getDrawable(R.drawable.sex_male_icon);
            backgroundRes = R.drawable.gender_male_bg;
        } else if (gender == 1) {
            drawable = getContext().getResources().getDrawable(R.drawable.sex_female_icon);
        }
        setBackgroundResource(backgroundRes);

        // 设置文本
        if (age < 0) {
            age = 0;
        }
        String text = " " + age + " ";
        SpannableString ss = new SpannableString(text);

        // A square icon sized to the text, placed over index 0, the leading space.
        drawable.setBounds(0, 0, iconSize, iconSize);
        // 替换第一个字符为 drawable
        ss.setSpan(new IconSpan(drawable), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(ss);
    }

    public void setCustomTextSize(int textSize) {
        // Zero or negative sizes leave both the text size and the icon size unchanged.
        if (textSize <= 0){
            return;
        }

        setTextSize(textSize);
        // The new icon size only affects later setGenderAndAge calls, because the span already
        // shown keeps its bounds.
        iconSize = (int) (textSize * DisplayUtils.getScaledDensity());
    }
}
