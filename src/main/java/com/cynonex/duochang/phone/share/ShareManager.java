/*
 * Handles only sung-song shares that carry content; any other request returns without a sound. The
 * song's JSON is flattened into the packet's body attributes. When a profile is logged in, its
 * user id is added. The packet is sent through EvNetProxy. The reply listener has two outcomes: an
 * error shows the cloud's message as a toast, and success builds a small JSON answer for the web
 * page.
 */
package com.cynonex.duochang.phone.share;

import com.cynonex.Common.constant.SourceConstants;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.webview.ToastHelper;
import com.cynonex.duochang.phone.webview.WebViewBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Hands what the user shares to the cloud. A song sung in the room (SRC_TYPE_SUNG) is uploaded as
 * a work with D518 (its fields as the page gave them, and the user); the cloud answers the work's
 * id and share address, which go back to the web page as the result "uploadSongSung".
 */
public class ShareManager {

    private static final String TAG = "ShareManager";
    private static ShareManager instance = null;

    public static class ShareRequest {
        public ShareModels.ShareContent content = null;
        public SourceConstants.SourceType sourceType = null;
    }

    public static synchronized ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public void share(ShareRequest request) {
        // A null content or another source type, such as a shared room, sends nothing and gives
        // the page no answer.
        if (request.sourceType != SourceConstants.SourceType.SRC_TYPE_SUNG || request.content == null) {
            return;
        }
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D518";
        packet.retMsgId = "D519";
        try {
            // Text that is not a JSON object lands in the catch below, so no packet is sent.
            JSONObject song = new JSONObject(request.content.songData);
            for (Iterator<String> keys = song.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each top-level value is copied as a string, so a score of 95 goes out as "95".
                packet.sendBodyAttrs.put(key, song.optString(key));
            }
        } catch (JSONException | NullPointerException e) {
            Logger.warn(TAG, "sung song unreadable: " + request.content.songData);
            return;
        }
        // When no one is logged in, the packet goes out without a userid.
        if (EvAppState.getInstance().getProfile().isLoggedIn()) {
            packet.sendBodyAttrs.put("userid", EvAppState.getInstance().getProfile().getUserId());
        }
        packet.listener = new IOnNetRecvListener() {
            @Override
            public void onRecv(EvNetPacket reply) {
                // Any non-zero errorCode ends here: the user sees the cloud's errorMsg, and the
                // web page gets no result.
                if (reply.errorCode != 0) {
                    ToastHelper.getInstance().show("error", reply.errorMsg, 1000);
                    return;
                }
                JSONObject work = new JSONObject();
                try {
                    // This point is reached only on success, so errorcode is fixed at "0".
                    work.put("errorcode", "0");
                    // When the reply has no workid, get returns null, and org.json's put with a
                    // null value leaves the key out.
                    work.put("workid", reply.recvBodyAttrs.get("workid"));
                    work.put("shareurl", reply.recvBodyAttrs.get("shareurl"));
                } catch (JSONException e) {
                    Logger.warn(TAG, e.toString());
                }
                // The result is sent even after a JSONException, carrying whichever fields were
                // put before it.
                WebViewBridge.getInstance().sendResult("uploadSongSung", work.toString());
            }
        };
        EvNetProxy.getInstance().send(packet);
    }
}
