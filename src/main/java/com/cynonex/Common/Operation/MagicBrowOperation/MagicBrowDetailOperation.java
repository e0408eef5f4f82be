/*
 * Fetches the details of one magic-expression package, chosen by its pid. onStart sends P302 and
 * expects P303, with the param stored in the packet's userInfo. On success the listener fills the
 * result's detail from the reply's body attributes, builds download URLs by putting "?fileid="
 * plus an id after the reply's eurlhead, and makes one preview item per returned record. On
 * failure it only copies the error fields; either way it then calls notifyFinish with the original
 * param.
 */
package com.cynonex.Common.Operation.MagicBrowOperation;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MagicBrowDetailOperation extends EvSDKRequest {
    private static final String TAG = "MagicBrowDetailOperation";

    /**
     * Lazily creates the single shared instance.
     */
    public static MagicBrowDetailOperation getInstance() {
        if (sInstance == null) {
            sInstance = new MagicBrowDetailOperation();
        }
        return sInstance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        MagicBrowDetailParam param = (MagicBrowDetailParam) event.param;
        EvNetPacket send_packet = new EvNetPacket();
        send_packet.userInfo = param;
        send_packet.msgId = "P302";
        send_packet.retMsgId = "P303";
        send_packet.sendBodyAttrs.put("pid", param.pid);
        send_packet.listener = recvListener;
        EvNetProxy.getInstance().send(send_packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket recv_packet) {
            OperationParam userInfo = (OperationParam) recv_packet.userInfo;
            // Replies whose userInfo is missing are ignored, so the caller gets no finish
            // notification for them.
            if (userInfo == null){
                return;
            }

            MagicBrowDetailResult result = (MagicBrowDetailResult) createResult();
            result.extraData = recv_packet.extraData;
            result.errorMsg = recv_packet.errorMsg;
            result.errorCode = recv_packet.errorCode;
            result.innerErrorCode = recv_packet.mInnerErrorCode;

            if ( result.errorCode != 0 )
            {
                result.resultType = OperationResult.ResultType.Failed;
                Logger.info(TAG, "faile:" + recv_packet.errorCode + ">errorCode:" + recv_packet.errorMsg);
            }
            else
            {
                result.resultType = OperationResult.ResultType.Success;

                // eurlhead prefixes every URL built below; if the attribute is absent, Java string
                // concatenation writes "null" in its place. For example, eurlhead "E" and zipid
                // "7" give "E?fileid=7".
                String eurlhead = recv_packet.recvBodyAttrs.get("eurlhead");
                result.detail.name = recv_packet.recvBodyAttrs.get("pname");
                result.detail.zipId = recv_packet.recvBodyAttrs.get("zipid");
                result.detail.zipUrl = eurlhead + "?fileid=" + result.detail.zipId;
                // A missing or non-numeric type makes Integer.valueOf throw, and the catch stores
                // 0 instead.
                try {
                    result.detail.type = Integer.valueOf(recv_packet.recvBodyAttrs.get("type"));
                }catch (Exception e){
                    result.detail.type = 0;
                }

                result.detail.cost = recv_packet.recvBodyAttrs.get("cost");

                result.detail.discountMsg = recv_packet.recvBodyAttrs.get("discountmsg");
                result.detail.intro = recv_packet.recvBodyAttrs.get("intro");

                // owned uses the same fallback: anything that does not parse as an integer becomes
                // 0.
                try {
                    result.detail.owned = Integer.valueOf(recv_packet.recvBodyAttrs.get("owned"));
                }catch (Exception e){
                    result.detail.owned = 0;
                }

                Logger.info(TAG, "MagicBrowDetailOperation>Success>size:" + recv_packet.recvRecords.size());

                // Each record in the reply becomes one preview item, in the order received. Its
                // tid and previewid are turned into URLs under the same eurlhead.
                List<MagicBrowPreviewItem> list = new ArrayList<MagicBrowPreviewItem>();
                for ( JsonParams p : recv_packet.recvRecords )
                {
                    MagicBrowPreviewItem item = new MagicBrowPreviewItem();
                    item.name = p.getAttr("name");
                    item.tidUrl = eurlhead + "?fileid=" + p.getAttr("tid");
                    item.previewUrl = eurlhead + "?fileid=" + p.getAttr("previewid");
                    list.add(item);
                }

                // The new list replaces whatever previews the default detail held; on failure this
                // line is skipped, so detail stays as constructed.
                result.detail.previews = list;
            }

            Logger.info(TAG, "MagicBrowDetailOperation>notifyFinish");

            notifyFinish(userInfo, result);
        }
    };

    static public class MagicBrowDetailParam extends OperationParam {
        public String pid = null;
    }

    static public class MagicBrowDetailResult extends OperationResult {
        public int errorCode = 0;
        public String errorMsg = null;
        public String innerErrorCode = null;
        public Object extraData = null;

        /**
         * detail is created together with the result, so the listener can assign its fields
         * directly without a null check.
         */
        public MagicBrowDetailInfo detail = new MagicBrowDetailInfo();
    }

    static private MagicBrowDetailOperation sInstance = null;
}
