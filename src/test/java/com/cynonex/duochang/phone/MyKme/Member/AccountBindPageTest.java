package com.cynonex.duochang.phone.MyKme.Member;

import static com.cynonex.duochang.phone.MyKme.Screens.account;
import static com.cynonex.duochang.phone.MyKme.Screens.find;
import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static com.cynonex.duochang.phone.MyKme.Screens.closeHomes;
import static com.cynonex.duochang.phone.MyKme.Screens.myTab;
import static com.cynonex.duochang.phone.MyKme.Screens.save;
import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newPhoneAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.duochang.phone.MyKme.Detail.MemberDetailShowPage;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The account page, opened from the profile page: the bound phone changed, QQ bound, and logging out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountBindPageTest
{
    /**
     * Set in setUp for each test: the home activity, the account's phone number and its user id.
     */
    private HomeActivity activity;
    private String phone;
    private String userId;

    /** From the My tab: its profile button, then the profile's account row. */
    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
        // A fresh number each time, so accounts from earlier runs are not reused.
        phone = UserQuickRegisterPageTest.newPhone();
        newPhoneAccount(phone, "secret1");
        userId = logIn(phone, "secret1");
        activity = myTab();
        KmeHomePage home = front(activity, KmeHomePage.class);
        // Waits for the nickname so the home page has loaded before its top-bar item is tapped.
        waitFor(() -> ((TextView) home.getView().findViewById(R.id.text_user_nickname)).getText().length() > 0);
        home.getTopView().getCustomRightItem().performClick();
        // The predicate accepts any view, so this is the EvTableView that find returns from the
        // profile page.
        EvTableView table = find(front(activity, MemberDetailShowPage.class).getView(), EvTableView.class, v -> true);
        // A filled cell shows the table has rows before one is selected.
        waitFor(() -> table.getCellAt(0, 1) != null);
        // Selecting this row opens the account page the tests start from.
        table.selectRow(2, 2);
    }

    @After
    public void tearDown()
    {
        closeHomes();
    }

    @Test
    public void bindsQqAndShowsItBound() throws Exception
    {
        View page = front(activity, AccountBindPage.class).getView();
        TextView qq = page.findViewById(R.id.bind_qq_state);
        // "未绑定" is the unbound state shown before the tap.
        assertEquals("未绑定", qq.getText().toString());
        tap(page, R.id.bind_qq);
        toast("绑定成功");
        waitFor(() -> "已绑定".equals(qq.getText().toString()));
        // The server's account must now hold one SNS binding.
        assertEquals(1, account(userId).sns.size());
        save(activity, "account_bind.png");
    }

    @Test
    public void changesTheBoundPhone() throws Exception
    {
        tap(front(activity, AccountBindPage.class).getView(), R.id.bind_phone);
        View page = front(activity, UserModifyBindPhonePage.class).getView();
        // The current bound phone must be typed before the new phone and its code.
        type(page, R.id.cur_bind_phone, phone);
        String newPhone = UserQuickRegisterPageTest.newPhone();
        UserQuickRegisterPageTest.phoneAndCode(page, R.id.new_bind_phone, R.id.get_verify_code, R.id.verify_code, newPhone);
        tap(page, R.id.submit);
        toast("绑定成功");
        // Both the server account and the local profile must hold the new number.
        assertEquals(newPhone, account(userId).phone);
        assertEquals(newPhone, EvAppState.getInstance().getProfile().getPhoneNumber());
    }

    @Test
    public void logsOut() throws Exception
    {
        // P510 count taken before the tap; the wait then looks for exactly one more.
        int logouts = CloudStandIn.received("P510");
        tap(front(activity, AccountBindPage.class).getView(), R.id.logout);
        waitFor(() -> CloudStandIn.received("P510") == logouts + 1);
        // The local profile is logged out as well.
        assertFalse(EvAppState.getInstance().getProfile().isLoggedIn());
    }
}
