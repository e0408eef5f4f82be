package com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

/**
 * The app's standing with the cloud: the app id, key and package it checks in with, and the auth code, validate
 * code and server address that the check gives back.
 */
public class DcConfig
{
    private String appId = null;
    private String appKey = null;
    private String packageName = null;
    private String authCode = null;
    private String validateCode = null;
    private String serverIp = null;

    public void setAppIdKey(String appId, String appKey, String packageName)
    {
        this.appId = appId;
        this.appKey = appKey;
        this.packageName = packageName;
    }

    /**
     * Sends the app check, D000 (appid, appkey, packageid) answered by D001, to the cloud address; the reply
     * comes to listener with extraData = tag. Returns the network task id, or -1.
     */
    public long requestValidateCode(String tag, IOnNetRecvListener listener)
    {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D000";
        packet.retMsgId = "D001";
        packet.isDCVerifyMsg = true;
        packet.sendBodyAttrs.put("appid", appId);
        packet.sendBodyAttrs.put("appkey", appKey);
        packet.sendBodyAttrs.put("packageid", packageName);
        packet.extraData = tag;
        packet.listener = listener;
        return EvNetProxy.getInstance().send(packet);
    }

    /** The server address the check gave, else the configured cloud address. */
    public String getAddr()
    {
        return StringUtils.isEmpty(serverIp) ? EvNetworkConst.getHttpAccessUrl() : serverIp;
    }

    public String getAuthCode()
    {
        return authCode;
    }

    public void setAuthCode(String authCode)
    {
        this.authCode = authCode;
    }

    public String getValidateCode()
    {
        return validateCode;
    }

    public void setValidateCode(String validateCode)
    {
        this.validateCode = validateCode;
    }

    public void setServerIp(String serverIp)
    {
        this.serverIp = serverIp;
    }
}
