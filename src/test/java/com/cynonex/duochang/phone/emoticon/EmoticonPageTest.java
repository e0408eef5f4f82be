/*
 * Opens EmoticonPage inside a PageActivity, waits for three package tabs and for the view pager's
 * first page to become a GridLayout of four emoticons, then taps the first one and checks that the
 * Room received it as a magic face. EmoticonManager is set up with a directory under the app's
 * files before the page starts, and it is released in teardown together with unbinding the
 * session.
 */
package com.cynonex.duochang.phone.emoticon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.HorizontalListView;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.duochang.phone.AppStartTest;
import com.cynonex.duochang.phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import standin.box.Room;

/** The magic emoticon panel: a tap on an emoticon of the default package, shipped with the app, plays it on the big screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it (target/screens/emoticons.png)
public class EmoticonPageTest
{
    @After
    public void tearDown()
    {
        EmoticonManager.release();
        EvAppState.getInstance().getSession().unbind();
    }

    @Test
    public void anEmoticonOfTheDefaultPackageGoesToTheBigScreen() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        // External storage is reported mounted and given 1000 blocks, all 1000 free and available,
        // so it looks neither missing nor full.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        EmoticonManager.init(RuntimeEnvironment.getApplication(),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "emoticons").getPath());

        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        View root = activity.startPage(EmoticonPage.class, new BasePage.BasePageParams(0)).getView();
        HorizontalListView tabs = root.findViewById(R.id.horizontal_listview);
        // The tabs fill asynchronously, so the wait covers both a null adapter and a count below
        // three.
        CloudStandIn.await(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() == 3);

        // A one-element array lets the lambda hand the grid out, since a lambda may only read
        // effectively final locals.
        GridLayout[] grid = new GridLayout[1];     // the first tab, the default package shipped with the app
        // Measure, layout and idle are redone on every poll, so a page the pager adds later is
        // laid out and found on a later poll; until then grid[0] stays null.
        CloudStandIn.await(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup pager = root.findViewById(R.id.view_pager);
            grid[0] = pager.getChildCount() > 0 && pager.getChildAt(0) instanceof GridLayout
                    ? (GridLayout) pager.getChildAt(0) : null;
            return grid[0] != null;
        });
        // The default package shows four emoticons, and the first one reaches the Room under its
        // name.
        assertEquals(4, grid[0].getChildCount());
        AppStartTest.save(activity.getWindow().getDecorView(), "emoticons.png");
        grid[0].getChildAt(0).performClick();
        CloudStandIn.await(() -> room.magicFaces.size() == 1);
        assertEquals("微笑", room.magicFaces.get(0));
    }
}
