/*
 * Opens MagicBrowDetailActivity for an emoticon package id and checks buying and downloading
 * against CloudStandIn. setUp mounts external storage with registered StatFs figures, points
 * EmoticonManager at a directory under the app's files, and clears the profile so each test starts
 * logged out; tearDown releases the manager. open() waits until the title bar shows one of the two
 * package names, the sign that the package's details have loaded, before a test touches the page.
 */
package com.cynonex.duochang.phone.activity;

import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ViewFlipper;

import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** An emoticon package's page: a login is asked for, a paid one stays unpaid without coins, a free one downloads when its page opens. */
@RunWith(RobolectricTestRunner.class)
public class MagicBrowDetailActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage reports 1000 blocks in total, free and available, so space read from it
        // is not zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        EmoticonManager.init(RuntimeEnvironment.getApplication(),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "emoticons").getPath());
        EvAppState.getInstance().getProfile().clear();
    }

    @After
    public void tearDown()
    {
        EmoticonManager.release();
        EvAppState.getInstance().getProfile().clear();
    }

    private static MagicBrowDetailActivity open(String packageId) throws Exception
    {
        Intent intent = new Intent().putExtra(MagicBrowDetailActivity.PACKAGE_ID_KEY, packageId);
        MagicBrowDetailActivity activity = Robolectric.buildActivity(MagicBrowDetailActivity.class, intent).setup().get();
        // Either title counts, since open serves both package 2 and package 3.
        CloudStandIn.await(() -> "金牌歌手".contentEquals(activity.titleBar.getCenterButton().getText())
                || "欢乐派对".contentEquals(activity.titleBar.getCenterButton().getText()));
        return activity;
    }

    @Test
    public void buyingAsksForALoginThenAPaidPackageStaysUnpaid() throws Exception
    {
        MagicBrowDetailActivity activity = open("3");
        // With no user logged in, buying starts UserLoginActivity for a result instead of paying.
        activity.findViewById(R.id.buy_btn).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());

        logIn(newAccount("brow", "secret1"), "secret1");
        activity.findViewById(R.id.buy_btn).performClick();
        // The confirm dialog comes up only after the cloud answers, so the test waits for it
        // before pressing 确定.
        CloudStandIn.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        RemoteControlActivityTest.confirm("确定");
        toast("金币不足，未支付");
        // The status flipper stays on its unowned child after the failed payment.
        assertEquals(MagicBrowDetailActivity.STATUS_UNOWNED,
                ((ViewFlipper) activity.findViewById(R.id.owned_status_view_flipper)).getDisplayedChild());
    }

    @Test
    public void aFreePackageDownloads() throws Exception
    {
        // Logged in before the page opens, so the page finds the package owned on its first load.
        logIn(newAccount("brow", "secret1"), "secret1");
        MagicBrowDetailActivity activity = open("2");     // owned (it is free), not downloaded: the page downloads it
        ViewFlipper status = activity.findViewById(R.id.owned_status_view_flipper);
        CloudStandIn.await(() -> status.getDisplayedChild() == MagicBrowDetailActivity.STATUS_OWNED);
        // The manager's own state for package 2 is READY once the flipper shows it owned.
        assertEquals(EmoticonManager.STATE_READY, EmoticonManager.getInstance().getPackageState("2"));
    }
}
