/*
 * Keeps one process-wide, ordered list of server strings with a cursor that picks the current one.
 * Every access locks the list, and clearing also rewinds the cursor.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net;

import java.util.Vector;

public class TSState {
	
	private static TSState _instance = null;
	
	private Vector<String> mServer = new Vector<String>();
	private int mCurrentServerIndex = 0;

	public static TSState getInstance(){
		if (_instance==null){
			_instance = new TSState();
		}
		return _instance;	
	}
	
	public void addServer(String server){
		synchronized (mServer) {
			mServer.add(server);			
		}
	}
	
	public void clearServerList(){
		synchronized (mServer) {
			mServer.clear();
			// Rewinding keeps the cursor inside the list once servers are added again.
			mCurrentServerIndex = 0;
		}
	}
	
	/**
	 * The cursor wraps to 0 past the end: with three servers, index 2 moves to 0, and on an empty
	 * list it stays at 0.
	 */
	public void moveToNextServer(){
		synchronized (mServer) {
			mCurrentServerIndex++;
			if(mCurrentServerIndex>=mServer.size()){
				mCurrentServerIndex = 0;
			}
		}
	}
	
	public String getCurrentServer(){
		synchronized (mServer) {
			if(mServer.size()>0){
				return mServer.get(mCurrentServerIndex);
			}else{
				return null;
			}
		}
	}
}
