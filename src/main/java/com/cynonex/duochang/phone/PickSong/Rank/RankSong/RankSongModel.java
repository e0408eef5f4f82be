/*
 * Supplies a ranking's song list to the shared song-list model, with a one-day cache for the first
 * page. The constructor fills pickSongState.songList from the cache at once. loadPage then
 * requests a page for the current rank type and period, and for the first page it puts a cache key
 * in extraData. songListener appends the returned songs, saves them when a String key comes back
 * in extraData, and sets isLastPage. The key combines the session id when valid, rank type, rank
 * period and the full-song-database setting, so each combination is stored separately.
 */
package com.cynonex.duochang.phone.PickSong.Rank.RankSong;

import static com.cynonex.duochang.phone.utils.ListCallbacks.ResultCode.Result_Fail;
import static com.cynonex.duochang.phone.utils.ListCallbacks.ResultCode.Result_Success;

import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationObserver;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.CacheUtils;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.SongConfigUtils;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @description 榜单歌曲的数据模型类
 * 
 */
public class RankSongModel extends CommonSongModel {
    private static final String tag = "RankSongModel";

    // 缓存前缀
    private static final String cachePrefix = "ranksong";
    // 一天的缓存时间
    private static final long cacheExpireMillis = 86400000;

    public RankSongModel(HotSongData data) {
        super(data);

        // 初始化的时候加载缓存
        loadCache();
    }

    /**
     * 生成区分点歌类型和榜期之类的key
     */
    private String buildCacheUserKey() {
        // With a valid session S, rank type 3, period P and setting F, the key is S_3_P_F; without
        // a valid session the S_ part is dropped.
        String cacheUserKey = EvAppState.getInstance().getSession().isSessionValid() ? EvAppState
                .getInstance().getSession().getSessionId() + "_" : "";
        cacheUserKey += ((RankSongState) pickSongState).getRankType() + "_";
        cacheUserKey += ((RankSongState) pickSongState).getRankPeriod() + "_";
        cacheUserKey += SongConfigUtils.getSupportFullSongDb();
        return cacheUserKey;
    }

    /**
     * 生成带前缀的缓存key
     */
    private String buildCacheKey(String cacheUserKey) {
        // The stored key is the user key with the prefix in front, e.g. ranksongS_3_P_F.
        return cachePrefix + cacheUserKey;
    }

    /**
     * 加载缓存
     */
    private void loadCache() {
        String cacheUserKey = buildCacheUserKey();
        CacheUtils.CacheEntry cache = CacheUtils.load(cacheUserKey, buildCacheKey(cacheUserKey),
                cacheExpireMillis);
        if (cache == null) {
            return;
        }
        // The unchecked cast and list access are wrapped, so a cache entry of another type is only
        // printed and the list stays as it was.
        try {
            ArrayList<SongInfo> list = (ArrayList<SongInfo>) cache.data;
            // An empty cached list is ignored, leaving hasMore unchanged.
            if (list.size() == 0) {
                return;
            }
            hasMore = false;
            pickSongState.songList.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存结果
     */
    private void saveCache(String cacheUserKey, List<SongInfo> songs) {
        // Only the save result is logged; a failed save does not affect the load.
        boolean ret = CacheUtils.save(cacheUserKey, songs, buildCacheKey(cacheUserKey));
        Logger.info(tag, "ret=" + ret);
    }

    @Override
    protected String getLogTag() {
        return tag;
    }

    // 榜单歌曲回调
    private final OperationListener songListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            CommonSongOperationResult result = (CommonSongOperationResult) event.result;

            // Success needs a non-null songList; other results go to loadListener as a failure
            // with the raw result.
            if (event.result.resultType == ResultType.Success && result.songList != null) {
                pickSongState.pkMatchHeaderUrl = result.pkMatchHeaderUrl;
                hasMore = false;
                Logger.info(tag, "size=" + result.songList.size() + ",total=" + result.total);
                ArrayList<SongInfo> list = result.songList;

                // 保存缓存
                Object extra = result.extraData;
                // A String in extraData is taken as the cache user key; loadPage supplies one only
                // when startPos <= 1, so later pages are not cached.
                if (extra != null && extra instanceof String) {
                    saveCache((String) extra, list);
                }

                pickSongState.songList.addAll(list);
                // A page shorter than 20 marks the end, whatever requestNum was asked for.
                if (result.songList.size() < 20) {
                    pickSongState.isLastPage = true;
                } else {
                    pickSongState.isLastPage = false;
                }

                if (loadListener != null) {
                    loadListener.onResult(Result_Success, null);
                }
            } else {
                if (loadListener != null) {
                    loadListener.onResult(Result_Fail, result);
                }
            }
        }
    };

    @Override
    protected void loadPage(int startPos, int requestNum) {
        // Stops any earlier ranking request for this owner first.
        CommonSongOperation.getInstance().stop(getOwner());

        CommonSongOperationParam param = new CommonSongOperationParam();
        RequestParams.HotSongRequestParams request = new RequestParams.HotSongRequestParams();
        request.sessionId = EvAppState.getInstance().getSession().getSessionId();
        request.songTypeId = ((RankSongState) pickSongState).getRankType();
        request.rankPeriod = ((RankSongState) pickSongState).getRankPeriod();
        request.startPos = startPos;
        request.requestNum = requestNum;

        param.songQuery = request;
        param.requestType = CommonSongOperationParam.RequestType.SongRequestType_D544;
        // 缓存start<=1时的结果
        if (startPos <= 1) {
            param.extraData = buildCacheUserKey();
        }

        OperationObserver observer = new CommonSongOperationObserver();
        observer.setOwner(getOwner());
        observer.onFinishListener = songListener;
        // 是否需要缓存
        param.needCache = true;

        CommonSongOperation.getInstance().start(param, observer);
    }
}
