package com.cynonex.duochang.phone.connect;

import android.app.Activity;
import android.view.View;

import com.cynonex.Common.Operation.InitOperation.MSTBOperationManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StbStateUtil;
import com.cynonex.Common.utils.UserSession;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.version2.MainApplication;
import com.cynonex.duochang.phone.webview.ToastHelper;

/**
 * The phone's connections to the box of the bound room. The connect dialog offers to connect the
 * LAN link (the MSTB link, to the box's address from the binding) or, when connected, to
 * disconnect it; while connected, the room's queue, orders and remote go over the LAN. release
 * lets every connection go (a photo MV's transfer is done, or the page disconnects): the LAN
 * link stops and the idle connections close (the next request opens new ones).
 */
public class DeviceConnectManager {

    private static DeviceConnectManager instance = null;

    public static synchronized DeviceConnectManager getInstance() {
        if (instance == null) {
            instance = new DeviceConnectManager();
        }
        return instance;
    }

    public void showConnectDialog() {
        UserSession session = EvAppState.getInstance().getSession();
        Activity activity = MainApplication.topActivity;
        if (!session.isRoomBound() || activity == null) {
            ToastHelper.getInstance().show("error", ContextHolder.getContext().getString(R.string.Please_Binding_Decive), 1000);
            return;
        }
        CommonDialog dialog = new CommonDialog(activity);
        if (UDPService.isSTBConnected()) {
            dialog.setMessageText(activity.getString(R.string.disconnect_device_tip));
            dialog.addButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    release();
                }
            });
        } else {
            dialog.setTitleText(activity.getString(R.string.select_device));
            dialog.setMessageText(session.getBoxAddress());
            dialog.addButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connect();
                }
            });
        }
        dialog.addButton(activity.getString(R.string.cancel), null);
        dialog.showDialog();
    }

    private void connect() {
        MSTBOperationManager.InitParam param = new MSTBOperationManager.InitParam();
        param.context = ContextHolder.getContext();
        MSTBOperationManager.getInstance().init(param, new MSTBOperationManager.OnInitResultListener() {
            @Override
            public void onInitResult(boolean result) {
                if (!result) {
                    ToastHelper.getInstance().show("error", ContextHolder.getContext().getString(R.string.connect_failed), 1000);
                }
            }
        });
    }

    public void release() {
        MSTBOperationManager.getInstance().release();
        StbStateUtil.pauseSync();
    }
}
