package com.cynonex.CommonUI.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.widget.LoadingDialog;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;

import java.lang.ref.WeakReference;

/**
 * The base of the app's pages: a title bar (an AppTopView, of the class in topViewClass) above
 * the page's content, a loading dialog, and the lifecycle hooks of PageLifecycle. A page sets its
 * content in onCreate (setContentView), names its title in getPageTitle, and handles back in
 * onBackPressed. Pages are started with startPage on their activity, with BasePageParams that
 * name the tab they go into.
 */
public class BasePage extends PageItem {

    /** The title bar every page gets (the app sets its own subclass at start). */
    public static Class<? extends AppTopView> topViewClass = AppTopView.class;

    /** Enter params of a page: the tab it goes into. */
    public static class BasePageParams extends PageItem.ItemParams {
        public BasePageParams(int tabIndex) {
            super(tabIndex);
        }
    }

    private LinearLayout rootView = null;
    private AppTopView topView = null;
    private FrameLayout contentView = null;
    private LoadingDialog loadingDialog = null;
    private boolean bottomBarVisible = true;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        Logger.debug(getPageName(), "onCreate");
        if (isLoginRequired() && !LoginChecker.isLoggedIn()) {
            ThemeUtils.gotoLogin(getContext(), this);
        }
    }

    /** A page for a logged-in user: opened with nobody logged in, it opens the login. */
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected void onResume(PageResumeParam param) {
        super.onResume(param);
        refreshTitle();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }

    @Override
    public View getView() {
        if (null == rootView) {
            buildViews();
        }
        return rootView;
    }

    private void buildViews() {
        Context context = getContext();
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);
        rootView.setClickable(true);
        try {
            topView = topViewClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            Logger.error(getPageName(), "cannot create top view: " + e);
            topView = new AppTopView(context);
        }
        topView.leftButtonListener = new WeakReference<BasePage>(this);
        rootView.addView(topView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                StyleManager.getInstance().titleBarHeight));
        topView.setVisibility(null == getActivity() || getActivity().isShowTopView() ? View.VISIBLE : View.GONE);
        contentView = new FrameLayout(context);
        rootView.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    // MARK: content

    /** Inflates the layout into the page's content area. */
    public void setContentView(int layoutResId) {
        getView();
        contentView.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, contentView, true);
    }

    public void setContentView(View view) {
        getView();
        contentView.removeAllViews();
        if (null != view) {
            contentView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public Drawable getDrawable(int resId) {
        return getContext().getResources().getDrawable(resId);
    }

    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    // MARK: title bar

    public AppTopView getTopView() {
        getView();
        return topView;
    }

    public void setTitleBarVisible(boolean visible) {
        getTopView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Whether the tab bar shows while this page is in front (login pages hide it). */
    public void setBottomBarVisible(boolean visible) {
        this.bottomBarVisible = visible;
        if (isResumed() && getActivity() instanceof BaseTabActivity) {
            ((BaseTabActivity) getActivity()).updateBottomBar(this);
        }
    }

    public boolean isBottomBarVisible() {
        return bottomBarVisible;
    }

    /** The title shown in the title bar. */
    protected String getPageTitle() {
        return null;
    }

    /** The page's name in logs and statistics. */
    protected String getPageName() {
        return getClass().getSimpleName();
    }

    /** Shows getPageTitle in the title bar again (after the title changed). */
    public void refreshTitle() {
        AppTopView bar = getTopView();
        if (bar.isCenterButtonAutoUpdate()) {
            String title = getPageTitle();
            bar.getCenterButton().setText(null == title ? "" : title);
        }
    }

    /** Back from the title bar's back button or the back key. */
    @Override
    protected boolean onBack() {
        return super.onBack();
    }

    // MARK: page settings

    private boolean swipeBackEnabled = true;
    private boolean refreshEnabled = true;

    /** Whether a swipe may close the page (this stack closes pages by back only; the setting is kept). */
    public void setSwipeBackEnabled(boolean enabled) {
        this.swipeBackEnabled = enabled;
    }

    /** Whether the page pulls to refresh as a whole (its lists refresh themselves; the setting is kept). */
    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    /** False closes the other pages of this class in the activity: the page is there once. */
    public void setAllowRepeat(boolean allow) {
        for (int i = getActivity().getPageCount() - 1; !allow && i >= 0; i--) {
            PageItem page = getActivity().getPageAt(i);
            if (page != this && page.getClass() == getClass()) {
                page.close();
            }
        }
    }

    /** A full-screen page has no title bar. */
    public void setFullScreen(boolean fullScreen) {
        setTitleBarVisible(!fullScreen);
    }

    /** False leaves the page's own background (the page's root is transparent). */
    public void setBackgroundEnabled(boolean enabled) {
        getView().setBackgroundColor(enabled ? Color.WHITE : Color.TRANSPARENT);
    }

    /** Whether the title bar's left button goes back by itself (false: the page sets what it does). */
    public void setBackButtonEnabled(boolean enabled) {
        getTopView().setLeftButtonUseDefaultListener(enabled);
    }

    // MARK: loading

    public void showLoading() {
        showLoading(null);
    }

    /** A modal spinner with an optional message, over the page until hideLoading. */
    public void showLoading(String message) {
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(getActivity());
        }
        loadingDialog.setTipText(message);
        loadingDialog.showLoading();
    }

    public void hideLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismissLoading();
        }
    }

    public boolean isLoading() {
        return null != loadingDialog && loadingDialog.isShowing();
    }
}
