/*
 * Holds the reply ID and protocol a waiting send expects, plus whether a reply matched. setID arms
 * it with status false, and checkID sets status true only when both values match. The send side
 * uses it while holding its monitor.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;

public class UDPSync {
	private int mSessionID = 0; 
	private int mProtocol = -1;
	private boolean mSyncStatus = false;
	public INetEventListener mListener = null;


	public void setID(int msgID, int protocol) {
		mSessionID = msgID;
		mProtocol = protocol;
		mSyncStatus = false;
	}
	
	public int getID() {
		return mSessionID;
	}
	public boolean getStatus() {
		return mSyncStatus;
	}
	
	public boolean checkID(int msgID, int protocol) {
		// Each call resets the status first, so a later non-matching reply clears an earlier match
		// before the waiter reads it.
		mSyncStatus = false;
		if(mSessionID == msgID && mProtocol == protocol) {
			mSyncStatus = true;
		} 
		return  mSyncStatus;
	}
}
