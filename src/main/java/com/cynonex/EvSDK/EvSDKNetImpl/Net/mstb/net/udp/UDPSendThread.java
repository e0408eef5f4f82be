/*
 * Runs a background sender that takes UDP packets from a bounded queue and sends each one up to
 * its send count. For a packet that needs a reply, it waits on the shared UDPSync monitor until
 * woken or until the packet's timeout ends, then reads the match status. The constructor starts
 * the thread itself, and other threads feed it through sendPacket. stopService sets the stop flag
 * and wakes any waiting send, after which the loop ends and closes the socket. Each result goes
 * back to the packet's listener as event 1 with {status, packet}.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageQueue;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.UDPPacket;
import com.cynonex.EvUtils.Logger;

import java.net.SocketException;
import java.util.concurrent.TimeUnit;

public class UDPSendThread extends Thread {
	private static final int SEND_QUEUE_SIZE =50;
	private PackageQueue<UDPPacket> mSendQueue = null;
	private UDPSync mUdpSync = null;
	private UDPSocket mSocket = null;
	private volatile boolean bStop = false;

    public UDPSendThread(UDPSync udpSync) {
        mUdpSync = udpSync;
        try {
            mSocket = new UDPSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // The queue must exist before start() on the next line, because run polls it at once.
        mSendQueue= new PackageQueue<UDPPacket>(SEND_QUEUE_SIZE, false);
        start();
    }
    
    public void run() {
		Logger.log("Send run ");
		UDPPacket pk;
		boolean syncStatus;
    	while(!bStop ){
    		try {
    			syncStatus = true; //默认同步成功
    			// The one-second poll timeout means bStop is rechecked at least once a second,
    			// even while the queue stays empty.
    			pk = mSendQueue.poll(1, TimeUnit.SECONDS);
    			if(pk == null) {
    				continue;
    			}
    			
				// Each pass is one send attempt. A packet that needs no reply keeps syncStatus
				// true, so it is sent only once. A synced packet whose reply never comes is sent
				// nSendCnt times.
				for(int i = 0; i< pk.nSendCnt; i++){
					Logger.logWithTag("#Send", "" + pk.sessionID + "--" + pk.ip + "|" + pk.port);
					mSocket.sendMsg(pk.ip, pk.port, pk.data, pk.len);
					if (pk.bNeedSync) {
						// The listener and expected ID are set while holding the same monitor the
						// reply side must take to notify. wait releases that monitor, so the reply
						// cannot be matched before the expectation is armed.
						synchronized (mUdpSync) {
							Logger.log("#wait:" + pk.returnMsgID + ",  to " + pk.ip);
							mUdpSync.mListener = pk.netEvent;

							mUdpSync.setID(pk.returnMsgID, pk.protocolType);

							// The timeout is in milliseconds; a syncTimeout of 0 waits until
							// notified. Waking by stopService also ends here, with whatever status
							// setID left (false).
							mUdpSync.wait(pk.syncTimeout); //超时控制
							syncStatus = mUdpSync.getStatus();
						}
                    }
					Logger.log("#SendResult---" + syncStatus + ",ReqMsgID:" + pk.requestMsgID + ",RetMsgID:" + pk.returnMsgID + ",  to " + pk.ip);
					// The loop stops retrying after a matched reply or a stop request, so stopping
					// never triggers further sends.
					if(syncStatus || bStop) {
						break;
					}
				}

                if (pk.netEvent != null) {
                    pk.netEvent.onEvent(1, new Object[]{syncStatus, pk});  //传入参数{发送结果，UDP数据包}
                }
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
        
        if (mSocket != null) {
        	mSocket.close();
        	mSocket = null;
		}
    	Logger.log("Close SendThread!");
	}
	
	public void sendPacket(UDPPacket pk) {
    	try {
			mSendQueue.put(pk);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void stopService() {
		synchronized (mUdpSync) {		
			// The flag is set under the monitor before notifyAll, so a send blocked in wait wakes
			// at once instead of sitting out its timeout.
			bStop = true;
			mUdpSync.notifyAll();
		}
		Logger.log("send stopService");
	}
}
