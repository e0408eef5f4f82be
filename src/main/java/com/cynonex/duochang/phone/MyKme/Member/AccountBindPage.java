/*
 * Shows the current account's bindings and lets the user change them. onCreate wires each row: the
 * phone row opens the modify-phone page when a phone is bound, else the password page. An SNS row
 * signs in on that platform, then hands the account to AcountManager to bind, and bindResult
 * reports the outcome to the caller's callback. Row states are read from the shared profile in
 * EvAppState on every resume, and again whenever the SNS info getter's task stops, through a
 * listener added in onCreate and removed in onDestroy. Logout clears the profile and closes the
 * page.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynonex.Common.share.EvCommonShare;
import com.cynonex.Common.share.SnsAccount;
import com.cynonex.Common.share.SnsAuthListener;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.UserProfile;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSInfoGetter;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.AcountManager;

/**
 * The account's bindings: the phone (change it, or bind one and set a password) and the SNS
 * accounts (bind one by signing in on it). Logging out is here too.
 */
public class AccountBindPage extends BasePage {

    /**
     * Told whether an SNS bind succeeded; it is not called when authorization fails or on logout.
     */
    public interface AccountBindCallback {
        void onResult(boolean success);
    }

    public static class AccountBindArguments extends BasePageParams {
        /**
         * Null means no one hears bind results.
         */
        public AccountBindCallback callback = null;

        public AccountBindArguments(int tabIndex) {
            super(tabIndex);
        }
    }

    private AccountBindCallback callback = null;
    private View content = null;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        // With any other params type, callback stays null.
        if (params instanceof AccountBindArguments) {
            callback = ((AccountBindArguments) params).callback;
        }
        setContentView(R.layout.account_bind_page);
        // bindRow finds rows through content, so it must be set before the rows are bound.
        content = getView();
        // A null type marks the phone row, which opens a page instead of authorizing.
        bindRow(R.id.bind_phone, null);
        bindRow(R.id.bind_sina, EvCommonShare.ShareType.WEIBO_TYPE_SINA);
        bindRow(R.id.bind_qq, EvCommonShare.ShareType.WEIBO_TYPE_QQ);
        bindRow(R.id.bind_wechat, EvCommonShare.ShareType.WEIBO_TYPE_WX_FRIEND);
        ((Button) findViewById(R.id.logout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvAppState.getInstance().getProfile().logout();
                EvToast.show(getContext(), "已退出登录");
                close();
            }
        });
        setBottomBarVisible(false);
        // The getter is a shared instance, so without the removal in onDestroy this listener would
        // stay in its list after the page is gone.
        EvSDKUserSNSInfoGetter.getInstance().taskOnStopListeners.add(snsLoaded);
    }

    @Override
    protected void onResume(PageResumeParam param) {
        super.onResume(param);
        // Redrawn on every resume so that changes made on the phone or password pages opened from
        // here show on return.
        showStates();
    }

    private void showStates() {
        UserProfile profile = EvAppState.getInstance().getProfile();
        showState(R.id.bind_phone_state, profile.isPhoneBound(), profile.getPhoneNumber());
        showState(R.id.bind_sina_state, profile.isSinaBound(), null);
        showState(R.id.bind_qq_state, profile.isQqBound(), null);
        showState(R.id.bind_wechat_state, profile.isWeixinBound(), null);
    }

    /**
     * A bound phone shows its number, or 已绑定 when the number is null; a bound SNS account shows
     * 已绑定; anything unbound shows 未绑定.
     */
    private void showState(int id, boolean bound, String text) {
        ((TextView) findViewById(id)).setText(bound ? (null == text ? "已绑定" : text) : "未绑定");
    }

    /** A row: the phone opens its page, an SNS account signs in on it and binds it if unbound. */
    private void bindRow(int id, final EvCommonShare.ShareType type) {
        content.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfile profile = EvAppState.getInstance().getProfile();
                if (null == type) {
                    if (profile.isPhoneBound()) {
                        getActivity().startPage(UserModifyBindPhonePage.class,
                                new UserModifyBindPhonePage.BindPhonePageParam(getTabIndex()));
                    } else {
                        getActivity().startPage(PasswordPage.class, new PasswordPage.PasswordPageArguments(getTabIndex()));
                    }
                    return;
                }
                EvCommonShare.prepare(type);
                EvCommonShare.authorize(type, new SnsAuthListener() {
                    @Override
                    public void onAuthResult(SnsAccount.SnsUserInfo data, EvCommonShare.ShareType shareType, boolean success) {
                        // On failure only a toast is shown: no loading appears and callback is not
                        // called.
                        if (!success) {
                            EvToast.show(getContext(), "帐号授权失败!");
                            return;
                        }
                        showLoading("正在绑定...");
                        // The manager is shared, so the result callback is set before bindSns
                        // starts, and the outcome comes back to this page's bindResult.
                        AcountManager.getInstance().setResultCallback(bindResult);
                        AcountManager.getInstance().bindSns(data, shareType);
                    }
                });
            }
        });
    }

    private final AcountManager.ResultCallback bindResult = new AcountManager.ResultCallback() {
        @Override
        public void onResult(boolean success, String errorMessage) {
            // Ends the loading started after authorization, whether the bind succeeded or failed.
            hideLoading();
            // errorMessage is shown only on failure; when it is null, the generic 绑定失败 is shown
            // instead.
            EvToast.show(getContext(), success ? "绑定成功" : (null == errorMessage ? "绑定失败" : errorMessage));
            if (null != callback) {
                callback.onResult(success);
            }
        }
    };

    /** The bindings AcountManager loads again after a bind: the profile takes them first (EvAppState), then the rows show them. */
    private final EvSDKRequest.OperationListener snsLoaded = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            // The profile holds the reloaded bindings by now, so every row is redrawn from it.
            showStates();
        }
    };

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the base class tears the page down.
        EvSDKUserSNSInfoGetter.getInstance().taskOnStopListeners.remove(snsLoaded);
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return "账号绑定";
    }
}
