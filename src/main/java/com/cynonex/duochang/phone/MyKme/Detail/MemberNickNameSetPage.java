/*
 * A page for editing the user's nickname. It takes the current name, user id and a result listener
 * from its enter params, shows an edit field limited to 20 allowed characters, and submits a
 * change through the user-detail setter. Cancel, back, an unchanged save and every finished submit
 * all end in finishWithResult. That method reports to the listener whether a change was saved,
 * then closes the page. Submits are tagged with the page name so onExit can stop them.
 */
package com.cynonex.duochang.phone.MyKme.Detail;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.data.User.EvSDKUserInfo;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoSetter;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;

public class MemberNickNameSetPage extends BasePage {
    private static final String TAG = "MemberNickNameSetPage";

    /**
     * These fields stay null unless the caller fills them; a null listener just means no result is
     * reported.
     */
    public static class NickNameParam extends BasePageParams {
        // base params
        public String          nickName      = null;
        public String          userId        = null;
        public IOnEventListener listener      = null;

        public NickNameParam(int pageId) {
            super(pageId);
        }
    }

    // data
    private String  originalNickName = null;
    private String userId;
    /**
     * Becomes true only after a successful submit; it is the value handed to the listener on
     * finish.
     */
    private boolean nickNameChanged;
    private Context         context;

    private IOnEventListener   listener;

    // UI Widgets params
    private EditText nickNameEdit;

    // event listener
    private OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel reports the current changed flag, which is false unless a submit has already
            // succeeded.
            finishWithResult();
        }
    };

    private OnClickListener saveListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String nickName = nickNameEdit.getText().toString();
            // An empty name is rejected with a toast, and the page stays open.
            if (StringUtils.isEmpty(nickName)) {
                EvToast.show(context, "昵称不为空");
                return;
            } else {
                if (nickName.length() == 0) {
                    return;
                }

                // Saving the unchanged name skips the network request and reports no change.
                if (nickName.equals(originalNickName)) {
                    nickNameChanged = false;
                    finishWithResult();
                    return;
                }
                submitNickName(nickName);
            }
        }
    };

    /**
     * The listener, if any, is told before the page closes.
     */
    private void finishWithResult() {
        if (listener != null) {
            if (nickNameChanged) {
                listener.onEvent(true);
            } else {
                listener.onEvent(false);
            }
        }
        finish();
    }

    @Override
    protected String getPageTitle() {
        return "修改昵称";
    }

    @Override
    protected String getPageName() {
        return "修改昵称";
    }

    @Override
    protected boolean onBack() {
        // Back is consumed here so the listener is still notified, instead of the default back
        // handling running.
        finishWithResult();
        return true;
    }

    @Override
    protected void onCreate(PageLifecycle.PageEnterParams params) {
        super.onCreate(params);
        // Without matching params, the original name, user id and listener stay null, so the field
        // starts empty and no result is reported.
        if (params != null && params instanceof NickNameParam) {
            // set data
            NickNameParam param = (NickNameParam) params;
            originalNickName = param.nickName;
            userId = param.userId;
            listener = param.listener;
        }
        // The context must be cached before initViews, since the text watcher and the toasts read
        // it.
        context = getContext();
        // init view
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onExit(PageLifecycle.PageExitParam param) {
        // Stops the setter's work owned by this page's tag, the same tag that submitNickName sets
        // on the observer.
        EvSDKUserDetailInfoSetter.getInstance().stop(TAG);
        super.onExit(param);
    }

    @Override
    protected void onResume(PageLifecycle.PageResumeParam param) {
        super.onResume(param);
    }

    private void initViews() {
        setContentView(R.layout.set_nickname_layout);
        nickNameEdit = (EditText) findViewById(R.id.user_nickname);
        nickNameEdit.setText(originalNickName);
        nickNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // The save button text is grey while the field is empty and dark otherwise;
                // tapping it still runs the empty check.
                if (s.length() == 0) {
                    getTopView().getRightButton().setTextColor(context.getResources().getColor(R.color.text_color_light_gray));
                } else {
                    getTopView().getRightButton().setTextColor(context.getResources().getColor(R.color.text_color_dark_black));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // 限制长度为20
        InputFilter filter[] = new InputFilter[2];
        filter[0] = new InputFilter.LengthFilter(20);
        // Rejects a whole inserted chunk if any character is not Chinese, a letter, a digit or an
        // underscore. Pasting "ab!" inserts nothing, while "ab_1" goes in whole. Empty sources, as
        // from deletions, pass through.
        filter[1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int arg1, int arg2, Spanned arg3, int arg4, int arg5) {
                if (source.length() < 1) {
                    return source;
                }
                char[] nameChar = source.toString().toCharArray();
                for (int i = 0; i < nameChar.length; i++) {
                    if (StringUtils.isChinese(String.valueOf(nameChar[i])) || StringUtils.isLetter(nameChar[i])
                            || StringUtils.isDigit(nameChar[i]) || StringUtils.isUnderline(nameChar[i])) {
                        continue;
                    } else {
                        return "";
                    }
                }
                return source;
            }
        };

        // The length filter runs first, so text beyond 20 characters is cut before the character
        // check sees it.
        nickNameEdit.setFilters(filter);

        // action bar
        setBackButtonEnabled(false);

        getTopView().getLeftButton().setText("取消");
        getTopView().getLeftButton().setIcon(null);
        getTopView().getLeftButton().setOnClickListener(cancelListener);

        getTopView().getRightButton().setText("保存");
        getTopView().getRightButton().setOnClickListener(saveListener);
    }

    private void submitNickName(String nickName) {
        showLoading("正在提交修改...");

        EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterParam param = new EvSDKUserDetailInfoSetter.EvSDKUserDetailInfoSetterParam();
        EvSDKUserInfo userInfo = param.userDetailInfo.userInfo;
        userInfo.userNickName = nickName;
        userInfo.userId = userId;

        EvSDKRequest.OperationObserver observer = EvSDKUserDetailInfoSetter.getInstance().createObserver();
        // The owner tag ties this observer to the stop call in onExit.
        observer.setOwner(TAG);
        observer.onFinishListener = new EvSDKRequest.OperationListener() {

            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                // The loading indicator is hidden before the result is read. Success sets the
                // changed flag, and either outcome closes the page through finishWithResult.
                onSubmitFinished();
                if (event.result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                    nickNameChanged = true;
                    EvToast.show(context, "修改成功");
                } else {
                    nickNameChanged = false;
                    EvToast.show(context, "修改失败");
                }
                finishWithResult();
            }
        };
        EvSDKUserDetailInfoSetter.getInstance().start(param, observer);
    }

    protected void onSubmitFinished() {
        // Skips hiding the indicator once the page has already finished.
        if (isFinished()) {
            return;
        }
        hideLoading();
    }



    public void showLoading(String msg) {
        // Loading is shown only on a resumed page; otherwise the call is dropped.
        if (!isResumed()) {
            return;
        }
        super.showLoading(msg);
    }
}
