/*
 * Drives a page for registering a new account by phone, or for binding a phone to the logged-in
 * user. The user enters a phone number, an SMS code and a password. The commit button is enabled
 * only when all three are non-empty after trimming and the agreement box is checked. Requesting a
 * code calls one of two SDK operations by mode, and success starts a 60-second countdown that
 * keeps the get-code button disabled. Submitting validates the input, sets a re-entry guard, then
 * either registers, fetches user info, marks the profile logged in and opens UserImproveInfo, or
 * binds the phone through AcountManager.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.Common.utils.KeyboardUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.operation.User.EvSDKUserInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserPhoneBindGetCode;
import com.cynonex.EvSDK.operation.User.EvSDKUserRegisterByPhone;
import com.cynonex.EvSDK.operation.User.EvSDKUserRegisterByPhoneGetCode;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.AcountManager;
import com.cynonex.duochang.phone.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both click and checked-change listeners, so one instance handles the get-code, commit
 * and terms clicks as well as agreement-box changes.
 */
public class UserQuickRegisterPage extends BasePage implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Bind selects the bind-code request and the AcountManager path. Register, or a page entered
     * without RegisterParams, selects the phone-registration path.
     */
    public enum RegisterMode {Register, Bind}

    private Context context;
    private Activity activity;

    private EditText phoneEdit = null;
    private EditText verifyCodeEdit = null;
    private Button getVerifyCodeButton = null;
    private EditText passwordEdit = null;
    private Button commitButton = null;
    private CheckBox agreeCheckBox = null;

    /**
     * Holds the MD5 digest of the typed password, computed just before either submit path. The
     * digest, not the typed text, is what both paths send.
     */
    private String passwordMd5;
    private String unusedText;

    /**
     * Re-entry guard for submit. It is set in submitRegister and cleared in registerCallback or in
     * bindPhone's result callback; while it is true, further commit clicks are logged and ignored.
     */
    private boolean isSubmitting = false;
    /**
     * Stays null when the page is entered with another params type. Every mode check then falls
     * through to registration, and the title falls back to titleHint.
     */
    private RegisterParams params = null;

    @Override
    protected void onCreate(PageLifecycle.PageEnterParams args) {
        super.onCreate(args);

        if (args instanceof RegisterParams) {
            params = (RegisterParams) args;
        }

        context = getContext();
        activity = getActivity();

        setFullScreen(false);

        setContentView(R.layout.user_quick_register_page);

        phoneEdit = (EditText) findViewById(R.id.phone);
        // 输入框文本变动监听
        phoneEdit.addTextChangedListener(phoneTextWatcher);
        // Caps input at 11 characters; updateGetCodeButton enables the get-code button only when
        // the trimmed text is exactly that long.
        phoneEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(PHONE_LENGTH) });

        verifyCodeEdit = (EditText) findViewById(R.id.verify_code);
        // 输入框文本变动监听
        verifyCodeEdit.addTextChangedListener(inputTextWatcher);

        getVerifyCodeButton = (Button) findViewById(R.id.get_verify_code);
        getVerifyCodeButton.setOnClickListener(this);
        // Called once here so the get-code button starts grey and disabled while the phone field
        // is still empty.
        updateGetCodeButton();

        passwordEdit = (EditText) findViewById(R.id.password);
        // 输入框文本变动监听
        passwordEdit.addTextChangedListener(inputTextWatcher);
        // The cap of 20 matches PASSWORD_MAX_LENGTH, so the upper bound cannot be exceeded from
        // the keyboard; the minimum of 6 is checked only in submitRegister.
        passwordEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(PASSWORD_FILTER_LENGTH) } );

        TextView bindHint = (TextView) findViewById(R.id.bind_hint);
        // The bind hint is hidden only when params exist and say Register; with null params it
        // stays visible even though submit then registers.
        if (params != null && params.mode == RegisterMode.Register) {
            bindHint.setVisibility(View.GONE);
        }

        commitButton = (Button) findViewById(R.id.commit);
        commitButton.setOnClickListener(this);
        // Starts disabled; only the two text watchers and onCheckedChanged enable it.
        commitButton.setEnabled(false);

        agreeCheckBox = (CheckBox) findViewById(R.id.checkBox);
        agreeCheckBox.setOnCheckedChangeListener(this);

        TextView termsText = (TextView) findViewById(R.id.terms);
        termsText.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        // 收起键盘
        KeyboardUtils.hideKeyboard(activity);
        super.onPause();
    }

    @Override
    protected void onExit(PageLifecycle.PageExitParam args) {
        super.onExit(args);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending onTick/onFinish calls that would otherwise write to the
        // get-code button after the page is destroyed.
        codeTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume(PageLifecycle.PageResumeParam pageResumeParam) {
        super.onResume(pageResumeParam);

        // 获取输入焦点
        phoneEdit.requestFocus();
        // 弹出键盘
        KeyboardUtils.showKeyboard(context);
    }

    @Override
    protected String getPageTitle() {
        // A non-empty title in RegisterParams overrides the default titleHint.
        if(params != null && !TextUtils.isEmpty(params.title)) {
            return params.title;
        }

        return titleHint;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        String phone = phoneEdit.getText().toString().trim();
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(phone)
            && !StringUtils.isEmpty(verifyCode)
            && !StringUtils.isEmpty(password)
            && isChecked) {
            commitButton.setEnabled(true);
        } else {
            commitButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.get_verify_code:
                //获取验证码
                requestVerifyCode();
                break;
            case R.id.commit:
                //提交注册
                submitRegister();
                break;
            case R.id.terms:
                showPrivacyDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 提交手机号密码注册流程
     */
    private void submitRegister() {
        // Checks run in this order: phone format, non-empty code, then password length. The first
        // failure shows a toast, focuses that field and stops.
        if (!StringUtils.isPhoneNumber(phoneEdit.getText().toString().trim())) {
            EvToast.show(context, R.string.invaild_phone_num_hint);
            phoneEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(verifyCodeEdit.getText().toString().trim())) {
            EvToast.show(context, "验证码不能为空");
            verifyCodeEdit.requestFocus();
            return;
        }
        // Length counts the raw text, spaces included: five characters is rejected, six through
        // twenty is accepted.
        int passwordLength = passwordEdit.getText().length();
        if (!(passwordLength >= PASSWORD_MIN_LENGTH && passwordLength <= PASSWORD_MAX_LENGTH)) {
            EvToast.show(context, "登录密码需要6到20位字母或数字");
            passwordEdit.requestFocus();
            return;
        }
        // The guard sits after validation, so rejected input never sets isSubmitting and never
        // locks the page.
        if(isSubmitting) {
            Logger.error("UserQuickRegisterPage", "isloading");
            return;
        }

        // Set before submitByMode starts the asynchronous operation; the operation's callback is
        // what clears it.
        isSubmitting = true;

        submitByMode();
    }

    /**
     * 获取验证码请求流程
     */
    private void requestVerifyCode() {
        // The phone is checked for emptiness first, so an empty field gets its own message instead
        // of the invalid-format one.
        final String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            EvToast.show(context, "手机号不能为空");
            phoneEdit.requestFocus();
            return;
        }
        if (!StringUtils.isPhoneNumber(phone)) {
            EvToast.show(context, R.string.invaild_phone_num_hint);
            phoneEdit.requestFocus();
            return;
        }

        showLoading("正在获取验证码...");
        // The button stays disabled until a callback either re-enables it on failure or leaves it
        // disabled while the countdown runs.
        getVerifyCodeButton.setEnabled(false);

        if(params != null && params.mode == RegisterMode.Bind) {
            //获取绑定手机号验证码远程调用参数
            EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeParam args = new EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeParam();
            // Binding targets the currently logged-in user, so the user id is read from the shared
            // app profile.
            args.userId = EvAppState.getInstance().getProfile().getUserId();
            args.userPhoneNumber = phone;

            // 操作监听
            EvSDKRequest.OperationObserver callback = new EvSDKRequest.OperationObserver();
            callback.setOwner(this);
            callback.onFinishListener = bindCodeCallback;

            //远程调用获取绑定手机号验证码
            EvSDKUserPhoneBindGetCode.getInstance().start(args, callback);
        }
        else {
            //手机号注册获取验证码远程调用参数
            EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam args = new EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeParam();
            args.userPhoneNumber = phone;

            // 操作监听
            EvSDKRequest.OperationObserver callback = new EvSDKRequest.OperationObserver();
            callback.setOwner(this);
            callback.onFinishListener = registerCodeCallback;

            //远程调用手机号注册获取验证码
            EvSDKUserRegisterByPhoneGetCode.getInstance().start(args, callback);
        }
    }

    /**
     * 消失本页loading界面
     */
    private void dismissLoading() {
        // Callbacks may arrive after the page has finished; this check skips hiding the loading
        // view in that case.
        if (!isFinished()) {
            hideLoading();
        }
    }

    /**
     * 显示loading
     */
    public void showLoading(String msg) {
        super.showLoading(msg);
    }

    /**
     * Watches only the phone field. It also refreshes the get-code button's colour and enabled
     * state before reapplying the commit-button rule.
     */
    private final TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateGetCodeButton();
            String phone = phoneEdit.getText().toString().trim();
            String verifyCode = verifyCodeEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();

            if (!StringUtils.isEmpty(phone)
                && !StringUtils.isEmpty(verifyCode)
                && !StringUtils.isEmpty(password)
                && agreeCheckBox.isChecked()) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);
            }
        }
    };

    /**
     * Shared by the code and password fields; it applies only the commit-button rule.
     */
    private final TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String phone = phoneEdit.getText().toString().trim();
            String verifyCode = verifyCodeEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();

            if (!StringUtils.isEmpty(phone)
                && !StringUtils.isEmpty(verifyCode)
                && !StringUtils.isEmpty(password)
                && agreeCheckBox.isChecked()) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);
            }
        }
    };

    /**
     * Carries the new account id from registerCallback to userInfoCallback, which writes it into
     * the profile.
     */
    private String registeredUserId = null;

    /**
     * 调用快速注册接口回调
     */
    private final EvSDKRequest.OperationListener registerCallback = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent operationEvent) {
            // Cleared before branching so both outcomes release the guard. On success the loading
            // view stays up until userInfoCallback hides it.
            isSubmitting = false;

            EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneResult result = (EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneResult) operationEvent.data;

            // A missing userId counts as failure even when the result type is Success. The
            // server's message is shown when present, otherwise a default.
            if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success || TextUtils.isEmpty(result.userId)) {
                dismissLoading();
                EvToast.show(context, result.logicErrorMessage == null ? "注册失败" : result.logicErrorMessage, 0);

            } else {
                registeredUserId = result.userId;

                fetchUserInfo(registeredUserId);
            }
        }
    };

    /**
     * 调用读取用户信息接口回调
     */
    private final EvSDKRequest.OperationListener userInfoCallback = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent operationEvent) {
            // Whatever the result type, this path proceeds as a successful registration. Only the
            // toast text changes: the server message if present, else the success text.
            EvSDKUserInfoGetter.EvSDKUserInfoGetterResult result = (EvSDKUserInfoGetter.EvSDKUserInfoGetterResult) operationEvent.data;

            dismissLoading();
            EvToast.show(context, result.logicErrorMessage == null ? "注册成功" : result.logicErrorMessage, 0);

            ThemeUtils.update(null);

            // The id saved in registerCallback becomes the profile's user id, and the profile is
            // marked logged in before the next page opens.
            EvAppState.getInstance().getProfile().setUserId(registeredUserId);
            EvAppState.getInstance().getProfile().setLoggedIn(true);

            AcountManager.getInstance().loadSnsInfo();

            // 跳转到完善信息页
            UserImproveInfo.ImproveInfoArgs improveInfoParam = new UserImproveInfo.ImproveInfoArgs(
                    getTabIndex());
            // Terms are hidden on the improve-info page because the user already accepted them
            // here.
            improveInfoParam.showTerms = false;
            getActivity().startPage(UserImproveInfo.class, improveInfoParam);

            // 清除路径上之前的页面
            if(params != null && params.pageItems != null) {
                // Finishes the earlier pages passed in by the caller. Each exception is swallowed,
                // so one failing page does not stop the rest or this page's own finish.
                for (PageItem container : params.pageItems) {
                    try {
                        container.finish();
                    } catch (Exception e) {
                    }
                }
            }

            finish();
        }
    };
    private CommonDialog alreadyRegisteredDialog = null;
    private CommonDialog privacyDialog = null;

    /**
     * Installs a result callback on the shared AcountManager before calling registerAccount, so
     * the outcome comes back to this page. On success it stores the phone and the bound flag, then
     * finishes; on failure it shows a toast and stays open.
     */
    private void bindPhone() {
        AcountManager.getInstance().setResultCallback(new AcountManager.ResultCallback() {
            @Override
            public void onResult(boolean result, String message) {
                dismissLoading();
                isSubmitting = false;

                if(result) {
                    // Stores the phone field's untrimmed text.
                    EvAppState.getInstance().getProfile().setPhoneNumber(phoneEdit.getText().toString());
                    EvAppState.getInstance().getProfile().setPhoneBound(true);
                    finish();
                }
                else {
                    EvToast.show(context,
                            message == null ? "绑定失败，请重试" : message);
                }
            }
        });
        String userId = EvAppState.getInstance().getProfile().getUserId();
        String phone = phoneEdit.getText().toString();
        String verifyCode = verifyCodeEdit.getText().toString();
        //获取密码MD5值
        passwordMd5 = MD5Util.getMD5String(passwordEdit.getText().toString());
        // Arguments are passed in the order user id, password digest, code, phone.
        AcountManager.getInstance().registerAccount(
                new AcountManager.RegisterParams(userId, passwordMd5, verifyCode, phone));
    }

    private void submitByMode() {
        // Picks the loading text and the submit path from the mode; null params take the
        // registration branch.
        if(params != null && params.mode == RegisterMode.Bind) {
            showLoading("正在绑定...");
            bindPhone();
        }
        else {
            showLoading("正在注册...");
            registerByPhone();
        }
    }

    /**
     * 调用快速注册接口
     */
    private void registerByPhone() {
        // Sends the untrimmed field text; validation in submitRegister trimmed only its own
        // copies.
        String phone = phoneEdit.getText().toString();
        String verifyCode = verifyCodeEdit.getText().toString();
        //获取密码MD5值
        passwordMd5 = MD5Util.getMD5String(passwordEdit.getText().toString());

        //远程调用手机号注册接口
        EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneParam param = new EvSDKUserRegisterByPhone.EvSDKUserRegisterByPhoneParam();
        param.userDetailInfo.userPhoneNumber = phone;
        param.phoneValidateCode = verifyCode;
        param.userPassword = passwordMd5;

        //远程调用
        EvSDKRequest.OperationObserver callback = new EvSDKRequest.OperationObserver();
        callback.setOwner(this);
        callback.onFinishListener = registerCallback;
        EvSDKUserRegisterByPhone.getInstance().start(param, callback);
    }

    private void fetchUserInfo(String validUserId) {
        //远程调用读取用户信息
        EvSDKUserInfoGetter.EvSDKUserInfoGetterParam userInfoArgs = new EvSDKUserInfoGetter.EvSDKUserInfoGetterParam();
        // Asks for the profile of just the one newly created user id.
        userInfoArgs.userIdList.add(validUserId);

        //远程调用
        EvSDKRequest.OperationObserver userInfoRequestCallback = new EvSDKRequest.OperationObserver();
        userInfoRequestCallback.setOwner(this);
        userInfoRequestCallback.onFinishListener = userInfoCallback;
        EvSDKUserInfoGetter.getInstance().start(userInfoArgs, userInfoRequestCallback);
    }

    /**
     * Built lazily once and reused; the isShowing check prevents stacking a second copy. Cancel
     * re-enables the get-code button, which the already-registered path left disabled.
     */
    private void showAlreadyRegisteredDialog() {
        if(alreadyRegisteredDialog == null) {
            alreadyRegisteredDialog = new CommonDialog(context);
            alreadyRegisteredDialog.setTitle(null);
            alreadyRegisteredDialog.setMessageText("该手机号已被注册，请直接登录");
            alreadyRegisteredDialog.addButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getVerifyCodeButton.setEnabled(true);
                }
            });
            alreadyRegisteredDialog.addButton("直接登录", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 清除路径上之前的页面
                    if(params != null && params.pageItems != null) {
                        for (PageItem container : params.pageItems) {
                            // Finishes every earlier page except UserLoginPage instances, then
                            // this page, so the user lands back on the login page. Unlike
                            // userInfoCallback, no exception is caught here.
                            if(container instanceof UserLoginPage) {
                                continue;
                            }

                            container.finish();
                        }
                    }

                    finish();
                }
            });

            alreadyRegisteredDialog.setOnShowListener(null);
            alreadyRegisteredDialog.setOnDismissListener(null);
        }

        if(alreadyRegisteredDialog.isShowing()) {
            return;
        }

        alreadyRegisteredDialog.show();
    }

    /**
     * Created once and reused. Confirming checks the agreement box, which fires onCheckedChanged
     * and may enable commit.
     */
    private void showPrivacyDialog() {
        if(privacyDialog == null) {
            privacyDialog = new CommonDialog(context);
            privacyDialog.setTitle("隐私条例");
            privacyDialog.setMessageText("隐私条例具体内容如下：\n" +
                    "　　本应用程序在星唱账号注册时，需要用户输入手机号，该手机号仅用于保证用户合法性，同时我们有优惠活动时，方便及时通知您。没有您的允许，我们不会向任何机构和个人透露您的手机号等个人隐私信息。" +
                    "\n——星唱网");
            privacyDialog.addButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    agreeCheckBox.setChecked(true);
                }
            });

            privacyDialog.setOnShowListener(null);
            privacyDialog.setOnDismissListener(null);
        }

        if(privacyDialog.isShowing()) {
            return;
        }

        privacyDialog.show();
    }

    /**
     * The button is usable only at exactly PHONE_LENGTH trimmed characters and only when no
     * countdown is running. For example, a 7-character entry gives grey text and a disabled
     * button.
     */
    private void updateGetCodeButton() {
        String phoneNumber = phoneEdit.getText().toString().trim();
        int phoneLength = phoneNumber.length();
        if (phoneLength != PHONE_LENGTH) {
            getVerifyCodeButton.setTextColor(context.getResources().getColor(R.color.editview_hint_textcolor));
            getVerifyCodeButton.setEnabled(false);
        } else {
            getVerifyCodeButton.setTextColor(Color.parseColor("#646464"));
            getVerifyCodeButton.setEnabled(!isCountingDown);
        }
    }

    /**
     * 注册页面参数
     */
    public static class RegisterParams extends BasePage.BasePageParams {
        public final List<PageItem> pageItems = new ArrayList<PageItem>();
        public RegisterMode mode = RegisterMode.Register;
        public String title = null;
        public String hint = null;
        public String pageTag = null;
        public RegisterParams(int transType) {
            super(transType);
        }
    }

    /**
     * Runs 60 000 ms in total and ticks every 1 000 ms.
     */
    private final CodeCountDownTimer codeTimer = new CodeCountDownTimer(60 * 1000, 1000);
    /**
     * True from a successful code request until onFinish. It keeps updateGetCodeButton from
     * re-enabling the button while the phone field is edited.
     */
    private boolean isCountingDown = false;

    /**
     * 验证码倒计时类
     */
    private class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            isCountingDown = false;
            // Clearing the flag here lets later phone edits enable the button again through
            // updateGetCodeButton.
            getVerifyCodeButton.setText("重新获取");
            getVerifyCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Logger.info(TAG, "millisUntilFinished = " + millisUntilFinished);
            getVerifyCodeButton.setEnabled(false);
            // Integer division truncates, so 59 999 ms shows 59 seconds. Each tick also forces the
            // button disabled.
            getVerifyCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * 获取绑定手机号验证码接口回调
     */
    private EvSDKRequest.OperationListener bindCodeCallback = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent operationEvent) {
            EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeResult result = (EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeResult) operationEvent.data;

            dismissLoading();
            if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                //获取验证码失败
                getVerifyCodeButton.setEnabled(true);
                EvToast.show(getContext(), result.logicErrorMessage == null ? "获取验证码失败" : result.logicErrorMessage, 0);
            } else {
                //成功后启动验证码计时
                isCountingDown = true;
                codeTimer.start();
            }
        }
    };

    /**
     * 获取快速注册的验证码接口回调
     */
    private final EvSDKRequest.OperationListener registerCodeCallback = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent operationEvent) {
            EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeResult result = (EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneGetCodeResult) operationEvent.data;

            dismissLoading();
            if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                // An already-registered error shows the login dialog only when params exist and
                // say Register. The button then stays disabled until Cancel; every other failure
                // re-enables it and shows a toast.
                if(result.errorType == EvSDKUserRegisterByPhoneGetCode.EvSDKUserRegisterByPhoneErrorType.EvSDKUserRegisterByPhoneErrorTypeAlreadyRegister
                        && params != null
                        && params.mode == RegisterMode.Register) {
                    showAlreadyRegisteredDialog();
                }
                else {
                    //获取验证码失败
                    getVerifyCodeButton.setEnabled(true);
                    EvToast.show(context, result.logicErrorMessage == null ? "获取验证码失败" : result.logicErrorMessage, 0);
                }
            } else {
                //成功后启动验证码计时
                isCountingDown = true;
                // The flag is set before the timer starts, matching the bind path, so the
                // countdown and the flag begin together.
                codeTimer.start();
            }
        }
    };

    private static final String TAG = UserQuickRegisterPage.class.getSimpleName();
    private static final String titleHint = "输入手机号";
    private static final String bindingMessage = "正在绑定...";
    private static final String registeringMessage = "正在注册...";
    private static final String bindFailedMessage = "绑定失败，请重试";
    /**
     * PHONE_LENGTH drives both the input filter and the get-code check; the password bounds of 6
     * to 20 are applied in submitRegister.
     */
    private static final int PHONE_LENGTH = 11;
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 20;
    private static final int PASSWORD_FILTER_LENGTH = 20;
}
