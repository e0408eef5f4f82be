/*
 * Builds the string error codes reported by the SDK. Local errors are six-character constants made
 * of FIRST_MARK, a two-character feature TYPE and a two-character subcode; network errors are a
 * single character. Before a code is reported, addLocalErrNetworkType overwrites the second
 * character of a local code with a one-character network type, while addNetErrNetworkType puts
 * that character in front of a network code. Both get the character from getNetworkType, which
 * reads the NetState singleton and EvNetUtil flags on every call, so it reflects the connection at
 * that moment. convertMsgId is a separate helper that reverses message ids.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.innererror;

import android.text.TextUtils;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;
import com.cynonex.Common.utils.StringUtils;

public final class InnerErrorCode {
    public static final int NET_ERR_LENGHT = 6;

    /**
     * Joins FIRST_MARK with a type and a subcode. For example, key "03" and subkey "20" give
     * "000320", the same value as LocalErr.PickSong.SONG_NOT_EXIST. Two-character arguments give
     * the same six-character layout as the LocalErr constants.
     */
    public static String getLocalCommErr(String key, String subkey) {
        return LocalErr.FIRST_MARK+key+subkey;
    }

    /**
     * 拼接本地错误码的网络类型
     */
    public static String addLocalErrNetworkType(String localErr) {
        // Null or empty input yields null, so getNetworkType is never consulted.
        if (TextUtils.isEmpty(localErr)) {
            return null;
        }
        // Replaces only index 1, the second "0" of FIRST_MARK, with the one-character network
        // type, so the length is kept: "000320" on external WiFi with getStateBoolean(1) false
        // becomes "020320". A one-character input has nothing at index 1, so the type is appended
        // instead; "x" becomes "x2".
        return new StringBuilder(localErr).replace(1, 2, getNetworkType()).toString();
    }

    /**
     * 拼接网络错误码的网络类型
     */
    public static String addNetErrNetworkType(String netErr) {
        // Null or empty network codes give null, as in addLocalErrNetworkType.
        if (TextUtils.isEmpty(netErr)) {
            return null;
        }
        // Prefixes instead of replacing, so a one-character NetError becomes two characters:
        // NET_DISCONNECT "J" while disconnected becomes "0J", and API_SERVER_CONNECT_TIMEOUT "1"
        // on the internal network becomes "11".
        return new StringBuilder(getNetworkType()).append(netErr).toString();
    }

    /**
     * 反转msgId
     */
    public static String convertMsgId(String localMsgId) {
        // Returns null whenever StringUtils.isEmpty reports the id as empty.
        if (StringUtils.isEmpty(localMsgId)) {
            return null;
        }
        // Reverses the characters, so "ab12" becomes "21ba"; reversing is its own inverse, so
        // applying this twice restores the original id.
        StringBuilder builder = new StringBuilder(localMsgId);
        return builder.reverse().toString();
    }

    /**
     * Chooses one Network constant from the NetState singleton, asking it again at each check. The
     * connection state, the mode and the type value 0 or 1 pick the branch. For external
     * connections, EvNetUtil.getStateBoolean(1) chooses between plain and routed codes, and
     * getStateBoolean(6) chooses between BY_DC and BY_GATEWAY.
     */
    private static String getNetworkType() {
        // Stays "0" whenever no branch assigns, including a connected mode other than IM_INTERNAL
        // or IM_EXTERNAL and an external type other than 0 or 1.
        String netType = Network.NO_NETWORK;
        // When disconnected, returns at once without looking at the mode or the type.
        if (!NetState.getInstance().isConnected()) {
            return netType;
        }
        // Internal mode gives "1" whatever the network type or the EvNetUtil flags.
        if (NetState.getInstance().getNetworkMode() == NetState.NetworkMode.IM_INTERNAL) {
            netType = Network.INTERNAL;
        } else if (NetState.getInstance().getNetworkMode() == NetState.NetworkMode.IM_EXTERNAL) {
            // 网络类型: 0 移动网络, 1 WiFi
            if (!EvNetUtil.getStateBoolean(1)) {
                // With getStateBoolean(1) false only the link type matters: 0 gives "3" and 1
                // gives "2".
                if (NetState.getInstance().getNetworkType() == 0) {
                    netType = Network.EXTERNAL_MOBILE;
                } else if (NetState.getInstance().getNetworkType() == 1) {
                    netType = Network.EXTERNAL_WIFI;
                }
            } else {
                // With getStateBoolean(1) true, flag 6 picks the route: type 0 gives "7" when the
                // flag is set and "6" otherwise, and type 1 gives "5" or "4" in the same way.
                if (NetState.getInstance().getNetworkType() == 0) {
                    if (EvNetUtil.getStateBoolean(6)) {
                        netType = Network.EXTERNAL_MOBILE_BY_DC;
                    } else {
                        netType = Network.EXTERNAL_MOBILE_BY_GATEWAY;
                    }
                } else if (NetState.getInstance().getNetworkType() == 1) {
                    if (EvNetUtil.getStateBoolean(6)) {
                        netType = Network.EXTERNAL_WIFI_BY_DC;
                    } else {
                        netType = Network.EXTERNAL_WIFI_BY_GATEWAY;
                    }
                }
            }
        }
        return netType;
    }

    /**
     * Local error constants grouped by feature. Apart from Device, each code is FIRST_MARK + TYPE
     * + subcode, two characters each. Subcode "00" means unknown, digit-led subcodes come from
     * Common, and letter-led ones such as "A0" or "B1" belong to the feature alone.
     */
    public static final class LocalErr {
        /**
         * Private, so outside code reaches it only through getLocalCommErr and the prebuilt
         * constants; its second character is the one addLocalErrNetworkType overwrites.
         */
        private static final String FIRST_MARK = "00";
        public static final class Common {
            /**
             * Extended by PickSong, Download and Upload, so each of them also exposes UNKNOW "00"
             * under its own name, e.g. Common.Upload.UNKNOW.
             */
            public static class Base {
                public static final String UNKNOW = "00";
            }

            public static class PickSong extends Base {
                public static final String SONG_NOT_EXIST = "20";
                public static final String SONG_ID_NOT_EXIST = "21";
                public static final String EXIST_IN_SELECTED_SONG_LIST = "22";
                public static final String IS_ALREADY_FIRST_SONG = "23";
                public static final String CAN_NOT_TOP_SONG = "24";
                public static final String NOT_EXIST_IN_SELECTED_SONG_LIST = "25";
            }

            /**
             * Download subcodes start with 3 and Upload subcodes with 1, so the same protocol name
             * has a different value in each group.
             */
            public static class Download extends Base {
                public static final String HTTP = "30";
                public static final String FTP = "31";
                public static final String TFTP = "32";
            }

            public static class Upload extends Base {
                public static final String HTTP = "10";
                public static final String FTP = "11";
                public static final String TFTP = "12";
            }
        }

        /**
         * Device codes are built from TYPE and two subcodes without FIRST_MARK. Because TYPE is
         * also "00", they still have six characters: NOT_MORE_STORAGE is "000001" and UNKNOW is
         * "000000".
         */
        public static final class Device {
            public static final String TYPE = "00";
            public static final String NOT_MORE_STORAGE = TYPE+ Common.Base.UNKNOW+"01";
            public static final String UNKNOW = TYPE+Common.Base.UNKNOW+Common.Base.UNKNOW;
        }

        public static final class LoginRegister {
            public static final String TYPE = "01";
            public static final String WITHOUT_DEVICETOKEN = FIRST_MARK+TYPE+"00";
            public static final String UNKONW = FIRST_MARK+TYPE+Common.Base.UNKNOW;
        }

        public static final class Qrcode {
            public static final String TYPE = "02";
            public static final String CANNOT_RECOGNISE = FIRST_MARK+TYPE+"A0";
            public static final String UNKONW = FIRST_MARK+TYPE+Common.Base.UNKNOW;
        }

        public static final class PickSong {
            public static final String TYPE = "03";
            /**
             * Reuses the Common.PickSong subcodes, so SONG_NOT_EXIST is "000320" and
             * NOT_EXIST_IN_SELECTED_SONG_LIST is "000325"; changing a Common.PickSong value
             * changes these codes too.
             */
            public static final String SONG_NOT_EXIST = FIRST_MARK+TYPE+Common.PickSong.SONG_NOT_EXIST;
            public static final String SONG_ID_NOT_EXIST = FIRST_MARK+TYPE+Common.PickSong.SONG_ID_NOT_EXIST;
            public static final String EXIST_IN_SELECTED_SONG_LIST = FIRST_MARK+TYPE+Common.PickSong.EXIST_IN_SELECTED_SONG_LIST;
            public static final String IS_ALREADY_FIRST_SONG = FIRST_MARK+TYPE+Common.PickSong.IS_ALREADY_FIRST_SONG;
            public static final String CAN_NOT_TOP_SONG = FIRST_MARK+TYPE+Common.PickSong.CAN_NOT_TOP_SONG;
            public static final String NOT_EXIST_IN_SELECTED_SONG_LIST = FIRST_MARK+TYPE+Common.PickSong.NOT_EXIST_IN_SELECTED_SONG_LIST;
            public static final String UNKONW = FIRST_MARK+TYPE + Common.Base.UNKNOW;
        }
        
        public static final class LocalSong {
            public static final String TYPE = "04";
            public static final String UNKONW = FIRST_MARK+TYPE + Common.Base.UNKNOW;
            
            public static final String MP3_TO_WAV = FIRST_MARK+TYPE + "A0";
            public static final String M4A_TO_PCM = FIRST_MARK+TYPE + "A1";
            public static final String VOICE_CANCEL = FIRST_MARK+TYPE + "A2";
            public static final String WAV_TO_MP3 = FIRST_MARK+TYPE + "A3";
            public static final String LRC_CONVERT = FIRST_MARK+TYPE + "A4";
            
            /**
             * Upload codes reuse the Common.Upload subcodes, giving "000410", "000411" and
             * "000412".
             */
            public static final String HTTP_UPLOAD = FIRST_MARK+TYPE+Common.Upload.HTTP;
            public static final String FTP_UPLOAD = FIRST_MARK+TYPE+Common.Upload.FTP;
            public static final String TFTP_UPLOAD = FIRST_MARK+TYPE+Common.Upload.TFTP;
            
            public static final String QUERY_SONG_FILE_EXIST_FAILURE = FIRST_MARK + TYPE + "B0";
            public static final String PICK_SONG_ERROR = FIRST_MARK + TYPE + "B1";
        }
        
        public static final class PicMv {
            public static final String TYPE = "05";
            public static final String UNKONW = FIRST_MARK + TYPE + Common.Base.UNKNOW;
            
            public static final String EMPTY_PIC = FIRST_MARK + TYPE + "A0";
            public static final String COMPRESS_PIC = FIRST_MARK + TYPE + "A1";
            public static final String ZIP_PIC = FIRST_MARK + TYPE + "A2";
            public static final String ZIP_UPLOAD = FIRST_MARK + TYPE + "A3";
            public static final String NOT_SUPPORT_PIC_MV = FIRST_MARK + TYPE + "A4";
            public static final String STORAGE_SERVER_DISABLE = FIRST_MARK + TYPE + "A5";
            public static final String STORAGE_SERVER_NOT_ENOUGH_SPACE = FIRST_MARK + TYPE + "A6";
            public static final String SERVER_TYPE_NOT_SUPPORT = FIRST_MARK + TYPE + "A7";
            
            public static final String MG02_ERROR = FIRST_MARK + TYPE + "B0";
            public static final String MG04_ERROR = FIRST_MARK + TYPE + "B1";
        }
        
        public static final class Game {
            public static final String TYPE = "06";
            public static final String UNKONW = FIRST_MARK + TYPE + Common.Base.UNKNOW;
            
            public static final String STB_NOT_SUPPORT = FIRST_MARK + TYPE + "A0";
            public static final String MOBILE_NOT_MATCH_STB = FIRST_MARK + TYPE + "A1";
            public static final String CANNOT_JOIN_GAME = FIRST_MARK + TYPE + "A2";
            public static final String OTHER_GAME_IS_GOING = FIRST_MARK + TYPE + "A3";
            public static final String GAME_IS_OVER = FIRST_MARK + TYPE + "A4";
            public static final String GAME_MODE_SET_FAILURE = FIRST_MARK + TYPE + "A5";
            public static final String PLAYER_NUM_SET_FAILURE = FIRST_MARK + TYPE + "A6";
            public static final String START_GAME_FAILURE = FIRST_MARK + TYPE + "A7";
            public static final String GAME_WAS_STARTED = FIRST_MARK + TYPE + "A8";
            public static final String VIDEO_IS_PLAYING = FIRST_MARK + TYPE + "A9";
            /**
             * After A9 the subcodes go on with AA and AB, giving "0006AA" and "0006AB".
             */
            public static final String DEVICE_NOT_SUPPORT_SHAKE = FIRST_MARK + TYPE + "AA";
            public static final String SHAKE_FAILURE = FIRST_MARK + TYPE + "AB";
        }
        
        public static final class Share {
            public static final String TYPE = "07";
            public static final String UNKNOW = FIRST_MARK + TYPE + Common.Base.UNKNOW;
            
            public static final String PIC_LOAD_FAILURE = FIRST_MARK + TYPE + "A0";
            public static final String TOO_MANY_TEXT = FIRST_MARK + TYPE + "A1";
            public static final String PIC_TOO_LARGE = FIRST_MARK + TYPE + "A2";
            public static final String USER_NOT_AUTH = FIRST_MARK + TYPE + "A3";
            public static final String USER_AUTH_LIMIT = FIRST_MARK + TYPE + "A4";
            public static final String NOT_INSTALL_APP = FIRST_MARK + TYPE + "A5";
            public static final String INVALID_PARAMS = FIRST_MARK + TYPE + "A6";
        }
        
        public static final class MagicBrow {
            public static final String TYPE = "08";
            public static final String UNKNOW = FIRST_MARK + TYPE + Common.Base.UNKNOW;
            public static final String PIC_DOWNLOAD_FAILURE = FIRST_MARK + TYPE + "A0";
            public static final String UNZIP_PACKAGE_FAILURE = FIRST_MARK + TYPE + "A1";
            public static final String DOWNLOAD_PACKAGE_FAILURE = FIRST_MARK + TYPE + "A2";
            public static final String MAGIC_LOAD_FAILURE = FIRST_MARK + TYPE + "A3";
            public static final String GET_DATA_FROM_DB_FAILURE = FIRST_MARK + TYPE + "A4";
        }
        
        public static final class Bind {
            public static final String TYPE = "09";
            public static final String UNKNOW = FIRST_MARK + TYPE + Common.Base.UNKNOW;

            /**
             * Subcodes are not declared in value order: A3 comes after A6, and no constant here
             * uses A1 or A2. Only the string values matter, not the order of declaration.
             */
            public static final String D000_UNKNOW_ERROR = FIRST_MARK + TYPE + "A0";

            public static final String ONLINE_OLD_TOKEN_VERSION_BIND = FIRST_MARK + TYPE + "A4";
            public static final String ONLINE_TOKEN_ERROR = FIRST_MARK + TYPE + "A5";
            public static final String ONLINE_APP_VERSION_TOO_OLD = FIRST_MARK + TYPE + "A6";
            public static final String ONLINE_GET_GATEWAY_IP_FAILURE = FIRST_MARK + TYPE + "A3";

            public static final String SINGLE_VERSION_FILE_DOWNLOAD_ERROR = FIRST_MARK + TYPE + "A8";
            public static final String SINGLE_VERSION_FILE_PARSE_ERROR = FIRST_MARK + TYPE + "A9";
            public static final String SINGLE_GET_SERVER_IP_ERROR = FIRST_MARK + TYPE + "A7";
            public static final String SINGLE_NOT_SUPPORT_NEW_VERSION = FIRST_MARK + TYPE + "AA";
            public static final String SINGLE_DOWNLOAD_ZIP_FAILURE = FIRST_MARK + TYPE + "AB";
            public static final String SINGLE_DOWNLOAD_DB_FILE_FAILURE = FIRST_MARK + TYPE + "AC";
            public static final String SINGLE_UNZIP_FAILURE = FIRST_MARK + TYPE + "AD";
            public static final String SINGLE_INIT_DB_FILE_FAILURE = FIRST_MARK + TYPE + "AE";
        }

        public static final class PlaySong {
            /**
             * After "09", types go on with the letter-led values "A0" to "A3", so PlaySong.UNKNOW
             * is "00A000".
             */
            public static final String TYPE = "A0";
            public static final String UNKNOW = FIRST_MARK + TYPE + Common.Base.UNKNOW;
        }

        public static final class Web {
            public static final String TYPE = "A1";
            public static final String UNKNOW = FIRST_MARK + TYPE + Common.Base.UNKNOW;
        }

        public static final class CloudSong {
            public static final String TYPE = "A2";
            public static final String UNKNOW = FIRST_MARK + TYPE + Common.Base.UNKNOW;

            public static final String DOWNLOAD_SONG = FIRST_MARK + TYPE + "A0";
            public static final String DOWNLOAD_LRC = FIRST_MARK + TYPE + "A1";
            public static final String SEND_FENGYUN = FIRST_MARK + TYPE + "A2";
            public static final String STB_NOTIFY_GATEWAY = FIRST_MARK + TYPE + "A3";
        }
        
        public static final class Video {
            public static final String TYPE = "A3";
            public static final String UNKNOW = FIRST_MARK + TYPE + Common.Base.UNKNOW;
            /**
             * Uses the literal "30", the same value as Common.Download.HTTP, giving "00A330".
             */
            public static final String HTTP_DOWNLOAD = FIRST_MARK + TYPE + "30";
        }
    }

    /**
     * Single-character network error codes, running 0 to 9, then A to J, then P.
     * addNetErrNetworkType makes each one a two-character code by prefixing the network type.
     */
    public static final class NetError {
        public static final String UNKNOWN = "0";
        public static final String API_SERVER_CONNECT_TIMEOUT = "1";
        public static final String SERVER_CONNECT_TIMEOUT = "2";
        public static final String STB_CONNECT_TIMEOUT = "3";
        public static final String DC_AUTHCODE_ERROR = "4";
        public static final String STB_TOKEN_INVALID = "5";
        public static final String STB_BINDCODE_ERROR = "6";
        public static final String UNSUPPORTED_APP_ERROR = "7";
        public static final String DC_CMD_ERROR = "8";
        public static final String DC_NET_TIMEOUT = "9";
        public static final String NET_PACKET_RECEIVE_FAIL = "A";
        public static final String PARSE_XML_FAIL = "B";
        public static final String PARSE_JSON_FAIL = "C";
        public static final String INVALID_CHAR_EXISTS_IN_REQUEST_PARAM = "D";
        public static final String UNSAFE_STRING_EXISTS_IN_REQUEST_PARAM = "E";
        public static final String DC_DB_BUSY = "F";
        public static final String GW_TIMEOUT_FROM_D998="G";//由网关返回的请求超时
        public static final String TRANSMIT_BY_DC_UNSUPPORTED = "H";// 当前网络不支持通过DC直接转发
        public static final String PUSH_MSG_FAIL = "I"; // push通道无法道达
        public static final String NET_DISCONNECT = "J";// 网络不通
        public static final String GW_HEARTBEAT_TIMEOUT_FROM_D998 = "P"; // 心跳失败
    }
    
    /**
     * One-character network types. Values 4 to 7 are the routed external variants, chosen when
     * EvNetUtil.getStateBoolean(1) is true.
     */
    public static final class Network {
        public static final String NO_NETWORK = "0";
        public static final String INTERNAL = "1";
        public static final String EXTERNAL_WIFI = "2";
        public static final String EXTERNAL_MOBILE = "3";
        public static final String EXTERNAL_WIFI_BY_GATEWAY = "4";
        public static final String EXTERNAL_WIFI_BY_DC = "5";
        public static final String EXTERNAL_MOBILE_BY_GATEWAY = "6";
        public static final String EXTERNAL_MOBILE_BY_DC = "7";
    }
}
