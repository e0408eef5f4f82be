package com.cynonex.duochang.phone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynonex.CommonUI.view.AppTopView;
import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.duochang.phone.R;

/**
 * The base of the app's plain activities: a page stack of its own, so an activity opened from
 * outside the home screen (a member's page, say) shows its page with startPage. An activity of
 * its own screen sets it with setContentLayout, under the title bar (titleBar, whose back button
 * goes back).
 */
public class BaseActivity extends PageActivity {

    protected AppTopView titleBar = null;

    /** Whether the pages this activity opens show their own title bar. */
    protected boolean shouldShowTitleBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowTopView(shouldShowTitleBar());
    }

    /** The layout under the title bar. */
    public void setContentLayout(int layoutResId) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new AppTopView(this);
        titleBar.setBackgroundResource(R.drawable.title_bg);
        titleBar.setLeftButtonUseDefaultListener(false);
        titleBar.getLeftButton().setText("返回");
        titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                StyleManager.getInstance().titleBarHeight));
        FrameLayout content = new FrameLayout(this);
        getLayoutInflater().inflate(layoutResId, content, true);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
