/*
 * Runs the final step of a password reset: the user types a new password twice, and the page sends
 * an MD5 hash of it with the customer id and validation code carried in ResetPasswordArgs.
 * onCreate stores the args and builds the views. A shared TextWatcher keeps the top-right submit
 * button enabled only while both fields hold trimmed text. submitResetRequest sends an EvNetPacket
 * whose reply arrives in netRecvListener; a second path through EvSDKUserPasswordResetByPhone
 * reports to resetResultListener. The id of the outstanding packet is kept so onExit can cancel
 * it.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.operation.User.EvSDKUserPasswordResetByPhone;
import com.cynonex.EvSDK.operation.User.EvSDKUserPasswordResetByPhone.EvSDKUserPasswordResetByPhoneParam;
import com.cynonex.EvSDK.operation.User.EvSDKUserPasswordResetByPhone.EvSDKUserPasswordResetByPhoneResult;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle.PageEnterParams;
import com.cynonex.EvUIKit.page.PageLifecycle.PageExitParam;
import com.cynonex.EvUIKit.page.PageLifecycle.PageResumeParam;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.duochang.phone.R;

public class UserResetPasswordPage extends BasePage {
    /**
     * Set in onCreate and read by the listeners when they show toasts.
     */
    private Context context = null;

    private EditText changePasswordEdit = null;
    private EditText passwordEdit = null;
    private TextView resetUsernameText = null;
    /**
     * -1 means no packet is outstanding. It is set from the id returned by send, reset when the
     * reply arrives, and passed to cancel in onExit.
     */
    private long pendingRequestId = -1;

    /**
     * Read by initViews and both submit methods without a null check, so onCreate must receive a
     * ResetPasswordArgs.
     */
    private ResetPasswordArgs args = null;

    /**
     * 输入变化监听器
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            // Each edit to either field re-evaluates whether submit is allowed.
            updateSubmitButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }
    };

    /**
     * A reply can arrive after the page has finished, so hideLoading is skipped once isFinished is
     * true.
     */
    private void hideLoadingIfIdle() {
        if (!isFinished()) {
            hideLoading();
        }
    }

    private IOnNetRecvListener netRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            // Cleared first, so a later onExit passes -1 to cancel instead of the id of a request
            // that has already answered.
            pendingRequestId = -1;
            hideLoadingIfIdle();
            // errorCode 0 means success: the caller page from args is closed (when one was given),
            // then this page, so the user leaves both.
            if (0 == packet.errorCode) {
                EvToast.show(context, "重置密码成功", Toast.LENGTH_SHORT);
                if (null != args && args.callerPage != null)
                    args.callerPage.close();
                UserResetPasswordPage.this.close();
            } else {
                // On failure the server's errorMsg is shown and the page stays open for another
                // try.
                EvToast.show(context, packet.errorMsg, Toast.LENGTH_SHORT);
            }
        }
    };
    private OperationListener resetResultListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            // The cast assumes the event comes from EvSDKUserPasswordResetByPhone.
            EvSDKUserPasswordResetByPhoneResult result = (EvSDKUserPasswordResetByPhoneResult) event.result;
            hideLoadingIfIdle();
            if (result.resultType == OperationResult.ResultType.Success) {
                EvToast.show(context, "重置密码成功", Toast.LENGTH_SHORT);
                if (null != args && args.callerPage != null)
                    args.callerPage.close();
                UserResetPasswordPage.this.close();
            } else {
                // Falls back to a generic failure text when the result carries no
                // logicErrorMessage.
                EvToast.show(context, result.logicErrorMessage != null ? result.logicErrorMessage : "重置密码失败", Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        context = getContext();
        setBackButtonEnabled(false);

        // Any other params type throws ClassCastException here.
        args = (ResetPasswordArgs) params;
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected String getPageTitle() {
        return "重置密码";
    }

    @Override
    protected void onExit(PageExitParam params) {
        // Cancels the outstanding packet so netRecvListener does not fire after the page has
        // exited.
        EvNetProxy.getInstance().cancel(pendingRequestId);
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard from whichever view holds focus, then drops that focus so the
        // keyboard does not stay up over the next page.
        View v = getActivity().getCurrentFocus();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            v.clearFocus();
        }
        super.onExit(params);
    }

    @Override
    protected void onResume(PageResumeParam params) {
        super.onResume(params);
    }

    private void initViews() {
        setContentView(R.layout.user_reset_password_page);

        resetUsernameText = (TextView) findViewById(R.id.reset_username_text);
        // args must already be set, so this has to run after the assignment in onCreate.
        resetUsernameText.setText("Hi，" + args.phoneNumber);

        changePasswordEdit = (EditText) findViewById(R.id.reset_change_password_edit);
        changePasswordEdit.addTextChangedListener(textWatcher);

        passwordEdit = (EditText) findViewById(R.id.reset_password_edit);
        passwordEdit.addTextChangedListener(textWatcher);

        getTopView().getRightButton().setText("提交");
        getTopView().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitResetRequest();
            }
        });

        // Evaluated once at build time, so the button starts disabled while either field is empty.
        updateSubmitButtonState();
    }

    private void submitResetRequest() {
        String changePassword = changePasswordEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        // The comparison uses trimmed text: "abc " and "abc" count as equal, and "abc" is what
        // gets hashed.
        if (!changePassword.equals(password)) {
            EvToast.show(context, "输入的密码不统一", Toast.LENGTH_SHORT);
        } else {
            showLoading("正在提交...");
            // Only the MD5 hex string of the new password is sent, never the plain text.
            String md5Pass = MD5Util.getMD5String(password);
            // 把客户ID和新MD5密码作为请求的参数
            EvNetPacket packet = new EvNetPacket();
            packet.msgId = "D124";
            packet.retMsgId = "D125";
            packet.sendBodyAttrs.put("customerid", args.customerId);
            packet.sendBodyAttrs.put("newpassword", md5Pass);
            packet.sendBodyAttrs.put("validatecode", args.validateCode);
            packet.listener = netRecvListener;
            // Keeps the id that send returns so onExit can cancel this request.
            pendingRequestId = EvNetProxy.getInstance().send(packet);
        }
    }

    private void submitResetByPhone() {
        String changePassword = changePasswordEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (!changePassword.equals(password)) {
            EvToast.show(context, "输入的密码不统一", Toast.LENGTH_SHORT);
        } else {
            showLoading("正在提交...");
            String md5Pass = MD5Util.getMD5String(password);
            // This variant identifies the account by phone number and validation code instead of
            // customer id.
            EvSDKUserPasswordResetByPhoneParam param = new EvSDKUserPasswordResetByPhoneParam();
            param.userPhoneNumber = args.phoneNumber;
            param.phoneValidateCode = args.validateCode;
            param.userPassword = md5Pass;

            OperationObserver observer = new OperationObserver();
            // Ties the observer to this page as its owner.
            observer.setOwner(this);
            observer.onFinishListener = resetResultListener;
            EvSDKUserPasswordResetByPhone.getInstance().start(param, observer);
        }
    }

    public void showLoading(String text) {
        // Loading is not shown while the page is inactive.
        if (!isActive()) {
            return;
        }
        super.showLoading(text);
    }

    /**
     * 描述：根据输入框中内容修改确定按钮可以点击的状态.
     */
    private void updateSubmitButtonState() {
        String lineTimeStr = changePasswordEdit.getText().toString().trim();
        String timesStr = passwordEdit.getText().toString().trim();
        // A field holding only spaces trims to length 0 and keeps submit disabled.
        if (lineTimeStr.length() == 0 || timesStr.length() == 0) {
            getTopView().getRightButton().setEnabled(false);
        } else {
            getTopView().getRightButton().setEnabled(true);
        }
    }

    /**
     * Carries the fields this page reads. callerPage is the page closed together with this one
     * after a successful reset.
     */
    public static class ResetPasswordArgs extends BasePageParams {
        public String phoneNumber = null;
        public String customerId = null;
        public String validateCode = null;
        public BasePage callerPage = null;

        public ResetPasswordArgs(int pageId) {
            super(pageId);
        }
    }
}
