/*
 * Consumes the packets that the receive thread queued and hands each one to the parser stored on
 * the packet, passing the event listener as the single extra argument. The loop runs until
 * stopService sets the volatile flag.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

import android.content.ContentResolver;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageQueue;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.UDPPacket;
import com.cynonex.EvUtils.Logger;

import java.util.concurrent.TimeUnit;

/***
 * UDP 后续数据解析线程 负责分发接收到的数据按MSTB硬件协议进行初步封装和业务处理
 */
public class UDPDataThread extends Thread
{
	private INetEventListener mEventListener = null;
	private PackageQueue<UDPPacket> mDataQueue = null;
	private ContentResolver mConentResolver = null;
	private volatile boolean bStop = false; 
	
	public UDPDataThread(PackageQueue<UDPPacket> queue, ContentResolver conentResolver, INetEventListener listener)
	{
		super();
		mDataQueue = queue;
		mConentResolver = conentResolver;
		mEventListener = listener;
	}
	
	public void run()
	{
		while(!bStop)
		{
			try
			{
				// The one-second poll timeout lets the loop recheck bStop at least once a second
				// while the queue is empty.
				UDPPacket udpPacket = mDataQueue.poll(1, TimeUnit.SECONDS);
				
				if(udpPacket == null)
				{
					continue;
				}
				
				UDPDataParser parser = udpPacket.parser;
				
				if(parser != null)
				{
					Object[] extra = new Object[1];
					extra[0] = mEventListener;
					
					// The parse result is ignored, and packets without a parser are dropped.
					parser.Parse(udpPacket.sessionID, udpPacket.returnMsgID, udpPacket.data, udpPacket.len, extra);
				}
			}
			catch(InterruptedException e)
			{
				// An interrupt is only logged; the loop ends only through stopService.
				e.printStackTrace();
			}
		}
		Logger.c0("Close DataThread!");
	}
	
	public void stopService()
	{
		bStop = true;
	}
}
