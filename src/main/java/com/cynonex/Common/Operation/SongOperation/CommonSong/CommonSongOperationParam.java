/*
 * Carries the parameters of a common song-list request: which protocol request to send, the song
 * query, caching flags and an opaque extraData. paramIsEqual decides whether two requests are
 * equivalent. It checks the base class first, then the request type, the needCache flag, extraData
 * and each listed query field, including paging, and returns false at the first mismatch.
 */
package com.cynonex.Common.Operation.SongOperation.CommonSong;

import com.cynonex.Common.Operation.OperationUtils;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 类描述：公共歌曲列表参数
 */
public class CommonSongOperationParam extends EvSDKRequest.OperationParam {
    /**
     * With the default None, the online sender matches no request case, so no msgId is set on the
     * packet.
     */
    public RequestType requestType = RequestType.SongRequestType_None; // 请求类型
    public RequestParams.HotSongRequestParams songQuery = null; // 请求的歌曲参数
    // 是否需要强制刷新
    public boolean isRefresh = false;
    public boolean needCache = false; // 是否需要缓存
    /**
     * 86400 seconds is 24 hours.
     */
    public long cacheExpireSeconds = 86400; // 缓存过期时间
    public Object extraData = null;
    /**
     * The online sender adds the "supportfullsongdb" field only while this is true.
     */
    public boolean supportFullSongDb = true; // 是否支持全量曲库
    /** The list is the user's own (a song list page's note; the cloud knows the user by the session). */
    public boolean matchUser = false;

    /**
     * 判断参数是否一样，是否可以复用
     */
    @Override
    public boolean paramIsEqual(EvSDKRequest.OperationParam param) {
        // The base-class comparison must pass before any field here is checked.
        if (!super.paramIsEqual(param)) {
            return false;
        }
        if (!(param instanceof CommonSongOperationParam)) {
            return false;
        }

        // isRefresh, cacheExpireSeconds, supportFullSongDb and matchUser are not compared, so two
        // params that differ only in those fields count as equal.
        CommonSongOperationParam commonSongParam = (CommonSongOperationParam) param;

        // requestType
        if (this.requestType != commonSongParam.requestType) {
            return false;
        }

        if (this.needCache != commonSongParam.needCache) {
            return false;
        }

        // extraData
        if ((this.extraData == null && commonSongParam.extraData != null)
                || (this.extraData != null && commonSongParam.extraData == null)) {
            return false;
        }
        if (this.extraData != null && commonSongParam.extraData != null) {
            if (!this.extraData.equals(commonSongParam.extraData)) {
                return false;
            }
        }

        // SongRequestParams
        if ((this.songQuery != null && commonSongParam.songQuery == null)
                || (this.songQuery == null && commonSongParam.songQuery != null)) {
            return false;
        }
        // String fields are compared through OperationUtils.isEqual. The query's cacheEnable and
        // cacheDuration are not part of the comparison.
        if (this.songQuery != null && commonSongParam.songQuery != null) {
            RequestParams.HotSongRequestParams request = songQuery;
            RequestParams.HotSongRequestParams aim = commonSongParam.songQuery;

            if (!OperationUtils.isEqual(request.songId, aim.songId))
                return false;

            if (!OperationUtils.isEqual(request.songName, aim.songName))
                return false;

            if (!OperationUtils.isEqual(request.songPy, aim.songPy))
                return false;

            if (!OperationUtils.isEqual(request.songsterId, aim.songsterId))
                return false;

            if (!OperationUtils.isEqual(request.languageTypeId, aim.languageTypeId))
                return false;

            if (!OperationUtils.isEqual(request.songTypeId, aim.songTypeId))
                return false;

            if (!OperationUtils.isEqual(request.typeCode, aim.typeCode))
                return false;

            if (!OperationUtils.isEqual(request.searchKey, aim.searchKey))
                return false;

            if (!OperationUtils.isEqual(request.companyCode, aim.companyCode))
                return false;

            if (!OperationUtils.isEqual(request.customerId, aim.customerId))
                return false;

            if (!OperationUtils.isEqual(request.tid, aim.tid)) {
                return false;
            }

            if (!OperationUtils.isEqual(request.topicId, aim.topicId)) {
                return false;
            }

            if (!OperationUtils.isEqual(request.groupId, aim.groupId)) {
                return false;
            }
            if (!OperationUtils.isEqual(request.matchId, aim.matchId)) {
                return false;
            }
            // Paging is part of the identity. For example, startPos 0 and startPos 20 of the same
            // query are treated as different requests.
            if (request.startPos != aim.startPos) {
                return false;
            }
            if (request.requestNum != aim.requestNum) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        // Adds nothing to the base-class description.
        String desc = super.toString();

        return desc;
    }

    /**
     * 请求类型
     */
    public enum RequestType {
        /**
         * Each constant selects, in the online sender, the request id of the same name; its reply
         * id is one higher, so D300 is answered by D301.
         */
        SongRequestType_D300,
        SongRequestType_D332,
        SongRequestType_D336,
        SongRequestType_D366,
        SongRequestType_D554,
        SongRequestType_D544,
        SongRequestType_D702,

        /**
         * Selects no request id at all.
         */
        SongRequestType_None,
    }
}
