package com.cynonex.duochang.phone.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.view.PageStatusView;

/**
 * An activity whose content loads from the network: while it loads a spinner covers the
 * content, after a failure a message that a tap retries (requestLoadData, which the subclass
 * answers in onLoadData).
 */
public abstract class PhoneBaseActivity extends BaseActivity {

    private PageStatusView statusView = null;

    /** Loads the content (again). */
    public abstract void onLoadData();

    public void requestLoadData() {
        onLoadData();
    }

    @Override
    public void setContentLayout(int layoutResId) {
        super.setContentLayout(layoutResId);
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        statusView = new PageStatusView(this);
        statusView.setClickRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLoadData();
            }
        });
        ((ViewGroup) root.getChildAt(1)).addView(statusView, new FrameLayout.LayoutParams(-1, -1));
    }

    public void showLoading() {
        statusView.showLoading(getString(R.string.room_loading), true);
        statusView.setVisibility(View.VISIBLE);
    }

    public void showError(String message) {
        statusView.showError(message);
        statusView.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        statusView.setVisibility(View.GONE);
    }
}
