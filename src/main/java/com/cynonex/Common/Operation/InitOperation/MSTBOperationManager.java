package com.cynonex.Common.Operation.InitOperation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cynonex.Common.Operation.InitResultNotifier;
import com.cynonex.Common.Operation.OperationUtils;
import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

/**
 * Singleton that starts UDPService and reports the result of that start to one listener on the
 * handler's thread.
 */
public class MSTBOperationManager extends EvSDKRequest {
    /*
     * 初始化UDPService
     */

    private static MSTBOperationManager instance = null;

    /**
     * Lazy and unsynchronized, so the first call fixes the thread whose Looper resultHandler uses.
     * That thread must have a Looper.
     */
    public static MSTBOperationManager getInstance() {
        if (instance == null) {
            instance = new MSTBOperationManager();
        }
        return instance;
    }

    private OnInitResultListener savedListener = null;
    /**
     * The result is posted through this handler so that the listener and notifier run on the
     * creating thread, not on the UDPService callback thread.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = msg.arg1 == 0 ? false : true;
            if (result) {
                // The room is worked over the LAN: the songs come from the box's own library.
                OperationUtils.init(false, true);
                InitResultNotifier.showInitResult(!EvAppState.getInstance().getSession().isLoggedIn(),
                        EvAppState.getInstance().getSession().getUserId());
            } else {
                Logger.warn("test", "init udp fail!!!");
                // On failure the UDPService instance is destroyed.
                UDPService.destroyInstance();
            }
            if (savedListener != null) {
                Logger.info("MSTBOperationManager", "_savedListener.onMSTBInitResult:" + result);
                savedListener.onInitResult(result);
            }
            // The listener is cleared after one delivery, so each init reports at most once.
            savedListener = null;
            return true;
        }
    });

    public interface OnInitResultListener {
        void onInitResult(boolean result);
    }

    public static class InitParam {
        public Context context = null;
        public String token = null;
    }

    public void release() {
        UDPService.destroyInstance();
        OperationUtils.init(true, true);
    }

    public void init(InitParam param, OnInitResultListener listener) {
        // This replaces any earlier listener that is still waiting. Only the latest caller hears
        // the result.
        savedListener = listener;
        // The box's address comes from the room binding, else from the setting.
        String boxAddress = EvAppState.getInstance().getSession().getBoxAddress();
        UDPService.initInstance(param.context, boxAddress != null ? boxAddress : ServerHost.getBoxHost(), stbInitListener);
    }

    private UDPService.OnSTBInitResultListener stbInitListener = new UDPService.OnSTBInitResultListener() {
        @Override
        public void onSTBInitResult(boolean result) {
            Message msg = Message.obtain();
            // Encodes the boolean as 1/0. resultHandler treats any non-zero value as success.
            msg.arg1 = result ? 1 : 0;
            resultHandler.sendMessage(msg);
        }
    };

}
