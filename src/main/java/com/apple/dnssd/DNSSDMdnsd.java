/*
 * Declares two static native methods whose bodies live in native code, not in Java.
 */
package com.apple.dnssd;

public class DNSSDMdnsd
{
	public static native void setNeedRefreshInterface(int interFaceIndex);

	protected static native void StartMdnsd();
}
