/*
 * A title bar built on AppTopView whose left, centre and right buttons are weighted 1:3:1.
 * initView applies the title background and gives the left button the back icon, multi-line text
 * and setLeftButtonAutoUpdate(false). The centre button gets dark text, and both side buttons
 * share Navigator's text colour and background.
 */
package com.cynonex.MobileKTV.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.AppTopView;
import com.cynonex.MobileKTV.utils.Navigator;
import com.cynonex.duochang.phone.R;

public class KTVAppTopView extends AppTopView {

    public KTVAppTopView(Context context) {
        super(context);
        initView(context);
    }

    public KTVAppTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    private static final boolean FLAG_ENABLED = false;

    private void initView(Context context) {
    	
        setButtonWeights(1f, 3f, 1f);
        setBackgroundResource(R.drawable.title_bg);
        getLeftButton().setSingleLine(false);
        getLeftButton().setTextColor(Navigator.getButtonTextColor());
        getLeftButton().setBackgroundDrawable(Navigator.getButtonBackground());
        getLeftButton().setIcon(context.getResources().getDrawable(R.drawable.title_back_icon));

        setLeftButtonAutoUpdate(false);

        getCenterButton().setTextColor(context.getResources().getColor(R.color.text_color_dark_black));

        getRightButton().setBackgroundDrawable(Navigator.getButtonBackground());
        getRightButton().setTextColor(Navigator.getButtonTextColor());
    }
    
    
}
