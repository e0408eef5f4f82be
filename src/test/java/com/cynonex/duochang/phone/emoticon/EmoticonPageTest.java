package com.cynonex.duochang.phone.emoticon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailOperation;
import com.cynonex.Common.Ops;
import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.HorizontalListView;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.duochang.phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import standin.box.Room;

/** The magic emoticon panel: a tap on an emoticon of a downloaded package plays it on the big screen. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonPageTest
{
    @After
    public void tearDown()
    {
        EmoticonManager.release();
        EvAppState.getInstance().getSession().unbind();
    }

    @Test
    public void anEmoticonGoesToTheBigScreen() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        EmoticonManager.init(RuntimeEnvironment.getApplication(),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "emoticons").getPath());
        MagicBrowDetailOperation.MagicBrowDetailParam detail = new MagicBrowDetailOperation.MagicBrowDetailParam();
        detail.pid = "2";
        MagicBrowDetailOperation.MagicBrowDetailResult party = Ops.run(MagicBrowDetailOperation.getInstance(), detail);
        AtomicReference<LoadStatus> status = new AtomicReference<LoadStatus>();
        EmoticonManager.getInstance().addDownloadListener("2", (s, progress, message) -> status.set(s));
        EmoticonManager.getInstance().downloadPackage(party.detail.zipUrl, "2");
        CloudStandIn.await(() -> status.get() == LoadStatus.LoadStatus_Complete);

        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        View root = activity.startPage(EmoticonPage.class, new BasePage.BasePageParams(0)).getView();
        HorizontalListView tabs = root.findViewById(R.id.horizontal_listview);
        CloudStandIn.await(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() == 3);
        tabs.performItemClick(null, 1, 1);

        GridLayout[] grid = new GridLayout[1];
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
        grid[0].getChildAt(0).performClick();
        CloudStandIn.await(() -> room.magicFaces.size() == 1);
        assertEquals("a", room.magicFaces.get(0));
    }
}
