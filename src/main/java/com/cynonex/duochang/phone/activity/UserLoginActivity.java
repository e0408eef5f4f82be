/*
 * Opens the login page inside a page container that slides up on open, slides down on close and
 * allows swipe-back. onCreate starts UserLoginPage with a LoginPageParam of 0, and
 * setResultByLoginState tells the caller whether the user ended up logged in.
 */
package com.cynonex.duochang.phone.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.R;

public class UserLoginActivity extends PageContainerActivity {

    @Override
    protected boolean isSlideBackEnabled() {
        return true;
    }

    @Override
    protected int getOpenEnterAnim() {
        return R.anim.slide_up;
    }

    @Override
    protected int getOpenExitAnim() {
        return R.anim.no_change;
    }

    @Override
    protected int getCloseEnterAnim() {
        return R.anim.no_change;
    }

    @Override
    protected int getCloseExitAnim() {
        return R.anim.slide_down;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserLoginPage.LoginPageParam param = new UserLoginPage.LoginPageParam(0);
        startPage(UserLoginPage.class, param);
    }

    @Override
    protected void setResultByLoginState() {
        // Reports RESULT_OK only when the profile is logged in and RESULT_CANCELED otherwise, so a
        // cancelled login and a failed login look the same to the caller.
        if (EvAppState.getInstance().getProfile().isLoggedIn()) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
    }

}
