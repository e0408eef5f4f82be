/*
 * Holds the constants shared by the network layer: packet framing sizes, request attribute key
 * names, error codes and user-facing messages, timeouts, ports and feature switches. It also holds
 * mutable static state for the data-centre URL and the server model. The static block sets
 * defaults, and initDCUrl and initNetModel overwrite them independently: setting the model does
 * not change the URL. getHttpAccessUrl returns the current URL, and the isDC*Model queries combine
 * the two model flags. getDefaultNetErrorMsg asks the NetState singleton whether the device is
 * offline to choose between two messages. isLocalError sorts error codes by range.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common;

import com.cynonex.EvSDK.EvSDKNetImpl.Utils.NetLogUtil;
import com.cynonex.EvUtils.Logger;

/**
 *
 * 通信数据全局常量定义类
 *
 */
public class EvNetworkConst {

    public static final int MAX_PACKET_LEN = 6152;
    /**
     * PACKET_HEAD_LEN is declared further down, but the qualified reference is legal and, as a
     * compile-time constant, is inlined. The body limit is therefore 6152 - 8 = 6144, not 6152.
     */
    public static final int MAX_PACKET_BODY_LEN = MAX_PACKET_LEN - EvNetworkConst.PACKET_HEAD_LEN;

    // session id
    public static final int MAX_SESSION_VALUE = 4096;
    public static final int ERRORNO_NO_AUTHORIZEED = 401;
    public static final int ERRORNO_AUTH_CODE = 402;
    public static final int ERRORNO_VAILD_CODE = -99;
    /**
     * Lowercase key names for request and response attributes; every STRING_ key value in this
     * class is distinct, so no two attributes share a key.
     */
    public static final String STRING_TASK_ID = "taskid";
    public static final String STRING_SESSION_ID = "sessionid";
    public static final String STRING_DEST_TYPE = "desttype"; // 目标服务器，参考:DestType
    public static final String STRING_CONNECT_TIMEOUT = "conntimeout"; // 连接超时时间
    public static final String STRING_COMPRESS_ENABLE = "compressenable"; // 发送数据压缩标识
    public static final String STRING_VERIFY_FLAG = "isverifymsg"; // 是否需要验证标识
    public static final String STRING_TIMEOUT_PACKET_FLAG = "istimeoutpacket"; // 是否为超时包标识
    public static final String STRING_DISCONNECT_FLAG = "disconnect"; // 断开连接标识
    public static final String STRING_REQUEST_MSG = "requestmsg"; // 发送数据包
    public static final String STRING_RESEND_MAX = "resendmax"; // 重发次数
    public static final String STRING_CACHE_DURATION = "cacheduration"; // 缓存有效时间
    public static final String STRING_CACHE_ENABLE = "cacheenable";
    public static final String STRING_CACHE_RESPONSE_FLAG = "iscacheres"; // 缓存响应标识
    public static final String STRING_SEND_TIME = "sendtime";
    public static final String STRING_USERINFO = "userinfo";
    // 响应错误码
    public static final int ERROR_CODE_TOKEN_ERROR = 119;
    public static final int ERROR_CODE_BIND_TOKEN_ERROR_BIND = 120;
    public static final int ERROR_CODE_APP_VERSION_TOO_OLD_BIND = 121;
    public static final int ERROR_CODE_OLD_TOKEN_VERSION_BIND = 117;
    public static final String NET_ERROR_MSG = "哎呀，网络不给力!";
    public static final String PACKET_FORMAT_ERROR_MSG = "抱歉！服务器开小差啦";
    // 绑码错误码
    public static final int ERROR_CODE_BINDCODE_ERROR = 199;
    public static final String DC_ERRORCODE_8 = "8";
    // 内部错误
    public static final int NET_ERROR_CODE = -50;
    public static final int LOCAL_PARSE_FAIL = -49;
    public static final int LOCAL_PARSE_ERRORCODE_FAIL = -48;
    public static final int INNER_ERROR_CODE_MAX = -10;
    public static final int DEFAULT_RESEND_TIMES = 1;
    public static final int RETRY_TIMES_IF_CONNECT_FAILED = 2;
    public static final int FORCE_TIMEOUT = 8;
    private static final String HTTP_ACCESS_URL_INT_TEST = "http://192.168.84.176:8100"; // test server
    private static final String HTTP_ACCESS_URL_INT = "http://192.168.84.72:9101"; // development server
    private static final String HTTP_ACCESS_URL_EXT = "http://api.example:8100"; //RELEASE SERVER
    /**
     * Text form of ERROR_CODE_BINDCODE_ERROR, for comparing against codes that arrive as strings.
     */
    public static final String STB_BINDCODE_ERROR = "199";
    public static final String DC_ERRORCODE_0006 = "0006";
    public static final String DC_ERRORCODE_0007 = "0007";
    public static final int TIMEOUT_TAKEPACKAGE = 4000;
    public static final int DEFAULT_INT_PACKET_VALUE = -1;
    public static final String DC_ERRORCODE_9997 = "9997";
    public static final String DC_ERRORCODE_NEGATIVE_96 = "-96";
    public static final String DC_ERRORCODE_12 = "12";
    public static final int PACKET_HEAD_LEN = 8;
    public static final int PACKET_HEAD_FLAG_WIDE = 2;
    public static final int PACKET_HEAD_VERSION_WIDE = 1;
    public static final int PACKET_HEAD_EXMSG_WIDE = 2;
    public static final int PACKET_HEAD_PACKLEN_WIDE = 4;
    public static final int PACKET_HEAD_OTHER_WIDE = 1;
    // 备用
    public static final byte PACKET_HEAD_RESERVE = 0x41;
    // 加密标志
    public static final byte PACKET_HEAD_RESERVE_ENCRYPT = 0x43;
    public static final int TIMEOUT_TCP_CONNECT = 3000;
    public static final int TCP_PORT_MAIN_DC = 9389;
    public static final int TCP_PORT_GW = 9391;
    public static final int TCP_PORT_STB = 9392;
    public static final byte PACKET_HEAD_VERSION = (byte) 0x00;
    /**
     * Two characters long, matching PACKET_HEAD_FLAG_WIDE; PACKET_HEAD_EXMSG is likewise two
     * spaces, matching PACKET_HEAD_EXMSG_WIDE.
     */
    public static final String PACKET_HEAD_FLAG = "KM";
    public static final byte PACKET_HEAD_TOKEN_ERROR = 0x44;
    public static final int TCP_PORT_DC = 9390;
    public static final int TIMEOUT_CONNECT = 8000;
    public static final int TIMEOUT_RECV = 8000;
    public static final String PACKET_HEAD_EXMSG = "  ";
    public static final int TCP_WAIT_RECV_EMPTY_PACKETS_MAX = 2;
    public static final int TCP_RECV_EMPTY_PACKETS_MAX = 6;
    public static final int TCP_SEND_PACKETS_TIME_OUT_COUNT_ACTIVE_CLOSE_SOCKET = 4;
    // 房间绑定重发次数
    public static final int ROOM_BIND_RESEND_TIMES = 2;
    // 获取token超时时是否启用绑定
    public static final boolean ENABLE_BINDING_IF_GETTOKEN_TIMEOUT = true;

    public static final String STRING_RESPONSE_MSG = "responsemsg";
    public static final String STRING_RESEND_CUR = "resendcur";
    public static final String STRING_REQUEST_TAG = "requesttag";
    public static final String STRING_CACHE_UPDATE_TIME = "cacheupdatetime";
    public static final String NET_DISCONNECT_ERROR_MSG = "无法连接，请检查您的网络!";
    public static final String STRING_EXTRA_DATA = "extradata";
    public static final boolean ENABLE_ENCRYPT_TRANSMIT_BY_DC = true;
    public static final String DC_ERRORCODE_18_FOR_D998 = "18";
    public static final String DC_ERRORCODE_13 = "13";
    public static final String DC_ERRORCODE_19_FOR_D998 = "19";
    public static final String DC_ERRORCODE_163_FOR_D998 = "163";
    public static final boolean ENABLE_TCP_ENCRYPT = true;
    public static final String DC_ERRORCODE_NEGATIVE_97 = "-97";
    public static final String STRING_DEST_ADDR = "destaddr";
    public static final String STRING_DEST_PORT = "destport";
    public static final String ERROR_MSG_APP_VERSION_TOO_OLD_BIND = "您的K米版本过低，请先更新到最新版本再连接包厢";
    public static final boolean ENABLE_USING_BINDTOKEN_FOR_ONLINE_STANDALONE = false;
    public static final String DC_ERRORCODE_NEGATIVE_99 = "-99";
    public static final boolean ENABLE_USING_BINDTOKEN_WHEN_BINDING = true;
    /**
     * Plain statics written by the init methods and read without synchronization.
     */
    private static String mDCUrl;
    private static boolean mIsInternalModel;
    private static boolean mIsTestModel;

    static {
        // Defaults: the external URL, and both flags false, so isDCExtModel is true until
        // initNetModel is called.
        mDCUrl = HTTP_ACCESS_URL_EXT;
        mIsInternalModel = false;
        mIsTestModel = false;
    }

    /**
     * @ingroup EvNetWorkConst_public_method
     * @brief 判断错误码是否为本地错误码
     * @param value 输入错误码
     * @return true，本地错误码，false，服务端错误码
     */
    public static final boolean isLocalError(int value) {
        // True only for -50 <= value < -10. For example, -50 and -49 are local; -10, -99
        // (ERRORNO_VAILD_CODE) and 401 are not.
        return !(value < NET_ERROR_CODE) && !(value >= INNER_ERROR_CODE_MAX);
    }

    public static String getDefaultNetErrorMsg() {
        // Calls NetState.getInstance(), which creates the singleton if needed. The type starts as
        // NETWORK_MOBILE, so the generic message is returned unless NetState has recorded a
        // disconnect.
        return NetState.getInstance().getNetworkType() == NetState.NETWORK_NOT_CONNECT ? NET_DISCONNECT_ERROR_MSG : NET_ERROR_MSG;
    }

    public static String getHttpAccessUrl() {
        if (NetLogUtil.isHttpLogoutEnable()) {
            Logger.D("=============================::getHttpAccessUrl=" + mDCUrl);
        }
        return mDCUrl;
    }

    /**
     * Only the flags change; the URL returned by getHttpAccessUrl must be set separately through
     * initDCUrl.
     */
    public static void initNetModel(boolean isInternalModel, boolean isTestModel) {
        if (NetLogUtil.isHttpLogoutEnable()) {
            Logger.D("=============================::initNetModel=" + isInternalModel + "," + isTestModel);
        }
        mIsInternalModel = isInternalModel;
        mIsTestModel = isTestModel;
    }

    public static void initDCUrl(String url) {
        if (NetLogUtil.isHttpLogoutEnable()) {
            Logger.D("=============================::initDCUrl=" + url);
        }
        // No check is made, so a null url is stored and later returned by getHttpAccessUrl.
        mDCUrl = url;
    }

    public static boolean isDCInternalModel() {
        return mIsInternalModel;
    }

    public static boolean isDCDevModel() {
        // For any pair of flags, exactly one of dev, test and ext is true. Internal without test
        // is dev, internal with test is test, and not internal is ext whatever the test flag.
        return mIsInternalModel && !mIsTestModel;
    }

    public static boolean isDCTestModel() {
        return mIsInternalModel && mIsTestModel;
    }

    public static boolean isDCExtModel() {
        return !mIsInternalModel;
    }

    /**
     * @enum DestType
     * @brief 目标服务器地址
     */
    public static enum DestType {
        DEST_MAIN, /**< (DEST_MAIN) main server                                 */

        DEST_DC, /**< (DEST_DC) Data Centre                                  */

        DEST_GW, /**< (DEST_GW) gateway                                      */

        DEST_STB, /**< (DEST_STB) RK                                          */

        /**
         * Its ordinal, 4, equals the number of destinations declared before it.
         */
        DEST_MAX;
        /**
         * 根据名称获取枚举
         *
         *
         */
        private static DestType fromName(String name) {
            // Enum.valueOf throws IllegalArgumentException for a name that matches no constant,
            // and NullPointerException for null.
            return Enum.valueOf(DestType.class, name);
        }

        private static DestType[] getValues() {
            // values() already builds a new array on each call; the clone makes a second copy.
            return values().clone();
        }
    }
}
