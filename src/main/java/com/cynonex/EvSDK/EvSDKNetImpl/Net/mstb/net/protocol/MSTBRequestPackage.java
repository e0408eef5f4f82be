/*
 * Builds outgoing MSTB UDP packets addressed to the master. Most builders create a UDPPacket, tag
 * it PROTOCOL_TYPE_MSTB, write a payload with PackageWriter or a raw array, and call packet with
 * the message IDs, the current master IP and SLAVE2MASTER_PORT. The master IP is one static field
 * shared by all builders, so initMasterIP or setMasterIP must run before packets are built for
 * another master. setTestPacket differs: it targets the loopback address and MASTER2SLAVE_PORT
 * instead.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageWriter;

import java.util.Vector;

public class MSTBRequestPackage {


    /**
     * Read by the builders each time they run, so a packet built before a call to setMasterIP was
     * given the old address.
     */
    private static String mMasterIP = "192.168.80.81";

    /**
     * 创建byte类型的查询包
     *
     * @param msgId    消息ID
     * @param byteData 查询数据
     * @return
     */
    public static UDPPacket getBytePacket(int msgId, byte byteData) {
        // Unlike the other one-value builders, this one passes msgId as both IDs to packet rather
        // than 0.
        UDPPacket slavePack = new UDPPacket();
        slavePack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        byte[] contentBuf = new byte[1];
        contentBuf[0] = byteData;
        slavePack.packet(msgId, msgId, mMasterIP, IProtocol.SLAVE2MASTER_PORT, contentBuf, contentBuf.length);
        return slavePack;
    }

    /**
     * 创建Short类型的控制包
     *
     * @param msgId     消息ID
     * @param shortData 控制数据
     * @return
     */
    public static UDPPacket getShortPacket(int msgId, short shortData) {
        UDPPacket slavePack = new UDPPacket();
        slavePack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        // The writer is sized to exactly two bytes, and the length given to packet must match the
        // bytes written.
        PackageWriter writer = new PackageWriter(2);
        writer.putShort(shortData);
        slavePack.packet(msgId, 0, mMasterIP, IProtocol.SLAVE2MASTER_PORT, writer.getBuf(), 2);
        return slavePack;
    }

    /**
     * 创建返回头为空的包
     *
     * @param msgId 消息ID
     * @return
     */
    public static UDPPacket getNullPacket(int msgId) {
        UDPPacket slavePack = new UDPPacket();
        slavePack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        // Passes a null body with length 0, so the packet carries only the header.
        slavePack.packet(msgId, 0, mMasterIP, IProtocol.SLAVE2MASTER_PORT, null, 0);
        return slavePack;
    }

    /**
     * 创建特效控制包
     *
     * @param msgId      消息ID
     * @param effectCode 特效ID
     * @param effectType 特效类型
     * @return
     */
    public static UDPPacket getEffectPacket(int msgId, byte effectCode, byte effectType) {
        UDPPacket slavePack = new UDPPacket();
        slavePack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        // effectCode is written first and effectType second.
        PackageWriter writer = new PackageWriter(2);
        writer.putByte(effectCode);
        writer.putByte(effectType);
        slavePack.packet(msgId, 0, mMasterIP, IProtocol.SLAVE2MASTER_PORT, writer.getBuf(), 2);
        return slavePack;
    }

    /**
     * 创建Int类型控制包
     *
     * @param msgId        消息ID
     * @param integerValue 控制数据
     * @return
     */
    public static UDPPacket getIntPacket(int msgId, int integerValue) {
        UDPPacket slavePack = new UDPPacket();
        slavePack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        PackageWriter writer = new PackageWriter(4);
        writer.putInt(integerValue);
        slavePack.packet(msgId, 0, mMasterIP, IProtocol.SLAVE2MASTER_PORT, writer.getBuf(), 4);
        return slavePack;
    }


    public static UDPPacket setTestPacket(int dspState, int flag, String content) {
        // Sends dspState and flag as the two IDs. The body is the bytes of content in the platform
        // default charset.
        UDPPacket testPack = new UDPPacket();
        byte[] contentBuf = content.getBytes();
        testPack.packet(dspState, flag, "127.0.0.1", IProtocol.MASTER2SLAVE_PORT, contentBuf, contentBuf.length);
        testPack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        testPack.setSyncCondition(true, 2000);//set Sync
        return testPack;
    }



    /**
     * 创建注册包，用于从机向主机发送注册请求
     *
     * @param msgId 消息ID
     * @return
     */
    public static UDPPacket getRegisterPacket(int msgId) {
        UDPPacket registerPack = new UDPPacket();
        registerPack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        // Only registration sets both a sync condition of 4000 and a send count of 2, and it names
        // M2S_STATUSSYNC_FB as its second ID.
        registerPack.setSyncCondition(true, 4000);
        registerPack.setSendCnt(2);
        registerPack.packet(msgId, MSTBProtocolDef.M2S_STATUSSYNC_FB, mMasterIP, IProtocol.SLAVE2MASTER_PORT, null, 0);
        return registerPack;
    }

    public static UDPPacket getHostAlivePacket() {
        UDPPacket registerPack = new UDPPacket();
        registerPack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        // Pairs S2M_MASTER_ALIVE_R with M2S_MASTER_ALIVE_FB and uses the same 4000 sync condition
        // as registration, but does not call setSendCnt.
        registerPack.setSyncCondition(true, 4000);
        registerPack.packet(MSTBProtocolDef.S2M_MASTER_ALIVE_R, MSTBProtocolDef.M2S_MASTER_ALIVE_FB, mMasterIP, IProtocol.SLAVE2MASTER_PORT, null, 0);
        return registerPack;
    }

    public static UDPPacket getSlaveAlivePacket() {
        return getNullPacket(MSTBProtocolDef.S2M_SLAVE_ALIVE_FB);
    }

    /**
     * @param volumeType
     * @return
     */
    public static UDPPacket getVolumnControlPacket(byte volumeType) {
        UDPPacket volumnPack = new UDPPacket();
        volumnPack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        PackageWriter writer = new PackageWriter(1);
        writer.putByte(volumeType);
        // Sent under SOUND_EFFECT_STATUS rather than a volume ID, with volumeType as the single
        // body byte.
        volumnPack.packet(MSTBProtocolDef.SOUND_EFFECT_STATUS, 0, mMasterIP, IProtocol.SLAVE2MASTER_PORT, writer.getBuf(), 1);
        return volumnPack;
    }

    /**
     * 创建选择歌单相关的数据包，并返回
     *
     * @param msgId        消息ID
     * @param opsList      选择操作后的歌单简要列表
     * @param selectedList 选择操作的已选列表
     * @return
     */
    public static UDPPacket getSelectedListPack(int msgId, Vector<Integer> opsList, Vector<Integer> selectedList) {
        UDPPacket listPack = new UDPPacket();
        listPack.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;

        // Holds two int count fields plus one int per entry, four bytes each. Example: 3 ops and 2
        // selected give (3 + 2 + 2) * 4 = 28 bytes. Two empty lists give 8 bytes holding two zero
        // counts.
        int size = (opsList.size() + 2 + selectedList.size()) * 4;
        PackageWriter writer = new PackageWriter(size);

        //写第一个列表
        writer.putInt(opsList.size());
        for (int i = 0; i < opsList.size(); i++)
            writer.putInt(opsList.get(i));
        //写入第二个列表
        writer.putInt(selectedList.size());
        for (int i = 0; i < selectedList.size(); i++)
            writer.putInt(selectedList.get(i));

        //生成包
        listPack.packet(msgId, 0, mMasterIP, IProtocol.SLAVE2MASTER_PORT, writer.getBuf(), size);
        return listPack;
    }

    /**
     * @param value1 music play/pause
     * @param value2 SONG
     * @param value3 LIGHT
     * @param value4 FAN
     * @param value5 TEMPERATURE
     * @return
     */
    public static UDPPacket getNewLightControlPack(short value1, short value2, short value3, short value4, short value5) {
        UDPPacket lightPacket = new UDPPacket();
        lightPacket.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        // Ten bytes: the five shorts in parameter order, two bytes each, sent under LIGHT_CTRL.
        PackageWriter writer = new PackageWriter(10);
        writer.putShort(value1);
        writer.putShort(value2);
        writer.putShort(value3);
        writer.putShort(value4);
        writer.putShort(value5);
        lightPacket.packet(MSTBProtocolDef.LIGHT_CTRL, 0, mMasterIP, IProtocol.SLAVE2MASTER_PORT, writer.getBuf(), 10);
        return lightPacket;
    }

    /**
     * initMasterIP and setMasterIP both overwrite the same shared field, and later builder calls
     * use the new value.
     */
    public static void initMasterIP(String IP) {
        mMasterIP = IP;
    }

    public static void setMasterIP(String IP) {
        mMasterIP = IP;
    }

    public static String getMasterIP() {
        return mMasterIP;
    }
}
