package com.cynonex.EvUIKit.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that shows a stack of pages. Each page's view fills the page area; only the front
 * page is shown. startPage puts a new page on top; closing one (or back) shows the one below.
 * The activity drives the pages' lifecycle hooks and routes activity results to callbacks.
 */
public class PageActivity extends Activity implements ActivityResultHelper {

    private static final String TAG = "PageActivity";

    /** Animate pages coming in and going out. */
    public static boolean pageAnimationEnabled = true;

    /** Swiping a page to the right closes it (off in this build: kept for the pages' setting). */
    protected boolean swipeBackEnabled = true;

    private final List<PageItem> pages = new ArrayList<PageItem>();
    private final SparseArray<ResultCallback> resultCallbacks = new SparseArray<ResultCallback>();
    private FrameLayout pageContainer = null;
    private boolean activityResumed = false;
    private Animation pageInAnimation = null;
    private Animation pageOutAnimation = null;
    private boolean showTopView = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageContainer = new FrameLayout(this);
        setContentView(createContentView(pageContainer));
    }

    /** The activity's content; the page area is passed in. Subclasses wrap it (tabs, overlay). */
    protected View createContentView(FrameLayout pageArea) {
        return pageArea;
    }

    protected FrameLayout getPageContainer() {
        return pageContainer;
    }

    public Context getPageContext() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /** Whether pages show their title bar. */
    public void setShowTopView(boolean show) {
        this.showTopView = show;
    }

    public boolean isShowTopView() {
        return showTopView;
    }

    public void setPageAnimation(Animation in, Animation out) {
        this.pageInAnimation = in;
        this.pageOutAnimation = out;
    }

    public void setPageOrientation(PageStyle.Orientation orientation) {
        setRequestedOrientation(orientation.activityOrientation);
    }

    // MARK: the stack

    public int getPageCount() {
        return pages.size();
    }

    public PageItem getPageAt(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public int indexOfPage(PageItem page) {
        return pages.indexOf(page);
    }

    /** The page that is shown. */
    public PageItem getFrontPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /** Creates the page, puts it on top of the stack and shows it. */
    @Override
    public PageItem startPage(Class<? extends PageItem> pageClass, PageLifecycle.PageEnterParams params) {
        PageItem page;
        try {
            page = pageClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Logger.error(TAG, "cannot create page " + pageClass.getName() + ": " + e);
            return null;
        }
        page.attach(this, params);
        PageItem oldFront = getFrontPage();
        pages.add(insertIndexFor(page), page);
        page.onCreate(params);
        page.state = PageItem.State.Created;
        View view = page.getView();
        if (null != view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            pageContainer.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        showFront(oldFront, pageInAnimation);
        return page;
    }

    /** Where a new page goes in the stack: on top. */
    protected int insertIndexFor(PageItem page) {
        return pages.size();
    }

    /** Removes the page from the stack and destroys it; the page below comes to the front. */
    public void closePage(PageItem page) {
        int index = pages.indexOf(page);
        if (index < 0) {
            return;
        }
        PageItem oldFront = getFrontPage();
        if (page == oldFront) {
            leave(page, true);
        }
        pages.remove(index);
        if (null != page.getView()) {
            pageContainer.removeView(page.getView());
        }
        page.onDestroy();
        page.state = PageItem.State.Destroyed;
        if (page == oldFront) {
            showFront(null, pageOutAnimation);
        }
    }

    /** Moves the page to the top of the stack and shows it. */
    public void bringPageToFront(PageItem page) {
        int index = pages.indexOf(page);
        if (index < 0 || page == getFrontPage()) {
            return;
        }
        PageItem oldFront = getFrontPage();
        pages.remove(index);
        pages.add(page);
        showFront(oldFront, null);
    }

    /** Moves pages to the top of the stack, keeping their order, and shows the last of them. */
    protected void bringPagesToFront(List<PageItem> moved) {
        if (moved.isEmpty()) {
            return;
        }
        PageItem oldFront = getFrontPage();
        pages.removeAll(moved);
        pages.addAll(moved);
        showFront(oldFront, null);
    }

    /** Shows the front page and hides the others; the old front leaves, the new one resumes. */
    private void showFront(PageItem oldFront, Animation animation) {
        PageItem front = getFrontPage();
        if (front != oldFront && null != oldFront && oldFront.isResumed()) {
            leave(oldFront, false);
        }
        for (PageItem p : pages) {
            View v = p.getView();
            if (null != v) {
                v.setVisibility(p == front ? View.VISIBLE : View.GONE);
            }
        }
        if (null == front) {
            onNoPage();
            return;
        }
        onFrontPageChanged(front);
        if (pageAnimationEnabled && null != animation && null != front.getView()) {
            front.getView().startAnimation(animation);
        }
        if (activityResumed) {
            enter(front);
        }
    }

    /** The front page changed (subclasses follow it, e.g. the bottom bar's tab). */
    protected void onFrontPageChanged(PageItem front) {
    }

    /** The last page was closed: the activity ends. */
    protected void onNoPage() {
        finish();
    }

    private void enter(PageItem page) {
        if (page.isResumed() || !page.isActive()) {
            return;
        }
        page.onStart();
        page.onResume(new PageLifecycle.PageResumeParam());
        page.state = PageItem.State.Resumed;
    }

    private void leave(PageItem page, boolean closing) {
        if (!page.isResumed()) {
            return;
        }
        page.onPause();
        PageLifecycle.PageExitParam param = new PageLifecycle.PageExitParam();
        param.closing = closing;
        page.onExit(param);
        page.state = PageItem.State.Paused;
    }

    // MARK: activity events

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        PageItem front = getFrontPage();
        if (null != front) {
            enter(front);
        }
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        PageItem front = getFrontPage();
        if (null != front) {
            leave(front, false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (int i = pages.size() - 1; i >= 0; i--) {
            PageItem page = pages.remove(i);
            leave(page, true);
            page.onDestroy();
            page.state = PageItem.State.Destroyed;
        }
        super.onDestroy();
    }

    /** Back goes to the front page; a page that does not handle it is closed. */
    @Override
    public void onBackPressed() {
        PageItem front = getFrontPage();
        if (null == front) {
            super.onBackPressed();
            return;
        }
        front.onBack();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, ResultCallback callback) {
        if (null != callback) {
            resultCallbacks.put(requestCode, callback);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultCallback callback = resultCallbacks.get(requestCode);
        if (null != callback) {
            resultCallbacks.remove(requestCode);
            callback.onResult(requestCode, resultCode, data);
        }
    }
}
