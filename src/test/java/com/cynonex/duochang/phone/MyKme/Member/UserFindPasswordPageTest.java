/*
 * Tests recovering a forgotten password from the login page: with no one logged in, a new phone
 * account's number and SMS code pass the find page, and its reset page sets a new password. The
 * last step logs in with that new password.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newPhoneAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.type;

import android.view.View;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A forgotten password, found from the login page by phone and SMS code, and reset. */
@RunWith(RobolectricTestRunner.class)
public class UserFindPasswordPageTest
{
    @Test
    public void findsAndResetsAForgottenPassword() throws Exception
    {
        CloudStandIn.start();
        // Clearing the profile leaves no one logged in, so the login page comes up.
        EvAppState.getInstance().getProfile().clear();
        String phone = UserQuickRegisterPageTest.newPhone();
        newPhoneAccount(phone, "secret1");
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        tap(front(activity, UserLoginPage.class).getView(), R.id.find_password_btn);

        UserFindPasswordPage find = front(activity, UserFindPasswordPage.class);
        UserQuickRegisterPageTest.phoneAndCode(find.getView(), R.id.find_phonenumber, R.id.find_get_validate, R.id.find_validate, phone);
        // The top bar's right button submits the find page and moves on to the reset page.
        find.getTopView().getRightButton().performClick();

        UserResetPasswordPage reset = front(activity, UserResetPasswordPage.class);
        View page = reset.getView();
        // Both fields get the same new password.
        type(page, R.id.reset_change_password_edit, "secret2");
        type(page, R.id.reset_password_edit, "secret2");
        reset.getTopView().getRightButton().performClick();
        toast("重置密码成功");
        // secret2 is the password set on the reset page, not the one the account was made with.
        logIn(phone, "secret2");
    }
}
