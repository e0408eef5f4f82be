package com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache;

/**
 * A cached reply: its text and when it was stored (seconds).
 */
public class CacheResponse
{
    public String response = null;
    public long updateTime = 0;
}
