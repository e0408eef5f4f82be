/*
 * Lets a signed-in user move their account to a new phone number. The user must first retype the
 * number stored in the app profile, then enter a new number and request a verification code, then
 * submit the code. The code request goes through an SDK operation whose listener starts a
 * 60-second resend countdown driven by a Handler. The bind request goes through the account
 * manager's callback, which updates the profile and closes the page on success. When the page is
 * destroyed, the countdown is stopped and the optional launch listener gets the outcome.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.operation.User.EvSDKUserPhoneBindGetCode;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.AcountManager;

/**
 * 修改绑定手机号页面
 */
public class UserModifyBindPhonePage extends BasePage {

    private static final String TAG = "UserModifyBindPhonePage";
    /**
     * Fallback toasts, used when the bind callback gives no message of its own.
     */
    private static final String bindSucceededMessage = "绑定成功";
    private static final String bindFailedMessage = "绑定失败，请重试";
    /**
     * Launch parameters that carry an optional listener. If the page is entered with any other
     * parameter type, pageParam stays null and no result is reported.
     */
    public static class BindPhonePageParam extends BasePageParams
    {
        public BindPhoneResultListener resultListener = null;
        public BindPhonePageParam(int nPageId) {
            super(nPageId);
        }
    }
    /**
     * Called once, from onDestroy, with whether the bind succeeded and the last new number that
     * passed validation.
     */
    public interface BindPhoneResultListener{
        void onResult(boolean bound, String phoneNumber);
    }
    private BindPhonePageParam pageParam;

    /**
     * Set to true only in the bind success callback.
     */
    private boolean phoneBound = false;
    private TextView phoneHintText;
    private EditText curPhoneEdit;
    private EditText newPhoneEdit;
    private EditText verifyCodeEdit;
    private Button getVerifyCodeButton;
    private Button submitButton;

    /**
     * Written by both requestVerifyCode and submitBind after validation. The listener can
     * therefore receive a number together with bound == false if only a code was requested.
     */
    private String newPhoneNumber;

    /**
     *
     * @param param 启动参数
     */
    @Override
    protected void onCreate(PageLifecycle.PageEnterParams param)
    {
        super.onCreate(param);

        // Any other parameter type is ignored here, which leaves pageParam null.
        if (param != null && param instanceof  BindPhonePageParam)
        {
            this.pageParam = (BindPhonePageParam)param;
        }
        this.setAllowRepeat(false);

        setContentView(R.layout.page_modify_bindphone);

        initViews();
    }

    /**
     * 退出界面
     */
    @Override
    protected void onDestroy()
    {
        // The pending countdown runnable is removed first so it cannot keep rescheduling itself
        // and touching the button after the page is gone. The listener is notified after that.
        stopCountdown();
        if(this.pageParam != null && this.pageParam.resultListener != null){
            this.pageParam.resultListener.onResult(this.phoneBound, this.newPhoneNumber);
        }
        super.onDestroy();
    }

    @Override
    protected void onExit(PageLifecycle.PageExitParam param)
    {
        super.onExit(param);
    }


    @Override
    protected void onResume(PageLifecycle.PageResumeParam param)
    {
        super.onResume(param);
    }

    @Override
    protected String getPageTitle()
    {
        return "修改手机号";
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        this.curPhoneEdit = (EditText)findViewById(R.id.cur_bind_phone);
        this.phoneHintText = (TextView)findViewById(R.id.input_phone_hint);
        this.newPhoneEdit = (EditText)findViewById(R.id.new_bind_phone);
        this.verifyCodeEdit = (EditText)findViewById(R.id.verify_code);
        this.getVerifyCodeButton = (Button)findViewById(R.id.get_verify_code);
        this.submitButton = (Button)findViewById(R.id.submit);

        // Leaving the current-number field only updates the inline hint. The dialog form is used
        // when a button is pressed.
        this.curPhoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPhoneNumber(false);
                }
            }
        });

        this.getVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBind();
            }
        });
    }

    /**
     * 显示loading
     */
    public void showLoading(String text) {
        super.showLoading(text);
    }

    /**
     * dismiss显示loading
     */
    private void dismissLoading() {
        // Request callbacks can arrive after the page has finished, so the loading view is hidden
        // only while the page is still live.
        if (!this.isFinished()) {
            this.hideLoading();
        }
    }

    /**
     * 请求验证码结果回调
     */
    private EvSDKRequest.OperationListener getCodeResultListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeResult result = (EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeResult)event.data;

            dismissLoading();

            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success)
            {
                EvToast.show(getContext(), "发送成功", 0);
                // startCountdown keeps the button unclickable, so no new request can be sent until
                // the countdown ends.
                startCountdown();
            }
            else
            {
                // requestVerifyCode disabled the button before sending the request. A failure must
                // re-enable it, or the user could never retry.
                getVerifyCodeButton.setClickable(true);
                EvToast.show(getContext(), result.logicErrorMessage != null ? result.logicErrorMessage : "获取验证码失败", 0);
            }
        }
    };

    /**
     * Constructed without a Looper, so it posts to the looper of the thread that creates the page.
     */
    private Handler handler = new Handler();
    /**
     * Seconds left in the resend countdown. startCountdown resets it to COUNTDOWN_SECONDS each
     * time a code is sent.
     */
    private int countdownRemaining = COUNTDOWN_SECONDS;
    private static final int COUNTDOWN_INTERVAL_MS = 1000;
    private static final int COUNTDOWN_SECONDS = 60;
    /**
     * One tick per second. Starting from 60, the label shows 60 down to 1, the counter then
     * reaches 0, and the tick after that calls stopCountdown instead of rescheduling. The button
     * is restored about 61 seconds after the first post.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if(countdownRemaining <= 0){
                stopCountdown();
                return;
            }

            // The label update is queued on the button's own view queue. The counter has already
            // been decremented when the lambda runs, but the queued task reads the field, so the
            // label can lag by one.
            getVerifyCodeButton.post(new Runnable() {
                @Override
                public void run() {
                    getVerifyCodeButton.setText(countdownRemaining + " 重新发送");
                }
            });
            countdownRemaining--;
            // Reschedules the same runnable. stopCountdown removing it is the only thing that ends
            // the chain early.
            handler.postDelayed(this, COUNTDOWN_INTERVAL_MS);
        }
    };

    private void startCountdown()
    {
        countdownRemaining = COUNTDOWN_SECONDS;
        getVerifyCodeButton.setClickable(false);
        // The first tick runs after one interval, so the button keeps its old label during the
        // first second.
        handler.postDelayed(countdownTask, COUNTDOWN_INTERVAL_MS);
    }

    private void stopCountdown(){
        // Removing callbacks has no effect when nothing is pending, so onDestroy can call this
        // even if no countdown ever ran.
        handler.removeCallbacks(countdownTask);
        getVerifyCodeButton.setClickable(true);
        getVerifyCodeButton.post(new Runnable() {
            @Override
            public void run() {
                getVerifyCodeButton.setText("获取验证码");
            }
        });
    }

    /**
     * 校验手机号，不正确时可弹出提示框
     */
    private boolean checkPhoneNumber(boolean showDialog) {
        // Compares the trimmed input with the phone number in the current profile. Both outcomes
        // refresh the inline hint icon, colour and text, and the result gates both actions.
        boolean nRet = true;
        String phoneNumInAccount = EvAppState.getInstance().getProfile().getPhoneNumber();
        String phoneNumFromInput = this.curPhoneEdit.getText().toString().trim();
        if(StringUtils.isEqual(phoneNumInAccount, phoneNumFromInput, false)){
            this.phoneHintText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.input_phone_hint_icon_right, 0, 0, 0);
            this.phoneHintText.setTextColor(Color.rgb(50, 190, 130));
            this.phoneHintText.setText("手机号正确");
        }
        else {
            nRet = false;
            this.phoneHintText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.input_phone_hint_icon_error, 0, 0, 0);
            this.phoneHintText.setTextColor(Color.rgb(230, 22, 58));
            this.phoneHintText.setText("请输入正确的手机号");
        }

        // The modal dialog is shown only when the caller asks for it and the number did not match.
        if (!nRet && showDialog) {
            final CommonDialog dlg = new CommonDialog(this.getContext());
            dlg.setTitleText("提示");
            dlg.setMessageText("请正确输入之前绑定的手机号");
            dlg.addButton("我知道了", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        }
        return nRet;
    }

    /**
     * 提交绑定手机号
     */
    private void submitBind() {
        // Checks run in order and stop at the first failure: current number match, new number not
        // empty, new number format, then verification code not empty.
        if(!this.checkPhoneNumber(true)){
            return;
        }
        String userPhone = this.newPhoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(userPhone)){
            EvToast.show(getContext(), "手机号不能为空");
            this.newPhoneEdit.requestFocus();
            return;
        } else if (!StringUtils.isPhoneNumber(userPhone)){
            EvToast.show(getContext(), R.string.invaild_phone_num_hint);
            this.newPhoneEdit.requestFocus();
            return;
        }
        String verifyCode = this.verifyCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)){
            EvToast.show(getContext(), "验证码不能为空");
            this.verifyCodeEdit.requestFocus();
            return;
        }



        this.newPhoneNumber = userPhone;
        // Blocks repeat submits while the request is in flight. It is re-enabled only on failure,
        // because success closes the page.
        this.submitButton.setClickable(false);
        this.showLoading("正在绑定...");

        // The callback is registered before bindPhone is called so that the result of this request
        // reaches it.
        AcountManager.getInstance().setResultCallback(new AcountManager.ResultCallback(){

            @Override
            public void onResult(boolean success, String strResultOrErrorMsg) {
                dismissLoading();

                if(success){
                    phoneBound = true;
                    // Stores the text of the new-number field as read at callback time, not the
                    // validated userPhone local.
                    EvAppState.getInstance().getProfile().setPhoneNumber(newPhoneEdit.getText().toString().trim());
                    EvAppState.getInstance().getProfile().setPhoneBound(true);
                    EvToast.show(getContext(), strResultOrErrorMsg != null ? strResultOrErrorMsg : bindSucceededMessage);
                    close();
                }
                else{
                    submitButton.setClickable(true);
                    EvToast.show(getContext(), strResultOrErrorMsg != null ? strResultOrErrorMsg : bindFailedMessage);
                }
            }
        });
        AcountManager.getInstance().bindPhone(new AcountManager.RegisterParams(EvAppState.getInstance().getProfile().getUserId(), null, verifyCode, userPhone));
    }

    /**
     * 发起获取验证码请求
     */
    private void requestVerifyCode() {
        // Same validation as submitBind except the verification code, which does not exist yet.
        if(!this.checkPhoneNumber(true)){
            return;
        }
        String userPhone = this.newPhoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(userPhone)){
            EvToast.show(getContext(), "手机号不能为空");
            this.newPhoneEdit.requestFocus();
            return;
        } else if (!StringUtils.isPhoneNumber(userPhone)) {
            EvToast.show(getContext(), R.string.invaild_phone_num_hint);
            this.newPhoneEdit.requestFocus();
            return;
        }

        this.newPhoneNumber = userPhone;
        this.getVerifyCodeButton.setClickable(false);
        this.showLoading("正在获取验证码...");

        EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeParam param = new EvSDKUserPhoneBindGetCode.EvSDKUserPhoneBindGetCodeParam();
        param.userId = EvAppState.getInstance().getProfile().getUserId();
        param.userPhoneNumber = userPhone;
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = getCodeResultListener;
        // The outcome is delivered to getCodeResultListener through the observer.
        EvSDKUserPhoneBindGetCode.getInstance().start(param, observer);
    }
}
