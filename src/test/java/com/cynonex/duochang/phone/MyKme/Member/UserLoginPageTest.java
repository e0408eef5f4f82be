package com.cynonex.duochang.phone.MyKme.Member;

import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.save;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.MyKme.Screens;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.UserLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The login page in its activity, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserLoginPageTest
{
    @Before
    public void setUp() throws Exception
    {
        CloudStandIn.start();
        // Clearing before each test means a login from an earlier test cannot make a later one
        // pass.
        EvAppState.getInstance().getProfile().clear();
    }

    @Test
    public void logsInWithNameAndPassword() throws Exception
    {
        String name = newAccount("login", "secret1");
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        View page = front(activity, UserLoginPage.class).getView();
        // The screenshot is taken before any field is filled in.
        save(activity, "login.png");
        type(page, R.id.login_username, name);
        type(page, R.id.login_password, "secret1");
        tap(page, R.id.login);

        // The activity finishing with RESULT_OK is how it reports a successful login to its
        // caller.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(EvAppState.getInstance().getProfile().isLoggedIn());
        assertEquals(name, EvAppState.getInstance().getProfile().getUserName());
    }

    @Test
    public void logsInThroughAnSnsAccountAndCompletesTheNewProfile() throws Exception
    {
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        tap(front(activity, UserLoginPage.class).getView(), R.id.layout_login_sina);

        // A new SNS account is sent to the profile completion page.
        front(activity, UserImproveInfo.class);
        assertTrue(EvAppState.getInstance().getProfile().isLoggedIn());
        assertEquals("SinaWeibo用户", Screens.account(EvAppState.getInstance().getProfile().getUserId()).nick);
    }

    @Test
    public void refusesAWrongPasswordAndAnEmptyField() throws Exception
    {
        String name = newAccount("wrong", "secret1");
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        View page = front(activity, UserLoginPage.class).getView();
        type(page, R.id.login_username, name);
        // With the password still empty, the login button is disabled.
        assertFalse(page.findViewById(R.id.login).isEnabled());

        type(page, R.id.login_password, "secret2");
        tap(page, R.id.login);
        // A wrong password shows an error toast, keeps the activity open and logs no one in.
        toast("用户名或密码错误");
        assertFalse(activity.isFinishing());
        assertFalse(EvAppState.getInstance().getProfile().isLoggedIn());
    }
}
