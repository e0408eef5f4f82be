/*
 * Defines the protocol's codes: byte values for status fields, message IDs built with
 * UDPPacket.SetID from two parts, and tick and count limits. MSTBRequestPackage uses these IDs for
 * outgoing packets. Received packets can be matched by comparing returnMsgID with them, because
 * MSTBHeaderParser builds that field with the same SetID.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

public class MSTBProtocolDef {

    //长度
    public static final int PACKETLEN_ROOM_STATUS = 110;

    //byte typeDef
    public static final byte MSTB_PLAYPAUSE_PLAY = 0x11;
    public static final byte MSTB_PLAYPAUSE_PAUSE = 0x10;
    /**
     * Mute uses 0x10 for mute and 0x11 for sound, while play/pause uses 0x11 for play and 0x10 for
     * pause. A raw 0x10 therefore has a meaning only once the message ID tells which field it
     * belongs to.
     */
    public static final byte MSTB_MUTE_MUTE = 0x0010;
    public static final byte MSTB_MUTE_VOLUME = 0x0011;
    public static final byte MSTB_ORIACC_ACC = 0x10;
    public static final byte MSTB_ORIACC_ORI = 0x11;
    /**
     * Service codes are 0x00 for open and 0x01 for close, unlike the 0x10/0x11 pairs above.
     */
    public static final byte MSTB_SERVICE_OPEN = 0x00;
    public static final byte MSTB_SERVICE_CLOSE = 0x01;
    public static final byte MSTB_SELECT_SONGNORMAL = 0x10;
    public static final byte MSTB_SELECT_SONGDISTURB = 0x0f;
    public static final byte MSTB_SELECTTYPE_ADD = 0x00;
    public static final byte MSTB_SELECTTYPE_RESET = 0x01;

    /**
     * The lead codes reuse 0x10 and 0x0f, the same bytes as the SELECT_SONG pair.
     */
    public static final byte MSTB_LEAD_VOICE = 0x10;
    public static final byte MSTB_LEAD_PLAY = 0x0f;
    //Sound Effect
    public static final byte MSTB_SOUND_EFFECT_MAGIC = 0x63;
    /**
     * The sound effect codes are not consecutive, so test against these constants rather than a
     * range.
     */
    public static final byte MSTB_SOUND_EFFECT_POP = 0x39;
    public static final byte MSTB_SOUND_EFFECT_PRO = 0x62;
    public static final byte MSTB_SOUND_EFFECT_ROB = 0x64;

    //MARQUEE 300f 0000
    public static final byte MSTB_MARQUEE_TYPE_COMMON = 0x00;
    public static final byte MSTB_MARQUEE_TYPE_SPECIAL = 0x01;

    //AMBIENCE_STATUS TYPE
    public static final byte MSTB_AMBIENCE_CHEER = 0x00;

    /**
     * Room types run from 0x00 to 0x03 and share values with the marquee, ambience and smoke/light
     * codes.
     */
    public static final byte MSTB_ROOM_TYPE_COMMON = 0x00;
    public static final byte MSTB_ROOM_TYPE_CLOSE = 0x01;
    public static final byte MSTB_ROOM_TYPE_FIRE = 0x02;
    public static final byte MSTB_ROOM_TYPE_FULLSCREEN = 0x03;

    /**
     * Slave and master status both use 0x00 for halt and 0x01 for live, held as ints.
     */
    public static final int MSTB_SLAVE_STATUS_HALT = 0x00;
    public static final int MSTB_SLAVE_STATUS_LIVE = 0x01;

    public static final int MSTB_MASTER_STATUS_HALT = 0x00;
    public static final int MSTB_MASTER_STATUS_LIVE = 0x01;


    /**
     * Held as an int, so 0xff stays 255. A signed byte read as 0xff is -1 and equals this constant
     * only after masking with 0xff.
     */
    public static final int MSTB_MASTER_TYPE_NONE = 0xff;
    public static final int MSTB_MASTER_TYPE_T40 = 0x00;
    public static final int MSTB_MASTER_TYPE_X50 = 0x01;

    //SMOKELIGHT_controlType
    public static final byte MSTB_SMOKELIGHT_LIGHT0 = (byte) 0x00;
    public static final byte MSTB_SMOKELIGHT_LIGHT1 = (byte) 0x01;
    public static final byte MSTB_SMOKELIGHT_LIGHT2 = (byte) 0x02;
    public static final byte MSTB_SMOKELIGHT_LIGHT3 = (byte) 0x03;
    public static final byte MSTB_SMOKELIGHT_LIGHT4 = (byte) 0x04;
    public static final byte MSTB_SMOKELIGHT_LIGHT5 = (byte) 0x05;
    public static final byte MSTB_SMOKELIGHT_LIGHT6 = (byte) 0x06;
    /**
     * These effect codes restart at 0x00 and overlap LIGHT0 to LIGHT3, so the set a byte belongs
     * to depends on the message that carries it.
     */
    public static final byte MSTB_SMOKELIGHT_SMOKE = (byte) 0x00;
    public static final byte MSTB_SMOKELIGHT_SHOUT = (byte) 0x01;
    public static final byte MSTB_SMOKELIGHT_DAOCAI = (byte) 0x02;
    public static final byte MSTB_SMOKELIGHT_APPLAUSE = (byte) 0x03;

    //  master->slave message, note: we 0xf* for extend
    public static final int M2S_SELECTED_LIST = UDPPacket.SetID(0x02, 0x00);
    public static final int M2S_ROOM_STATUS = UDPPacket.SetID(0x01, 0x00);
    /**
     * The keep-alive IDs share first part 0x09. Subcodes 0x00 and 0x01 pair the slave alive
     * request with its feedback, and 0x02 and 0x03 pair the master alive request with its
     * feedback.
     */
    public static final int M2S_SLAVE_ALIVE_R = UDPPacket.SetID(0x09, 0x00);//保活R
    public static final int M2S_MASTER_ALIVE_FB = UDPPacket.SetID(0x09, 0x03);
    public static final int M2S_STATUSSYNC_FB = UDPPacket.SetID(0x08, 0x00);
    /**
     * Register and broadcast IDs share first part 0x0a in both directions: 0x00 register, 0x01
     * host broadcast, 0x04 single register.
     */
    public static final int M2S_HOST_BROADCAST_R = UDPPacket.SetID(0x0a, 0x01);

    //  slave->master message, note: we 0x0* for extend
    public static final int S2M_REGISTER_R = UDPPacket.SetID(0x0a, 0x00);
    /**
     * Selected-list IDs share first part 0x03: add 0x00, operate 0x01, up 0x02.
     * SELECTED_DISTURB_STATUS uses 0x10 in the same group.
     */
    public static final int S2M_SELECTEDLIST_OPERATE = UDPPacket.SetID(0x03, 0x01);
    public static final int S2M_SELECTEDSONG_ADD = UDPPacket.SetID(0x03, 0x00);
    public static final int S2M_SELECTEDSONG_UP = UDPPacket.SetID(0x03, 0x02);
    public static final int S2M_SLAVE_ALIVE_FB = UDPPacket.SetID(0x09, 0x01);//保活FB
    public static final int S2M_MASTER_ALIVE_R = UDPPacket.SetID(0x09, 0x02);
    public static final int S2M_SINGLE_REGISTER_R = UDPPacket.SetID(0x0a, 0x04);
    //SMOKELIGHT
    public static final int MSTB_SMOKELIGHT_STATUS = UDPPacket.SetID(0x0e, 0x00);
    public static final int MSTB_AMBIENCE_STATUS = UDPPacket.SetID(0x0f, 0x00);
    // -> slave D001
    public static final int REPLAY_STATUS = UDPPacket.SetID(0x07, 0x00);
    public static final int NEXT_SONG_STATUS = UDPPacket.SetID(0x07, 0x01);

    public static final int SELECTED_DISTURB_STATUS = UDPPacket.SetID(0x03, 0x10);
    /**
     * Volume IDs share first part 0x06: overall 0x00, STB 0x01, mic 0x02, amplifier 0x03, tone
     * 0x04.
     */
    public static final int STB_VOLUMN = UDPPacket.SetID(0x06, 0x01);// VOLUMN STATUS [0007 0101] [0000 xx0x]
    /**
     * Toggle status IDs share first part 0x0b: mute 0x00, original/accompaniment 0x01, play/stop
     * 0x02.
     */
    public static final int MUTE_STATUS = UDPPacket.SetID(0x0b, 0x00);
    public static final int PLAY_STOP_STATUS = UDPPacket.SetID(0x0b, 0x02);
    public static final int ORI_OR_ACC_STATUS = UDPPacket.SetID(0x0b, 0x01);
    public static final int MIC_VOLUMNN = UDPPacket.SetID(0x06, 0x02);
    public static final int TONE_VOLUMN = UDPPacket.SetID(0x06, 0x04);
    public static final int AMP_VOLUMN = UDPPacket.SetID(0x06, 0x03);
    /**
     * Unlike its neighbours, this ID is a raw short rather than a SetID value.
     * getVolumnControlPacket sends it as the message ID.
     */
    public static final short SOUND_EFFECT_STATUS = 0x3000;
    public static final int LIGHT_CTRL = UDPPacket.SetID(0x70, 0x00);
    /**
     * The tick limits are ordered 500 < 2000 < 2500 < 3000, so the master limit is the largest.
     */
    public static final int MSTB_MASTER_LIVETICK_MAX = 3000;
    public static final int MSTB_SLAVE_LIVETICK_MAX = 2000;
    public static final int MSTB_SLAVE_TIP_TICK = 500;
    public static final int MSTB_SLAVE_SYNCTICK_MAX = 2500;
    public static final int MSTB_SLAVE_MAX = 10;
    public static final int SERVICE_STATUS = UDPPacket.SetID(0x10, 0x00);
    //REMOTE CTRL
    public static final int PLAY_STATUS = UDPPacket.SetID(0x05, 0x00);
    public static final int VOLUMN_STATUS = UDPPacket.SetID(0x06, 0x00);
}
