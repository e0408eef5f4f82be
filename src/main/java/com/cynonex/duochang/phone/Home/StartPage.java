package com.cynonex.duochang.phone.Home;

import android.view.Gravity;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.version2.WindowHelper;

/**
 * The start screen: the app's name on the title colour while the home page is made; the home
 * screen closes it once its first tab is shown.
 */
public class StartPage extends BasePage {

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        setTitleBarVisible(false);
        setBottomBarVisible(false);
        TextView name = new TextView(getContext());
        name.setText(R.string.app_name);
        name.setTextSize(32);
        name.setTextColor(0xFFFFFFFF);
        name.setGravity(Gravity.CENTER);
        name.setBackgroundColor(WindowHelper.STATUS_BAR_COLOR);
        setContentView(name);
    }
}
