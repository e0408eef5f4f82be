/*
 * Holds one shared map from destination type to a handler instance, created by reflection at
 * registration. NetTaskManager looks up a request's handler here on a network thread. Registering
 * a type again replaces its handler.
 */
package com.cynonex.EvSDK.EvSDKCoreNet;

import com.cynonex.EvUtils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handler of each destination type ("DC", "STB"), one instance per registered class.
 */
public class CoreRegistry
{
    private static final CoreRegistry instance = new CoreRegistry();
    private final Map<String, NetCore.NetHandler> handlers = new ConcurrentHashMap<String, NetCore.NetHandler>();

    public static CoreRegistry getInstance()
    {
        return instance;
    }

    public void register(String dstType, Class<? extends NetCore.NetHandler> handlerClass)
    {
        try
        {
            // newInstance needs a public no-argument constructor. If it throws, the error is only
            // logged, and any handler already stored for that type stays.
            handlers.put(dstType, handlerClass.newInstance());
        }
        catch (Exception e)
        {
            Logger.error("CoreRegistry", "cannot create " + handlerClass + ": " + e);
        }
    }

    public NetCore.NetHandler get(String dstType)
    {
        // The null check matters because ConcurrentHashMap rejects null keys. A null or unknown
        // type yields null, so the request comes back unanswered.
        return dstType == null ? null : handlers.get(dstType);
    }
}
