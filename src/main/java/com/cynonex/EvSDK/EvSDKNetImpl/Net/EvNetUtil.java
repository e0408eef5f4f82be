/*
 * Acts as a static hub between the network module and its host. The host registers listeners here,
 * and network code calls the static methods, which forward to the registered listener or fall back
 * when there is none. Each listener lives in one static field, so registering again replaces the
 * previous one and passing null switches that hook off. Without a listener, state queries return
 * false or null and event notifications are dropped, so listeners must be set before network code
 * runs for its calls to reach them.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;

/**
 * 提供给EvSDK网络模块内部使用
 */
public class EvNetUtil {
    /**
     * This is a static final compile-time constant, so Java inlines its value into any class that
     * reads it, and changing it means rebuilding those readers.
     */
    public static final boolean GET_BIND_TOKEN_WHEN_SENDING_BINDMSG = false;


    /**
     * 需要提供给网络模块底层的数据
     */
    public static class StateType {
        /**
         * These are the keys passed as the type argument of getStateBoolean and getStateString.
         * The numbering skips 10 and 14 to 20, so a provider must match these exact values.
         */
        public static final int TYPE_IS_BINDED = 1; //!< 机顶盒是否已绑定
        public static final int TYPE_STB_IP = 2;    // 机顶盒ip地址
        public static final int TYPE_STB_COMPANYCODE = 3; // 机顶盒公司代码
        public static final int TYPE_STB_BINDCODE = 4; // 机顶盒绑定码
        public static final int TYPE_STB_ENCRYPT_SUPPORTED = 5;
        public static final int TYPE_STB_NEED_TRANSMIT_BY_DC = 6;
        public static final int TYPE_IS_NEED_TO_GET_TOKEN = 7;
        public static final int TYPE_STB_GW_IP = 8;
        public static final int TYPE_STB_SERIAL_NUM = 9; // 机顶盒序列号
        public static final int TYPE_IS_LOGIN = 11; //是否已经登录了运营商
        public static final int TYPE_USER_ID = 12; //用户id
        public static final int TYPE_CUSTOM_NAME = 13; //自定义名称
        public static final int TYPE_HTTP_USER_AGENT = 21;
    }

    /**
     * This is the single state provider, and it stays null until setStateListener is called.
     */
    private static IGetStateListener mGetStateListener = null;

    public static void setStateListener(IGetStateListener listener) {
        mGetStateListener = listener;
    }

    /**
     * With no provider registered, every flag reads as false.
     */
    public static boolean getStateBoolean(int type) {
        if (mGetStateListener != null) {
            return mGetStateListener.getBoolean(type);
        } else {
            return false;
        }
    }

    /**
     * With no provider this returns null, so callers must handle null as well as whatever the
     * provider returns.
     */
    public static String getStateString(int type) {
        if (mGetStateListener != null) {
            return mGetStateListener.getString(type);
        } else {
            return null;
        }
    }


    public interface IGetStateListener {
        String getString(int type);

        boolean getBoolean(int type);
    }


    private static IOnRecvTcpOptListener mTcpOptListener = null;

    public interface IOnRecvTcpOptListener {
        int OPTTYPE_SEND = 1;
        int OPTTYPE_RECEIVE = 2;

        /**
         * optType is OPTTYPE_SEND or OPTTYPE_RECEIVE and marks the direction of the traced data on
         * connection connId.
         */
        void onTcpOpt(int optType, long connId, String data);

        void onTcpConnect(long connId, int state);
    }

    public static void setTcpOptListener(IOnRecvTcpOptListener listener) {
        mTcpOptListener = listener;
    }

    /**
     * The call is forwarded only when a listener is set; otherwise the trace is dropped and not
     * buffered.
     */
    public static void onTcpOpt(int optType, long connId, String data) {
        if (mTcpOptListener != null) {
            mTcpOptListener.onTcpOpt(optType, connId, data);
        }
    }

    public static void onTcpConnect(long connId, int state) {
        if (mTcpOptListener != null) {
            mTcpOptListener.onTcpConnect(connId, state);
        }
    }


    private static IOnEventListener mOnProcessTokenErrorListener = null;

    /**
     * 设置处理token错误监听器
     * @param listener 监听器
     */
    public static void setProcessTokenErrorListener(IOnEventListener listener) {
        mOnProcessTokenErrorListener = listener;
    }

    /**
     * 处理Token错误
     */
    public static void processTokenError() {
        // The event carries a null payload, so the listener learns only that a token error
        // happened.
        if (mOnProcessTokenErrorListener != null) {
            mOnProcessTokenErrorListener.onEvent(null);
        }
    }

    private static IOnEventListener mOnNetworkChangedListener = null;

    /**
     * 设置网络变化监听器
     * @param listener 监听器
     *
     * 当网络发生变化时，通过本监听器通知到SDK各个模块。
     */
    public static void setNetworkChangedListener(IOnEventListener listener) {
        mOnNetworkChangedListener = listener;
    }

    /**
     * 通知网络变化
     */
    public static void onNetworkChange() {
        if (mOnNetworkChangedListener != null) {
            mOnNetworkChangedListener.onEvent(null);
        }
    }

    private static IOnEventListener verifyResultSetListener = null;

    /**
     *  设置验证结果监听器
     */
    public static void setVerifyResultListener(IOnEventListener listener) {
        verifyResultSetListener = listener;
    }

    /**
     * 验证Token返回错误
     */
    public static void onAuthCodeError() {
        if (verifyResultSetListener != null) {
            // The payload is Boolean false; the code here never sends true.
            verifyResultSetListener.onEvent(false);
        }
    }

    private static IOnRecvInnerErrorCodeListener mUploadListener = null;

    /**
     * 设置接收网络模块内部错误码的监听器
     * @param listener 监听器
     *
     * 网络模块通过本监听器将内部错误码提交给接入层模块进行上传。
     */
    public static void setInnerErrorRecvListener(IOnRecvInnerErrorCodeListener listener) {
        mUploadListener = listener;
    }

    /**
     * 通知接入层上传错误码
     *
     * @param supModuleId   顶级模块ID
     * @param moduleId      模块ID
     * @param errorCode     错误码
     * @param errorDesc     错误描述字符串
     */
    public static void reportInnerErrorCode(String supModuleId, String moduleId, String errorCode, String errorDesc) {
        // Reports raised before setInnerErrorRecvListener is called are lost.
        if (mUploadListener != null) {
            mUploadListener.upload(supModuleId, moduleId, errorCode, errorDesc);
        }
    }

    public interface IOnRecvInnerErrorCodeListener {
        void upload(String supModuleId, String moduleId, String errorCode, String errorDesc);
    }
}
