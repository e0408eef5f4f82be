package com.cynonex.duochang.phone.activity;

import android.os.Bundle;

/**
 * An activity that holds one flow of pages over the app (login, say): it opens and closes with
 * the animations its subclass names, and sets its result from the state the flow left behind
 * when it finishes (after its last page closed, or on back).
 */
public class PageContainerActivity extends BaseActivity {

    protected boolean isSlideBackEnabled() {
        return false;
    }

    protected int getOpenEnterAnim() {
        return 0;
    }

    protected int getOpenExitAnim() {
        return 0;
    }

    protected int getCloseEnterAnim() {
        return 0;
    }

    protected int getCloseExitAnim() {
        return 0;
    }

    /** Sets the activity's result just before it finishes. */
    protected void setResultByLoginState() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(getOpenEnterAnim(), getOpenExitAnim());
        super.onCreate(savedInstanceState);
        swipeBackEnabled = isSlideBackEnabled();
    }

    @Override
    public void finish() {
        setResultByLoginState();
        super.finish();
        overridePendingTransition(getCloseEnterAnim(), getCloseExitAnim());
    }
}
