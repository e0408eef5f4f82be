/*
 * Sends the room's interaction commands to the box through EvNetProxy as E messages and turns each
 * reply into an operation result. onStart picks a message by the param's type: most types become
 * an E400 control message carrying a controltype and controlvalue pair, blessings go as E408 and
 * magic faces as E434. Every packet carries the session's room binding code, and it carries the
 * param as userInfo so the reply listener can hand that same param back to notifyFinish.
 * InteractionOperation_MSTB also keeps an instance of this class for the two types its LAN link
 * has no message for.
 */
package com.cynonex.Common.Operation.InteractionOperation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

public class InteractionOperation_KME extends InteractionOperation {
    /**
     * The three reply listeners do the same thing. The listener a send sets only decides which
     * instance receives the reply, and every reply ends in handleResult.
     */
    private IOnNetRecvListener sendListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            handleResult(packet);
        }
    };

    private IOnNetRecvListener magicFaceListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            handleResult(packet);
        }
    };

    private IOnNetRecvListener blessingListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            handleResult(packet);
        }
    };
    /**
     * Builds the result for one reply. An errorCode of 0 is Success and any other value is Failed.
     * In both cases the packet's errorCode, errorMsg and inner error code are copied across, so a
     * caller can read the error fields even on success. The param comes back from packet.userInfo,
     * which each send method below sets to the operation's param.
     */
    private void handleResult(EvNetPacket packet) {
        InteractionOperationParam p = (InteractionOperationParam)packet.userInfo;
        if (packet.errorCode == 0) {
            InteractionOperationResult result = (InteractionOperationResult)createResult();
            result.resultType = OperationResult.ResultType.Success;
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;
            notifyFinish(p, result);
        } else {
            InteractionOperationResult result = (InteractionOperationResult)createResult();
            result.resultType = OperationResult.ResultType.Failed;
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;
            notifyFinish(p, result);
        }
    }

    /**
     * Sends the blessing text as E408 and waits for E409. blessingString goes out as set on the
     * param, so the caller must fill it in.
     */
    private void sendBlessing(InteractionOperationParam param) {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "E408";
        packet.retMsgId = "E409";
        packet.userInfo = param; // 透传
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("blessingstring", param.blessingString);
        packet.listener = blessingListener;
        EvNetProxy.getInstance().send(packet);
    }

    private void sendMagicFace(String msgId, String msgRet, InteractionOperationParam param) {
        InteractionOperationParam.MagicFaceInfo info = param.magicFace;
        // Without magic face info no packet is built, so magicFaceListener is never called for
        // this param.
        if (info == null) {
            return;
        }
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = msgId;
        packet.retMsgId = msgRet;
        packet.userInfo = param; // 透传
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("type", info.type);
        packet.sendBodyAttrs.put("zipfolder", info.zipFolder);
        packet.sendBodyAttrs.put("thumb", info.thumb);
        packet.sendBodyAttrs.put("image", info.image);
        packet.sendBodyAttrs.put("sound", info.sound);
        packet.sendBodyAttrs.put("name", info.name);
        packet.listener = magicFaceListener;
        EvNetProxy.getInstance().send(packet);
    }

    /**
     * Shared by every control type. control and param are turned into decimal strings: for
     * MicVolumeInc, (20, 1) puts controltype "20" and controlvalue "1" next to the room binding
     * code. userInfo is passed through untouched for handleResult.
     */
    private void sendControl(String msgId, String msgRet, int control, int param, Object userInfo) {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = msgId;
        packet.retMsgId = msgRet;
        packet.userInfo = userInfo; // 透传
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("controltype", String.valueOf(control));
        packet.sendBodyAttrs.put("controlvalue", String.valueOf(param));
        packet.listener = sendListener;
        EvNetProxy.getInstance().send(packet);
    }

    /**
     * Maps the param's type to exactly one send. The two ints passed to sendControl are the
     * control type and the control value for that command.
     */
    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);
        InteractionOperationParam param = (InteractionOperationParam)event.param;
        switch (param.type) {
            // The playback commands share control type 10 and differ only in the value: 1 for
            // pause/play, 2 for skip, 3 for replay, 4 for original/accompaniment.
            case PausePlaySwitch:
                sendControl("E400", "E401", 10, 1, event.param);
                break;
            case OriAccSwitch:
                sendControl("E400", "E401", 10, 4, event.param);
                break;
            case ReSong:
                sendControl("E400", "E401", 10, 3, event.param);
                break;
            case SkipSong:
                sendControl("E400", "E401", 10, 2, event.param);
                break;
            // Control type 20 covers mute (10), mic volume (1 and 2), music volume (3 and 4) and,
            // further down, AmplifierAdd/AmplifierDec (5 and 6) and ToneBalance (9).
            case MuteSwitch:
                sendControl("E400", "E401", 20, 10, event.param);
                break;
            case MicVolumeInc:
                sendControl("E400", "E401", 20, 1, event.param);
                break;
            case MicVolumeDec:
                sendControl("E400", "E401", 20, 2, event.param);
                break;
            case MusicVolumeInc:
                sendControl("E400", "E401", 20, 3, event.param);
                break;
            case MusicVolumeDec:
                sendControl("E400", "E401", 20, 4, event.param);
                break;
            // The four ambience sounds use control type 22 with values 1 to 4 in declaration
            // order.
            case Cheer:
                sendControl("E400", "E401", 22, 1, event.param);
                break;
            case Booing:
                sendControl("E400", "E401", 22, 2, event.param);
                break;
            case Drum:
                sendControl("E400", "E401", 22, 3, event.param);
                break;
            case Cabasa:
                sendControl("E400", "E401", 22, 4, event.param);
                break;
            // Blessings and magic faces carry data rather than a control pair, so each uses its
            // own message pair and listener.
            case Blessings:
                sendBlessing(param);
                break;
            case MagicFace:
                sendMagicFace("E434", "E435", param);
                break;
            case RecordMV_Start_All:
                sendControl("E400", "E401", 50, 1, event.param);
                break;
            case RecordMV_Start_Part:
                sendControl("E400", "E401", 51, 1, event.param);
                break;
            case RecordMV_Stop:
                sendControl("E400", "E401", 53, 1, event.param);
                break;
            // The value is the param's effectValue. If the caller left it at its default, it goes
            // out as "-1".
            case RecordMV_Effect:
                sendControl("E400", "E401", 52, param.effectValue, event.param);
                break;
            case SwitchGradeMode:
                sendControl("E400", "E401", 54, 1, event.param);
                break;
            // PowerOff goes as control type 1 with value 2. It differs from Kmbox_Power_Off below,
            // which goes as 101/26.
            case PowerOff:
                sendControl("E400", "E401", 1, 2, event.param);
                break;

            case AmplifierAdd:
                sendControl("E400", "E401", 20, 5, event.param);
                break;

            case AmplifierDec:
                sendControl("E400", "E401", 20, 6, event.param);
                break;

            case ToneBalance:
                sendControl("E400", "E401", 20, 9, event.param);
                break;

            // The sound effects use control type 21, but the values do not follow declaration
            // order: Zhenggu is 1, Changjiang 2, Hesheng 3 and Gaoguai 4.
            case SoundEffect_Changjiang:
                sendControl("E400", "E401", 21, 2, event.param);
                break;

            case SoundEffect_Gaoguai:
                sendControl("E400", "E401", 21, 4, event.param);
                break;

            case SoundEffect_Hesheng:
                sendControl("E400", "E401", 21, 3, event.param);
                break;

            case SoundEffect_Zhenggu:
                sendControl("E400", "E401", 21, 1, event.param);
                break;

            // Brightness, air and temperature use control type 31, while the light on/off and
            // light mode cases use control type 30.
            case Light_BrightnessUp:
                sendControl("E400", "E401", 31, 21, event.param);
                break;

            case Light_BrightnessDown:
                sendControl("E400", "E401", 31, 22, event.param);
                break;

            case Light_OpenClose:
                sendControl("E400", "E401", 30, 5, event.param);
                break;

            case Light_Dynamic:
                sendControl("E400", "E401", 30, 1, event.param);
                break;

            case Light_Lightness:
                sendControl("E400", "E401", 30, 3, event.param);
                break;

            case Light_Lyric:
                sendControl("E400", "E401", 30, 4, event.param);
                break;

            case Light_Rock:
                sendControl("E400", "E401", 30, 6, event.param);
                break;

            case WindSpeed:
                sendControl("E400", "E401", 31, 8, event.param);
                break;

            case ExhaustAir:
                sendControl("E400", "E401", 31, 9, event.param);
                break;
            case Temperature_Up:
                sendControl("E400", "E401", 31, 60, event.param);
                break;
            case Temperature_Down:
                sendControl("E400", "E401", 31, 61, event.param);
                break;
            // Every Kmbox_ type goes as control type 101, and the value picks the key.
            case Kmbox_Home:
                sendControl("E400", "E401", 101, 3, event.param);
                break;
            case Kmbox_Back:
                sendControl("E400", "E401", 101, 4, event.param);
                break;
            case Kmbox_DirectionUp:
                sendControl("E400", "E401", 101, 19, event.param);
                break;
            case Kmbox_DirectionDown:
                sendControl("E400", "E401", 101, 20, event.param);
                break;
            case Kmbox_DirectionLeft:
                sendControl("E400", "E401", 101, 21, event.param);
                break;
            case Kmbox_DirectionRight:
                sendControl("E400", "E401", 101, 22, event.param);
                break;
            case Kmbox_DirectionConfirm:
                sendControl("E400", "E401", 101, 66, event.param);
                break;
            case Kmbox_Power_Off:
                sendControl("E400", "E401", 101, 26, event.param);
                break;
            case Kmbox_Menu:
                sendControl("E400", "E401", 101, 82, event.param);
                break;
            case Kmbox_Play_Pause:
                sendControl("E400", "E401", 101, 85, event.param);
                break;
            case Kmbox_Music_dec:
                sendControl("E400", "E401", 101, 25, event.param);
                break;
            case Kmbox_Music_inc:
                sendControl("E400", "E401", 101, 24, event.param);
                break;
            // A type with no case sends no packet, so no listener here runs for it.
            default:
                break;
        }
    }

}
