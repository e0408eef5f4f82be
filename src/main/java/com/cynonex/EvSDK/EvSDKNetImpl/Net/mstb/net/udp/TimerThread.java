/*
 * Runs a repeating timer and keeps the device's authentication state. Once started, the timer's
 * task calls checkMSTBHostState every 8 s after a 6 s delay. That method sends a host-alive
 * request only while the MSTB state is 1, and the reply listener sets the state to 1 or 2.
 * checkStbAuthStatus sends identity and auth requests under their own counters. The send listeners
 * record results and ask for retries, and authError turns the results into an auth state and stops
 * the timer. Mode 1 sends only identity checks; any other mode also sends auth requests.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.MSTBState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.TSState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.HotMoveProtocolDef;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.HotMoveRequestPackage;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBRequestPackage;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.UDPPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;
import com.cynonex.EvUtils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时线程类（先键入认证、认证，然后心跳包）
 */
public class TimerThread
{
	private static final int PERIOD_TIME = 1000 * 8; // 后续周期
    private static final int AUTH_TIME_CNT = 225; // 鉴权(225*8 单位秒：1800秒)
    private static final int MSTB_TIME_CNT = 7; // MSTB 心跳包 （7*8 单位秒：56秒）
    private static final int AUTH_RETRY_CNT = 3; // Auth重试次数
    public static final int DELAY_TIME = 1000 * 6; // 启动时延时

    //以上是全局设置，注意统一
	private int mMstbCheckCnt = MSTB_TIME_CNT;
	private int mAuthCnt = AUTH_TIME_CNT; // 鉴权
	private int mAuthRetryCnt = AUTH_RETRY_CNT;     // auth重试计数
	private int mGetServerListRetryCnt = AUTH_RETRY_CNT;
	
	boolean mAuthRetryStatus = false; // Auth重试状态
	boolean mStbIdentySendRet = false;
	boolean mStbAuthSendRet = false;
	
	private Object mSyncObject = new Object();  //同步对象，保证启动周期任务时，不等待
	private boolean mIsStop = false;
	private boolean mIsStart = false;
	
	boolean mCntCheck = false;
	
	//定时任务类
	private Timer mTimer = null;
	private TimerTask mTimerTask = createTimerTask();
	
	private TimerTask createTimerTask()
	{
		return new TimerTask()
		{
			public void run()
			{
				checkMSTBHostState(); // 发送MSTBHost 心跳报文
			}
		};
	}
	
	// MSTBHost 归调函数
	final void checkMSTBHostState()
	{
		// Post-decrement: starting from 7, the counter reaches 0 on the eighth tick, so the
		// request goes out every eighth tick, 64 s at the 8 s period.
		if((mMstbCheckCnt--) <= 0)
		{
			mMstbCheckCnt = MSTB_TIME_CNT;

			int mstbState = MSTBState.getInstance().getMstbState();
			if(mstbState == 1)
			{
				//查询设置状态
				UDPPacket packet = MSTBRequestPackage.getHostAlivePacket();
				
				// The reply listener updates the MSTB state from the send result.
				packet.netEvent = mMstbHostStateListener;
				
				UDPService.getInstance().sendPacket(packet);
			}
		}
	}
	
	
	// 需要发送的消息
	private INetEventListener mStbIdentyPackListener = new INetEventListener()
	{
		@Override
		public boolean onEvent(int eventid, Object[] arg1)
		{
			boolean retval = true;
			
			switch(eventid)
			{
			case 1:
				// Event 1 carries the send result as a Boolean in arg1[0].
				mStbIdentySendRet = (boolean) arg1[0];
				break;
			default:
				break;
			}
			
			// Only in single mode does this listener decide retries; in network mode the auth
			// listener checks both results.
			if(!mCntCheck)
			{
				mAuthRetryStatus = false;
				if(!mStbIdentySendRet)
				{
					// Passing true keeps the current retry count instead of resetting it.
					retryStbAuthRequest(true);
				}
			}
			
			return retval;
		}
	};
	
	private INetEventListener mStbAuthPackListener = new INetEventListener()
	{
		@Override
		public boolean onEvent(int eventid, Object[] arg1)
		{
			boolean retval = true;
			
			switch(eventid)
			{
			case 1:
				mStbAuthSendRet = (boolean) arg1[0];
				
				mAuthRetryStatus = false;
				
				// A retry is requested if either the identity send or the auth send failed.
				if(!mStbAuthSendRet || !mStbIdentySendRet)
				{
					retryStbAuthRequest(true);
				}
				
				break;
			default:
				break;
			}

			return retval;
		}
	};
	
	private INetEventListener mMstbHostStateListener = new INetEventListener()
	{
		@Override
		public boolean onEvent(int eventID, Object[] arg)
		{
			boolean bConsumed = false;
			
			switch(eventID)
			{
			case 1:
					boolean sendRet = (boolean) arg[0];
					int mstbState = 1;
					if(!sendRet)
					{
						mstbState = 2;
					}
					MSTBState.getInstance().setMstbState(mstbState);
				break;
			default:
				break;
			}

			// Returns false so the event is not reported as consumed.
			return bConsumed;
		}
	};
	
	
	// 检查当前鉴权状态，发送鉴权等数据包
	private void checkStbAuthStatus()
	{
		if(NetState.getInstance().getNetworkType() != android.net.ConnectivityManager.TYPE_WIFI)
		{
			Logger.s("Wifi Not Connected");
			return;
		}
			
		if(TSState.getInstance().getCurrentServer() == null)
		{
			Logger.s("Server Not Enabled--Cnt:" + mGetServerListRetryCnt);
			// With 3 retries, the first three calls each ask for the server address. The fourth
			// sets auth state 1 and stops the timer, and later calls only keep counting down.
			if(mGetServerListRetryCnt > 0)
			{
				// 发送启动正式板标识 我要HotMove服务地址
				UDPPacket packet = HotMoveRequestPackage.getServerIPPacket();
				UDPService.getInstance().sendPacket(packet);
			}
			else if(mGetServerListRetryCnt == 0)
			{
				MSTBState.getInstance().setAuthState(1);
				stop();
			}
			
			mGetServerListRetryCnt--;
			return;
		}
		
		boolean bAuthTimeCheck = false;
		
		synchronized(mSyncObject)
		{
			// Post-decrement, so the periodic check fires when the counter is already 0, then
			// restarts from 225.
			if((mAuthCnt--) <= 0)
			{
				mAuthCnt = AUTH_TIME_CNT;
				bAuthTimeCheck = true;
			}
		}
		
		// From a count of 3, the first two retry calls force a resend and leave 2, then 1. The
		// third finds 1 and forces a check, but the decrement reaches 0 and authError returns
		// before anything is sent.
		if(mAuthRetryStatus && mAuthRetryCnt>=0) //重试认证
		{
			if(mAuthRetryCnt  > 0 )
			{
				bAuthTimeCheck = true;
			}
			
			if((--mAuthRetryCnt) == 0)
			{
				authError();
				return;
			}
		}
		
		
		if(bAuthTimeCheck)
		{
			UDPService udpService = UDPService.getInstance();
			if(udpService != null)
			{
				UDPPacket packet = HotMoveRequestPackage.getStbIdentyCheckPacket();
				packet.netEvent = mStbIdentyPackListener;
				udpService.sendPacket(packet);
				
				// mCntCheck is true for every mode except 1.
				if(mCntCheck)	//如果是正式包则发送认证
				{
					packet = HotMoveRequestPackage.getStbAuthPacket(HotMoveProtocolDef.STB_AUTH_R, HotMoveProtocolDef.STB_AUTH_FB);
					packet.netEvent = mStbAuthPackListener;
					udpService.sendPacket(packet);
				}
			}
		}
	}
	
	
	public synchronized void authError()
	{
		// Network mode reports 3 only when both sends succeeded, and single mode reports 2 when
		// the identity send succeeded; every other case reports 1.
		if(mCntCheck)
		{
			if(mStbAuthSendRet && mStbIdentySendRet)
			{
				MSTBState.getInstance().setAuthState(3);
			}
			else
			{
				MSTBState.getInstance().setAuthState(1);
			}
		}
		else
		{
			if(mStbIdentySendRet)
			{
				MSTBState.getInstance().setAuthState(2);
			}
			else
			{
				MSTBState.getInstance().setAuthState(1);
			}
		}
		
		stop();
	}
	
	public void restart(int mode)
	{
		start(mode);
		
		// Setting the counter to 1 means the second auth check after this sends, since the first
		// only decrements it to 0.
		this.sendInstantStbAuthRequest();
	}
	// 重启发送鉴权数据包计数器
	public synchronized void retryStbAuthRequest(boolean bRetry)
	{
		// Only false resets the retry count to 3; true keeps counting down from where it was.
		mAuthRetryStatus = bRetry;
		if(!mAuthRetryStatus)
		{
			mAuthRetryCnt = AUTH_RETRY_CNT;
		}
		Logger.s("retryStbAuthRequest:" + mAuthRetryStatus + ",cnt:" + mAuthRetryCnt);
	}
	// 发送鉴权请求
	public void sendInstantStbAuthRequest()
	{
		synchronized(mSyncObject)
		{
			mAuthCnt = 1;
		}
	}
	
	public void start(int mode)
	{
		if(mode == 1) // 单机版
		{
			mCntCheck = false; // 仅发送身份验证请求
		}
		else
		{
			mCntCheck = true;
		}
		
		// These resets run on every call, even when the timer is already running and the method
		// returns early.
		mStbIdentySendRet = false;
		mStbAuthSendRet = false;
		
		mAuthRetryStatus = false; 
		mAuthRetryCnt = AUTH_RETRY_CNT;
		
		synchronized(this)
		{
			if(mIsStart == false)
			{
				mIsStart = true;
			}
			else
			{
				return;
			}
		
			mIsStop = false;
			Logger.s("timer start!");
			// A cancelled Timer cannot be reused, so each start builds a new Timer and task; false
			// makes its thread non-daemon.
			mTimer = new Timer(false);
			mTimerTask = createTimerTask();
			mTimer.schedule(mTimerTask, DELAY_TIME, PERIOD_TIME);
		}
	}
	
	public void stop()
	{
		synchronized(this)
		{
			if(mIsStart)
			{
				if(!mIsStop)
				{
					while(!mTimerTask.cancel());
					mTimer.cancel();
					mIsStop = true; //停止一次就可以了
					Logger.s("Timer Stop!");
				}
				
				// Cleared so that a later start can schedule a fresh timer.
				mIsStart = false;
			}
		}
	}
	
}
