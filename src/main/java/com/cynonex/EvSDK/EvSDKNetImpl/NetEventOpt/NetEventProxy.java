/*
 * Relays traffic-statistics events to registered listeners through an Android Handler.
 * updateNetMsg wraps the received JSON and an NTSData record in an EventData and posts it to the
 * handler that init creates. The handler callback passes the EventData to activeListener, which
 * calls each listener from a snapshot of the list. The listener list and the handler are static
 * and shared by all callers. init must run before updateNetMsg, because updates sent earlier are
 * dropped. getNetType turns the current NetState connection into one of the NET_TYPE_* codes.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.NetEventOpt;

import android.os.Handler;
import android.os.Message;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

public class NetEventProxy {

    public static final String NET_TRANSFER_TYPE_TCP  = "STB"; //tcp网络
    public static final String NET_TRANSFER_TYPE_HTTP = "DC";     //http网络

    //流量统计数据类型
    static final public int NET_TRANSFER_STATISTIC_DATA_TYPE_HTTP = 1;
    static final public int NET_TRANSFER_STATISTIC_DATA_TYPE_TCP = 2;
    static final public int NET_TRANSFER_STATISTIC_DATA_TYPE_PING = 3;
    static final public int NET_TYPE_NOT_CONNECT = 1;
    static final public int NET_TYPE_MOBILE = 2;
    static final public int NET_TYPE_WIFI_INTERNAL = 3;
    static final public int NET_TYPE_WIFI_EXTERNAL = 4;


    //流量统计结构信息接口
    public static class NTSData {
        public long id = -1;  //流量统计的id
        public String msgId = null;      //流量统计的msgId
        public long sendTime = 0; //发送时间
        public long receiveTime = 0;//接收时间
        public long sendSize = 0;   //发送流量
        public long receiveSize = 0;//接收流量
        public String destType = null;  //链接的服务器
        public int netType = 0; //网络类型
    }

    //流量统计监听接口
    public interface IOnNetMsgListener {
        void onNetMsg(JsonParams recvData, NTSData data);
    }

    /**
     * Guarded by the class lock, since every method that reads or changes it is synchronized
     * static.
     */
    static private ArrayList<IOnNetMsgListener> mMsgListeners = new ArrayList<IOnNetMsgListener>();
    static private Handler mHandler = null;
    static private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof EventData) {
                activeListener((EventData)msg.obj);
            }

            return true;
        }
    };

    public static void init() {
        // A Handler built without a Looper binds to the calling thread's Looper, so listener
        // callbacks run on the thread that called init; calling init again replaces the handler.
        mHandler = new Handler(mCallback);
    }

    //添加流量统计监听
    public synchronized static void addOnNetMsgListener(IOnNetMsgListener listener){
        if (listener == null)
            return;
        if (mMsgListeners == null)
            mMsgListeners = new ArrayList<IOnNetMsgListener>();

        // Duplicates are ignored, so a listener registered twice is still called once per event.
        if (mMsgListeners.contains(listener)) {
            return;
        }
        else{
            mMsgListeners.add(listener);
        }
    }

    //删除流量统计监听
    public synchronized static void removeOnNetMsgListener(IOnNetMsgListener listener){
        if (listener == null){
            return;
        }
        if (mMsgListeners == null || mMsgListeners.size() == 0){
            return;
        }

        if (mMsgListeners.contains(listener)){
            mMsgListeners.remove(listener);
        } else {
            return;
        }
    }

    /**
     * Example trace: network type 3 gives 1 (not connected), type 0 gives 2 (mobile), and type 1
     * gives 4 when the mode is IM_EXTERNAL and 3 otherwise; any other type falls through to 0.
     */
    public static int getNetType() {
        int netType = 0;
        if(NetState.getInstance().getNetworkType() == 3) {
            netType = NET_TYPE_NOT_CONNECT;
        } else if(NetState.getInstance().getNetworkType() == 1) {
            if(NetState.getInstance().getNetworkMode() == NetState.NetworkMode.IM_EXTERNAL) {
                netType = NET_TYPE_WIFI_EXTERNAL;
            } else {
                netType = NET_TYPE_WIFI_INTERNAL;
            }
        } else if(NetState.getInstance().getNetworkType() == 0) {
            netType = NET_TYPE_MOBILE;
        }

        return netType;
    }

    //更新流量统计信息
    public synchronized static void updateNetMsg(JsonParams recvData, NTSData data){
        // Before init has run, the update is silently discarded.
        if (mHandler == null){
            return;
        }

        Message msg = mHandler.obtainMessage();
        EventData eventData = new EventData();
        eventData.recvData = recvData;
        eventData.data = data;
        msg.obj = eventData;
        mHandler.sendMessage(msg);


    }

    //流量统计监听消息处理函数
    synchronized static void activeListener(EventData data){
        if (mMsgListeners == null || mMsgListeners.size() <= 0 || data == null)   return;
        // The listener is called on the same thread while the class lock is held. Because that
        // lock is reentrant, a listener could add or remove listeners inside onNetMsg; iterating a
        // copy keeps such changes from disturbing this loop.
        ArrayList<IOnNetMsgListener> list = new ArrayList<IOnNetMsgListener>(mMsgListeners);
        for (int i = 0; i < list.size(); i++){
            list.get(i).onNetMsg(data.recvData, data.data);
        }
    }

    //流量统计消息类
    static class EventData{
        JsonParams recvData = null;
        NTSData data = null;
    }
}
