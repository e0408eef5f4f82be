package com.cynonex.EvSDK.EvSDKNetImpl.startup;

import com.cynonex.EvSDK.EvSDKCoreNet.NetTaskManager;

/**
 * Starts the network core's threads when the SDK starts.
 */
public class NetStartupHelper
{
    public static void start()
    {
        NetTaskManager.getInstance().start();
    }
}
