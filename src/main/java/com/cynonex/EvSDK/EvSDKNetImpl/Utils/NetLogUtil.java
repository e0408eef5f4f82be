/*
 * Reports whether HTTP or TCP protocol logging is on; each check needs both its fixed constant and
 * the shared customEnable flag, which only the private enableLogout changes.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Utils;

public class NetLogUtil {
	private static final boolean HTTP_PROTOCOL_LOG_ENABLE = true;
	private static final boolean TCP_PROTOCOL_LOG_ENABLE = true;
	private static boolean customEnable = true;
	
	public static boolean isHttpLogoutEnable(){
		if (customEnable && HTTP_PROTOCOL_LOG_ENABLE) {
			return true;
		}else {
			return false;
		}
	}
	
	public static boolean isTcpLogoutEnable(){
		if (customEnable && TCP_PROTOCOL_LOG_ENABLE) {
			return true;
		}else {
			return false;
		}
	}
	
	private static void enableLogout(boolean enable){
		customEnable = enable;
	}
}
