/*
 * A TextView badge that shows a gender icon followed by an age on a gender-coloured background.
 * initView sets padding, white text and the icon size. setGenderAndAge picks the drawables, clamps
 * the age and puts the icon over the first character of the text. setCustomTextSize changes the
 * text and icon size for later calls and ignores sizes of zero or below.
 */
package com.cynonex.MobileKTV.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;

/**
 * 性别和年龄View
 * 
 */
public class GenderAndAgeView extends TextView {
    private int iconSize = 0;

    public GenderAndAgeView(Context context) {
        super(context);

        initView(context);
    }

    public GenderAndAgeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public GenderAndAgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private static final int ICON_SIZE_DP = 8;

    private void initView(Context context) {
        // Cast before doubling: density 1.5 gives 1, so 2 px of side padding.
        int paddingXDp = (int) (1 * DisplayUtils.getDensity());
        setPadding(paddingXDp * 2, 0, paddingXDp * 2, 0);
        setTextSize(ICON_SIZE_DP);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER_VERTICAL);

        // Matches the 8 sp text size; at scaled density 2 the icon is 16 px square.
        iconSize = (int) (ICON_SIZE_DP * DisplayUtils.getScaledDensity());
    }

    public void setGenderAndAge(int gender, int age) {
        int resId = R.drawable.gender_female_bg;
        // Any value other than 0 or 1 is treated as 1 and gets the female icon and background.
        if (gender != 0 && gender != 1) {
            gender = 1;
        }

        Drawable genderDrawable = null;
        if (gender == 0) {
            genderDrawable = getContext().getResources().getDrawable(R.drawable.sex_male_icon);
            resId = R.drawable.gender_male_bg;
        }
        else if (gender == 1) {
            genderDrawable = getContext().getResources().getDrawable(R.drawable.sex_female_icon);
        }

        setBackgroundResource(resId);

        age = age < 0 ? 0 : age;

        String text = " " + age + " ";

        SpannableString spanText = new SpannableString(text);
        genderDrawable.setBounds(0, 0, iconSize, iconSize);

        IconSpan iconSpan = new IconSpan(genderDrawable);

        // The leading space of " 25 " is covered by the icon, leaving the age followed by a
        // trailing space.
        spanText.setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(spanText);
    }

    public void setCustomTextSize(int size) {
        if (size > 0) {
            setTextSize(size);
            iconSize = (int) (size * DisplayUtils.getScaledDensity());
        }
    }
}
