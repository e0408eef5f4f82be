/*
 * Searches for users by keyword, one range at a time. onStart sends the keyword with a start index
 * and a count as a P524 packet and expects P525 in reply. The listener walks the reply's records
 * in order and collects each record's userid into the result list. The private constructor
 * switches on the base operation's result caching with a limit of five entries and an expiry value
 * of 600.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据名称查找用户
 *
 */
public class EvSDKUserSearchByName extends EvSDKOperation {

    /**
     * Both range fields are sent as decimal strings; for example, a rangeIndex of 20 goes out as
     * "20" and a rangeCount of 10 as "10".
     */
    public static class EvSDKUserSearchByNameParam extends EvSDKOperationParam {
        //开始索引
        public int rangeIndex;

        //个数
        public int rangeCount;

        //搜索关键字
        public String searchKeyword;
    }

    public static class EvSDKUserSearchByNameResult extends EvSDKOperationResult {
        //用户ID列表
        public final List<String> userIdList = new ArrayList<>();
    }


    //####################方法定义#######################
    private static final String TAG = EvSDKUserSearchByName.class.getSimpleName();

    /**
     * The constructor is private, so getInstance is the only way to obtain this shared instance.
     */
    private static EvSDKUserSearchByName mInstance = null;

    /**
     * 单例
     * @return 返回实例对象
     */
    public static EvSDKUserSearchByName getInstance() {
        if(mInstance == null) {
            mInstance = new EvSDKUserSearchByName();
        }

        return mInstance;
    }

    private EvSDKUserSearchByName() {
        // These inherited fields configure caching in the base operation: automatic caching on, at
        // most 5 entries, and an expiry of 600L in whatever unit the base class uses.
        autoAddToCache = true;
        maxCacheSize = 5;
        cacheExpireTime = 600L;
    }

    /***************************重写父类方法************************/
    @Override
    protected void onStart(EvSDKRequest.OperationEvent operationEvent) {

        super.onStart(operationEvent);

        EvSDKUserSearchByNameParam param = (EvSDKUserSearchByNameParam)operationEvent.param;

        // Only the start index is logged; the keyword and count are left out.
        Logger.info(TAG, "param:" + param.rangeIndex);

        EvNetPacket evNetPacket = new EvNetPacket();
        evNetPacket.msgId = "P524";
        evNetPacket.retMsgId = "P525";
        evNetPacket.sendBodyAttrs.put("rangeindex", String.valueOf(param.rangeIndex));
        evNetPacket.sendBodyAttrs.put("rangecount", String.valueOf(param.rangeCount));
        evNetPacket.sendBodyAttrs.put("searchkeyword", param.searchKeyword);

        evNetPacket.userInfo = operationEvent;
        evNetPacket.listener = mOnRecvListener;

        EvNetProxy.getInstance().send(evNetPacket);
    }

    /***************************私有方法************************/
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket evNetPacket) {

            EvSDKRequest.OperationEvent operationEvent = (EvSDKRequest.OperationEvent)evNetPacket.userInfo;
            final EvSDKUserSearchByNameResult ret = (EvSDKUserSearchByNameResult)createResult();
            // The inner error code is copied on both paths, as in the other user operations.
            ret.logicErrorCode = evNetPacket.mInnerErrorCode;

            if(evNetPacket.errorCode != 0) {

                ret.resultType = EvSDKRequest.OperationResult.ResultType.Failed;
                ret.logicErrorMessage = evNetPacket.errorMsg;
            } else {

                ret.resultType = EvSDKRequest.OperationResult.ResultType.Success;

                //解析数据
                for(JsonParams jp : evNetPacket.recvRecords) {

                    // Each record adds exactly one id, so the list length equals the record count;
                    // a reply with no records gives a successful result with an empty list.
                    String id = jp.getString("userid");

                    ret.userIdList.add(id);
                }
            }

            notifyFinish(operationEvent.callback, ret);
        }
    };
}
