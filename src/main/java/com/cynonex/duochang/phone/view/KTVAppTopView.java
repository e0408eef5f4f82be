/*
 * Presets the shared AppTopView title bar with this app's look. It sets 1:3:1 button weights and
 * the title_bg background. The left and right buttons take their text colour and background from
 * ThemeUtils. The left button gets a back icon and may wrap onto several lines, and the centre
 * title uses a dark text colour.
 */
package com.cynonex.duochang.phone.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.AppTopView;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ThemeUtils;

/**
 * 应用自定义顶部栏
 */
public class KTVAppTopView extends AppTopView {

    private static final boolean ENABLE_DEBUG = false;

    public KTVAppTopView(Context context) {
        super(context);
        initView(context);
    }

    public KTVAppTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // 左边按钮：中间按钮：右边按钮 占据的切分比例
        this.setWeights(1.0f, 3.0f, 1.0f);

        // 设置背景皮肤
        setBackgroundResource(R.drawable.title_bg);

        // 左按钮
        getLeftButton().setSingleLine(false);
        getLeftButton().setTextColor(ThemeUtils.getTitleButtonTextColor());
        getLeftButton().setBackgroundDrawable(ThemeUtils.getTitleButtonBackground());

        // 左按钮缺省icon
        getLeftButton().setIcon(context.getResources().getDrawable(R.drawable.title_back_icon));
        setLeftButtonAutoUpdate(false);

        // 中间按钮
        getCenterButton().setTextColor(context.getResources().getColor(R.color.text_color_dark_black));

        // 右按钮
        getRightButton().setBackgroundDrawable(ThemeUtils.getTitleButtonBackground());
        getRightButton().setTextColor(ThemeUtils.getTitleButtonTextColor());
    }
}
