package com.cynonex.duochang.phone.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.duochang.phone.view.KTVAppTopView;

/**
 * The base of the app's plain activities: a page stack of its own, so an activity opened from
 * outside the home screen (a member's page, say) shows its page with startPage. An activity with
 * a layout of its own puts it under its title bar (titleBar) with setContentLayout; its left
 * button goes back.
 */
public class BaseActivity extends PageActivity {

    protected KTVAppTopView titleBar;

    /** Whether the pages this activity opens show their own title bar. */
    protected boolean shouldShowTitleBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowTopView(shouldShowTitleBar());
        titleBar = new KTVAppTopView(this);
        titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /** The activity's layout under its title bar, in a frame of its own. */
    public void setContentLayout(int layoutResId) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                StyleManager.getInstance().titleBarHeight));
        FrameLayout content = new FrameLayout(this);
        LayoutInflater.from(this).inflate(layoutResId, content, true);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
