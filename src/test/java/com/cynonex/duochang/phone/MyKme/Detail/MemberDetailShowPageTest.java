/*
 * Drives the profile page through the Screens helpers. setUp starts a CloudServer, creates a fresh
 * account and logs in, hosts KmeHomePage in a tab activity, and opens MemberDetailShowPage from
 * the top bar's right item. Each test selects a row of the profile table, then checks the effect
 * both on screen and in the server's record returned by account(userId). The password test finally
 * logs in again with the new password.
 */
package com.cynonex.duochang.phone.MyKme.Detail;

import static com.cynonex.duochang.phone.MyKme.Screens.account;
import static com.cynonex.duochang.phone.MyKme.Screens.find;
import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static com.cynonex.duochang.phone.MyKme.Screens.host;
import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.BaseTabActivityTest;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.MyKme.Member.UserModifyPasswdPage;
import com.cynonex.duochang.phone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile page, opened from one's member page: the nickname, the privacy settings, the password. */
@RunWith(RobolectricTestRunner.class)
public class MemberDetailShowPageTest
{
    private BaseTabActivityTest.TabActivity activity;
    private String userId;
    private String name;

    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
        // The returned name is kept because the password test logs in with it again.
        name = newAccount("profile", "secret1");
        userId = logIn(name, "secret1");
        activity = host();
        activity.startPage(KmeHomePage.class, new BasePage.BasePageParams(10));
        // Opens the profile page, which the tests then reach through front(activity,
        // MemberDetailShowPage.class).
        front(activity, KmeHomePage.class).getTopView().getCustomRightItem().performClick();
    }

    /** The profile page's table once the profile has loaded. */
    private EvTableView loadedTable() throws Exception
    {
        EvTableView table = find(front(activity, MemberDetailShowPage.class).getView(), EvTableView.class, v -> true);
        // The table fills in asynchronously, and the cell at (0, 1) appearing is taken to mean the
        // profile has loaded.
        waitFor(() -> table.getCellAt(0, 1) != null);
        return table;
    }

    @Test
    public void showsAndEditsTheNickname() throws Exception
    {
        EvTableView table = loadedTable();
        // The nickname shown is the one the account was created with.
        assertNotNull(find(table, TextView.class, v -> "profile".equals(((TextView) v).getText().toString())));
        // This row opens MemberNickNameSetPage.
        table.selectRow(0, 1);

        MemberNickNameSetPage nickname = front(activity, MemberNickNameSetPage.class);
        type(nickname.getView(), R.id.user_nickname, "新名字");
        // The top bar's right button submits the typed nickname.
        nickname.getTopView().getRightButton().performClick();
        toast("修改成功");
        // The server's record now holds the new nickname.
        assertEquals("新名字", account(userId).nick);
        // The table is looked up again after returning, and the new text is awaited because the
        // reload is asynchronous.
        EvTableView reloaded = loadedTable();
        waitFor(() -> find(reloaded, TextView.class, v -> "新名字".equals(((TextView) v).getText().toString())) != null);
    }

    @Test
    public void aCancelledAvatarPickLeavesThePageShown() throws Exception
    {
        loadedTable().selectRow(0, 0);
        MemberDetailShowPage page = front(activity, MemberDetailShowPage.class);
        // The avatar row starts an activity for result. The test answers it with RESULT_CANCELED
        // and no data.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // The very same page instance is still in front after the cancelled pick.
        assertSame(page, activity.getFrontPage());
    }

    @Test
    public void turnsAPrivacySettingOffAndOn() throws Exception
    {
        loadedTable().selectRow(3, 0);
        PrivacySettingPage privacy = front(activity, PrivacySettingPage.class);
        EvTableView rows = find(privacy.getView(), EvTableView.class, v -> true);
        waitFor(() -> rows.getCellAt(0, 0) != null);

        rows.selectRow(0, 0);
        // Each tap flips privacy key "1" on the server, from "1" to "0" and back. Waiting for
        // loading to end means the second tap starts only after the first save has finished.
        waitFor(() -> "0".equals(account(userId).privacy.get("1")) && !privacy.isLoading());
        rows.selectRow(0, 0);
        waitFor(() -> "1".equals(account(userId).privacy.get("1")) && !privacy.isLoading());
    }

    @Test
    public void changesThePassword() throws Exception
    {
        // This row opens UserModifyPasswdPage.
        loadedTable().selectRow(2, 1);
        View page = front(activity, UserModifyPasswdPage.class).getView();
        type(page, R.id.user_modify_passwd_old_edit, "secret1");
        type(page, R.id.user_modify_passwd_first_edit, "secret2");
        type(page, R.id.user_modify_passwd_ensure_edit, "secret2");
        tap(page, R.id.user_modify_passwd_submit_btn);
        toast("密码修改成功");
        // Logging in with the new password is the final check that the server now holds it.
        logIn(name, "secret2");
    }
}
