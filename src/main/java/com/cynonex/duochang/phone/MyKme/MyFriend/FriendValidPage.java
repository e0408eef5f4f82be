/*
 * Runs a friend-request page: the user types a verification message and submits it through
 * FriendOperOperation, and the outcome goes back to the caller's IOnEventListener. Every exit path
 * (system back, left title button, successful submit) goes through finishWithResult, which sends a
 * FriendChangeEvent carrying the added flag and then closes the page. On resume the message field
 * gets focus and the keyboard after a 400 ms delay posted on a Handler. That pending post is
 * removed again on pause.
 */
package com.cynonex.duochang.phone.MyKme.MyFriend;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation;
import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation.FriendOperParam;
import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation.FriendOperResult;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle.PageEnterParams;
import com.cynonex.EvUIKit.page.PageLifecycle.PageExitParam;
import com.cynonex.EvUIKit.page.PageLifecycle.PageResumeParam;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.event.FriendEvents.FriendChangeEvent;

public class FriendValidPage extends BasePage {

    private Context context = null;
    private String friendId = null;
    private EditText contentEdit = null;
    private Button submitButton = null;
    /**
     * Taken from FriendValidArgs. It may be null, in which case no event is sent.
     */
    private IOnEventListener resultListener = null;
    /**
     * Stays false unless a successful reply carried value "0". Leaving before submitting therefore
     * reports false.
     */
    private boolean added = false;
    private Handler handler = null;

    private Runnable showInputRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable runs 400 ms after being posted, so it checks isActive before touching
            // focus or the keyboard.
            if (isActive()) {
                contentEdit.requestFocus();
                showInputMethod();
            }
        }
    };

    private static final String TAG = "addlin";

    private void showInputMethod() {
        Logger.debug(TAG, "showInputMethod ");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(contentEdit, 0);
    }

    private void hideInputMethod() {
        Logger.debug(TAG, "hideInputMethod ");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private OperationListener submitResultListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            hideLoading();
            Logger.info(TAG, "onEvent:" + (event.result.resultType != OperationResult.ResultType.Success));
            if (event.result.resultType != OperationResult.ResultType.Success) {
                // On failure the errorMsg is shown and the page stays open so the user can
                // resubmit.
                String errorMsg = ((FriendOperResult) event.result).errorMsg;
                EvToast.show(context, errorMsg);
            } else {
                String status = ((FriendOperResult) event.result).value;
                // Only the exact string "0" marks the friend as added; any other value, including
                // null, leaves it false.
                if ("0".equals(status)) {
                    added = true;
                } else {
                    added = false;
                }
                EvToast.show(context, "提交成功");
                finishWithResult();
            }
        }
    };

    /**
     * Notifies the caller before closing, so the listener sees the final value of added.
     */
    private void finishWithResult() {
        if (null != resultListener) {
            FriendChangeEvent event = new FriendChangeEvent();
            event.friendChanged = added;
            resultListener.onEvent(event);
        }
        FriendValidPage.this.close();
    }

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        // Any other params type leaves friendId and resultListener null.
        if (params instanceof FriendValidArgs) {
            FriendValidArgs args = (FriendValidArgs) params;
            friendId = args.userId;
            resultListener = args.resultListener;
        }
        context = getContext();
        // Posts showInputRunnable to the looper of the thread that ran onCreate.
        handler = new Handler();
        initViews();
    }

    @Override
    protected boolean onBackPressed() {
        // Returning true consumes the back press; finishWithResult already closes the page.
        finishWithResult();
        return true;
    }

    @Override
    protected void onPause() {
        // Hides the keyboard and removes the delayed focus post, so the keyboard is not shown
        // while the page is paused.
        hideInputMethod();
        if (null != handler) {
            handler.removeCallbacks(showInputRunnable);
        }
        super.onPause();
    }

    @Override
    protected String getPageTitle() {
        return "好友验证";
    }

    @Override
    protected void onExit(PageExitParam params) {
        // Calls stopAll on the shared FriendOperOperation instance as the page exits.
        FriendOperOperation.getInstance().stopAll();
        super.onExit(params);
    }

    @Override
    protected void onResume(PageResumeParam params) {
        super.onResume(params);
        requestInputFocus(true);
    }

    /**
     * With delay set, any earlier post is removed before a new one is added: two resumes 100 ms
     * apart leave one run, 400 ms after the second. Without delay, focus and keyboard are applied
     * at once.
     */
    private void requestInputFocus(boolean delay) {
        if (delay) {
            if (null != handler) {
                handler.removeCallbacks(showInputRunnable);
                handler.postDelayed(showInputRunnable, 400);
            }
        } else {
            contentEdit.requestFocus();
            showInputMethod();
        }
    }

    private void initViews() {
        View childView = View.inflate(context, R.layout.friend_valid_layout, null);
        setContentView(childView);
        contentEdit = (EditText) childView.findViewById(R.id.friend_valid_content);
        submitButton = (Button) childView.findViewById(R.id.friend_valid_sumbit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String nickName = contentEdit.getText().toString();
                // Only an empty string falls back to the default message. Text made of spaces is
                // sent as typed.
                if (nickName.isEmpty()) {
                    nickName = "请求加为好友";
                }
                submitRequest(nickName);
            }
        });
        // The right title button is hidden. The left one is routed to finishWithResult, so it also
        // reports to the caller.
        getTopView().getRightButton().setVisibility(View.GONE);
        getTopView().getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        setBackButtonEnabled(false);
    }

    private void submitRequest(String content) {
        showLoading("加载中...");
        FriendOperParam param = new FriendOperParam();
        param.friendId = friendId;
        param.operType = "0";
        param.content = content;

        OperationObserver observer = FriendOperOperation.getInstance().createObserver();
        observer.onFinishListener = submitResultListener;
        FriendOperOperation.getInstance().start(param, observer);
    }

    public static class FriendValidArgs extends BasePageParams {

        public String userId = null;
        public IOnEventListener resultListener = null;

        public FriendValidArgs(int pageId) {
            super(pageId);
        }
    }
}
