package com.cynonex.EvSDK.EvSDKNetImpl;

import com.cynonex.EvSDK.EvSDKCoreNet.CoreRegistry;

/**
 * The destination types the network core can reach: those with a handler in CoreRegistry (EvSDKNetImplInit
 * registers "DC" and "STB").
 */
public class EvSDKNetDst
{
    public static boolean isSupported(String dstType)
    {
        return CoreRegistry.getInstance().get(dstType) != null;
    }
}
