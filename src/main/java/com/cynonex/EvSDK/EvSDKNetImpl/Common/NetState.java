/*
 * Tracks the device's current network type (mobile, wifi or not connected) in a lazily created
 * singleton and tells registered IBaseEvent listeners when the type changes. initNetworkState must
 * run first: it stores the Context that startMonitoringConnection and stopMonitoringConnection
 * need, and it seeds the type from ConnectivityManager. Once monitoring starts, the broadcast
 * receiver updates mNetworkType on each connectivity broadcast. Listeners receive the old and new
 * types as decimal strings. A separate NetworkMode value is set by callers and read through
 * isInternalMode.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IBaseEvent;
import com.cynonex.EvUtils.Logger;

import java.util.Vector;

/**
 * @ingroup EvNetCommon_public_class
 * @class NetState
 * @brief 通信网络状态，socket连接过程中，需要使用到此类
 */
public class NetState {
    /**
     * @var NETWORK_MOBILE
     * @brief 移動データ通信データ。
     */
    public static final int NETWORK_MOBILE = 0;

    /**
     * @var NETWORK_WIFI
     * @brief Wifiネットワーク。
     */
    public static final int NETWORK_WIFI = 1;

    /**
     * @var NETWORK_NOT_CONNECT
     * @brief ネットワーク接続無し。
     */
    public static final int NETWORK_NOT_CONNECT = 3;

    private static NetState mInstance = null;
    /**
     * Package-private and defaults to mobile, so isConnected reports true before any state is
     * known.
     */
    int mNetworkType = NETWORK_MOBILE;
    private NetworkMode mNetworkMode = NetworkMode.IM_EXTERNAL;
    private Context mContext = null;
    /**
     * The list is copied before iteration in activeNetworkChangeListener, so a listener may add or
     * remove listeners during its callback.
     */
    private Vector<IBaseEvent> mNetworkChangeListeners = new Vector<>();
    private BroadcastReceiver mConnectStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                NetworkInfo netWorkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                // If connectivity exists but the type is neither mobile nor wifi, mNetworkType is
                // unchanged and no one is notified.
                if (!noConnectivity) {
                    int oldType = mNetworkType;
                    if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Logger.debug("NetState", "set to mobile");
                        mNetworkType = NETWORK_MOBILE;
                    } else if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        Logger.debug("NetState", "set to wifi");
                        mNetworkType = NETWORK_WIFI;
                    }

                    if (mNetworkType != oldType) {
                        Logger.info("网络发生变化，socket重新连接");
                        // The cached local address is dropped whenever the type changes.
                        mLocalIP = null;
                        activeNetworkChangeListener(oldType, mNetworkType);
                    }
                } else if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        || netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    mNetworkType = NETWORK_NOT_CONNECT;
                    Logger.warn("set to not connect");
                }
            }
        }
    };
    static String mLocalIP;

    private NetState() {
        mNetworkType = NETWORK_MOBILE;
        mNetworkMode = NetworkMode.IM_EXTERNAL;
    }

    /**
     * Not synchronized, unlike getInstance. The next getInstance builds a fresh object with no
     * Context and no listeners.
     */
    public static void destoryInstance() {
        if (mInstance != null) {
            mInstance.stopMonitoringConnection();
        }
        mInstance = null;
    }

    public static synchronized NetState getInstance() {
        if (mInstance == null) {
            mInstance = new NetState();
        }

        return mInstance;
    }

    /**
     * Returns a fixed literal that does not depend on mLocalIP or the current network.
     */
    public static String getLocalIpAddress() {
        // 固定返回默认地址
        String ipAddr = "192.168.0.1";

        return ipAddr;
    }

    public void addNetworkChangeListener(final IBaseEvent listener) {
        mNetworkChangeListeners.add(listener);
    }

    /**
     * Runs the callbacks on the calling thread while holding the instance monitor, the same lock
     * used by start and stop monitoring. Types are passed as strings, so NETWORK_WIFI arrives as
     * "1".
     */
    final void activeNetworkChangeListener(int nPreNetType, int nNewNetType) {
        synchronized (NetState.this) {
            String strPre = String.valueOf(nPreNetType);
            String strNew = String.valueOf(nNewNetType);
            Vector<IBaseEvent> vector = new Vector<IBaseEvent>(mNetworkChangeListeners);
            for (IBaseEvent e : vector) {
                e.onEvent(strPre, strNew);
            }
        }
    }

    public NetworkMode getNetworkMode() {
        return mNetworkMode;
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    /**
     * Must precede startMonitoringConnection, which does nothing while mContext is null.
     */
    public void initNetworkState(final Context context) {
        mContext = context;

        // 根据当前已连接的网络类型初始化状态
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        int oldType = mNetworkType;
        try {
            // Wifi is checked first, so when both networks are connected the type becomes
            // NETWORK_WIFI. Any exception, such as a null NetworkInfo for a type the device lacks,
            // falls back to NOT_CONNECT.
            if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                mNetworkType = NETWORK_WIFI;
            } else if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
                mNetworkType = NETWORK_MOBILE;
            } else {
                mNetworkType = NETWORK_NOT_CONNECT;
                Logger.warn("network not conect");
            }
        } catch (Exception e) {
            mNetworkType = NETWORK_NOT_CONNECT;
        }

        // Only a change to a connected type notifies listeners. On a first call, wifi reports
        // ("0", "1"), while mobile matches the default of 0 and sends nothing.
        if (oldType != mNetworkType && mNetworkType != NETWORK_NOT_CONNECT) {
            activeNetworkChangeListener(oldType, mNetworkType);
        }
    }

    public boolean isConnected() {
        return (mNetworkType != NETWORK_NOT_CONNECT);
    }

    public boolean isInternalMode() {
        return mNetworkMode == NetworkMode.IM_INTERNAL;
    }

    public void removeNetworkChangeListener(final IBaseEvent listener) {
        mNetworkChangeListeners.remove(listener);
    }

    public void setNetworkMode(NetworkMode mode) {
        // A null mode throws NullPointerException here, before the field is set.
        Logger.E("NetState", "set net state:" + mode.toString());
        mNetworkMode = mode;
    }

    public synchronized void startMonitoringConnection() {
        if (mContext != null) {

            final IntentFilter ifilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mConnectStatusReceiver, ifilter);
        }
    }

    public synchronized void stopMonitoringConnection() {
        if (mContext != null) {
            // Android throws IllegalArgumentException for a receiver that is not registered,
            // so a stop without a prior startMonitoringConnection is ignored.
            try {
                mContext.unregisterReceiver(mConnectStatusReceiver);
            } catch (IllegalArgumentException e) {
                Logger.warn("receiver not registered");
            }
        }
    }

    /**
     * Kept apart from the model flags in EvNetworkConst; neither updates the other.
     */
    public enum NetworkMode {
        IM_EXTERNAL, /**< (EXTERNAL) External Model */

        IM_INTERNAL /**< (INTERNAL) Internal Model */

    }
}
