/*
 * Carries out interaction commands over the LAN UDP link to the box rather than as online E
 * messages. onStart reads the box's current state from the MSTBDBTable content provider and builds
 * one UDPPacket that flips or steps that state. It hands the packet to UDPService with netListener
 * and the param attached. The link's event 1 is posted to resultHandler, which reads the param
 * back from the packet and finishes the operation on the handler's thread. Blessings and magic
 * faces go to a private InteractionOperation_KME instead, and its result is forwarded under this
 * operation's param.
 */
package com.cynonex.Common.Operation.InteractionOperation;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBDBTable;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBProtocolDef;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBRequestPackage;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.UDPPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;
import com.cynonex.EvUtils.ContextHolder;

public class InteractionOperation_MSTB extends InteractionOperation {

    /**
     * The Handler is created without a Looper, so it runs on the thread that constructed this
     * object. arg1 of 1 means success, and obj is the packet whose extraObject onStart set to the
     * param.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = (msg.arg1 == 0) ? false : true;
            UDPPacket packet = (UDPPacket)msg.obj;
            OperationParam param = (OperationParam)packet.extraObject;
            if (result) {
                notifyFinish(param, successResult());
            } else {
                notifyFinish(param, failedResult());
            }
            return false;
        }
    });

    /**
     * Used only for Blessings and MagicFace. Its results come back through the observer built in
     * onStart.
     */
    private final InteractionOperation_KME boxMessages = new InteractionOperation_KME();

    private INetEventListener netListener = new INetEventListener() {

        // Finishing is left to resultHandler, so notifyFinish runs on the handler's thread
        // whichever thread raises the event.
        @Override
        public boolean onEvent(int event, Object[] data) {
            // 1: 请求结果返回，data[0] 为是否成功，data[1] 为请求包
            if (event == 1) {
                Message msg = Message.obtain();
                msg.arg1 = ((Boolean)data[0]).booleanValue() ? 1 : 0;
                msg.obj = data[1];
                resultHandler.sendMessage(msg);
            }
            // 5: the reply a send waits for (the next song's: the box's new list)
            return event == 5;
        }
    };

    // 狂欢
    private UDPPacket cheerPacket() {
        return MSTBRequestPackage.getEffectPacket(
                MSTBProtocolDef.MSTB_AMBIENCE_STATUS,
                (byte) 0, // 狂欢
                (byte) 0);
    }

    // 喝倒彩
    private UDPPacket booingPacket() {
        return MSTBRequestPackage.getEffectPacket(
                MSTBProtocolDef.MSTB_AMBIENCE_STATUS,
                (byte) 2, // 喝倒彩
                (byte) 0);
    }

    /**
     * Reads the named column from the first row. Returns 0 when the query yields no cursor or no row.
     */
    private int queryColumn(String name) {
        int result = 0;
        ContentResolver contentResolver = ContextHolder.getContext()
                .getContentResolver();
        Cursor c = contentResolver.query(MSTBDBTable.CONTENT_URI,
                new String[] {name}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // The query asked for this one column only, and the first row is taken as the
                // box's current state.
                result = c.getInt(c.getColumnIndex(name));
            }
            c.close();
        }
        return result;
    }

    // 麦克风音量
    private int getMicVolume() {
        return queryColumn("microphoneVolumn");
    }

    private UDPPacket micVolumePacket(int value) {
        // Returns null when the new value is negative or equals the stored one, and onStart then
        // reports success without sending. For example, a stored mic volume of 0 with MicVolumeDec
        // gives -1, so nothing goes to the box.
        if (value >= 0 && value != getMicVolume()) {
            return MSTBRequestPackage.getShortPacket(MSTBProtocolDef.MIC_VOLUMNN, (short) value);
        }
        return null;
    }

    // 音乐音量
    private int getStbVolume() {
        return queryColumn("stbVolumn");
    }

    private UDPPacket stbVolumePacket(int value) {
        // Same rule as micVolumePacket, applied to the stored music volume.
        if (value >= 0 && value != getStbVolume()) {
            return MSTBRequestPackage.getShortPacket(MSTBProtocolDef.STB_VOLUMN, (short) value);
        }
        return null;
    }

    // 静音
    private boolean isMuted() {
        return (queryColumn("muteStatus") == 16);
    }

    /**
     * The toggles send the opposite of the stored status byte. onStart passes isMuted(), so a
     * stored 16 gives 17 and any other stored value gives 16.
     */
    private UDPPacket mutePacket(boolean onOff) {
        return MSTBRequestPackage.getShortPacket(MSTBProtocolDef.MUTE_STATUS,
                (short) (onOff ? 17 : 16));
    }

    // 原唱/伴唱
    private boolean isOriAcc() {
        return (queryColumn("oriOrAccStatus") == 17);
    }

    /**
     * onStart passes !isOriAcc(), so a stored 17 gives 16 and any other stored value gives 17.
     */
    private UDPPacket oriAccPacket(boolean onOff) {
        return MSTBRequestPackage.getBytePacket(MSTBProtocolDef.ORI_OR_ACC_STATUS,
                onOff ? (byte) 17 : (byte) 16);
    }

    // 暂停/播放
    private boolean isPlaying() {
        return (queryColumn("playstopStatus") == 17);
    }

    /**
     * The mapping here is inverted: true sends 16. With isPlaying() as the input, a stored 17
     * gives 16 and anything else gives 17, so all three toggles flip between 16 and 17.
     */
    private UDPPacket playStopPacket(boolean onOff) {
        return MSTBRequestPackage.getBytePacket(MSTBProtocolDef.PLAY_STOP_STATUS,
                onOff ? (byte) 16 : (byte) 17);
    }

    // 重唱
    private UDPPacket replayPacket() {
        return MSTBRequestPackage.getNullPacket(MSTBProtocolDef.REPLAY_STATUS);
    }

    // 切歌
    private UDPPacket nextSongPacket() {
        UDPPacket packet = MSTBRequestPackage.getNullPacket(MSTBProtocolDef.NEXT_SONG_STATUS);
        // Done once the box's list without the song is in the phone's copy.
        packet.setSyncCondition(true, 0);
        packet.returnMsgID = MSTBProtocolDef.M2S_SELECTED_LIST;
        return packet;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);
        InteractionOperationParam param = (InteractionOperationParam)event.param;
        UDPPacket packet = null;

        // Each case reads the provider's state at the moment of the call and computes the command
        // against that copy.
        switch (param.type) {
            case PausePlaySwitch:
                packet = playStopPacket(isPlaying());
                break;
            case OriAccSwitch:
                packet = oriAccPacket(!isOriAcc());
                break;

            case ReSong:
                packet = replayPacket();
                break;

            case SkipSong:
                packet = nextSongPacket();
                break;

            case MuteSwitch:
                packet = mutePacket(isMuted());
                break;

            case MicVolumeInc:
                packet = micVolumePacket(getMicVolume()+1);
                break;

            case MicVolumeDec:
                packet = micVolumePacket(getMicVolume()-1);
                break;

            case MusicVolumeInc:
                packet = stbVolumePacket(getStbVolume()+1);
                break;

            case MusicVolumeDec:
                packet = stbVolumePacket(getStbVolume()-1);
                break;

            case Cheer:
                packet = cheerPacket();
                break;

            case Booing:
                packet = booingPacket();
                break;

            case Blessings:
            case MagicFace:
                // The LAN link has no message for them: they go to the box as E messages, as without it.
                final OperationParam sent = event.param;
                // The observer forwards the KME result under this operation's own param. The
                // return below skips the UDP send at the end of the method.
                boxMessages.start(sent, boxMessages.createObserver(null, null, new OperationListener() {
                    @Override
                    public void onEvent(OperationEvent done) {
                        notifyFinish(sent, done.result);
                    }
                }));
                return;

            default:
                break;

        }

        // A null packet comes either from a type with no case here or from a volume step that was
        // refused. It finishes at once as success, through event.callback rather than the param.
        if (packet == null) {
            notifyFinish(event.callback, successResult());
        } else {
            packet.netEvent = netListener;
            // extraObject is how resultHandler finds the param again when event 1 arrives.
            packet.extraObject = event.param; // 透传
            UDPService.getInstance().sendPacket(packet);
        }
    }
}
