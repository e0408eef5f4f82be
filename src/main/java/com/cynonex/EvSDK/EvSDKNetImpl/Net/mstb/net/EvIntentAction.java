/*
 * Gathers intent action strings, all sharing one prefix, as constants. A sender and a receiver
 * that reference the same field get identical text, because broadcast matching compares the action
 * string exactly.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net;

public class EvIntentAction {
    
    
    public static final String ACTION_UPDATE_STATUS = "com.cynonex.MobileKTV.UpdateStatus";
    
    public static final String ACTION_UDPSERVICE = "com.cynonex.MobileKTV.UDPService";
    
    public static final String ACTION_UDPSERVICE_START = "com.cynonex.MobileKTV.UDPService_Start";
    
    public static final String ACTION_STBAUTH_FAIL = "com.cynonex.MobileKTV.StbAuthFail";
    
    public static final String ACTION_EXIT = "com.cynonex.MobileKTV.Exit";
    
    public static final String ACTION_UDPDATA_URI = "com.cynonex.MobileKTV.UDPDataUri";
    
    public static final String ACTION_UPDATE_UI = "com.cynonex.MobileKTV.UPDATE_UI";

}
