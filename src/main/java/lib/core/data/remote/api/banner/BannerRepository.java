/*
 * Builds one request packet, sends it synchronously through the net proxy and maps the reply's
 * records to BannerInfo objects. No reply, or a non-zero error code, becomes an exception.
 */
package lib.core.data.remote.api.banner;

import com.cynonex.Common.model.BannerInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The pick-song home's banners, from the cloud (D328, the venue's when a room is bound). Asked for
 * off the main thread: getBanners waits for the answer.
 */
public class BannerRepository {
    private static final BannerRepository instance = new BannerRepository();

    public static BannerRepository getInstance() {
        return instance;
    }

    public List<BannerInfo> getBanners() throws Exception {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D328";
        packet.retMsgId = "D329";
        // The company code is sent only while a room is bound; otherwise the request carries none.
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            packet.sendBodyAttrs.put("companycode", EvAppState.getInstance().getSession().getCompanyCode());
        }
        EvNetPacket reply = EvNetProxy.getInstance().sendSync(packet);
        if (null == reply || reply.errorCode != 0) {
            throw new Exception("banners not loaded: " + (null == reply ? "no answer" : reply.errorMsg));
        }
        // Each picture URL is this head, "?fileid=" and the record's picid: head "h" with picid
        // "7" gives "h?fileid=7".
        String head = reply.recvBodyAttrs.get("picurlhead");
        List<BannerInfo> banners = new ArrayList<BannerInfo>();
        for (JsonParams r : reply.recvRecords) {
            BannerInfo banner = new BannerInfo();
            // parseInt throws NumberFormatException on a non-numeric id or type, and that escapes
            // getBanners like the error above.
            banner.id = Integer.parseInt(r.getString("id"));
            banner.type = Integer.parseInt(r.getString("type"));
            banner.title = r.getString("title");
            banner.picUrl = head + "?fileid=" + r.getString("picid");
            banners.add(banner);
        }
        return banners;
    }
}
