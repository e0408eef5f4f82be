/*
 * Drives a phone-number quick-login screen: the user types a phone number, requests an SMS code,
 * ticks the terms box and submits, and each step is sent to an SDK operation whose listener field
 * reacts to the result. A successful login writes the user id and logged-in flag into the app
 * profile. A newly created user then goes to UserImproveInfo; an existing user waits for a
 * detail-info fetch. Either way the pages in the parameter's listener list are finished, and then
 * this page. The fields isCountingDown and loggingIn carry state across callbacks: the first keeps
 * the get-code button locked during the countdown, and the second drops repeat submits.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.KeyboardUtils;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserLoginQuickly;
import com.cynonex.EvSDK.operation.User.EvSDKUserLoginQuicklyGetCode;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSInfoGetter;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;
import java.util.List;

public class UserPhoneQuickLoginPage extends BasePage {
    private final static String logTag = UserPhoneQuickLoginPage.class.getSimpleName();

    private static final String titleConstant = "手机号快捷登录";
    /**
     * Matches the LengthFilter set in initViews, so the field can hold at most 11 characters.
     * updateVerifyButtonState enables the get-code button only at exactly this trimmed length.
     */
    private static final int phoneNumberLength = 11;
    private static final String registerButtonText = "注册";
    private EditText phoneInput = null;
    private EditText verifyCodeInput = null;
    private Button getCodeButton = null;
    private Button commitButton = null;
    private CheckBox termsCheckBox = null;
    /**
     * 60 second countdown with one tick per second. Created once per page and cancelled in
     * onDestroy.
     */
    private final VerifyCodeTimer verifyCodeTimer = new VerifyCodeTimer(60 * 1000, 1000);
    /**
     * Set to true only after the code request succeeds, and back to false when the timer finishes.
     * While it is true, typing a valid phone cannot re-enable the get-code button.
     */
    private boolean isCountingDown = false;
    /**
     * Guards submitLogin against a second request while one is pending. Cleared at the start of
     * loginCallback on both success and failure.
     */
    private boolean loggingIn = false;

    private LoginPageParam pageParam = null;

    /**
     * Carries the pages to close once login completes. onCreate finishes the page when the entry
     * parameter is not of this type.
     */
    public static class LoginPageParam extends BasePageParams {

        public final List<PageItem> listeners = new ArrayList<>();

        public LoginPageParam(int pageId) {
            super(pageId);
        }
    }

    /**
     * The commit rule (trimmed phone non-empty, trimmed code non-empty, terms checked) is repeated
     * in both text watchers. A change to the rule must be made in all three places.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String phones = phoneInput.getText().toString().trim();
            String verifyCode = verifyCodeInput.getText().toString().trim();
            if (!StringUtils.isEmpty(phones) && !StringUtils.isEmpty(verifyCode) && isChecked) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);
            }
        }
    };

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.get_verify_code:
                    requestVerifyCode();
                    break;
                case R.id.commit:
                    submitLogin();
                    break;
                case R.id.terms:
                    showPrivacyTerms();
                    break;
                default:
                    break;
            }
        }
    };

    private CommonDialog termsDialog = null;

    /**
     * Runs on every edit of the phone field. It first refreshes the get-code button for the new
     * length, then recomputes whether commit is allowed.
     */
    private final TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateVerifyButtonState();
            String phones = phoneInput.getText().toString().trim();
            String verifyCode = verifyCodeInput.getText().toString().trim();
            if (!StringUtils.isEmpty(phones) && !StringUtils.isEmpty(verifyCode) && termsCheckBox
                    .isChecked()) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);
            }
        }
    };

    private final TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String phones = phoneInput.getText().toString().trim();
            String verifyCode = verifyCodeInput.getText().toString().trim();
            if (!StringUtils.isEmpty(phones) && !StringUtils.isEmpty(verifyCode) && termsCheckBox
                    .isChecked()) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);
            }
        }
    };

    /**
     * Both branches clear the loading title. On success, isCountingDown is set before the timer
     * starts so that phone edits during the countdown keep the button disabled. On failure, the
     * button that requestVerifyCode disabled is re-enabled so the user can retry.
     */
    private final EvSDKRequest.OperationListener verifyCodeCallback = new EvSDKRequest
            .OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            EvSDKUserLoginQuicklyGetCode.EvSDKUserLoginQuicklyGetCodeResult
                    quicklyGetCodeResult = (EvSDKUserLoginQuicklyGetCode.EvSDKUserLoginQuicklyGetCodeResult) event
                    .data;
            hideLoading();
            if (quicklyGetCodeResult.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                isCountingDown = true;
                verifyCodeTimer.start();
            } else {
                getCodeButton.setEnabled(true);
                EvToast.show(getActivity(),
                        quicklyGetCodeResult.logicErrorMessage == null ? "获取验证码失败" :
                                quicklyGetCodeResult.logicErrorMessage, 0);
            }

        }
    };

    private final EvSDKRequest.OperationListener loginCallback = new EvSDKRequest
            .OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            loggingIn = false;
            EvSDKUserLoginQuickly.EvSDKUserLoginQuicklyResult loginResult = (EvSDKUserLoginQuickly
                    .EvSDKUserLoginQuicklyResult) event.data;
            // Success alone is not enough: an empty userId is treated as a failure, so the profile
            // is never marked logged in without an id.
            if (loginResult.resultType == EvSDKRequest.OperationResult.ResultType.Success && !TextUtils
                    .isEmpty(loginResult.userId)) {
                EvAppState.getInstance().getProfile().setUserId(loginResult.userId);
                EvAppState.getInstance().getProfile().setLoggedIn(true);
                // New users go straight on without a detail fetch. Existing users keep the loading
                // title until userInfoCallback runs.
                if (loginResult.userNewlyCreated) {
                    gotoImproveInfo();
                } else {
                    loadUserInfo(loginResult.userId);

                }
            } else {
                hideLoading();
                EvToast.show(getActivity(),
                        loginResult.logicErrorMessage == null ? "登录失败" :
                                loginResult.logicErrorMessage, 0);
            }
        }
    };

    /**
     * Ends the login flow for an existing user. It clears loading and shows either
     * logicErrorMessage or the fallback text. It then finishes every listener page and this page.
     */
    private final EvSDKRequest.OperationListener userInfoCallback = new EvSDKRequest
            .OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult result =
                    (EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterResult) event.data;
            hideLoading();
            EvToast.show(getActivity(), result.logicErrorMessage == null ? "登录成功" :
                    result.logicErrorMessage, 0);
            if (pageParam != null) {
                final List<PageItem> list = pageParam.listeners;
                for (PageItem item : list) {
                    final PageLifecycle pageLifecycle = item;
                    // Exceptions are swallowed per item so one failing page does not stop the rest
                    // from being finished.
                    try {
                        pageLifecycle.finish();
                    } catch (Exception e) {

                    }
                }
            }
            finish();
        }
    };

    /**
     * Inner class, so it touches this page's button and flag directly. That is why onDestroy
     * cancels it.
     */
    private class VerifyCodeTimer extends CountDownTimer {

        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            isCountingDown = false;
            getCodeButton.setText("重新获取");
            getCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled again on every tick, so an edit that re-enabled the button mid-countdown is
            // overridden within a second.
            getCodeButton.setEnabled(false);
            final long second = millisUntilFinished / 1000;
            getCodeButton.setText(second + "秒");
        }
    }

    private void requestVerifyCode() {
        final String phoneNumber = phoneInput.getText().toString().trim();
        // Checks for an empty number first so the user gets its own message. Only after that is
        // the format checked with StringUtils.isPhoneNumber.
        if (TextUtils.isEmpty(phoneNumber)) {
            EvToast.show(getActivity(), "手机号不能为空");
            phoneInput.requestFocus();
            return;
        }
        if (!StringUtils.isPhoneNumber(phoneNumber)) {
            EvToast.show(getActivity(), R.string.invaild_phone_num_hint);
            phoneInput.requestFocus();
            return;
        }
        showLoading("正在获取验证码...");
        // Disabled before the request starts so a second tap cannot send another code.
        // verifyCodeCallback re-enables it only on failure.
        getCodeButton.setEnabled(false);
        EvSDKUserLoginQuicklyGetCode.EvSDKUserLoginQuicklyGetCodeParam param = new
                EvSDKUserLoginQuicklyGetCode.EvSDKUserLoginQuicklyGetCodeParam();
        param.userPhoneNumber = phoneNumber;
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        // The page is set as the observer's owner before the request starts.
        observer.setOwner(this);
        observer.onFinishListener = verifyCodeCallback;
        EvSDKUserLoginQuicklyGetCode.getInstance().start(param, observer);
    }

    private void login() {
        showLoading("正在登录...");
        // The phone is sent untrimmed, unlike the trimmed value checked in submitLogin. The code is
        // sent trimmed.
        final String phoneString = phoneInput.getText().toString();
        final String codeSting = verifyCodeInput.getText().toString().trim();
        EvSDKUserLoginQuickly.EvSDKUserLoginQuicklyParam param = new EvSDKUserLoginQuickly
                .EvSDKUserLoginQuicklyParam();
        param.userPhoneNumber = phoneString;
        param.phoneValidateCode = codeSting;
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = loginCallback;
        EvSDKUserLoginQuickly.getInstance().start(param, observer);
    }

    /**
     * showLoading only replaces the title text, so refreshTitle runs even when isLoading is false.
     * This ensures a loading message put there by showLoading is always replaced by the page
     * title.
     */
    public void hideLoading() {
        if (isLoading()) {
            super.hideLoading();
        }
        refreshTitle();
    }

    private void gotoImproveInfo() {
        hideLoading();
        EvToast.show(getActivity(), "登录成功", 0);
        UserImproveInfo.ImproveInfoArgs args = new UserImproveInfo.ImproveInfoArgs(getTabIndex());
        // Commit is enabled only with the terms box checked, so the next page is told not to show
        // them again.
        args.showTerms = false;
        getActivity().startPage(UserImproveInfo.class, args);
        // Closes the pages that opened this login, then this page. UserImproveInfo was started
        // just before, so it stays on screen.
        if (pageParam != null) {
            final List<PageItem> list = pageParam.listeners;
            for (PageItem item : list) {
                final PageLifecycle pageLifecycle = item;
                try {
                    pageLifecycle.finish();
                } catch (Exception e) {

                }
            }
        }
        finish();
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phone);
        // The watcher reads termsCheckBox and commitButton, so it relies on initViews finishing
        // before the user can type.
        phoneInput.addTextChangedListener(phoneWatcher);
        final InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(phoneNumberLength);
        phoneInput.setFilters(new InputFilter[]{lengthFilter});
        verifyCodeInput = (EditText) findViewById(R.id.verify_code);
        verifyCodeInput.addTextChangedListener(codeWatcher);
        getCodeButton = (Button) findViewById(R.id.get_verify_code);
        getCodeButton.setOnClickListener(clickListener);
        commitButton = (Button) findViewById(R.id.commit);
        commitButton.setOnClickListener(clickListener);
        // Starts disabled because all fields are empty. The watchers and checkedListener enable it
        // later.
        commitButton.setEnabled(false);
        termsCheckBox = (CheckBox) findViewById(R.id.checkBox);
        termsCheckBox.setOnCheckedChangeListener(checkedListener);
        final TextView termsText = (TextView) findViewById(R.id.terms);
        termsText.setOnClickListener(clickListener);
        // Sets the initial get-code state; with an empty phone field it is disabled.
        updateVerifyButtonState();
    }

    private void setupRegisterButton() {
        // Replaces the top bar's right icon with a text button that opens registration.
        getTopView().getRightButton().setIcon(null);
        getTopView().getRightButton().setText(registerButtonText);
        getTopView().getRightButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserQuickRegisterPage.RegisterParams params = new UserQuickRegisterPage.RegisterParams(getTabIndex());
                if (pageParam != null) {
                    // Forwards the pages this login would have closed, plus this page, so the
                    // register flow can finish the whole chain.
                    params.pageItems.addAll(pageParam.listeners);
                }
                params.pageItems.add(UserPhoneQuickLoginPage.this);
                params.mode = UserQuickRegisterPage.RegisterMode.Register;
                params.title = registerButtonText;
                getActivity().startPage(UserQuickRegisterPage.class, params);
            }
        });
    }

    private void submitLogin() {
        final String phoneNumber = phoneInput.getText().toString().trim();
        if (!StringUtils.isPhoneNumber(phoneNumber)) {
            EvToast.show(getActivity(), R.string.invaild_phone_num_hint);
            phoneInput.requestFocus();
            return;
        }

        final String verifyString = getCodeButton.getText().toString().trim();
        if (TextUtils.isEmpty(verifyString)) {
            EvToast.show(getActivity(), "验证码不能为空");
            getCodeButton.requestFocus();
            return;
        }

        // Checked after validation, so invalid input still gets its toast even while a login is
        // pending.
        if (loggingIn) {
            Logger.E(logTag, "is loading");
            return;
        }
        loggingIn = true;
        login();
    }

    @Override
    protected void onCreate(PageEnterParams args) {
        super.onCreate(args);
        if (args instanceof LoginPageParam) {
            this.pageParam = (LoginPageParam) args;
        }

        // A missing or wrongly typed parameter closes the page straight away. Setup below still
        // runs in that case.
        if (this.pageParam == null) {
            EvToast.show(getActivity(), "页面参数不正确");
            finish();
        }

        // The layout must be set before setupRegisterButton and initViews, since both look up
        // views.
        setSwipeBackEnabled(false);
        setContentView(R.layout.user_phone_quick_login_page);
        setupRegisterButton();
        initViews();
    }

    @Override
    protected void onResume(PageResumeParam param) {
        super.onResume(param);
        // Focuses the phone field and opens the keyboard each time the page resumes.
        phoneInput.requestFocus();
        KeyboardUtils.showKeyboard(getActivity());
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy so pending ticks do not update the button after the
        // page is gone.
        verifyCodeTimer.cancel();
        super.onDestroy();
    }

    private void loadUserInfo(String userId) {
        // 获取SNS信息
        EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam param = new EvSDKUserSNSInfoGetter
                .EvSDKUserSNSInfoGetterParam();
        param.userId = userId;
        // Started without an observer, so its result is not waited on here. Only the detail fetch
        // below drives completion.
        EvSDKUserSNSInfoGetter.getInstance().start(param);

        // 获取用户详细信息
        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam param1 = new EvSDKUserDetailInfoGetter
                .EvSDKUserDetailInfoGetterParam();
        // The detail request takes a list of ids; here it holds just the one user.
        param1.userIdList.add(userId);
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = userInfoCallback;
        EvSDKUserDetailInfoGetter.getInstance().start(param1, observer);
    }

    /**
     * Loading is shown through the title bar text. getTitle still returns the fixed title, which
     * hideLoading puts back.
     */
    public void showLoading(String message) {
        // Does not call the base implementation.
        getTopView().getCenterButton().setText(message);
    }

    @Override
    protected String getPageTitle() {
        return titleConstant;
    }


    private void showPrivacyTerms() {
        // Built lazily on first tap and reused afterwards, so the text and button are set only
        // once.
        if (termsDialog == null) {
            termsDialog = new CommonDialog(getActivity());
            termsDialog.setTitle("隐私条例");
            termsDialog.setMessageText
                    ("隐私条例具体内容如下：\n　　本应用程序在星曲账号注册时，需要用户输入手机号，该手机号仅用于保证用户合法性，" +
                            "同时我们有优惠活动时，方便及时通知您。没有您的允许，我们不会向任何机构和个人透露您的手机号等个人隐私信息。\n——星曲网");
            termsDialog.addButton("确定", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming ticks the box, which fires checkedListener and may enable commit.
                    termsCheckBox.setChecked(true);
                }
            });
            termsDialog.setOnCancelListener(null);
            termsDialog.setOnDismissListener(null);
        }

        // Prevents a second show while the dialog is already visible.
        if (termsDialog.isShowing()) {
            return;
        }

        termsDialog.show();
    }

    private void updateVerifyButtonState() {
        final String phoneNumberString = phoneInput.getText().toString().trim();
        // Any length other than 11 disables the button and uses the hint text color, even during a
        // countdown. At exactly 11 the button is enabled unless a countdown is running.
        if (phoneNumberString.length() != phoneNumberLength) {
            getCodeButton.setTextColor(getActivity().getResources().getColor(R.color.editview_hint_textcolor));
            getCodeButton.setEnabled(false);
        } else {
            getCodeButton.setTextColor(Color.parseColor("#646464"));
            getCodeButton.setEnabled(!isCountingDown);
        }
    }

}
