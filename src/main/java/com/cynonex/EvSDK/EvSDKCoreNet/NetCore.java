package com.cynonex.EvSDK.EvSDKCoreNet;

/**
 * The two roles of the network core: the handler of a destination (registered in CoreRegistry), which sends a
 * request and fills it with the reply on a network thread, and the listener that gets the request back.
 */
public class NetCore
{
    public interface NetRecvListener
    {
        void onRecv(NetRequest request);
    }

    public interface NetHandler
    {
        void handle(NetRequest request);
    }
}
