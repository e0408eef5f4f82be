/*
 * Wraps account operations for the signed-in user: registering through a raw network packet,
 * binding a phone number, binding a social account, and refreshing that user's social account
 * info. Each operation starts asynchronously and finishes in one of three listeners, which reload
 * the social info on success and report the outcome through the shared resultCallback. The class
 * is used as a lazily created singleton, and release() cancels pending request ids and discards
 * it. A caller should call setResultCallback before starting an operation, or the outcome is not
 * reported.
 */
package com.cynonex.duochang.phone.utils;

import com.cynonex.Common.share.EvCommonShare;
import com.cynonex.Common.share.SnsAccount;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSType;
import com.cynonex.EvSDK.operation.User.EvSDKUserDetailInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserPhoneBind;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSBindKmi;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSInfoGetter;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;

public class AcountManager {

    public static final String CODE_ZERO = "0";
    public static final String CODE_FOUR = "4";
    public static final String CODE_EIGHT = "8";
    public static final String CODE_FIVE = "5";

    public static final String SEPARATOR = "|";

    /** 日志tag */
    private static final String LOG_TAG = "AcountManager";
    /** 类单例对象*/
    private static AcountManager instance = null;
    /** 当前注册接口的请求码 */
    private static long registerRequestId = -1;
    /** 当前登录接口的请求码 */
    private static long loginRequestId = -1;

    private AcountManager(){}

    /**
     * Cancels pending requests through the net proxy by their stored ids and clears the singleton,
     * so the next getInstance call builds a new object with empty callback fields.
     */
    public static void release() {
        EvNetProxy.getInstance().cancel(loginRequestId);
        EvNetProxy.getInstance().cancel(registerRequestId);
        instance = null;
    }

    /**
     * Creates the instance on first use and returns the same object until release() clears it.
     */
    public static AcountManager getInstance() {
        if (instance == null) {
            instance = new AcountManager();
        }
        return instance;
    }

    /**
     * 数据请求回调
     */
    public interface PacketCallback {
        void onPacketResult(boolean success, EvNetPacket packet);
    }

    /**
     * 网络请求回调
     */
    public interface ResultCallback {
        void onResult(boolean success, String errorMessage);
    }

    /**
     * Handles the reply to registerAccount. A null packet counts as failure with a null message.
     * Otherwise errorCode 0 means success, and errorMsg is passed on either way.
     */
    private IOnNetRecvListener registerListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            // The reply has arrived, so the stored id is reset and release() will not try to
            // cancel a request that has already finished.
            registerRequestId = -1;
            if (packet == null) {
                Logger.E(LOG_TAG, "auto register user failure");
                if (registerCallback != null) {
                    registerCallback.onPacketResult(false, null);
                }
                if (resultCallback != null) {
                    resultCallback.onResult(false, null);
                }
            } else {
                if (packet.errorCode == 0) {

                    // 注册成功.
                    EvSDKUserDetailInfoGetter.getInstance().clearIdCache(EvAppState.getInstance().getProfile().getUserId());
                    loadSnsInfo();

                } // if (packet.errorCode == 0)

                if (resultCallback != null) {
                    resultCallback.onResult(packet.errorCode == 0, packet.errorMsg);
                }
            }
        }
    };

    /**
     * Reports the result of bindPhone. On success it first starts a social info reload, then
     * reports true. On any other result type it reports false. Both cases pass along the result's
     * logicErrorMessage.
     */
    private OperationListener phoneBindListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent operationEvent) {
            EvSDKUserPhoneBind.EvSDKUserPhoneBindResult result = (EvSDKUserPhoneBind.EvSDKUserPhoneBindResult) operationEvent.result;

            if (result.resultType == OperationResult.ResultType.Success) {
                loadSnsInfo();
                if (resultCallback != null) {
                    resultCallback.onResult(true, result.logicErrorMessage);
                }
            } else {
                if (registerCallback != null) {
                    registerCallback.onPacketResult(false, null);
                }
                if (resultCallback != null) {
                    resultCallback.onResult(false, result.logicErrorMessage);
                }
            }
        }
    };

    /**
     * Plain holder for the user's input. A null userId means "use the current profile's user id"
     * in bindPhone and registerAccount.
     */
    public static class RegisterParams {
        public String userId;
        public String loginPassword;
        public String phoneValidateCode;
        public String phoneNumber;

        public RegisterParams() {

        }

        public RegisterParams(String userId, String loginPassword, String phoneValidateCode, String phoneNumber) {
            this.userId = userId;
            this.loginPassword = loginPassword;
            this.phoneValidateCode = phoneValidateCode;
            this.phoneNumber = phoneNumber;
        }

    }

    /**
     * Maps only four share types to social account types. Any other value, including null, gives
     * null, and bindSns puts that null into the bind request as is.
     */
    private EvSDKUserSNSType toSnsType(EvCommonShare.ShareType type) {
        if (type == EvCommonShare.ShareType.WEIBO_TYPE_SINA) {
            return EvSDKUserSNSType.SinaWeibo;
        } else if (type == EvCommonShare.ShareType.WEIBO_TYPE_QQ) {
            return EvSDKUserSNSType.QQ;
        } else if (type == EvCommonShare.ShareType.WEIBO_TYPE_QZONE) {
            return EvSDKUserSNSType.QZONE;
        } else if (type == EvCommonShare.ShareType.WEIBO_TYPE_WX_FRIEND) {
            return EvSDKUserSNSType.WeChat;
        }

        return null;
    }
    /**
     * Reports the result of bindSns in the same way phoneBindListener reports bindPhone: reload
     * the social info and report true on success, otherwise report false with the logic error
     * message.
     */
    private OperationListener snsBindListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent operationEvent) {
            EvSDKUserSNSBindKmi.EvSDKUserSNSBindKmiResult result = (EvSDKUserSNSBindKmi.EvSDKUserSNSBindKmiResult) operationEvent.result;

            if (result.resultType == OperationResult.ResultType.Success) {
                loadSnsInfo();
                if (resultCallback != null) {
                    resultCallback.onResult(true, result.logicErrorMessage);
                }
            } else {
                if (registerCallback != null) {
                    registerCallback.onPacketResult(false, null);
                }
                if (resultCallback != null) {
                    resultCallback.onResult(false, result.logicErrorMessage);
                }
            }
        }
    };

    /**
     * Binds the given SNS account to the current profile user. The access token is read from
     * EvCommonShare for the same type.
     */
    public void bindSns(SnsAccount.SnsUserInfo userInfo, EvCommonShare.ShareType snsType) {

        // Builds the request from the given account's nickname and uid, the mapped type, and the
        // stored access token for that share type. The observer is owned by this manager and sends
        // completion to snsBindListener.
        EvSDKUserSNSBindKmi.EvSDKUserSNSBindKmiParam userSNSBindKmiParam = new EvSDKUserSNSBindKmi.EvSDKUserSNSBindKmiParam();
        userSNSBindKmiParam.snsAccessInfo.snsNickName = userInfo.nickName;
        userSNSBindKmiParam.snsAccessInfo.snsUserId = userInfo.uid;
        userSNSBindKmiParam.snsAccessInfo.snsType = toSnsType(snsType);
        userSNSBindKmiParam.snsAccessInfo.snsAccessToken = EvCommonShare.getAccessToken(snsType);
        userSNSBindKmiParam.userId = EvAppState.getInstance().getProfile().getUserId();

        OperationObserver ob = new OperationObserver();
        ob.setOwner(this);
        ob.onFinishListener = snsBindListener;
        EvSDKUserSNSBindKmi.getInstance().start(userSNSBindKmiParam, ob);
    }

    /**
     * With null params it reports failure at once and sends no request. Otherwise the phone bind
     * completes in phoneBindListener.
     */
    public void bindPhone(RegisterParams params){
        if (params == null) {
            if (resultCallback != null) {
                resultCallback.onResult(false, null);
            }
            return;
        }


        EvSDKUserPhoneBind.EvSDKUserPhoneBindParam loginParam = new EvSDKUserPhoneBind.EvSDKUserPhoneBindParam();
        // Falls back to the current profile's user id when the params carry none.
        loginParam.userId = (params.userId == null ? EvAppState.getInstance().getProfile().getUserId() : params.userId);
        loginParam.userPhoneNumber = params.phoneNumber;
        loginParam.phoneValidateCode = params.phoneValidateCode;

        OperationObserver ob = new OperationObserver();
        ob.setOwner(this);
        ob.onFinishListener = phoneBindListener;
        EvSDKUserPhoneBind.getInstance().start(loginParam, ob);
    }


    /**
     * Starts the social info fetch for the profile user with no observer, so its result is never
     * reported through this class's callbacks.
     */
    public void loadSnsInfo() {
        EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam snsGetterParam = new EvSDKUserSNSInfoGetter.EvSDKUserSNSInfoGetterParam();
        snsGetterParam.userId = EvAppState.getInstance().getProfile().getUserId();
        EvSDKUserSNSInfoGetter.getInstance().start(snsGetterParam);
    }
    /**
     * Sends a registration packet whose reply arrives in registerListener. With null params it
     * reports failure at once and sends nothing.
     */
    public void registerAccount(RegisterParams params) {
        if (params == null) {
            if (resultCallback != null) {
                resultCallback.onResult(false, null);
            }
            return;
        }

        EvNetPacket loginPacket = new EvNetPacket();
        // The request message id and the expected reply id are set as a pair on the packet.
        loginPacket.msgId = "P024";
        loginPacket.retMsgId = "P025";

        loginPacket.sendBodyAttrs.put("customerid", (params.userId == null ? EvAppState.getInstance().getProfile().getUserId() : params.userId)); // 用户id
        loginPacket.sendBodyAttrs.put("loginpsw", params.loginPassword);  // 登录密码
        loginPacket.sendBodyAttrs.put("phonevalidcode", params.phoneValidateCode); // 验证码
        loginPacket.sendBodyAttrs.put("phoneno", params.phoneNumber); // 手机号

        loginPacket.listener = registerListener;
        // Keeps the id returned by send so release() can cancel the request while it is still
        // pending.
        registerRequestId = EvNetProxy.getInstance().send(loginPacket);
    }


    private PacketCallback registerCallback = null;
    /**
     * Single slot that every operation reports through. Setting it replaces any earlier callback,
     * and while it is null the outcomes are dropped.
     */
    private ResultCallback resultCallback = null;

    public void setResultCallback(ResultCallback callback) {
        this.resultCallback = callback;
    }

}
