/*
 * Forgot-password page. The user enters an 11-digit phone number, requests an SMS code, enters the
 * code and taps Next to have it verified. Requests go out as EvNetProxy packets, and their reply
 * listeners hide the loading view and then either update the info texts or open
 * UserResetPasswordPage with values from the reply and finish this page. After a code is sent, a
 * Handler-driven countdown keeps the get-code button disabled for 60 seconds. Text watchers keep
 * the get-code and Next buttons enabled only when the input is complete, and onExit cancels any
 * request still pending by its stored id.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.User.EvSDKUserPasswordResetByPhoneGetCode;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.duochang.phone.R;

public class UserFindPasswordPage extends BasePage {

    /**
     * The phone number must be exactly this many characters, both for the input filter and for
     * enabling the buttons.
     */
    private static final int MAX_PHONE_LENGTH = 11;
    private static final int RESEND_SECONDS = 60;
    private static final int RESEND_INTERVAL_MS = 1000; // 1 second

    /**
     * loginName is sent with the code request, and previousPage is passed on to the reset page as
     * callerPage.
     */
    public static class FindPasswordArgs extends BasePageParams {
        public String loginName = null; //账号
        public BasePage previousPage = null;

        public FindPasswordArgs(int transitionAnimId) {
            super(transitionAnimId);
        }
    }

    private EditText phoneEdit = null;
    private EditText validateEdit = null;
    private Button getCodeButton = null;
    private TextView successInfo = null;
    private TextView failInfo = null;
    private String resendText = null;
    private Context context = null;
    private BasePage previousPage = null;
    private String loginName = null;

    /**
     * -1 means no request is pending; each reply listener resets its id to -1, and onExit cancels
     * both ids.
     */
    private long getCodeRequestId = -1L;
    private long verifyRequestId = -1L;
    private String customerId = null;

    /**
     * Re-evaluates whether the get-code button can be used after every edit of the phone field.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            updateGetCodeButtonState();
        }
    };

    /**
     * Re-evaluates the Next button after every edit of the code field.
     */
    private TextWatcher validateTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            updateNextButtonState();
        }

    };

    /**
     * Handles the SDK variant of the code request and gives the same three outcomes as
     * sendCodeListener.
     */
    private OperationListener getCodeListener = new OperationListener() {

        @Override
        public void onEvent(OperationEvent arg1) {
            EvSDKUserPasswordResetByPhoneGetCode.EvSDKUserPasswordResetByPhoneGetCodeResult result = (EvSDKUserPasswordResetByPhoneGetCode.EvSDKUserPasswordResetByPhoneGetCodeResult) arg1.result;

            hideProgress();

            if (result.resultType == ResultType.Success) {
                startResendCountdown();
                successInfo.setText("验证码已发送，收到之前请勿关闭此页面");
                successInfo.setTextColor(context.getResources().getColor(R.color.find_text_color));
                failInfo.setText("");
            } else {
                // logicErrorCode is a string here, so -50 is compared in its text form.
                if (String.valueOf(-50).equals(result.logicErrorCode)) {
                    successInfo.setText("获取验证码失败，请重新获取");
                    successInfo.setTextColor(Color.RED);
                    failInfo.setText("");
                } else {
                    successInfo.setText(result.logicErrorMessage);
                    successInfo.setTextColor(Color.RED);
                    failInfo.setText("请联系客服QQ：123456789");
                    failInfo.setTextColor(Color.RED);
                }
            }
        }
    };

    private IOnNetRecvListener sendCodeListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            // Marks the code request as no longer pending before the reply is handled.
            getCodeRequestId = -1L;
            hideProgress();

            // Error code 0 starts the resend countdown, -50 shows only a retry prompt, and any
            // other code shows the server's message plus a support contact line.
            if (packet.errorCode == 0) {
                //成功
                startResendCountdown();
                successInfo.setText("验证码已发送，收到之前请勿关闭此页面");
                successInfo.setTextColor(context.getResources().getColor(R.color.find_text_color));
                failInfo.setText("");
            } else if (packet.errorCode == -50) {
                successInfo.setText("获取验证码失败，请重新获取");
                successInfo.setTextColor(Color.RED);
                failInfo.setText("");
            } else {
                successInfo.setText(packet.errorMsg);
                successInfo.setTextColor(Color.RED);
                failInfo.setText("请联系客服QQ：123456789");
                failInfo.setTextColor(Color.RED);
            }
        }
    };

    private IOnNetRecvListener verifyCodeListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            verifyRequestId = -1L;
            hideProgress();

            // The customer id, code and phone number for the reset page come from the reply's
            // attributes, not from the input fields. The countdown is stopped and this page
            // finished, so pressing back from the reset page skips it.
            if (packet.errorCode == 0) {
                // 成功，解析返回参数，跳转到修改密码页面
                if (null != packet) {
                    String customerid = packet.recvBodyAttrs.get("customerid");
                    String validateCode = packet.recvBodyAttrs.get("validatecode");
                    String phoneNumber = packet.recvBodyAttrs.get("customer");
                    UserResetPasswordPage.ResetPasswordArgs args = new UserResetPasswordPage.ResetPasswordArgs(getTabIndex());
                    args.customerId = customerid;
                    args.phoneNumber = phoneNumber;
                    args.validateCode = validateCode;
                    args.callerPage = previousPage;

                    stopResendCountdown();
                    getActivity().startPage(UserResetPasswordPage.class, args);
                    finish();
                }
            } else {
                // Stopping the countdown on failure lets the user request a new code right away if
                // the phone field holds 11 characters.
                stopResendCountdown();
                EvToast.show(context, packet.errorMsg, Toast.LENGTH_SHORT);
            }
        }
    };

    // resend button
    private Handler handler = new Handler();
    /**
     * Seconds left before the get-code button is re-enabled.
     */
    private int countdownSeconds = RESEND_SECONDS;
    /**
     * Read by updateGetCodeButtonState, so editing the phone during a countdown cannot re-enable
     * the button.
     */
    private boolean countdownActive = false;
    /**
     * Trace: after a start, the first tick at 1 s shows "60秒" and drops the counter to 59. The
     * tick at 60 s shows "1秒" and drops it to 0, and the tick at 61 s stops the countdown and
     * restores the button.
     */
    private Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            if (countdownSeconds <= 0) {
                stopResendCountdown();
            } else {
                getCodeButton.setText(countdownSeconds + "秒");
                countdownSeconds--;
                handler.postDelayed(this, RESEND_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(PageLifecycle.PageEnterParams params) {
        super.onCreate(params);

        // Views are built only for FindPasswordArgs; for any other params the page gets no content
        // and its view fields stay null.
        if (null != params && params instanceof FindPasswordArgs) {
            FindPasswordArgs args = (FindPasswordArgs) params;
            previousPage = args.previousPage;
            loginName = args.loginName;
            context = getContext();

            setBottomBarVisible(false);
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so the runnable no longer runs after the page is destroyed.
        stopResendCountdown();
        super.onDestroy();
    }

    @Override
    protected void onExit(PageLifecycle.PageExitParam params) {
        EvNetProxy.getInstance().cancel(getCodeRequestId);
        EvNetProxy.getInstance().cancel(verifyRequestId);

        // Hides the soft keyboard and clears focus from whichever view holds it before the page
        // exits.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (null != view) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            view.clearFocus();
        }
        super.onExit(params);
    }

    @Override
    protected void onResume(PageLifecycle.PageResumeParam params) {
        super.onResume(params);
    }

    @Override
    protected String getPageTitle() {
        return "忘记密码";
    }

    //===== end override ====

    private void showProgress(String message) {
        // Shows loading only while the page is active, and hideProgress skips a page that has
        // already finished, so late replies do not touch a closed page.
        if (!isActive())
            return;

        showLoading(message);
    }

    private void hideProgress() {
        if (!isFinished()) {
            hideLoading();
        }
    }

    private void initViews() {
        setContentView(R.layout.user_find_password_page);

        phoneEdit = (EditText) findViewById(R.id.find_phonenumber);
        // max input length 11
        phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PHONE_LENGTH)});
        phoneEdit.addTextChangedListener(phoneTextWatcher);

        validateEdit = (EditText) findViewById(R.id.find_validate);
        validateEdit.addTextChangedListener(validateTextWatcher);

        // Restored as the button text whenever the countdown stops.
        resendText = context.getResources().getString(R.string.user_register_resend_validate_code);

        getCodeButton = (Button) findViewById(R.id.find_get_validate);
        getCodeButton.setBackgroundResource(R.drawable.btn_gray_round_bg);
        getCodeButton.setTextColor(Color.BLACK);
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                requestValidateCode();
            }
        });
        // 电话长度不为11时不可点击
        updateGetCodeButtonState();

        successInfo = (TextView) findViewById(R.id.find_success_info);
        failInfo = (TextView) findViewById(R.id.find_fail_info);

        getTopView().getRightButton().setText("下一步");
        getTopView().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击下一步按钮,做手机号和验证码 跳转到设置密码页面
                verifyCode();
            }
        });
        // 判断条件信息是否齐全
        updateNextButtonState();
    }

    /**
     * Builds the same reset-page arguments as verifyCodeListener, but takes them from the input
     * fields and the customerId field.
     */
    private void goToResetPasswordPage() {
        UserResetPasswordPage.ResetPasswordArgs args = new UserResetPasswordPage.ResetPasswordArgs(getTabIndex());
        args.customerId = customerId;
        String phoneNumber = phoneEdit.getText().toString().trim();
        args.phoneNumber = phoneNumber;
        String validateCode = validateEdit.getText().toString().trim();
        args.validateCode = validateCode;
        args.callerPage = previousPage;

        stopResendCountdown();
        getActivity().startPage(UserResetPasswordPage.class, args);
        finish();
    }

    /**
     * Sends the login name and the trimmed phone number; the reply goes to sendCodeListener, and
     * its id is kept so onExit can cancel it.
     */
    private void requestValidateCode() {
        showProgress("正在请求...");

        String phoneNumber = phoneEdit.getText().toString().trim();
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D120";
        packet.retMsgId = "D121";
        packet.sendBodyAttrs.put("loginname", loginName);
        packet.sendBodyAttrs.put("phonenum", phoneNumber);
        packet.listener = sendCodeListener;
        getCodeRequestId = EvNetProxy.getInstance().send(packet);
    }

    /**
     * SDK path for the code request; the result goes to getCodeListener.
     */
    private void requestValidateCodeBySdk() {
        showProgress("正在请求...");

        String phoneNumber = phoneEdit.getText().toString().trim();
        EvSDKUserPasswordResetByPhoneGetCode.EvSDKUserPasswordResetByPhoneGetCodeParam param = new EvSDKUserPasswordResetByPhoneGetCode.EvSDKUserPasswordResetByPhoneGetCodeParam();
        param.userPhoneNumber = EvAppState.getInstance().getProfile().getUserId();
        param.userPhoneNumber = phoneNumber;

        OperationObserver observer = new OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = getCodeListener;
        EvSDKUserPasswordResetByPhoneGetCode.getInstance().start(param, observer);
    }

    private void verifyCode() {
        //验证码校验
        showProgress("正在验证...");

        String phoneNumber = phoneEdit.getText().toString().trim();
        String validateCode = validateEdit.getText().toString().trim();

        // The reply goes to verifyCodeListener. Next is enabled only with an 11-character phone
        // number and a non-empty code.
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D122";
        packet.retMsgId = "D123";
        packet.sendBodyAttrs.put("phonenum", phoneNumber);
        packet.sendBodyAttrs.put("smscode", validateCode);
        packet.listener = verifyCodeListener;
        verifyRequestId = EvNetProxy.getInstance().send(packet);
    }

    /**
     * Removing the callback before posting restarts the countdown when a code is sent again,
     * instead of running two ticking chains.
     */
    private void startResendCountdown() {
        countdownSeconds = RESEND_SECONDS;
        countdownActive = true;
        getCodeButton.setEnabled(false);
        handler.removeCallbacks(countdownRunnable);
        handler.postDelayed(countdownRunnable, RESEND_INTERVAL_MS);
    }

    /**
     * countdownActive must be false before updateGetCodeButtonState runs, or the button would stay
     * disabled. The text reset then replaces the last seconds label.
     */
    private void stopResendCountdown() {
        handler.removeCallbacks(countdownRunnable);
        countdownActive = false;
        updateGetCodeButtonState();
        getCodeButton.setText(resendText);
    }

    /**
     * Example: 10 digits shows the hint colour and disables the button; 11 digits enables it
     * unless a countdown is running.
     */
    private void updateGetCodeButtonState() {
        String phoneNumber = phoneEdit.getText().toString().trim();
        //请求验证码判断  电话号码长度不满足 置灰  不可点击
        if (phoneNumber.length() != MAX_PHONE_LENGTH) {
            getCodeButton.setTextColor(context.getResources().getColor(R.color.editview_hint_textcolor));
            getCodeButton.setEnabled(false);
        } else {
            getCodeButton.setTextColor(Color.parseColor("#646464"));
            getCodeButton.setEnabled(!countdownActive);
        }
    }

    /**
     * Next depends only on the input, not on whether a code was requested.
     */
    private void updateNextButtonState() {
        String phoneNumber = phoneEdit.getText().toString().trim();
        String validateCode = validateEdit.getText().toString().trim();

        if (phoneNumber.length() != MAX_PHONE_LENGTH
                || validateCode.length() == 0) {
            getTopView().getRightButton().setEnabled(false);
        } else {
            getTopView().getRightButton().setEnabled(true);
        }
    }
}
