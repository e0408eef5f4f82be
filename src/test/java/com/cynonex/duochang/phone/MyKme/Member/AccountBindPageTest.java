package com.cynonex.duochang.phone.MyKme.Member;

import static com.cynonex.duochang.phone.MyKme.Screens.account;
import static com.cynonex.duochang.phone.MyKme.Screens.find;
import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static com.cynonex.duochang.phone.MyKme.Screens.host;
import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newPhoneAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BaseTabActivityTest;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.duochang.phone.MyKme.Detail.MemberDetailShowPage;
import com.cynonex.duochang.phone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account page, opened from the profile page: the bound phone changed, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountBindPageTest
{
    private BaseTabActivityTest.TabActivity activity;
    private String phone;
    private String userId;

    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
        phone = UserQuickRegisterPageTest.newPhone();
        newPhoneAccount(phone, "secret1");
        userId = logIn(phone, "secret1");
        activity = host();
        MemberDetailShowPage.PageArguments args = new MemberDetailShowPage.PageArguments(10);
        args.userId = userId;
        activity.startPage(MemberDetailShowPage.class, args);
        EvTableView table = find(front(activity, MemberDetailShowPage.class).getView(), EvTableView.class, v -> true);
        waitFor(() -> table.getCellAt(0, 1) != null);
        table.selectRow(2, 2);
    }

    @Test
    public void changesTheBoundPhone() throws Exception
    {
        tap(front(activity, AccountBindPage.class).getView(), R.id.bind_phone);
        View page = front(activity, UserModifyBindPhonePage.class).getView();
        type(page, R.id.cur_bind_phone, phone);
        String newPhone = UserQuickRegisterPageTest.newPhone();
        UserQuickRegisterPageTest.phoneAndCode(page, R.id.new_bind_phone, R.id.get_verify_code, R.id.verify_code, newPhone);
        tap(page, R.id.submit);
        toast("绑定成功");
        assertEquals(newPhone, account(userId).phone);
        assertEquals(newPhone, EvAppState.getInstance().getProfile().getPhoneNumber());
    }

    @Test
    public void logsOut() throws Exception
    {
        int logouts = CloudStandIn.received("P510");
        tap(front(activity, AccountBindPage.class).getView(), R.id.logout);
        waitFor(() -> CloudStandIn.received("P510") == logouts + 1);
        assertFalse(EvAppState.getInstance().getProfile().isLoggedIn());
    }
}
