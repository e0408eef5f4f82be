/*
 * Lets the user change their login password. Submitting validates the old, new and confirmation
 * fields locally, then sends MD5 hashes of the old and new passwords through an SDK operation. On
 * success it closes any pages handed over in the launch parameters and then itself. The new and
 * confirmation fields stay disabled until the old-password field has text. The soft keyboard is
 * shown on resume and hidden on exit.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.operation.User.EvSDKUserPasswordChange;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;
import java.util.List;
/**
 * 修改登录密码
 */
public class UserModifyPasswdPage extends BasePage {
    /**
     * Inclusive bounds on the new password's character count: 6 through 20 characters are
     * accepted.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 20;


    private EditText oldPasswdEdit;
    private EditText newPasswdEdit;
    private EditText confirmPasswdEdit;
    private Button submitButton;
    /**
     * Filled only when the page is entered with UserQuickRegisterPage.RegisterParams. Otherwise it
     * stays empty and only this page closes on success.
     */
    private final List<PageItem> pagesToClose = new ArrayList<PageItem>();
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitPasswordChange();
        }
    };

    /**
     * Handles the password-change result. It always dismisses the loading view. On failure it
     * shows the server's message when present, else a generic one, and leaves the page open.
     */
    private EvSDKRequest.OperationListener passwdChangeListener = new EvSDKRequest.OperationListener()
    {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event)
        {
            EvSDKUserPasswordChange.EvSDKUserPasswordChangeResult result = (EvSDKUserPasswordChange.EvSDKUserPasswordChangeResult)event.data;

            dismissLoading();

            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success)
            {
                EvToast.show(getContext(), "密码修改成功", 0);
                // Earlier pages from the launch parameters are closed before this page itself.
                for (PageItem page : pagesToClose)
                {
                    page.close();
                }
                close();
            }
            else
            {
                EvToast.show(getContext(),  result.logicErrorMessage != null ? result.logicErrorMessage : "密码修改失败", 0);
            }
        }
    };

    /**
     * dismiss显示loading
     */
    private void dismissLoading() {
        if (!this.isFinished()) {
            this.hideLoading();
        }
    }

    /**
     * 密码修改
     */
    private void submitPasswordChange()
    {
        // If validation fails, the validator has already shown a toast, and no loading view or
        // request is started.
        if(validateInputs()){
            showLoading("正在修改密码...");

            //发送修改密码请求
            EvSDKUserPasswordChange.EvSDKUserPasswordChangeParam param = new EvSDKUserPasswordChange.EvSDKUserPasswordChangeParam();
            param.userId = EvAppState.getInstance().getProfile().getUserId();
            // Hashes are taken from the raw field text, which unlike the phone page is not
            // trimmed.
            param.userPasswordOld = MD5Util.getMD5String(oldPasswdEdit.getText().toString());
            param.userPassword = MD5Util.getMD5String(newPasswdEdit.getText().toString());
            EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
            observer.setOwner(this);
            observer.onFinishListener = passwdChangeListener;
            EvSDKUserPasswordChange.getInstance().start(param, observer);
        }
    }

    /**
     * Enables or disables the new and confirmation fields together. The old-password field is
     * never disabled.
     */
    private void setInputsEnabled(boolean enabled) {
        if(enabled) {
            newPasswdEdit.setEnabled(true);
            confirmPasswdEdit.setEnabled(true);
        }else {
            newPasswdEdit.setEnabled(false);
            confirmPasswdEdit.setEnabled(false);
        }

    }

    private boolean validateInputs()
    {
        boolean valid = true;

        // An empty old password returns at once, so no length or match message is shown alongside
        // it.
        if (oldPasswdEdit.getText().length() == 0)
        {
            EvToast.show(getContext(), "请先输入原登录密码", 0);
            return false;
        }

        // Example: a 5-character or 21-character new password fails here and the confirmation is
        // not compared. A 6-character password goes on to the match check.
        if(newPasswdEdit.getText().length() < PASSWORD_MIN_LENGTH || newPasswdEdit.getText().length() > PASSWORD_MAX_LENGTH){
            valid = false;
            EvToast.show(getContext(), "新密码为" + PASSWORD_MIN_LENGTH + "-" + PASSWORD_MAX_LENGTH + "位数字或字母，请重新输入", 0);
        }
        else
        {
            if (!newPasswdEdit.getText().toString().equals(confirmPasswdEdit.getText().toString()))
            {
                valid = false;
                EvToast.show(getContext(), "重复输入密码有误，请再次输入");
            }
        }
        return valid;
    }

    @Override
    protected void onCreate(PageLifecycle.PageEnterParams param)
    {
        super.onCreate(param);
        // pageItems is copied, so later changes to the caller's list do not affect which pages are
        // closed here.
        if (param instanceof UserQuickRegisterPage.RegisterParams) {
            pagesToClose.addAll(((UserQuickRegisterPage.RegisterParams) param).pageItems);
        }

        setContentView(R.layout.user_modify_passwd_page);
        oldPasswdEdit = (EditText) findViewById(R.id.user_modify_passwd_old_edit);
        newPasswdEdit = (EditText) findViewById(R.id.user_modify_passwd_first_edit);
        confirmPasswdEdit = (EditText) findViewById(R.id.user_modify_passwd_ensure_edit);

        // The fields start disabled, and the old-password watcher below enables them once the user
        // types.
        setInputsEnabled(false);
        submitButton = (Button) findViewById(R.id.user_modify_passwd_submit_btn);
        submitButton.setOnClickListener(submitClickListener);

        oldPasswdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the old password disables the other two fields again. Their contents
                // are kept.
                if(s!=null && s.length()>0){
                    setInputsEnabled(true);
                }else{
                    setInputsEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Hides the top bar's right button for this page.
        getTopView().getRightButton().setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onExit(PageLifecycle.PageExitParam param)
    {
        super.onExit(param);

        // Hides the soft keyboard for the old and new fields' windows when the page exits.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(oldPasswdEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(newPasswdEdit.getWindowToken(), 0);
    }

    @Override
    protected void onResume(PageLifecycle.PageResumeParam param)
    {
        super.onResume(param);

        // Reapplied on every resume, not only on create.
        this.setAllowRepeat(false);

        oldPasswdEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(oldPasswdEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected String getPageTitle()
    {
        return "修改密码";
    }

    /**
     * 显示loading
     */
    public void showLoading(String text) {
        // Skips the loading view when the page is not active, for example if a request is started
        // while the page is in the background.
        if (!isActive()) {
            return;
        }
        super.showLoading(text);
    }
}
