package com.cynonex.duochang.phone.MyKme.Detail;

import android.view.Gravity;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BasePage;

/**
 * The user's experience points.
 */
public class ExperiencePage extends BasePage {

    public static class ExperiencePageArguments extends BasePageParams {
        public int exp = 0;
        public String userId = null;

        public ExperiencePageArguments(int tabIndex) {
            super(tabIndex);
        }
    }

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        int exp = params instanceof ExperiencePageArguments ? ((ExperiencePageArguments) params).exp : 0;
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18);
        text.setText("当前经验值\n" + exp);
        setContentView(text);
        setBottomBarVisible(false);
    }

    @Override
    protected String getPageTitle() {
        return "我的经验";
    }
}
