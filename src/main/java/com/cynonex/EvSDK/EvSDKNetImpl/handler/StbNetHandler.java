package com.cynonex.EvSDK.EvSDKNetImpl.handler;

import com.cynonex.EvSDK.EvSDKCoreNet.NetCore;
import com.cynonex.EvSDK.EvSDKCoreNet.NetRequest;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;

/**
 * The room box's destination ("STB", ids starting E or MG). The link to the box is not here yet: every request
 * is answered with the network error (-50).
 */
public class StbNetHandler implements NetCore.NetHandler
{
    @Override
    public void handle(NetRequest request)
    {
        request.packetData.recvBody.setAttr("errorcode", String.valueOf(EvNetworkConst.NET_ERROR_CODE));
        request.packetData.recvBody.setAttr("errormessage", EvNetworkConst.getDefaultNetErrorMsg());
    }
}
