/*
 * Hosts MemberPage as a login screen that slides up when it opens and slides down when it closes.
 */
package com.cynonex.MobileKTV.activity;

import android.os.Bundle;

import com.cynonex.Common.utils.AppRuntime;
import com.cynonex.MobileKTV.MyKme.Member.MemberPage;
import com.cynonex.duochang.phone.R;

public class UserLoginActivity extends PageHostActivity {

	@Override
	protected boolean useCustomAnimation() {
		return true;
	}

	@Override
	protected void setPageResult() {
		// The result reflects the login state at the moment it is set: RESULT_OK if a user is
		// logged in then, even one who was logged in before this screen opened.
		if (AppRuntime.getInstance().getUserInfo().isLoggedIn()) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	protected int getOpenEnterAnimation() {
		return R.anim.slide_up;
	}

	@Override
	protected int getOpenExitAnimation() {
		return R.anim.no_change;
	}

	@Override
	protected int getCloseEnterAnimation() {
		return R.anim.no_change;
	}

	@Override
	protected int getCloseExitAnimation() {
		return R.anim.slide_down;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MemberPage is opened as soon as the base host is set up, with page parameter 0.
		startPage(MemberPage.class, new MemberPage.PageParam(0));
	}
}
