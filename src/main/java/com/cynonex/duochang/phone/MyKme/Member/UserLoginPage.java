/*
 * Runs the account login screen, which offers two paths. The password path hashes the typed
 * password through MD5Util and starts EvSDKUserLogin. The SNS path starts with an EvCommonShare
 * authorization; its callback posts MSG_LOGIN_START to mHandler, and the handler then starts
 * EvSDKUserSNSLoginKmi. On success, both paths store the user id in the shared EvAppState profile,
 * report the login, and request user detail info. When that request succeeds, MSG_LOGIN_SUCCESS
 * closes this page and the caller's pagesToClose, or first opens UserImproveInfo for a newly
 * created SNS user. onDestroy stops the owned operations and posts the outcome to the caller's
 * result listener.
 */
package com.cynonex.duochang.phone.MyKme.Member;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.share.EvCommonShare;
import com.cynonex.Common.share.SnsAccount;
import com.cynonex.Common.share.SnsAuthListener;
import com.cynonex.Common.report.EventReporter;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.Common.utils.UserProfile;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSType;
import com.cynonex.EvSDK.operation.User.EvSDKUserAutoRegisterGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserLogin;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSInfoGetter;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSLoginKmi;
import com.cynonex.EvUIKit.page.PageLifecycle.PageEnterParams;
import com.cynonex.EvUIKit.page.PageLifecycle.PageExitParam;
import com.cynonex.EvUIKit.page.PageLifecycle.PageResumeParam;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.HeartbeatManager;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.KTVAppTopView;

import java.util.HashSet;
import java.util.Set;

public class UserLoginPage extends BasePage {


    private static final String LOG_TAG = "UserLoginPage";
    /**
     * Because this constant is true, updateLayout makes the three SNS rows VISIBLE; with false
     * they would be set to GONE.
     */
    private static final boolean ENABLED_FLAG = true;


    /**
     * These are message codes for mHandler. MSG_LOGIN_START carries the SNS auth data in obj,
     * MSG_LOGIN_SUCCESS follows a successful detail-info request, and MSG_LOGIN_FAIL follows a
     * failed SNS login. ARG_SUCCESS is the value placed in arg2.
     */
    private static final int MSG_LOGIN_START = 40;
    private static final int MSG_LOGIN_SUCCESS = 44;
    private static final int MSG_LOGIN_FAIL = 45;
    private static final int ARG_SUCCESS = 1;


    private Context mContext;
    /**
     * This stays null when the page is entered with any other params type, so every later use
     * checks it for null first.
     */
    private LoginPageParam mParam;

    private EditText mUsernameInput;
    private EditText mPasswordInput;
    private Button mLoginButton;
    /**
     * Set to true by MSG_LOGIN_SUCCESS or by the pending-login case in onResume. onDestroy reads
     * it to decide on the heartbeat and to fill the listener's result.
     */
    private boolean mLoginSuccess;
    /**
     * True only when onResume finds an already logged-in profile with a pending login. It is
     * reported as autoLogin in the result.
     */
    private boolean mIsAutoLogin;

    /**
     * The auth callback sets this before it posts MSG_LOGIN_START, and loginWithSns and getSnsType
     * read it afterwards. While it is still NONE, getSnsType returns null.
     */
    private EvCommonShare.ShareType shareType = EvCommonShare.ShareType.WEIBO_TYPE_NONE;

    private Handler mHandler = null;

    @Override
    protected void onCreate(PageEnterParams enterParams) {
        super.onCreate(enterParams);

        mContext = getContext();
        // Every login step that goes through messages runs in mMessageCallback. The handler uses
        // the looper of the thread that calls onCreate.
        mHandler = new Handler(mMessageCallback);


        // Captures the id of the user stored before this login. rememberUserName and
        // reportMemberLogin later compare it with the id that comes back.
        mLastUserName = EvAppState.getInstance().getProfile().getUserId();

        setTitleBarVisible(false);
        setBottomBarVisible(false);

        // With other params the page only logs an error and still builds. mParam stays null, so
        // nothing is closed and no result listener is called.
        if (enterParams instanceof LoginPageParam) {
            mParam = (LoginPageParam) enterParams;
        } else {
            Logger.error(LOG_TAG, "param must be " + LoginPageParam.class.getSimpleName());
        }

        mLoginSuccess = false;
        initViews();
    }

    private LinearLayout mRootLayout = null;

    private void initViews() {
        // The root must exist before initTopBar runs, because the bar adds itself into it. Calling
        // initTopBar first also places the bar above the inflated content.
        mRootLayout = new LinearLayout(getActivity());
        mRootLayout.setOrientation(LinearLayout.VERTICAL);
        mRootLayout.setBackgroundResource(R.drawable.login_bg);
        initTopBar();

        View content = View.inflate(getActivity(), R.layout.user_login_page, null);
        mRootLayout.addView(content);
        setContentView(mRootLayout);


        mUsernameInput = (EditText) findViewById(R.id.login_username);
        // The username is filled in before mInputWatcher is attached, so this setText does not
        // update the button. The check below sets the initial state instead.
        mUsernameInput.setText(UserProfile.getUserName(mContext));
        Logger.debug(LOG_TAG, "username=" + UserProfile.getUserName(mContext));
        mUsernameInput.addTextChangedListener(mInputWatcher);

        mPasswordInput = (EditText) findViewById(R.id.login_password);
        mPasswordInput.addTextChangedListener(mInputWatcher);

        mLoginButton = (Button) findViewById(R.id.login);
        mLoginButton.setOnClickListener(mLoginClickListener);

        // Applies the same rule as mInputWatcher. The button is enabled only when both fields hold
        // something other than whitespace.
        if ((mUsernameInput.getText().toString().trim()).length() != 0 &&
                (mPasswordInput.getText().toString().trim()).length() != 0) {
            mLoginButton.setEnabled(true);
        } else {
            mLoginButton.setEnabled(false);
        }

        Button findPasswordBtn = (Button) findViewById(R.id.find_password_btn);
        findPasswordBtn.setOnClickListener(mFindPasswordClickListener);

        LinearLayout phoneLoginLayout = (LinearLayout) findViewById(R.id.layout_login_phone);
        phoneLoginLayout.setOnClickListener(mPhoneLoginClickListener);

        LinearLayout sinaWeiboLoginLayout = (LinearLayout) findViewById(R.id.layout_login_sina);
        sinaWeiboLoginLayout.setOnClickListener(mSinaWeiboClickListener);

        LinearLayout wechatLoginLayout = (LinearLayout) findViewById(R.id.layout_login_wechat);
        wechatLoginLayout.setOnClickListener(mWechatClickListener);

        LinearLayout qqLoginLayout = (LinearLayout) findViewById(R.id.layout_login_qq);
        qqLoginLayout.setOnClickListener(mQqClickListener);

        updateLayout();

    }

    /** The SNS rows show only while login through an SNS account is on. */
    private void updateLayout() {
        int visibility = ENABLED_FLAG ? View.VISIBLE : View.GONE;
        findViewById(R.id.layout_login_sina).setVisibility(visibility);
        findViewById(R.id.layout_login_wechat).setVisibility(visibility);
        findViewById(R.id.layout_login_qq).setVisibility(visibility);
    }
    /**
     * Builds a transparent title bar whose height comes from ThemeUtils. Its left button closes
     * the page and its right button opens registration.
     */
    private void initTopBar() {
        KTVAppTopView appTopView = new KTVAppTopView(mContext);
        appTopView.getLeftButton().setIcon(null);
        appTopView.getLeftButton().setBackgroundResource(R.drawable.title_close_icon_white);

        appTopView.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        appTopView.getCenterButton().setText("登录");
        appTopView.getCenterButton().setTextColor(Color.WHITE);
        appTopView.getRightButton().setIcon(null);
        appTopView.getRightButton().setText("注册");
        appTopView.getRightButton().setTextColor(Color.WHITE);

        appTopView.getRightButton().setOnClickListener(mRegisterClickListener);
        appTopView.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ThemeUtils.getTitleBarHeight(mContext));
        mRootLayout.addView(appTopView, params);
    }

    // listeners
    private final TextWatcher mInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {


            // The fields are trimmed only for this check. Input of "  " has length 0 and keeps the
            // button disabled, yet the login click sends the untrimmed text.
            String wUsername = mUsernameInput.getText().toString().trim();
            String wPassword = mPasswordInput.getText().toString().trim();
            if (wUsername.length() != 0 && wPassword.length() != 0) {
                mLoginButton.setEnabled(true);
            } else {
                mLoginButton.setEnabled(false);
            }
        }
    };
    private String mLastUserName = null;

    private final View.OnClickListener mLoginClickListener = new View.OnClickListener() {
        // 登录
        @Override
        public void onClick(View v) {
            String username = mUsernameInput.getText().toString();
            // The username goes out as typed, while the password is sent only as the string that
            // MD5Util returns for the typed text.
            String password = MD5Util.getMD5String(mPasswordInput.getText().toString());
            login(username, password);
        }
    };

    // 忘记密码
    private final View.OnClickListener mFindPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserFindPasswordPage.FindPasswordArgs params = new UserFindPasswordPage.FindPasswordArgs(getTabIndex());
            getActivity().startPage(UserFindPasswordPage.class, params);
        }
    };

    // 注册
    private final View.OnClickListener mRegisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the caller's pagesToClose, this page, and the caller's pageTag to the register
            // page in Register mode.
            UserQuickRegisterPage.RegisterParams params = new UserQuickRegisterPage.RegisterParams(getTabIndex());
            if (mParam != null) {
                params.pageItems.addAll(mParam.pagesToClose);
            }
            params.pageItems.add(UserLoginPage.this);
            params.mode = UserQuickRegisterPage.RegisterMode.Register;
            params.title = "注册";

            params.pageTag = mParam != null ? mParam.pageTag : null;
            getActivity().startPage(UserQuickRegisterPage.class, params);
        }
    };

    private final View.OnClickListener mPhoneLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the caller's pagesToClose and this page to the phone login page through its
            // listeners set.
            UserPhoneQuickLoginPage.LoginPageParam param = new UserPhoneQuickLoginPage.LoginPageParam(getTabIndex());

            if (mParam != null) {
                param.listeners.addAll(mParam.pagesToClose);
            }

            param.listeners.add(UserLoginPage.this);
            getActivity().startPage(UserPhoneQuickLoginPage.class, param);
        }
    };

    private final View.OnClickListener mSinaWeiboClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sina and QQ call prepare before authorizing, but the WeChat listener below
            // authorizes directly. Every path reports back to shareListener.
            EvCommonShare.ShareType type = EvCommonShare.ShareType.WEIBO_TYPE_SINA;
            EvCommonShare.prepare(type);
            EvCommonShare.authorize(type, shareListener);
        }
    };

    private final View.OnClickListener mWechatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.print("weixin login");
            EvCommonShare.authorize(EvCommonShare.ShareType.WEIBO_TYPE_WX_FRIEND, shareListener);
        }
    };

    private final View.OnClickListener mQqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            EvCommonShare.ShareType type = EvCommonShare.ShareType.WEIBO_TYPE_QZONE;
            EvCommonShare.prepare(type);
            // QQ is the only path that uses authorizeWithFlag, passing true.
            EvCommonShare.authorizeWithFlag(type, shareListener, true);
        }
    };

    @Override
    protected boolean onBack() {
        // Hides the keyboard before finishing, then returns true.
        hideSoftInput();
        finish();
        return true;
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the keyboard for that view's window
     * and clears the focus.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            currentFocus.clearFocus();
        }
    }

    @Override
    protected void onExit(PageExitParam exitParams) {
        // Repeats the steps of hideSoftInput inline before the base class runs its exit handling.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            currentFocus.clearFocus();
        }
        super.onExit(exitParams);
    }

    /**
     * Keeps the nickname, gender and url from the SNS auth result, but not the uid. It is handed
     * to UserImproveInfo when the account is newly created.
     */
    private SnsAccount.SnsUserInfo snsUserInfo = null;
    private final SnsAuthListener shareListener = new SnsAuthListener() {
        @Override
        public void onAuthResult(SnsAccount.SnsUserInfo data, EvCommonShare.ShareType type, boolean isSuccess) {
            // A null result or a failed auth shows a toast and stops here. No message is posted
            // and no loading view was shown.
            if (data == null || isSuccess == false) {
                Logger.warn("androidTest", "fail!!!!!!!!!");
                EvToast.show(mContext, "帐号登录失败!");
                return;
            }
            Logger.info(LOG_TAG, "UID = " + data.uid + ", nickName = " + data.nickName + ", gender = " + data.gender + ", ShareType = " + type + ", isSuccess = " + "true" + ", url = " + data.url);
            snsUserInfo = new SnsAccount.SnsUserInfo();
            snsUserInfo.nickName = data.nickName;
            snsUserInfo.gender = data.gender;
            snsUserInfo.url = data.url;

            // The platform is recorded before posting, so loginWithSns and getSnsType in the
            // handler see the one that was just authorized.
            shareType = type;
            // The rest of the work moves onto mHandler, with the raw auth data as obj and
            // ARG_SUCCESS in arg2.
            Message message = mHandler.obtainMessage(MSG_LOGIN_START);
            if (isSuccess) {
                message.arg2 = ARG_SUCCESS;
            }
            message.obj = data;
            mHandler.sendMessage(message);
        }
    };

    /**
     * Shows the loading view and starts the password login. The observer's owner is this page, the
     * same object that onDestroy passes to stop. The result arrives in mLoginOperationListener.
     */
    private void login(String userName, String userPassword) {

        hideSoftInput();
        showLoading(getContext().getString(R.string.UserLoginPage_main_logining));
        Logger.debug(LOG_TAG, "requireLoginNew");
        EvSDKUserLogin.EvSDKUserLoginParam param = new EvSDKUserLogin.EvSDKUserLoginParam();
        param.userName = userName;
        // The same input fills both the name and the phone number, so a single field accepts
        // either.
        param.userPhoneNumber = userName;
        param.userPassword = userPassword;
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = mLoginOperationListener;
        EvSDKUserLogin.getInstance().start(param, observer);

    }

    private final EvSDKRequest.OperationListener mLoginOperationListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            Logger.debug(LOG_TAG, "mLoginOperationEventListener");
            EvSDKUserLogin.EvSDKUserLoginResult operationResult = (EvSDKUserLogin.EvSDKUserLoginResult) event.result;
            // Success needs a non-empty userId. A Success result with an empty id takes the
            // failure branch, because that branch also tests for an empty id.
            if (operationResult.resultType == EvSDKRequest.OperationResult.ResultType.Success && !TextUtils.isEmpty(operationResult.userId)) {
                Logger.debug(LOG_TAG, "userId = " + operationResult.userId);
                // Runs before setUserId so that the comparison uses the previous user's id.
                rememberUserName(mLastUserName, operationResult.userId);
                EvAppState.getInstance().getProfile().setUserId(operationResult.userId);
                EvAppState.getInstance().getProfile().setLoggedIn(true);
                reportMemberLogin(operationResult.userId);
                // The loading view stays up here. It is dismissed later by MSG_LOGIN_SUCCESS or by
                // a failure in mUserInfoOperationEventListener.
                requestUserInfo(operationResult.userId);

            } else if (operationResult.resultType == EvSDKRequest.OperationResult.ResultType.Failed || TextUtils.isEmpty(operationResult.userId)) {
                Logger.debug(LOG_TAG, "login fail");
                dismissLoading();
                // Shows the server's own error text when it has one, otherwise the generic failure
                // string.
                if (TextUtils.isEmpty(operationResult.logicErrorMessage)) {
                    EvToast.show(mContext, R.string.UserLoginPage_main_login_fail, 0);
                } else {
                    EvToast.show(mContext, operationResult.logicErrorMessage, 0);
                }
            }
        }
    };

    /**
     * Handles the detail-info result. When it fails, the profile already holds the new id and the
     * logged-in flag, because both were set before this request.
     */
    private final EvSDKRequest.OperationListener mUserInfoOperationEventListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            if (event.result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                Logger.debug(LOG_TAG, "mUserInfoOperationEventListener");
                hideSoftInput();
                Logger.debug(LOG_TAG, "login success");
                EvToast.show(mContext, R.string.UserLoginPage_main_login_success, 1);
                Message msg = mHandler.obtainMessage(MSG_LOGIN_SUCCESS);
                mHandler.sendMessage(msg);

            } else {
                dismissLoading();
                EvToast.show(mContext, R.string.UserLoginPage_main_login_fail, 0);
            }
        }
    };

    /**
     * Starts three requests for the user. Only the detail getter has an observer, so only its
     * result comes back to this page. A null id returns at once and leaves the loading view
     * showing.
     */
    private void requestUserInfo(String userId) {
        if (userId == null) {
            return;
        }

        EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam userSNSInfoGetterParam = new EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam();
        userSNSInfoGetterParam.userId = userId;
        EvSDKUserSNSInfoGetter.getInstance().start(userSNSInfoGetterParam);

        EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterParam getterParam = new EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterParam();
        getterParam.userId = userId;
        EvSDKUserAutoRegisterGetter.getInstance().start(getterParam);

        EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam param = new EvSDKUserDetailInfoGetter.EvSDKUserDetailInfoGetterParam();
        param.userIdList.add(userId);

        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = mUserInfoOperationEventListener;
        EvSDKUserDetailInfoGetter.getInstance().start(param, observer);
    }

    /**
     * When the id changes, this clears ThemeUtils' cache for the old user. For example, "a" to "b"
     * clears "a". An empty old id, or an unchanged one, clears nothing.
     */
    private void rememberUserName(String oldName, String newName) {
        if (!StringUtils.isEqual(oldName, newName, false)) {

            if (!TextUtils.isEmpty(oldName)) {
                ThemeUtils.clearUserCache(oldName);
            }
        }
    }

    /**
     * Once the page has finished, hideLoading is no longer called.
     */
    private void dismissLoading() {
        if (!isFinished()) {
            hideLoading();
        }
    }

    private final Handler.Callback mMessageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {


            if (msg.what == MSG_LOGIN_START) {
                // The SNS path had not shown the loading view until now. The password path shows
                // it in login.
                showLoading(getContext().getString(R.string.UserLoginPage_main_logining));
                SnsAccount.SnsUserInfo data;
                // Falls back to an empty SnsUserInfo when obj is not one, so loginWithSns always
                // gets a non-null argument.
                if (msg.obj instanceof SnsAccount.SnsUserInfo) {
                    data = (SnsAccount.SnsUserInfo) msg.obj;
                } else {
                    data = new SnsAccount.SnsUserInfo();
                }
                if (msg.arg2 == ARG_SUCCESS) {
                    Logger.debug(LOG_TAG, "send message to dataCenter");
                    loginWithSns(data);
                } else {
                    Logger.warn("androidTest", "fail!!!!!!!!!");
                    dismissLoading();
                    EvToast.show(mContext, "帐号登录失败!");
                    return false;
                }

            } else if (msg.what == MSG_LOGIN_SUCCESS) {
                Logger.debug("UserLoginPage", "Login Success");
                dismissLoading();
                mLoginSuccess = true;
                Logger.debug("UserLoginPage", "then to resetDbHelper");


                // Empties EmoticonManager's buffered data before the page closes after the account
                // change.
                EmoticonManager.getInstance().emptyBufferData();

                Logger.debug("UserLoginPage", "then to finish Page");
                // Only the SNS login sets this flag, so a password login always takes
                // finishLoginFlow.
                if (mNewlyCreatedUser) {


                    UserImproveInfo.ImproveInfoArgs params = new UserImproveInfo.ImproveInfoArgs(getTabIndex());
                    params.showTerms = true;
                    params.userInfo = snsUserInfo;

                    getActivity().startPage(UserImproveInfo.class, params);

                    if (mParam != null) {
                        // Every listed page is told to finish, and exceptions are ignored. Unlike
                        // finishLoginFlow, there is no null or isFinished check.
                        for (BasePage page : mParam.pagesToClose) {
                            try {
                                page.finish();
                            } catch (Exception e) {

                            }
                        }
                    }

                    finish();
                } else {
                    finishLoginFlow();
                }

            } else if (msg.what == MSG_LOGIN_FAIL) {
                // A failed SNS login clears the whole shared profile, not just the login flag.
                EvAppState.getInstance().getProfile().clear();
                dismissLoading();

                EvToast.show(mContext, "帐号登录失败!");
            }
            return false;
        }
    };

    /**
     * Finishes every listed page that is non-null and not yet finished, logging any exception so
     * the loop goes on. Then it finishes this page. Without pagesToClose, only this page closes.
     */
    private void finishLoginFlow() {

        if (mParam != null && mParam.pagesToClose.size() > 0) {
            Logger.debug(LOG_TAG, "page size = " + mParam.pagesToClose.size());
            for (BasePage page : mParam.pagesToClose) {
                try {
                    if (page != null && !page.isFinished()) {
                        Logger.debug(LOG_TAG, "page:" + page.getClass().getSimpleName());
                        page.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        finish();
    }

    private boolean mNewlyCreatedUser = false;

    /**
     * Builds the SNS access info from the auth data, the platform type and the access token that
     * EvCommonShare holds for shareType. The app id is added only for QQ and QZONE.
     */
    private void loginWithSns(SnsAccount.SnsUserInfo data) {
        EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiParam param = new EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiParam();
        param.snsAccessInfo.snsNickName = data.nickName;
        param.snsAccessInfo.snsUserId = data.uid;
        param.snsAccessInfo.snsType = getSnsType();
        param.snsAccessInfo.snsAccessToken = EvCommonShare.getAccessToken(shareType);
        if (shareType == EvCommonShare.ShareType.WEIBO_TYPE_QQ ||
                shareType == EvCommonShare.ShareType.WEIBO_TYPE_QZONE) {
            param.snsAccessInfo.snsAppId = EvCommonShare.getAppId();
        }
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = mSnsLoginOperationEventListener;
        EvSDKUserSNSLoginKmi.getInstance().start(param, observer);
    }

    private final EvSDKRequest.OperationListener mSnsLoginOperationEventListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiResult operationResult = (EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiResult) event.result;

            // Failure is tested first. A Failed result or an empty userId posts MSG_LOGIN_FAIL,
            // and the success branch therefore always has an id.
            if (operationResult.resultType == EvSDKRequest.OperationResult.ResultType.Failed || TextUtils.isEmpty(operationResult.userId)) {
                Logger.debug("UserLoginPage", "NEW_MSG_DC_WEIBO_LOGIN_R, fail");
                Message msg = mHandler.obtainMessage(MSG_LOGIN_FAIL);
                mHandler.sendMessage(msg);
            } else if (operationResult.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                rememberUserName(mLastUserName, operationResult.userId);
                EvAppState.getInstance().getProfile().setUserId(operationResult.userId);
                EvAppState.getInstance().getProfile().setLoggedIn(true);

                reportMemberLogin(operationResult.userId);
                // Tells MSG_LOGIN_SUCCESS whether to open UserImproveInfo instead of closing the
                // flow directly.
                mNewlyCreatedUser = operationResult.userNewlyCreated;
                requestUserInfo(operationResult.userId);
            }
        }
    };

    /**
     * Maps the four handled share types to SDK SNS types. NONE or any other value yields null.
     */
    private EvSDKUserSNSType getSnsType() {
        if (shareType == EvCommonShare.ShareType.WEIBO_TYPE_SINA) {
            return EvSDKUserSNSType.SinaWeibo;
        } else if (shareType == EvCommonShare.ShareType.WEIBO_TYPE_QQ) {
            return EvSDKUserSNSType.QQ;
        } else if (shareType == EvCommonShare.ShareType.WEIBO_TYPE_QZONE) {
            return EvSDKUserSNSType.QZONE;
        } else if (shareType == EvCommonShare.ShareType.WEIBO_TYPE_WX_FRIEND) {
            return EvSDKUserSNSType.WeChat;
        }
        return null;
    }

    /**
     * Reports the previous user only when one existed and differs. For example, "u1" then "u2"
     * reports "u1", while the same id or an empty one reports null.
     */
    private void reportMemberLogin(String userId) {
        String lastUser = null;
        if (!StringUtils.isEmpty(mLastUserName)) {
            if (!StringUtils.isEqual(mLastUserName, userId, false)) {
                lastUser = mLastUserName;
            }
        }
        EventReporter.report(EventReporter.EventType.Type_Member_Login, lastUser);
    }

    @Override
    protected String getPageTitle() {
        return getContext().getString(R.string.UserLoginPage_main_title);
    }

    @Override
    protected String getPageName() {
        return "登录";
    }

    @Override
    protected void onDestroy() {

        // Stops the three operations that were started with this page as owner.
        EvSDKUserLogin.getInstance().stop(this);
        EvSDKUserSNSLoginKmi.getInstance().stop(this);
        EvSDKUserDetailInfoGetter.getInstance().stop(this);
        // The heartbeat goes out only when a login completed on this page or through the
        // pending-login case.
        if (mLoginSuccess) {
            Logger.debug(LOG_TAG, "here sendHeartBeatPacket");
            HeartbeatManager.sendHeartBeatPacket();
        }
        // The result listener runs from a posted Runnable, so it fires after onDestroy and the
        // base class have returned. It reads the flags as they stand at that moment.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mParam != null && mParam.resultListener != null) {
                    OnLoginResultListener.LoginResult result = new OnLoginResultListener.LoginResult();
                    result.loginSuccess = mLoginSuccess;
                    result.autoLogin = mIsAutoLogin;
                    result.data = mParam.resultData;
                    mParam.resultListener.onLoginResult(result);
                }
            }
        });
        if (mHandler != null) {
            // Drops any pending MSG_LOGIN_START so that an SNS login cannot start after
            // destruction. The field is then nulled.
            mHandler.removeMessages(MSG_LOGIN_START);
        }
        mHandler = null;

        super.onDestroy();
    }

    @Override
    protected void onResume(PageResumeParam resumeParams) {
        super.onResume(resumeParams);


        // Covers a login finished elsewhere that left the pending flag set. It clears the flag,
        // counts the login as an automatic success, and closes the flow without making any
        // request.
        if (EvAppState.getInstance().getProfile().isLoggedIn()
                && UserProfile.hasPendingLogin(mContext)) {
            UserProfile.setPendingLogin(mContext, false);
            mIsAutoLogin = true;
            mLoginSuccess = true;

            EmoticonManager.getInstance().emptyBufferData();
            rememberUserName(mLastUserName, EvAppState.getInstance().getProfile().getUserId());
            reportMemberLogin(EvAppState.getInstance().getProfile().getUserId());
            finishLoginFlow();
            return;
        }

        Logger.debug(LOG_TAG, "called onResume,addDataEventListener");
        // A normal resume resets this, so only the pending-login branch reports autoLogin.
        mIsAutoLogin = false;

    }
    // params

    public interface OnLoginResultListener {
        /**
         * Only the two flags travel through a Parcel, one byte each. A copy made by
         * createFromParcel has a null data field.
         */
        public static class LoginResult implements Parcelable {

            public boolean loginSuccess;
            public boolean autoLogin;
            public Object data;

            public LoginResult() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            private LoginResult(Parcel in) {
                loginSuccess = in.readByte() != 0;
                autoLogin = in.readByte() != 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeByte(loginSuccess ? (byte) 1 : (byte) 0);
                dest.writeByte(autoLogin ? (byte) 1 : (byte) 0);
            }

            public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>() {
                @Override
                public LoginResult createFromParcel(Parcel in) {
                    return new LoginResult(in);
                }

                @Override
                public LoginResult[] newArray(int size) {
                    return new LoginResult[size];
                }
            };
        }

        void onLoginResult(LoginResult loginResult);
    }

    /**
     * The caller's login options. pagesToClose is a HashSet, so a page added twice is finished
     * once. resultData is returned unchanged as the result's data.
     */
    public static class LoginPageParam extends BasePageParams {

        public OnLoginResultListener resultListener = null;
        public Object resultData = null;
        public String pageTag = null;
        public final Set<BasePage> pagesToClose = new HashSet<BasePage>();

        public LoginPageParam(int _enterType) {
            super(_enterType);
        }
    }

}
