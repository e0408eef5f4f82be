/*
 * Drives BaseTabActivity through startPage, switchToTab, back, close, pause and resume, and
 * activity results. The BasePage subclasses used here log each lifecycle step into the shared
 * events list and show their name, the class plus the tab index, as both text and title. Each test
 * builds a fresh TabActivity after clearing events, so the list holds only that test's steps.
 * Pages live in one stack in which each page carries a tab index. findTabPageIndex and
 * findNextTabPageIndex locate a tab's pages in that stack, and switchToTab brings forward the top
 * page of the chosen tab.
 */
package com.cynonex.CommonUI.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Pages started into the tabs of a BaseTabActivity, as HomeActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class BaseTabActivityTest {

    /**
     * Static because the activity creates the page instances from their classes; setUp clears it
     * before each test.
     */
    static final List<String> events = new ArrayList<>();

    /**
     * BaseTabActivity needs createBottomBar to be implemented, and a plain BottomBar is enough for
     * these tests.
     */
    public static class TabActivity extends BaseTabActivity {
        @Override
        protected BottomBar createBottomBar() {
            return new BottomBar(this);
        }
    }

    /** A page that shows its name and records its lifecycle. */
    public static class NamedPage extends BasePage {
        String name;

        @Override
        protected void onCreate(PageEnterParams params) {
            super.onCreate(params);
            // The tab index comes from the BasePageParams given to startPage, so a RootPage
            // started with 5 is named RootPage@5.
            name = getClass().getSimpleName() + "@" + getTabIndex();
            TextView text = new TextView(getContext());
            text.setText(name);
            setContentView(text);
            events.add(name + " create");
        }

        @Override
        protected void onResume(PageResumeParam param) {
            super.onResume(param);
            events.add(name + " resume");
        }

        @Override
        protected void onExit(PageExitParam param) {
            events.add(name + " exit");
            super.onExit(param);
        }

        @Override
        protected void onDestroy() {
            events.add(name + " destroy");
            super.onDestroy();
        }

        @Override
        protected String getPageTitle() {
            return name;
        }
    }

    public static class RootPage extends NamedPage {
    }

    public static class DetailPage extends NamedPage {
    }

    /** A page shown without the tab bar, as the login pages are. */
    public static class FullScreenPage extends NamedPage {
        @Override
        protected void onCreate(PageEnterParams params) {
            super.onCreate(params);
            setBottomBarVisible(false);
        }
    }

    private ActivityController<TabActivity> controller;
    private TabActivity activity;

    @Before
    public void setUp() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        events.clear();
        // setup() takes the activity to resumed before any page is started.
        controller = Robolectric.buildActivity(TabActivity.class).setup();
        activity = controller.get();
    }

    private static boolean shown(PageItem page) {
        // A page counts as shown only when its root view is VISIBLE. Pages behind the front one
        // are hidden, not destroyed.
        return page.getView().getVisibility() == View.VISIBLE;
    }

    @Test
    public void pageStartedIntoTabStacksThereAndBackReturns() {
        PageItem root = activity.startPage(RootPage.class, new BasePage.BasePageParams(5));
        PageItem detail = activity.startPage(DetailPage.class, new BasePage.BasePageParams(root.getTabIndex()));

        assertSame(detail, activity.getFrontPage());
        assertTrue(shown(detail));
        assertFalse(shown(root));
        // findTabPageIndex(5) must give stack position 0, the root. findNextTabPageIndex(5, 1)
        // must give 1, the detail, showing that the search includes the start position.
        assertEquals(0, activity.findTabPageIndex(5));
        assertEquals(1, activity.findNextTabPageIndex(5, 1));
        // The title bar's center button shows getPageTitle.
        assertEquals("DetailPage@5", ((BasePage) detail).getTopView().getCenterButton().getText().toString());

        activity.onBackPressed();

        assertSame(root, activity.getFrontPage());
        assertTrue(shown(root));
        assertTrue(detail.isFinished());
        // Starting the detail exits the root before the detail resumes. Back exits and destroys
        // the detail, then resumes the root.
        assertEquals(List.of("RootPage@5 create", "RootPage@5 resume", "DetailPage@5 create",
                "RootPage@5 exit", "DetailPage@5 resume", "DetailPage@5 exit", "DetailPage@5 destroy",
                "RootPage@5 resume"), events);
    }

    @Test
    public void switchingTabsShowsEachTabsPages() {
        PageItem home = activity.startPage(RootPage.class, new BasePage.BasePageParams(5));
        PageItem homeDetail = activity.startPage(DetailPage.class, new BasePage.BasePageParams(5));
        // Starting a page in tab 10 makes 10 the current tab and hides tab 5's two pages, which
        // stay on the stack.
        PageItem mine = activity.startPage(RootPage.class, new BasePage.BasePageParams(10));
        assertEquals(10, activity.getCurrentTabIndex());

        assertTrue(activity.switchToTab(5));
        // Switching back brings forward the top of tab 5, the detail, not its root.
        assertSame(homeDetail, activity.getFrontPage());
        assertFalse(shown(mine));

        // The tab's root page alone: close what is above it, as the bar does on a second tap.
        for (int i = activity.findNextTabPageIndex(5, activity.findTabPageIndex(5) + 1); i >= 0;
                i = activity.findNextTabPageIndex(5, i + 1)) {
            activity.getPageAt(i).close();
        }
        assertTrue(activity.switchToTab(5));
        assertSame(home, activity.getFrontPage());
        assertTrue(activity.switchToTab(10));
        assertSame(mine, activity.getFrontPage());
        assertTrue(shown(mine));
        assertFalse(shown(home));
        // No page was ever started in tab 11, so switchToTab must return false.
        assertFalse(activity.switchToTab(11));
    }

    @Test
    public void theTabBarHidesWhileAFullScreenPageIsInFront() {
        activity.startPage(RootPage.class, new BasePage.BasePageParams(10));
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
        PageItem login = activity.startPage(FullScreenPage.class, new BasePage.BasePageParams(10));
        // While the full-screen page is in front the bar is GONE, and closing it brings the bar
        // back for the root.
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        login.close();
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
    }

    @Test
    public void titleBarBackButtonClosesThePage() {
        PageItem root = activity.startPage(RootPage.class, new BasePage.BasePageParams(5));
        BasePage detail = (BasePage) activity.startPage(DetailPage.class, new BasePage.BasePageParams(5));
        // Idling the main looper lets layout run, so the views have measured heights.
        shadowOf(Looper.getMainLooper()).idle();
        // The bar keeps its height above the page's content.
        assertEquals(StyleManager.getInstance().titleBarHeight, detail.getTopView().getHeight());
        // The page's view must be more than twice the bar's height, so the bar does not take the
        // whole page.
        assertTrue(detail.getView().getHeight() > 2 * detail.getTopView().getHeight());

        // The left button's toggle click must close this page and bring the root back to the
        // front.
        detail.getTopView().getLeftButton().performToggleClick();

        assertTrue(detail.isFinished());
        assertSame(root, activity.getFrontPage());
    }

    @Test
    public void closingTheLastPageFinishesTheActivity() {
        PageItem root = activity.startPage(RootPage.class, new BasePage.BasePageParams(5));
        root.close();
        // Closing the only page must finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityPauseTakesTheFrontPageOutAndBack() {
        activity.startPage(RootPage.class, new BasePage.BasePageParams(5));
        events.clear();
        // Pausing must exit the front page and resuming must resume it, with no create or destroy.
        controller.pause().resume();
        assertEquals(List.of("RootPage@5 exit", "RootPage@5 resume"), events);
    }

    @Test
    public void activityResultGoesToTheCallback() {
        final List<Integer> results = new ArrayList<>();
        // This overload takes a callback along with request code 1000, and the result must reach
        // that callback.
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 1000,
                new ActivityResultHelper.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        results.add(resultCode);
                    }
                });
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        // Results are checked after idling the main looper, so any delivery posted there has
        // already run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Activity.RESULT_OK), results);
    }
}
