/*
 * Reads datagrams from a UDP socket and turns each into a UDPPacket through the parser's header
 * reader. MSTB packets from an address other than the configured one are dropped. In single mode,
 * a status or broadcast reply sets the host when none is known. A reply that a waiting synchronous
 * send expects is parsed and may wake that sender. Each packet is then queued for UDPDataThread,
 * or reported to the listener as event 5 if it was pre-parsed or already parsed.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.MSTBState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.TSState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageQueue;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.IProtocol;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBProtocolDef;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBRequestPackage;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.UDPPacket;
import com.cynonex.EvUtils.Logger;

public class UDPRecvThread extends Thread
{

	private UDPSocket mSocket = null;
	private PackageQueue<UDPPacket> mRecvQueue = null;
	private PackageQueue<Integer> mConditionQueue = null;
	private UDPSync mUdpSync = null;
	private UDPDataParser mDataParser = null;
	private INetEventListener mEventListener = null;

	private volatile boolean bStop = false;

	public UDPRecvThread(PackageQueue<UDPPacket> queue, UDPSync sync, UDPDataParser parser, INetEventListener listener)
	{
		super();
		mRecvQueue = queue;
		mUdpSync = sync;
		mDataParser = parser;
		mEventListener = listener;
	}

	public void run()
	{
		Logger.c0("Recv run ");
		while (!bStop)
		{

			byte[] recev = new byte[UDPPacket.MAX_PACKET_SIZE];
			// Sixteen chars fit a dotted IPv4 address of up to 15 characters; the padding is
			// trimmed below.
			char[] sender = new char[16];

			int iLen = mSocket.recvMsg(recev, sender);

			Logger.d0("#recv", "len=" + iLen + " addr=" + String.valueOf(sender).trim());

			UDPPacket udpPacket = new UDPPacket();
			mDataParser.mParseHeader.parseHeader(recev, iLen, udpPacket);
			udpPacket.ip = String.valueOf(sender).trim();

			if(udpPacket.protocolType == IProtocol.PROTOCOL_TYPE_MSTB)
			{
				String strNetIP = EvNetUtil.getStateString(2);
				// A null or broadcast address turns the source filter off.
				if (strNetIP != null && !strNetIP.equals("255.255.255.255"))
				{
					// 来源IP与该IP不一致时忽略此包
					if (!strNetIP.equals(udpPacket.ip))
					{
						Logger.d0("chg", "ignore this packet;" + "ip地址： " + udpPacket.ip);
						continue;
					}
				}

				if (MSTBState.getInstance().isSingleVersion())
				{
					if (TSState.getInstance().getCurrentServer() == null)
					{
						// Only a status-sync reply or a host broadcast can register the sender as
						// host, and only while no server is known.
						if (udpPacket.returnMsgID==MSTBProtocolDef.M2S_STATUSSYNC_FB || udpPacket.returnMsgID==MSTBProtocolDef.M2S_HOST_BROADCAST_R)
						{
							TSState.getInstance().addServer(udpPacket.ip); //设置MSTB host ip
							MSTBRequestPackage.setMasterIP(udpPacket.ip);
							Logger.E("chg", "单机版:设置主机IP成功,ip:" + udpPacket.ip);
						}
					}
				}
			}

			udpPacket.parser = mDataParser;

			Logger.c0("#recv--" + "msgID:" + udpPacket.returnMsgID);

			// 同步
			synchronized (mUdpSync)
			{
				// checkID decides whether a waiting synchronous send expects this reply; the
				// notify below needs mUdpSync's monitor, which this block holds.
				if (mUdpSync.checkID(udpPacket.returnMsgID, udpPacket.protocolType)) // 此包被同步线程等待
				{
					// Parsed before the waiting send wakes: what the reply reports (the box's queue) is in the
					// provider when the send's caller reads it.
					udpPacket.bParsed = mDataParser.Parse(udpPacket.sessionID, udpPacket.returnMsgID, udpPacket.data,
							udpPacket.len, new Object[]{mEventListener});
					INetEventListener listener = mUdpSync.mListener;

					boolean bConsumed = true;

					if (listener != null)
					{
						Object[] extra = new Object[1];
						extra[0] = udpPacket.data;

						// Event 5 carries the raw data; a false return leaves the sender waiting.
						bConsumed = listener.onEvent(5, extra);
					}

					// With no listener, bConsumed stays true, so the sender is woken.
					if (bConsumed)
					{
						// 唤醒等待的同步线程
						mUdpSync.notify();
					}

					Logger.d0("#notify", String.valueOf(mUdpSync.getID()));
				}
			}

			boolean bConsumed = false;

			if (mDataParser != null)
			{
				bConsumed = mDataParser.PreParse(udpPacket.sessionID, udpPacket.returnMsgID, udpPacket.data, udpPacket.len, null);
			}

			// 未被预解析处理的包放入接收队列，否则直接通知监听者
			if (!bConsumed && !udpPacket.bParsed)
			{
				try
				{
					mRecvQueue.put(udpPacket);
					// Pauses 20 ms after each enqueue before the next read.
					Thread.sleep(20);

				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else if (mEventListener != null)
			{
				Object[] extra = new Object[1];
				extra[0] = udpPacket.data;
				mEventListener.onEvent(5, extra);
			}
		}

		// Either this block or stopService closes the socket, and both null the field after
		// closing.
		if (mSocket != null)
		{
			mSocket.close();
			mSocket = null;
		}

		Logger.c0("Close RecvThread!");
	}

	/**
	 * 启动接收
	 */
	public void startService(int nPort)
	{
		try
		{
			mSocket = new UDPSocket(nPort);
		}
		catch (Exception e)
		{
			Logger.s("Recv startService error" + e.toString() + "--port:" + nPort);
			e.printStackTrace();
		}

		// The thread starts only if the socket was created; on failure the error is logged and
		// nothing runs.
		if (mSocket != null)
		{
			this.start();
		}
	}

	/**
	 * 停止接收
	 */
	public void stopService()
	{
		// The volatile flag is read at the top of each pass through the receive loop.
		bStop = true;

		if (mSocket != null)
		{
			mSocket.close();
			mSocket = null;
		}
	}
}
