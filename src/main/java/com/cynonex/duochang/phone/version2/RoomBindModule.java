/*
 * Exposes a React Native module named "RoomBindModule" whose one bridge method, isLocalNetwork,
 * checks whether a device answers at a given IP. It first puts the shared networking singletons
 * into internal mode, then sends an E406 packet carrying the encrypted bind token through
 * EvNetProxy. The answer reaches the JavaScript callback later, from the packet's listener. The
 * private getIp turns a device code into a dotted IPv4 string. The first character of the code
 * picks the layout, and the constants below hold the character positions for each layout.
 */
package com.cynonex.duochang.phone.version2;

import androidx.annotation.NonNull;

import com.cynonex.Common.Operation.OperationUtils;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Encrypt.EvNetEncryptUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck.EvNetworkChecker;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 房间绑定相关的 React Native 模块
 */
public class RoomBindModule extends ReactContextBaseJavaModule {

    private static final String TAG = "EvRoomBindManager";

    /**
     * Version 1 codes start with '0'. Their company code is at indices 1 to 3, and the third IP
     * octet starts right after it at index 4.
     */
    private static final char START_CHAR_VER1 = '0';
    private static final int VERSION1_LEN = 12;
    private static final int COMPANYCODE_V1_START = 1;
    private static final int COMPANYCODE_V1_END = 4;

    private static final char START_CHAR_VER2 = '1';
    private static final int VERSION2_LEN = 14;

    /**
     * Versions 2 and 3 share the company code range 1 to 5, so their octet digits start at index
     * 6.
     */
    private static final int COMPANYCODE_V23_START = 1;
    private static final int COMPANYCODE_V23_END = 6;

    private static final char START_CHAR_VER3 = '2';
    private static final int VERSION3_LEN = 20;

    private static final char START_CHAR_VER4 = '3';
    private static final int VERSION4_LEN = 22;

    /**
     * Version 4 codes have their company code at indices 3 to 7, and the first octet starts at
     * index 8.
     */
    private static final int COMPANYCODE_V4_START = 3;
    private static final int COMPANYCODE_V4_END = 8;

    /**
     * Static, so each new module instance overwrites the context that every instance sees.
     */
    private static ReactApplicationContext sReactApplicationContext;
    public RoomBindModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        sReactApplicationContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return "RoomBindModule";
    }

    @ReactMethod
    public void isLocalNetwork(String ip, Callback callback){

        // The network state is switched to internal mode before the packet is built, so the send
        // below goes out under that mode.
        com.cynonex.Common.state.config.StateConfig.setFlag(false);
        EvNetworkChecker.getInstance().isNetworkChecking();
        EvAppState.getInstance().getSession().refresh();
        OperationUtils.init(true, true);
        NetState.getInstance().setNetworkMode(NetState.NetworkMode.IM_INTERNAL);
        EvAppState.getInstance().getSession().refresh();
        NetState.getInstance().setNetworkMode(NetState.NetworkMode.IM_INTERNAL);

        // E406 is sent and E407 is the expected reply. The target ip is set as both the
        // destination address and the userInfo.
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "E406";
        packet.retMsgId = "E407";
        // Makes each request's extraData distinct: the TAG followed by the current time in
        // milliseconds.
        packet.extraData = getExMsg();
        packet.userInfo = ip;
        packet.dstAddr = ip;
        packet.resendTimes = 2;
        String str = EvNetEncryptUtil.getEncryptedBindToken();
        // An empty token is sent as "0", so the "token" attribute always has a value.
        if (StringUtils.isEmpty(str)) {
            str = "0";
        }
        packet.sendBodyAttrs.put("token", str);
        // Each packet answers its own caller: true when the box at the ip answered (whatever its
        // error code), false when it could not be reached.
        packet.listener = new IOnNetRecvListener() {
            @Override
            public void onRecv(EvNetPacket reply) {
                callback.invoke(reply.errorCode != EvNetworkConst.NET_ERROR_CODE);
            }
        };
        // send hands the packet to the shared proxy. The callback fires from the listener above
        // when a reply or error arrives, not from this call.
        EvNetProxy.getInstance().send(packet);
    }

    /**
     * Builds the tag-plus-timestamp string used as extraData in isLocalNetwork.
     */
    private String getExMsg() {
        return TAG + System.currentTimeMillis();
    }


    /**
     * Each octet is written in the device code as three decimal digits, with leading zeros
     * allowed.
     */
    private static final int IP_SPLIT_LEN = 3;

    /**
     * 根据设备码解析IP地址，未包含前两段时使用192.168
     */
    private String getIp(String deviceCode) {
        int startIp1 = -1;
        int endIp1 = -1;
        int startIp2 = -1;
        int endIp2 = -1;
        int companyStart;
        int companyEnd;
        int startIp3;
        if (deviceCode.charAt(0) == START_CHAR_VER1) {
            companyStart = COMPANYCODE_V1_START;
            companyEnd = COMPANYCODE_V1_END;
            startIp3 = COMPANYCODE_V1_END;
        } else if (deviceCode.charAt(0) == START_CHAR_VER2) {
            companyStart = COMPANYCODE_V23_START;
            companyEnd = COMPANYCODE_V23_END;
            startIp3 = COMPANYCODE_V23_END;
        } else if (deviceCode.charAt(0) == START_CHAR_VER3) {
            companyStart = COMPANYCODE_V23_START;
            companyEnd = COMPANYCODE_V23_END;
            startIp1 = COMPANYCODE_V23_END;
            endIp1 = startIp1 + IP_SPLIT_LEN;
            startIp2 = endIp1;
            endIp2 = startIp2 + IP_SPLIT_LEN;
            startIp3 = endIp2;
        } else if (deviceCode.charAt(0) == START_CHAR_VER4) {
            deviceCode.substring(1, 2);
            deviceCode.substring(2, 3);
            companyStart = COMPANYCODE_V4_START;
            companyEnd = COMPANYCODE_V4_END;
            startIp1 = COMPANYCODE_V4_END;
            endIp1 = startIp1 + IP_SPLIT_LEN;
            startIp2 = endIp1;
            endIp2 = startIp2 + IP_SPLIT_LEN;
            startIp3 = endIp2;
        } else {
            companyStart = 0;
            companyEnd = 0;
            startIp3 = 0;
        }
        int endIp3 = startIp3 + IP_SPLIT_LEN;
        int endIp4 = endIp3 + IP_SPLIT_LEN;

        // 公司码
        deviceCode.substring(companyStart, companyEnd);

        String IPformat = "%s.%s.%s.%s";
        // Converting through Integer removes leading zeros, so "010" becomes "10".
        String company1 = startIp1 > 0 && endIp1 > 0 ? String.valueOf(Integer.valueOf(deviceCode.substring(startIp1, endIp1)))
                : "192";

        String company2 = startIp2 > 0 && endIp2 > 0 ? String.valueOf(Integer.valueOf(deviceCode.substring(startIp2, endIp2)))
                : "168";

        String company3 = String.valueOf(Integer.valueOf(deviceCode.substring(startIp3, endIp3)));

        String company4 = String.valueOf(Integer.valueOf(deviceCode.substring(endIp3, endIp4)));

        return  String.format(IPformat, company1, company2, company3, company4);
    }
}
