/*
 * Initializes the network layer once from an app config, and converts between upper-level
 * EvNetPacket objects and core NetRequest objects for two destination types, STB and DC. initSDK
 * validates the config. It then sets up the device tag, context holder, event proxy, network state
 * monitoring, app credentials and startup helper, and finally registers DcNetHandler and
 * StbNetHandler under "DC" and "STB". buildRequestPacket lays the packet's fields out in the
 * request's user data and body, and stores the packet itself under "extradata".
 * parseResponsePacket reads the packet back from there and fills its receive fields from the
 * response, so the same packet object travels out and back.
 */
package com.cynonex.EvSDK.EvSDKNetImpl;

import android.content.Context;

import com.cynonex.EvSDK.EvSDKCoreNet.CoreRegistry;
import com.cynonex.EvSDK.EvSDKCoreNet.NetRequest;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.UniqueDeviceTagUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.NetEventOpt.NetEventProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.BasePacketUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck.EvNetworkChecker;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.NetLogUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.handler.DcNetHandler;
import com.cynonex.EvSDK.EvSDKNetImpl.handler.StbNetHandler;
import com.cynonex.EvSDK.EvSDKNetImpl.startup.NetStartupHelper;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

/**
 * 网络SDK 初始化
 */
public class EvSDKNetImplInit
{
    /**
     * Set before any setup step runs, so later initSDK calls return at once. An invalid config
     * returns before the flag is set, so a later valid call can still initialize.
     */
    private static boolean _initFlag = false;

    /**
     * Holds initSDK's inputs and also the static helpers that build requests and parse responses.
     * Context, appId and appKey are required; dcUrl is optional and only overrides the DC address
     * when it is non-empty.
     */
    public static class SdkInitConfig
    {
        public Context context = null;

        public String appId = null;
        public String appKey = null;
        public String dcUrl = null;

        public SdkInitConfig()
        {
            super();
        }

        public SdkInitConfig(Context _context)
        {
            super();

            context = _context;
        }

        /**
         * False when context is null or when appId or appKey is empty by StringUtils.isEmpty;
         * dcUrl is not checked here.
         */
        public final boolean isValid()
        {
            return
                !(null == context ||
                    StringUtils.isEmpty(appId) ||
                    StringUtils.isEmpty(appKey));
        }

        /**
         * 根据packet 内容生成一个底层request包
         * 注意：本函数不会检测packet中的字段有效性，由调用者自己保证packet 内容的正确性
         *
         * @param packet    上层上行包
         * @param destType  目前支持STB  DC
         * @return 返回底层request包
         */
        public static NetRequest buildRequestPacket(final EvNetPacket packet, final String destType)
        {
            // Replaced by the generator in both accepted branches. The method returns null when
            // destType is neither "DC" nor "STB", or when the generator itself returns null.
            NetRequest req = new NetRequest();

            boolean isStb = false; // 是否是stb包
            if (StringUtils.isEqual(destType, "DC", false)) {
                req = BasePacketUtil.generateDCNetPacket(packet.msgId);
            }
            else if (StringUtils.isEqual(destType, "STB", false)) {
                req = BasePacketUtil.generateStbNetPacket(packet.msgId, packet.isGWMsg);
                isStb = true;
            }
            else {
                return null;
            } // 生成底层包

            if (null == req) {
                return null;
            }

            req.timeOut = packet.packetTimeOut;

            if (!StringUtils.isEmpty(packet.dstAddr)) { // 设置目标地址
                req.userData.put("destaddr", packet.dstAddr);
            }

            // A verify packet with no destination falls back to EvNetworkConst's HTTP access URL;
            // one that already has a destination keeps it.
            if (packet.isDCVerifyMsg) { // 设置是否是验证包
                req.userData.put("isverifymsg", true);

                if (StringUtils.isEmpty(packet.dstAddr)) { // 如果目标地址为空，而且是鉴权，需要设置默认DC地址
                    req.userData.put("destaddr", EvNetworkConst.getHttpAccessUrl());
                }
            }

            req.userData.put("compressenable", packet.compressEnable);
            req.userData.put("cacheenable", packet.cacheEnable);
            req.userData.put("cacheduration", packet.cacheDuration);
            req.userData.put("requesttag", packet.extraData);
            req.userData.put("userinfo", packet.userInfo);
            // The packet object itself rides along so parseResponsePacket can fill it from the
            // response, which also reads back "requesttag" and "userinfo". The resend counter
            // starts at 0, with the packet's resendTimes as the limit.
            req.userData.put("extradata", packet);
            req.userData.put("resendcur", 0);
            req.userData.put("resendmax", packet.resendTimes);

            // 设置包头数据
            if (isStb) {
                // STB layout: head attrs are copied directly, and body attrs go through
                // BasePacketUtil rather than being added as elements.
                req.packetData.headAttrs.putAll(packet.sendHeadAttrs);

                // 设置包体数据
                BasePacketUtil.fillPacketSendXmlBodyAttrs(req, packet.sendBodyAttrs);

                // A records node is added when there are record attrs, records, or both. Example:
                // sendRecordAttrs {count=2} with two records gives a "records" node with attr
                // count=2 and two children. Each record is renamed "record", which changes the
                // caller's own JsonParams objects.
                if ((packet.sendRecordAttrs.size() > 0) || (packet.sendRecords.size() > 0)) {
                    JsonParams recordsNode = new JsonParams();
                    recordsNode.setName("records");
                    for (String key : packet.sendRecordAttrs.keySet()) {
                        recordsNode.setAttr(key, packet.sendRecordAttrs.get(key));
                    }
                    for (JsonParams kRecord : packet.sendRecords) {
                        kRecord.setName("record");
                        recordsNode.addChild(kRecord);
                    }
                    req.packetData.sendBody.addChild(recordsNode);
                }

                // 扩展字段
                for (JsonParams node : packet.sendOtherBodyDatas) {
                    req.packetData.sendBody.addChild(node);
                }
            }
            else {
                // DC layout: body attrs become elements, and records go unrenamed into an array
                // node named "rs". sendRecordAttrs is not written in this branch.
                for (String key : packet.sendBodyAttrs.keySet()) {
                    req.packetData.sendBody.addElement(key, packet.sendBodyAttrs.get(key));
                }

                if (packet.sendRecords.size() > 0) {
                    JsonParams recordsNode = new JsonParams();
                    recordsNode.setName("rs");
                    recordsNode.isArray = true;
                    for (JsonParams kRecord : packet.sendRecords) {
                        recordsNode.addChild(kRecord);
                    }
                    req.packetData.sendBody.addChild(recordsNode);
                }

                // 扩展字段
                for (JsonParams node : packet.sendOtherBodyDatas) {
                    req.packetData.sendBody.addChild(node);
                }
            }

            return req;
        }

        public static EvNetPacket parseResponsePacket(final NetRequest netResult)
        {
            // Recovers the packet that buildRequestPacket stored; a request without it yields null
            // before anything else is read.
            EvNetPacket packet = (EvNetPacket)netResult.userData.get("extradata");
            if (null == packet) {
                Logger.warn("packet null");
                return null;
            }

            packet.sessionId = netResult.data.headerValues.get("sessionid");
            packet.extraData = netResult.userData.get("requesttag");
            packet.userInfo = netResult.userData.get("userinfo");
            packet.isCacheData = BasePacketUtil.getPacketUserDataBoolean(netResult, "iscacheres");
            packet.cacheUpdateTime = BasePacketUtil.getPacketUserDataLong(netResult, "cacheupdatetime");
            packet.recvHeadAttrs.putAll(netResult.packetData.recvHeadAttrs);
            packet.recvAllDatas = netResult.packetData.recvBody;;

            // The desttype value is read from user data and decides the parsing layout. Any value
            // other than STB or DC returns null, after the common fields above are already written
            // onto the packet.
            String destType = BasePacketUtil.getPacketUserDataString(netResult, "desttype");
            if (StringUtils.isEqual(destType, "STB", false)) { // stb包
                try {
                    // A missing or non-numeric errorcode makes Integer.valueOf throw, which gives
                    // errorCode -50.
                    packet.errorCode =
                            Integer.valueOf(BasePacketUtil.getPacketRecvXmlBodyAttr(netResult, "errorcode"));
                } catch (Exception e) {
                    packet.errorCode = -50;
                }
                packet.errorMsg = BasePacketUtil.getPacketRecvXmlBodyAttr(netResult, "errormessage");
                packet.mInnerErrorCode = BasePacketUtil.getPacketRecvXmlBodyAttr(netResult, "innererrorcode");

                for (String key : netResult.packetData.recvBody.getAttrNames()) {
                    packet.recvBodyAttrs.put(key, netResult.packetData.recvBody.getAttr(key));
                }

                // Prefers a "records" node with "record" children and falls back to "rs" with "r"
                // children. Children with other names are skipped, and the chosen node's attrs go
                // to recvRecordAttrs.
                JsonParams recordsNode = netResult.packetData.recvBody.findChild("records");
                String recordTag = "record";
                if (null == recordsNode) { // 二级结构records 不存在，判断一级结构rs
                    recordsNode = netResult.packetData.recvBody.findChild("rs");
                    recordTag = "r"; // rs 的子节点为 r
                }
                if (null != recordsNode) {
                    for (String key : recordsNode.getAttrNames()) {
                        packet.recvRecordAttrs.put(key, recordsNode.getAttr(key));
                    }

                    int recordsCount = recordsNode.getChildCount();
                    for (int i = 0; i < recordsCount; i++) {
                        JsonParams nRecord = recordsNode.getChild(i);
                        if ((null != nRecord) &&
                                (StringUtils.isEqual(nRecord.getName(), recordTag, false))) { // record、r都在此处处理
                            packet.recvRecords.add(recordsNode.getChild(i));
                        }
                    }
                }
            }
            else if (StringUtils.isEqual(destType, "DC", false)) { // dc包
                try {
                    packet.errorCode =
                            Integer.valueOf(BasePacketUtil.getElementValue(netResult.packetData.recvBody, "errorcode"));
                } catch (Exception e) {
                    packet.errorCode = -50;
                }

                packet.mInnerErrorCode = BasePacketUtil.getElementValue(netResult.packetData.recvBody, "innererrorcode");
                if (NetLogUtil.isHttpLogoutEnable()) {
                    Logger.debug(packet.msgId + "," + packet.mInnerErrorCode);
                }
                packet.errorMsg = BasePacketUtil.getElementValue(netResult.packetData.recvBody, "errormessage");

                // 记录body的key-value
                for (String key : netResult.packetData.recvBody.getAttrNames()) {
                    packet.recvBodyAttrs.put(key, netResult.packetData.recvBody.getAttr(key));
                }


                // Each direct child of the body is handled by shape. A leaf is stored as a body
                // attr by name, and a records/rs node with children is flattened by
                // fillRecordsFromNode; other nodes are ignored. Example: a body with leaf
                // errorcode and rs holding a and b gives body attr errorcode and records a and b.
                int recordsCount = netResult.packetData.recvBody.getChildCount();
                for (int i = 0; i < recordsCount; i++) {
                    JsonParams nRecord = netResult.packetData.recvBody.getChild(i);
                    if (null != nRecord) {
                        if (nRecord.getChildCount() == 0) {
                            packet.recvBodyAttrs.put(nRecord.getName(), nRecord.getValue());
                        }
                        else if(BasePacketUtil.isRecordsNode(nRecord.getName())) { // records\rs
                            fillRecordsFromNode(packet, nRecord);
                        }
                    }
                }
            }
            else {
                Logger.warn("not dst matched");
                return null;
            }

            return packet;
        }

        /**
         * An array node contributes every child as a record, including any null that getChild
         * returns. An object node contributes the items of each array child as records and each
         * leaf child as a record attr. Non-array children that have children are dropped.
         */
        private static void fillRecordsFromNode(EvNetPacket packet, JsonParams node)
        {
            int recordsCount = node.getChildCount();
            if (node.isArray) { // rs外层结构
                for (int i = 0; i < recordsCount; i++) {
                    packet.recvRecords.add(node.getChild(i));
                }
            }
            else {
                for (int i = 0; i < recordsCount; i++) {
                    JsonParams nRecord = node.getChild(i);
                    if (null != nRecord) {
                        if (nRecord.isArray) { // 外层无标识的list
                            int recordCount = nRecord.getChildCount();
                            for (int j = 0; j < recordCount; j++) {
                                packet.recvRecords.add(nRecord.getChild(j));
                            }
                        }
                        else if (nRecord.getChildCount() == 0) {
                            packet.recvRecordAttrs.put(nRecord.getName(), nRecord.getValue());
                        }
                    }
                }
            }
        }

        /**
         * Mirrors the STB records branch of parseResponsePacket: every attr of node goes to
         * recvRecordAttrs, and only children named tagItem become records.
         */
        private static void fillRecordsByTag(EvNetPacket packet, JsonParams node, String tagItem)
        {
            for (String key : node.getAttrNames()) { // 属性名、属性值都放在recordAttrs中
                packet.recvRecordAttrs.put(key, node.getAttr(key));
            }

            int recordsCount = node.getChildCount();
            for (int i = 0; i < recordsCount; i++) {
                JsonParams nRecord = node.getChild(i);
                if ((null != nRecord) &&
                        (StringUtils.isEqual(nRecord.getName(), tagItem, false))) { // record、r都在此处处理
                    packet.recvRecords.add(node.getChild(i));
                }
            }
        }
    }

    /**
     * 主要做整体的静态初始化信息，如上下文等
     */
    public static void initSDK(final SdkInitConfig config)
    {
        // A null or invalid config is logged and returns before the init flag is set.
        if ((null == config) || (!config.isValid())) {
            Logger.error("", "Init Net SDK: param invalid:" + config);
            return;
        }

        if (_initFlag) {
            return;
        }

        _initFlag = true;

        // The DC URL is applied before the helpers and handlers below are started.
        if (!StringUtils.isEmpty(config.dcUrl)) {
            EvNetworkConst.initDCUrl(config.dcUrl);
        }

        // 初始化唯一设备标识
        UniqueDeviceTagUtil.init(config.context);

        // 初始化应用程序上下文
        ContextHolder.init(config.context);

        // 初始化核心事件处理器
        NetEventProxy.init();

        // 获取网络状态信息
        NetState.getInstance().initNetworkState(config.context);

        // 为系统注册观察者，监测网络连接状态
        NetState.getInstance().startMonitoringConnection();

        // 获取网络连通信息对象初始化appid，appkey信息
        EvNetworkChecker.getInstance().setAppIDKey(config.appId, config.appKey);

        // Must follow ContextHolder.init, since setAppInfo reads the package name from
        // ContextHolder's context.
        EvStbTokenGetter.getInstance().setAppInfo(config.appId, config.appKey);

        // 启动helper
        NetStartupHelper.start();

        // 向网络层核心注册报文解析类
        CoreRegistry.getInstance().register("DC", DcNetHandler.class);
        // Handlers are registered last, under the same "DC" and "STB" names that
        // buildRequestPacket accepts.
        CoreRegistry.getInstance().register("STB", StbNetHandler.class);
    }
}
