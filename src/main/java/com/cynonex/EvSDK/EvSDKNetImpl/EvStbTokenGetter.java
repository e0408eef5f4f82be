/*
 * Requests a bind token from the server and installs it for encryption. getTokenFromServer sends a
 * packet carrying the app id, key, package name and company code through EvNetProxy, using a
 * shared receive listener. That listener accepts only the response whose extraData equals the
 * latest requestTag. It parses the token into an EvBindToken, passes it to EvNetEncryptUtil and
 * reports to the caller's listener. setAppInfo has to run before sending, because it supplies the
 * id, key and package name.
 */
package com.cynonex.EvSDK.EvSDKNetImpl;

import com.cynonex.EvSDK.EvSDKNetImpl.Encrypt.EvBindToken;
import com.cynonex.EvSDK.EvSDKNetImpl.Encrypt.EvNetEncryptUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;

/**
 * 用于从server获取一个token
 */
public class EvStbTokenGetter
{
    private static EvStbTokenGetter instance = null;

    private String appId = null;

    private String appKey = null;

    /**
     * Taken from ContextHolder in setAppInfo; stays null if no context was held at that moment.
     */
    private String packageName = null;

    IOnGetTokenListener tokenListener = null;

    /**
     * Replaced by a timestamped tag on each send, so a response to an earlier request no longer
     * matches and is ignored.
     */
    String requestTag = "GetToken";

    public interface IOnGetTokenListener
    {
        public void onGetToken(boolean isResultSuccess, int errorCode, String errorMsg);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet)
        {
            // Only the response to the latest request passes. errorCode 0 with a token that parses
            // counts as success. A nonzero code or an unparseable token reports failure, with the
            // response's code and message.
            if (null != packet.extraData) {
                if (packet.extraData.equals(requestTag)) {
                    boolean isSucc = true;

                    if (packet.errorCode == 0) {
                        String resultToken = packet.recvBodyAttrs.get("token");
                        if (!StringUtils.isEmpty(resultToken)) {

                            EvBindToken bindToken = EvBindToken.parseBindToken(resultToken);

                            if (null != bindToken) {
                                EvNetEncryptUtil.setBindToken(bindToken);
                            }
                            else {
                                isSucc = false;
                            }

                        }
                    }
                    else {
                        isSucc = false;
                    }

                    if(null!=tokenListener){
                        tokenListener.onGetToken(isSucc,packet.errorCode,packet.errorMsg);
                    }

                }
            }
        }
    };

    private EvStbTokenGetter() {

    }

    public boolean getTokenFromServer(String companyCode, IOnGetTokenListener _listener)
    {
        tokenListener=_listener;

        // Returns false for an empty company code or a null listener. True only means the request
        // was handed to EvNetProxy; the outcome arrives later through the listener.
        if (StringUtils.isEmpty(companyCode) || null == _listener) {
            Logger.warn("companycode、bindCode or listener should not be empty");
            return false;
        }

        EvNetPacket stbPacket = new EvNetPacket();

        stbPacket.msgId = "D026";

        stbPacket.retMsgId = "D027";

        requestTag = "GetToken" + System.currentTimeMillis();

        stbPacket.extraData = requestTag;

        stbPacket.sendBodyAttrs.put("appid", appId);
        stbPacket.sendBodyAttrs.put("appkey", appKey);
        stbPacket.sendBodyAttrs.put("packageid", packageName);
        stbPacket.sendBodyAttrs.put("companycode", companyCode);

        stbPacket.listener = recvListener;

        EvNetProxy.getInstance().send(stbPacket);


        return true;
    }

    private String generateRequestTag()
    {
        requestTag = "GetToken" + System.currentTimeMillis();
        return requestTag;
    }


    /**
     * Sends the same request as getTokenFromServer without its checks, relying on whatever
     * tokenListener is already set.
     */
    private void sendTokenRequest(String companyCode)
    {
        EvNetPacket stbPacket = new EvNetPacket();

        stbPacket.msgId = "D026";

        stbPacket.retMsgId = "D027";

        requestTag = "GetToken" + System.currentTimeMillis();

        stbPacket.extraData = requestTag;

        stbPacket.sendBodyAttrs.put("appid", appId);
        stbPacket.sendBodyAttrs.put("appkey", appKey);
        stbPacket.sendBodyAttrs.put("packageid", packageName);
        stbPacket.sendBodyAttrs.put("companycode", companyCode);

        stbPacket.listener = recvListener;

        EvNetProxy.getInstance().send(stbPacket);


    }

    public void setAppInfo(String appId, String appKey)
    {
        this.appId = appId;
        this.appKey = appKey;

        if(null!= ContextHolder.getContext()){
            packageName=ContextHolder.getContext().getApplicationContext().getPackageName();
        }

    }


    /**
     * Created on the first call and shared by every later call.
     */
    public static EvStbTokenGetter getInstance()
    {
        if (null == instance) {
            instance = new EvStbTokenGetter();
        }

        return instance;
    }

}
