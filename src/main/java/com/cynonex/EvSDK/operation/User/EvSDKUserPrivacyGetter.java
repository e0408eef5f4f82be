/*
 * Fetches a user's privacy settings. onStart sends the userId as P534 and expects a P535 reply. On
 * success the listener builds one EvSDKUserPrivacyInfo per record in recvRecords and turns the
 * numeric privacyvalue string into a boolean. The private constructor can only be reached through
 * getInstance, and it sets the inherited cache settings. EvSDKUserPrivacySetter clears this cache
 * after a successful write, so reads after a change do not keep the old list.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserPrivacyInfo;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取用户隐私设置
 */
public class EvSDKUserPrivacyGetter extends EvSDKOperation {

    /**
     * Lazily created by getInstance, which is the only way to reach the private constructor.
     */
    private static EvSDKUserPrivacyGetter mInstance = null;
    private static final String TAG = EvSDKUserPrivacyGetter.class.getSimpleName();

    /**
     * 单例方法
     */
    public static EvSDKUserPrivacyGetter getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserPrivacyGetter();
        }
        return mInstance;
    }

    /**
     * 入参类
     */
    public static class EvSDKUserPrivacyGetterParam extends EvSDKOperationParam {
        public String userId; // 用户ID
    }

    /**
     * 结果类
     */
    public static class EvSDKUserPrivacyGetterResult extends EvSDKOperationResult {

        /**
         * Created empty with each result, so it stays empty on failure and on a success reply that
         * has no records.
         */
        public final List<EvSDKUserPrivacyInfo> userPrivacyList = new ArrayList<EvSDKUserPrivacyInfo>(); //用户隐私设置列表

    }

    /**
     * Shared by all requests; request data arrives through netPacket.userInfo.
     */
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket netPacket) {
            OperationEvent evt = (OperationEvent) netPacket.userInfo;

            EvSDKUserPrivacyGetterResult result = (EvSDKUserPrivacyGetterResult) createResult();

            result.logicErrorCode = netPacket.mInnerErrorCode;
            if (netPacket.errorCode != 0) {
                result.resultType = ResultType.Failed;
                result.logicErrorMessage = netPacket.errorMsg;
            } else {
                result.resultType = ResultType.Success;

                // Records are added in the order the reply lists them.
                for (JsonParams item : netPacket.recvRecords) {

                    EvSDKUserPrivacyInfo userPrivacy = new EvSDKUserPrivacyInfo();

                    userPrivacy.privacyId = item.getString("privacyid");
                    userPrivacy.privacyName = item.getString("privacyname");
                    // Starts at 0 so that a value that cannot be parsed reads as false.
                    int value = 0;
                    try{
                        // A missing or non-numeric string makes Integer.valueOf throw, the catch
                        // swallows it, and value stays 0.
                        value = Integer.valueOf(item.getString("privacyvalue"));
                    }catch (Exception e){
                    }

                    // Only exactly 0 means false: "1", "2" and "-1" all give true, while "0",
                    // "abc" or a missing value give false.
                    if(value == 0){
                        userPrivacy.privacyValue = false;
                    }else{
                        userPrivacy.privacyValue = true;
                    }
                    result.userPrivacyList.add(userPrivacy);

                }

            }

            notifyFinish(evt.callback, result);
        }
    };

    @Override
    protected void onStart(OperationEvent evt) {

        super.onStart(evt);

        EvSDKUserPrivacyGetterParam param = (EvSDKUserPrivacyGetterParam) evt.param;

        Logger.info(TAG, "param:" + param.userId);

        EvNetPacket netPacket = new EvNetPacket();
        netPacket.msgId = "P534";
        netPacket.retMsgId = "P535";

        // The request body carries only the userid and no other filter.
        netPacket.sendBodyAttrs.put("userid", param.userId);


        netPacket.userInfo = evt;
        netPacket.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(netPacket);

    }

    // 构造方法
    private EvSDKUserPrivacyGetter(){
        // Set in the constructor so the cache settings are in place before the first request;
        // maxCacheSize is 1 and cacheExpireTime is 600.
        autoAddToCache = true;
        maxCacheSize = 1;
        cacheExpireTime = 10 * 60;
    }
}
