/*
 * Android bound service that owns the UDP pipeline. On creation it builds a shared receive queue
 * and UDPSync, then starts a data thread, the send thread and three receive threads on ports 5691,
 * 5792 and 5900. After that it requests server IPs and registers with the master box. Static
 * initInstance stores the IP and result listener and binds the service; the connection callback
 * publishes the instance that getInstance returns. Outgoing packets pass a state check in
 * sendPacket before reaching the send thread. Register results update MSTBState and the caller's
 * listener, and data events become broadcasts.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.MSTBState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.NetUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.TSState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageQueue;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.HotMoveDataParser;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.HotMoveRequestPackage;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBDataParser;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBProtocolDef;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBRequestPackage;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.UDPPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.UDPDataThread;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.UDPRecvThread;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.UDPSendThread;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.UDPSync;
import com.cynonex.EvUtils.Logger;

public class UDPService extends Service {
	/**
	 * Told whether the register packet's send got a matching reply; called from the send thread.
	 */
	public interface OnSTBInitResultListener {
		public void onSTBInitResult(boolean result);
	}
	
	private static final int CONDITION_QUEUE_SIZE = 1;
	private static final int RECV_QUEUE_SIZE = 50;
    /**
     * Static so the static init and destroy methods share one connection; getService here also
     * broadcasts the start action.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName component, IBinder binder) {
        	mUDPService = ((LocalBinder)binder).getService();
        	Logger.log(mUDPService + "");
        }
        
        public final void onServiceDisconnected(ComponentName component) {
        	mUDPService = null;
        }

    };
	/**
	 * Stays null until the bind completes, and again after a disconnect or destroyInstance.
	 */
	static UDPService mUDPService;// singleton instance
	private static Context _context;
	private static String _stbIP;
	private static boolean mBound;
	static OnSTBInitResultListener _onStbInitResultListener;
	
    public static UDPService getInstance() {
    	return mUDPService;
    }

    /**
     * Unbinds only if the bind was accepted. Clearing the listener stops a register result that
     * arrives later from reaching the old caller.
     */
    public static void destroyInstance() {
		if (mBound) {
			_context.unbindService(mConnection);
			mBound = false;
		}
		mUDPService = null;
		_onStbInitResultListener = null;
    }
    
    public static void initInstance(Context appContext, String stbIP) {
    	initInstance(appContext, stbIP, (OnSTBInitResultListener) null);
    }
    
    /**
     * The IP and context are stored before binding because onCreate reads _stbIP. The bind is
     * asynchronous, so getInstance returns null until onServiceConnected runs.
     */
    public static void initInstance(Context appContext, String stbIP, OnSTBInitResultListener onSTBInitResultListener) {
    	_stbIP = stbIP;
    	_context = appContext;
    	_onStbInitResultListener = onSTBInitResultListener;
    	mBound = appContext.bindService(new Intent(appContext, UDPService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Needs initInstance first for _context. A Wi-Fi address of 0 means none, so null is returned.
     */
    public static String  getWifiIP() {
        WifiManager wifiService = (WifiManager)_context.getSystemService(Service.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiService.getConnectionInfo();
        int ipAddress = wifiinfo.getIpAddress();
        if (ipAddress != 0) {
            return NetUtils.Addr2IP(ipAddress);
        }
        return null;
    }

    public static boolean isSTBConnected() {
    	// State 1 is set only by the register listener after a successful register send; the link
    	// is up only while the service is bound (destroyInstance ends it).
    	return mUDPService != null && MSTBState.getInstance().getMstbState() == 1;
    }
    
	private PackageQueue<UDPPacket> mRecvQueue = null;
	private UDPSync mUdpSync = null;
	private UDPSendThread mSendThread = null;
	private UDPDataThread mDataThread = null;
    
    private UDPRecvThread mRecvTSServerThread = null;
    private UDPRecvThread mRecvADServerThread = null;
    private UDPRecvThread mRecvMSTBThread = null;
    
    private final IBinder mBinder = new LocalBinder();
    /**
     * Each call to getService sends the start broadcast again, not only the first.
     */
    public class LocalBinder extends Binder {
        public UDPService getService() {
        	Intent intent = new Intent();
    		intent.setAction("com.cynonex.MobileKTV.UDPService_Start");
    		sendBroadcast(intent);
            return UDPService.this;
        }
    }
    @Override
    public IBinder onBind(Intent arg0) {
    	Logger.log("Service onBind");
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
    	Logger.log("Service onUnbind");
        return super.onUnbind(intent);
    }
    @Override
    public void onCreate() {
    	super.onCreate();
       	Logger.log("Service onCreate");
    	
        // One receive queue is shared by all three receive threads and the data thread. The single
        // UDPSync lets a receive thread wake the send thread's wait.
        mRecvQueue = new PackageQueue<UDPPacket>(RECV_QUEUE_SIZE, false);
        mUdpSync = new UDPSync();
        mDataThread = new UDPDataThread(mRecvQueue, this.getContentResolver(), mEventListener);
        mDataThread.start();
        
        mSendThread = new UDPSendThread(mUdpSync);
        HotMoveDataParser hotMoveParser = new HotMoveDataParser(this.getContentResolver());
        MSTBDataParser mstbParser = new MSTBDataParser(this.getContentResolver());    	
        // The TS and AD threads share one hot-move parser; the MSTB thread gets its own parser.
        mRecvTSServerThread = new UDPRecvThread(mRecvQueue, mUdpSync, hotMoveParser, mEventListener);
     
        mRecvADServerThread = new UDPRecvThread(mRecvQueue, mUdpSync, hotMoveParser, mEventListener);
        mRecvMSTBThread = new UDPRecvThread(mRecvQueue, mUdpSync, mstbParser, mEventListener);

        mRecvTSServerThread.startService(5691);
        mRecvADServerThread.startService(5792);
        mRecvMSTBThread.startService(5900);
                
		// Runs after every thread is started, so the packets it queues go to a live send thread.
		initCommu(_stbIP);
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
        MSTBState.getInstance().isSingleVersion();

        mRecvADServerThread.stopService();
        mRecvMSTBThread.stopService();
        mRecvTSServerThread.stopService();
        mDataThread.stopService();
        // stopService here wakes a send still waiting on UDPSync.
        mSendThread.stopService();
        
		Logger.log("Service onDestroy");
    }
    
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
       	Logger.log("Service onStart");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Logger.log("Service onStartCommand");
    	// START_STICKY asks the system to recreate the service if it is killed while started.
    	return START_STICKY;
    }
    
    @Override
    public void onRebind(Intent intent) {
    	super.onRebind(intent);
    	Logger.log("Service onRebind");
    }
    
    private INetEventListener mEventListener = new INetEventListener() {
		@Override
		public boolean onEvent(int type, Object[] obj) {
			Intent intent;
			switch(type) {
			case 5: // UI refresh
				intent = new Intent();
				intent.setAction("com.cynonex.MobileKTV.UPDATE_UI"); 
				sendBroadcast(intent);
				break; 
			case 4: // UI refresh with data uri
				intent = new Intent();
				intent.setAction("com.cynonex.MobileKTV.UDPDataUri");
				intent.putExtra("uri", ((Uri)obj[0]).toString());
				intent.putExtra("table", (String)obj[1]);
				intent.putExtra("protocol", (Integer)obj[2]);
				intent.putExtra("msgID", (Integer)obj[3]);
				sendBroadcast(intent);
				break; 
			case 48:  //统一鉴权
				Boolean bEnable = (Boolean)obj[0];
				if(bEnable) {
                    MSTBState.getInstance().setAuthState(4);
                }
				Logger.logWithTag("UDPService", "Auth:"+bEnable);
    			break;
    		default:

			}
			return true;
		}
	};
		
   
    public void resetAuthCheck(int nState) {
    }
    
	/**
	 * The method is synchronized, so concurrent callers enqueue one at a time. A packet rejected
	 * by checkSendable is dropped without calling its listener.
	 */
	public synchronized void sendPacket(UDPPacket pk) {
		Logger.log("sendPacket--ip:" + pk.ip + ",port:"  + pk.port + ",msg:" + pk.requestMsgID);
		if(!MSTBState.getInstance().checkSendable(pk.protocolType, pk.requestMsgID)) {
			Logger.logWithTag("chg",  "Room Close!");
			return;
		}
		mSendThread.sendPacket(pk);
	}
	
	public void registerMSTB() {
		// State 0 is set before queuing, so isSTBConnected reports false until the send result
		// arrives.
		MSTBState.getInstance().setMstbState(0);
		UDPPacket packet = MSTBRequestPackage.getRegisterPacket(MSTBProtocolDef.S2M_REGISTER_R);
        packet.netEvent = mMstbRegisterListener;
        sendPacket(packet);
	}
	
	public void initCommu(String stbIP) {
		// The server list is cleared before new requests go out. A single-version box skips the
		// server-IP request and only registers.
		TSState.getInstance().clearServerList();
		boolean isSingleVersion = MSTBState.getInstance().isSingleVersion();
		MSTBRequestPackage.initMasterIP(stbIP);
		if(!isSingleVersion) {
			UDPPacket packet = HotMoveRequestPackage.getServerIPPacket();
			// Send count 2 allows a second attempt if the first gets no matching reply.
			packet.setSendCnt(2);
			sendPacket(packet); 
		}
		
        registerMSTB();
	}
	
	private INetEventListener mMstbRegisterListener = new INetEventListener() {
        @Override
        public boolean onEvent(int type, Object[] obj) {
            switch(type) {
            case 1: { // register send result
                boolean isSuccess = (Boolean)obj[0];
                int state = isSuccess ? 1 : 2;
                MSTBState.getInstance().setMstbState(state);
                Logger.E("UDPService","obj[0]"+obj[0]+",state="+state);
                if(null!=_onStbInitResultListener){
                	Logger.E("UDPService","_onStbInitResultListener.onSTBInitResult:"+(state == 1));
                	_onStbInitResultListener.onSTBInitResult(state == 1);
                }
                break;
            }
            case 5: // the master's status answers the register: the waiting send wakes
                return true;
            default:
                break;
            }
            return false;
        }
    };
	
}
