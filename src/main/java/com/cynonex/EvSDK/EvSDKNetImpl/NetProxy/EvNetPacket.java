/*
 * Holds one request and, after the round trip, its response: outgoing head, body and record maps
 * and lists, their incoming counterparts plus the full received JSON, error fields, cache settings
 * and caller-owned data. EvNetProxy reads msgId to choose a destination, reads cacheEnable and
 * cacheDuration to decide whether to answer from the cache first, and reports the outcome through
 * listener. The DURATION_* constants are the values meant for cacheDuration, and createWithCache
 * is the shortcut that turns caching on with one of them.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.NetProxy;

import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EvNetPacket {
    public static final long DURATION_ALWAYS_GET_NETWORK_DATA   = -1; //永远去重新网络数据
    /**
     * When cacheEnable is set with this value, EvNetProxy posts a cache lookup and also submits
     * the real request, so the listener can be called twice: once with cached data and once with
     * the network reply.
     */
    public static final long DURATION_GET_CACHE_AND_REQUEST_NEW = 0;  //先获取缓存数据,然后再获取网络数据
    /**
     * answerFromCache also passes this as the maximum age to the cache lookup, so any stored entry
     * matches regardless of its age.
     */
    public static final long DURATION_GET_CACHE_DATA            = Long.MAX_VALUE; //永远获取缓存数据
    public static final long DURATION_ONE_MINUTE                = 60; //一分钟
    /**
     * Derived values: a half hour is 60 * 30 = 1800, an hour is 3600, and a day is 3600 * 24 =
     * 86400, all in the same unit as the one-minute value of 60.
     */
    public static final long DURATION_HALF_HOUR                 = DURATION_ONE_MINUTE * 30;  //半个小时
    public static final long DURATION_ONE_HOUR                  = DURATION_ONE_MINUTE * 60;  //一个小时
    public static final long DURATION_ONE_DAY                   = DURATION_ONE_HOUR   * 24;  //一天

    /**
     * EvNetProxy calls this with the parsed result packet, or with this same packet after setting
     * error code -50 when the request could not be built or sent.
     */
    public IOnNetRecvListener listener = null;    //回调接口

    //DC Packet
    public String msgId = null;      //请求报文
    public String retMsgId = null;   //回复报文
    public String sessionId = null;  //交互的session id
    public boolean isDCVerifyMsg = false;                       //是否是验证报文
    public boolean isGWMsg = false;                             //是否是GW验证消息

    public Map<String, String> sendHeadAttrs = new HashMap<String, String>();   //main body
    public Map<String, String> sendBodyAttrs = new HashMap<String, String>();   //第一个body
    public Map<String, String> sendRecordAttrs = new HashMap<String, String>(); //第一个record
    public ArrayList<JsonParams> sendRecords = new ArrayList<JsonParams>();     //record列表
    public ArrayList<JsonParams> sendOtherBodyDatas = new ArrayList<JsonParams>();     //附加的其他body，其他数据

    public Map<String, String> recvHeadAttrs = new HashMap<String, String>();   //main body
    public Map<String, String> recvBodyAttrs = new HashMap<String, String>();   //第一个body
    public Map<String, String> recvRecordAttrs = new HashMap<String, String>(); //第一个record
    public ArrayList<JsonParams> recvRecords = new ArrayList<JsonParams>();     //record列表
    public JsonParams recvAllDatas = new JsonParams();                          //收到的所有数据

    //DC Packet
    public int errorCode = 0;                                   //错误码
    public String errorMsg = null;                              //错误消息
    /**
     * When non-empty after a reply, EvNetProxy appends the network type to it and reports it
     * together with errorCode, errorMsg and sessionId.
     */
    public String mInnerErrorCode;                            // 内部错误码

    //cache info
    public boolean cacheEnable = false;                         //是否允许缓存
    public long cacheDuration = 0;                              //缓存时间
    public boolean isCacheData = false;                         //是否是缓存数据
    public long cacheUpdateTime = 0;                            //缓存更新时间

    public boolean compressEnable = false;                      //是否对数据进行压缩

    //user data
    public Object extraData = null;                             //用户数据,用户自己赋值用来进行一些其他处理
    public Object userInfo = null;  //用户数据1，用户自己赋值，获取回发数据

    public String dstAddr = null;   //地址
    public int resendTimes = 1;     //重传次数
    public long packetTimeOut = 8000;//tcp超时时间

    public EvNetPacket(){

    }

    /**
     * Any duration is accepted as given; only the DURATION_GET_CACHE_AND_REQUEST_NEW value (0)
     * triggers the extra cache answer in EvNetProxy.
     */
    public static EvNetPacket createWithCache(long duration){
        EvNetPacket packet = new EvNetPacket();
        packet.cacheEnable = true;
        packet.cacheDuration = duration;
        return packet;
    }

}
