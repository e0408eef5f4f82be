/*
 * Carries out top, add and delete requests on the box's selected-song list over the local UDP
 * service, checking against the phone's copy of that list from SongIdListProvider. onStart builds
 * one packet for the chosen operation: top and delete send the whole old list and the new list,
 * while add sends only the song id. When no packet is built, onStart posts a success message
 * straight to the handler. Otherwise, network events from the UDP service pass through
 * netEventListener to the same handler. In both cases notifyFinish runs on the looper the handler
 * was bound to when it was created.
 */
package com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.MSTB;

import android.os.Handler;
import android.os.Message;

import com.cynonex.Common.Operation.selected.SongIdListProvider;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBProtocolDef;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBRequestPackage;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.UDPPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;
import com.cynonex.EvUtils.Logger;

import java.util.List;
import java.util.Vector;

/**
 * @brief 本地操作模式(mstb)
 **/
public class StbSongOptOperation_MSTB extends StbSongOptOperation {
    private INetEventListener netEventListener = new INetEventListener() {
        @Override
        public boolean onEvent(int event, Object[] arg) {
            // Event 1 brings a Boolean success flag in arg[0] and the sent packet in arg[1]. They
            // are packed into a Message with arg2 left at 0.
            switch (event) {
                case 1:
                    Message message = Message.obtain();
                    message.arg1 = ((Boolean) arg[0]).booleanValue() ? 1 : 0;
                    message.obj = arg[1];
                    handler.sendMessage(message);
                    break;
                case 5: // the box's new list, which the send waits for
                    return true;
                default:
                    break;
            }
            return false;
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean isSuccess = (msg.arg1 != 0);
            UDPPacket packet = (UDPPacket) msg.obj;
            // Both the sent packet and the packet built locally in onStart carry the param in
            // extraObject.
            OperationParam userInfo = (OperationParam) packet.extraObject;
            if (isSuccess) {
                StbSongOptOperationResult result = (StbSongOptOperationResult) createResult();
                result.resultType = StbSongOptOperationResult.ResultType.Success;

                // arg2 holds the optType ordinal plus one only on the no-packet path. An add
                // skipped because the song is already listed gives arg2 2, and 2-1 matches Add's
                // ordinal 1, so that success carries an "already ordered" message. Network replies
                // leave arg2 at 0, and -1 never matches.
                if ((msg.arg2 - 1) == StbSongOptType.StbSongOptType_Add.ordinal()) {
                    result.errorMessage = "此歌曲已点播";
                }

                notifyFinish(userInfo, result);
            } else {
                notifyFinish(userInfo, failedResult());
            }
            return false;
        }
    });

    public StbSongOptOperation_MSTB() {
        this.autoAddToCache = false;
    }

    /**
     * Finds the first position of the song in the phone's list and moves it, or inserts it, at
     * position 1, right after the song at position 0. Example: [7,3,9,5] topping 5 gives
     * [7,5,3,9]; topping an absent 4 gives [7,4,3,9,5]; an empty list gives [4].
     */
    private UDPPacket buildTopPacket(int songId) {
        int index = -1;

        List<Integer> oldList = SongIdListProvider.getSongIdList();
        for (int i = 0; i < oldList.size(); i++) {
            int sid = oldList.get(i);
            if (sid == songId) {
                index = i;
                break;
            }
        }

        UDPPacket packet = null;

        // A song already at position 0 or 1 builds no packet, so onStart reports success without
        // sending anything.
        if (index >= 2) {
            // Both vectors are copies, so the provider's list is not changed here.
            Vector<Integer> oldVector = new Vector<Integer>(oldList);
            Vector<Integer> newVector = new Vector<Integer>(oldList);
            newVector.remove(index);
            newVector.add(1, Integer.valueOf(songId));
            packet = MSTBRequestPackage.getSelectedListPack(MSTBProtocolDef.S2M_SELECTEDLIST_OPERATE, oldVector, newVector);
        } else if (index == -1) //not exist

        {
            Vector<Integer> oldVector = new Vector<Integer>(oldList);
            Vector<Integer> newVector = new Vector<Integer>(oldList);
            if (newVector.size() > 0) {
                newVector.add(1, Integer.valueOf(songId));
            } else {
                newVector.add(Integer.valueOf(songId));
            }

            packet = MSTBRequestPackage.getSelectedListPack(MSTBProtocolDef.S2M_SELECTEDLIST_OPERATE, oldVector, newVector);
        }

        return packet;
    }

    private UDPPacket buildAddPacket(int songId) {
        // A song already in the list builds no packet, so onStart reports success with an "already
        // ordered" message.
        int index = SongIdListProvider.indexOf(songId);
        UDPPacket packet = null;

        // only add when the song is not in the list yet
        if (index < 0) {
            packet = MSTBRequestPackage.getIntPacket(MSTBProtocolDef.S2M_SELECTEDSONG_ADD, songId);
        }

        return packet;
    }

    /**
     * Removes the song from a copy of the list and sends both lists. Example: [7,3,9] deleting 3
     * gives [7,9]. A song at position 0, or a song not in the list, builds no packet, so success
     * is reported without sending.
     */
    private UDPPacket buildDelPacket(int songId) {

        int index = -1;

        List<Integer> oldList = SongIdListProvider.getSongIdList();
        for (int i = 0; i < oldList.size(); i++) {
            int sid = oldList.get(i);
            if (sid == songId) {
                index = i;
                break;
            }
        }

        // 第一首正在演唱，不能删除
        if (index >= 1) {
            Vector<Integer> oldVector = new Vector<Integer>(oldList);
            Vector<Integer> newVector = new Vector<Integer>(oldList);
            newVector.remove(index);

            UDPPacket packet = MSTBRequestPackage.getSelectedListPack(MSTBProtocolDef.S2M_SELECTEDLIST_OPERATE, oldVector, newVector);
            return packet;
        }

        return null;
    }


    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        StbSongOptOperationParam param = (StbSongOptOperationParam) event.param;
        // songId must be a decimal integer string; otherwise parseInt throws before any packet is
        // built.
        int songId = Integer.parseInt(param.songId);
        UDPPacket packet = null;
        switch (param.optType) {

            case StbSongOptType_Top:
                packet = buildTopPacket(songId);
                break;
            case StbSongOptType_Add:
                packet = buildAddPacket(songId);
                break;
            case StbSongOptType_Del:
                packet = buildDelPacket(songId);
                break;
            // None builds no packet, so it finishes as a success with arg2 set to 4.
            case StbSongOptType_None:
                break;
            default:
                Logger.error(getClass().getSimpleName(), "should not go here");
                break;
        }

        if (packet == null) {
            // nothing to send, report success directly
            UDPPacket p = new UDPPacket();
            p.extraObject = param;

            Message msg = Message.obtain();
            msg.arg1 = 1;
            msg.arg2 = param.optType.ordinal() + 1;// 0 means no operation type
            msg.obj = p;
            handler.sendMessage(msg);
        } else {
            packet.netEvent = netEventListener;
            packet.extraObject = param;
            // Done once the box's new list is in the phone's copy, so that what follows (a list, a top) rests on it.
            packet.setSyncCondition(true, 0);
            // The reply this send expects is the selected-list message, which pairs with the sync
            // condition set above.
            packet.returnMsgID = MSTBProtocolDef.M2S_SELECTED_LIST;
            UDPService.getInstance().sendPacket(packet);
        }
    }
}
