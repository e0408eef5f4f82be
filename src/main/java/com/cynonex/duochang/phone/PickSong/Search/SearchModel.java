/*
 * Holds the state and network calls behind the search screen: suggestion searches, full song and
 * singer searches, search history, and song actions such as collecting or topping a song. Results
 * are written into the shared SearchData lists, and the screen is told through two callbacks.
 * RefreshListener fires after history or suggestion changes, and ResultListener fires after each
 * song or singer search with the server's inner error code. Every request is owned by the tag, and
 * cancelAll stops them together. Both listeners must be set before searching or editing history,
 * because the callbacks call them without a null check.
 */
package com.cynonex.duochang.phone.PickSong.Search;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.cynonex.Common.Operation.SearchOperation.SongSearchOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationObserver;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import java.util.ArrayList;

public class SearchModel {
    private static final String tag = "SearchModel";

    public interface RefreshListener {
        void onRefresh();
    }

    public interface ResultListener {
        void onResult(String msg);
    }

    private Context context;
    private ActivityResultHelper host;
    /**
     * Shared result store: history, quickItems, songs and singers are filled here, and the company
     * code, song offset and full-song-database flag are read from it.
     */
    private SearchData data;
    private ResultListener resultListener;
    private RefreshListener refreshListener;

    public SearchModel(SearchData data, ActivityResultHelper host) {
        this.data = data;
        // The context is taken once from the host and is used only for click logging.
        this.context = host.getContext();
        this.host = host;
    }

    /**
     * 取消所有网络请求
     */
    public void cancelAll() {
        // The suggestion search is stopped for all owners, while the other four operations are
        // stopped only for this model's tag.
        QuickSearchOperation.getInstance().stopAll();
        SongSearchOperation.getInstance().stop(tag);
        CollectSongOptOperation.getInstance().stop(tag);
        StbSongOptOperation.getInstance().stop(tag);
        SingerOperation.getInstance().stop(tag);
    }

    // 保存用户搜索记录
    public void saveSearchHistory(QuickSearchOperation.QuickSearchItem item) {
        // Items with a null or empty name are ignored and nothing is refreshed.
        if (item != null && !TextUtils.isEmpty(item.name)) {
            SearchHistoryUtils.save(host, item);
            // data.clear() runs before reloading, so whatever else SearchData.clear empties is
            // gone too, and history is rebuilt from storage rather than patched in place.
            data.clear();
            data.history.addAll(SearchHistoryUtils.load(host));
            refreshListener.onRefresh();
        }
    }

    // 保存关键字
    public void saveKeyword(String key) {
        QuickSearchOperation.QuickSearchItem item = new QuickSearchOperation.QuickSearchItem();
        item.name = key;
        // A typed keyword is stored as a history item of singer type with no id or image URLs.
        item.dataType = QuickSearchOperation.TYPE_SINGER;
        saveSearchHistory(item);
    }

    // 清空用户搜索记录
    public void clearSearchHistory() {
        // A Handler made on the calling thread's looper defers the clear to a later message, so it
        // runs after the current event finishes.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                data.clear();
                SearchHistoryUtils.clear(host);
                refreshListener.onRefresh();
            }
        });
    }

    // 搜索是否完成
    public boolean singerSearchDone = true;
    // 搜索是否失败
    public boolean singerSearchFailed = false;
    // 歌手搜索结果总数
    public int singerTotal = 0;
    // 本次返回的歌手数量
    public int singerPageCount = 0;
    /**
     * Holds the reply's picUrlHead.
     */
    public String singerNextKey = null;

    // 搜索歌手
    public void searchSinger(String key) {
        RequestParams.SingerQueryParam request = new RequestParams.SingerQueryParam();
        request.songsterName = key;
        request.companyCode = data.getCompanyCode();
        // Asks for 30 singers and sets no start position.
        request.requestNum = 30;

        SingerOperationParam param = new SingerOperationParam(request);
        param.requestType = SingerOperationParam.RequestType.SingerRequestType_D302;
        OperationObserver observer = new SingerOperationObserver();
        observer.setOwner(tag);
        observer.onFinishListener = singerListener;

        // Flags are reset before starting; the listener sets done again on both success and
        // failure.
        singerSearchDone = false;
        singerSearchFailed = false;

        SingerOperation.getInstance().start(param, observer);
    }

    private OperationListener singerListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            SingerOperationResult result = (SingerOperationResult) event.result;
            // On success the singers are appended, not replaced, so data.singers grows over
            // repeated searches until something clears it.
            if (event.result.resultType == ResultType.Success) {
                ArrayList<SingerInfo> list = result.songs;
                singerTotal = result.totalNum;
                singerNextKey = result.picUrlHead;

                for (int i = 0; i < list.size(); i++)
                    data.singers.add(list.get(i));

                singerPageCount = list.size();
            } else {
                singerSearchFailed = true;
            }

            singerSearchDone = true;
            // The listener is called after the flags are updated, so it can read singerSearchDone
            // and singerSearchFailed; it receives innerErrorCode even on success.
            resultListener.onResult(result.innerErrorCode);
        }
    };

    // 搜索完成
    public boolean songSearchDone = true;
    // 搜索失败
    public boolean songSearchFailed = false;
    // 歌曲搜索总数
    public int songTotal = 0;
    // 本次返回的歌曲数量
    public int songPageCount = 0;
    public String songNextKey = null;
    /**
     * Set once any song with a real singer is seen and never reset in this class, so it stays true
     * across later searches.
     */
    public boolean hasSongWithSinger = false;

    // 搜索歌曲
    public void searchSong(String key) {
        SongSearchOperation.SongSearchOperationParam request = new SongSearchOperation.SongSearchOperationParam();
        request.searchKey = key;
        // The page offset is read from SearchData; each page asks for 30 songs.
        request.offset = data.getSongOffset();
        request.pageSize = 30;
        request.supportFullSongDb = data.supportFullSongDb;

        OperationObserver observer = new OperationObserver();
        observer.setOwner(tag);
        observer.onFinishListener = songListener;

        songSearchDone = false;
        songSearchFailed = false;

        SongSearchOperation.getInstance().start(request, observer);
    }

    private OperationListener songListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            SongSearchOperation.SongSearchOperationResult result = (SongSearchOperation.SongSearchOperationResult) event.result;
            if (event.result.resultType == ResultType.Success) {
                ArrayList<SongInfo> list = result.songs;
                songTotal = result.totalCount;
                // songNextKey holds the reply's pkMatchHeaderUrl.
                songNextKey = result.pkMatchHeaderUrl;

                for (int i = 0; i < list.size(); i++) {
                    // A singerId counts only when it is non-empty and not "0", and the check is
                    // skipped once the flag is set; ids "0", "", "17" set it on the third song.
                    if (!hasSongWithSinger
                            && !StringUtils.isEmpty(list.get(i).singerId)
                            && !StringUtils.isEqual("0", list.get(i).singerId, false)) {
                        hasSongWithSinger = true;
                    }

                    data.songs.add(list.get(i));
                }
                songPageCount = list.size();
            } else {
                songSearchFailed = true;
            }

            songSearchDone = true;
            resultListener.onResult(result.innerErrorCode);
        }
    };

    // 加载搜索历史记录
    public void loadHistory(EvTableView tableView, LinearLayout emptyLayout) {
        // Rebuilds history from storage after clearing the shared data, then sets the empty view
        // before reloading the table.
        data.clear();
        data.history.addAll(SearchHistoryUtils.load(host));

        tableView.setEmptyView(emptyLayout);
        tableView.reloadData();
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setResultListener(ResultListener l) {
        this.resultListener = l;
    }

    // 请求歌曲收藏、删除收藏
    public void requestCollectOpt(CollectSongOptOperation.CollectOptType type, String songId, OperationListener listener) {
        CollectSongOptOperation.CollectSongOptOperationParam param = new CollectSongOptOperation.CollectSongOptOperationParam();
        // The customer id is taken from the current profile.
        param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
        param.optType = type;
        param.songId = songId;

        OperationObserver observer = new CollectSongOptOperation.CollectSongOptOperationObserver();
        observer.setOwner(tag);
        observer.onFinishListener = listener;

        CollectSongOptOperation.getInstance().start(param, observer);
    }

    /**
     * 快速搜索
     * 
     * @param type
     *            :0表示全部;1表示歌曲;2表示歌星;
     */
    public void searchQuick(final int type, final String key) {
        // A null or empty key sends no request; it just empties the suggestions and refreshes.
        if (null == key || key.length() <= 0) {
            data.quickItems.clear();
            refreshListener.onRefresh();

        } else {
            QuickSearchOperation.QuickSearchOperationParam param = (QuickSearchOperation.QuickSearchOperationParam) QuickSearchOperation
                    .getInstance().createParam();
            param.type = type;
            param.keywords = key;
            // companyCode is filled with the session id only when the session is valid; otherwise
            // it stays null.
            if (EvAppState.getInstance().getSession().isSessionValid()) {
                param.companyCode = EvAppState.getInstance().getSession().getSessionId();
            }
            // Suggestions are capped at 10, and startPos keeps its default of 0.
            param.requestNum = 10;
            OperationObserver observer = QuickSearchOperation.getInstance().createObserver();
            observer.setOwner(tag);
            observer.onFinishListener = quickSearchListener;
            QuickSearchOperation.getInstance().start(param, observer);
        }
    }

    private OperationListener quickSearchListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            // Failed suggestion searches are ignored: the old suggestions stay and no refresh is
            // triggered.
            if (event.result.resultType == ResultType.Success) {
                QuickSearchOperation.QuickSearchOperationResult result = (QuickSearchOperation.QuickSearchOperationResult) event.result;
                // The list is replaced, not appended, each time a successful reply arrives.
                data.quickItems.clear();
                for (int i = 0; i < result.items.size(); i++)
                    data.quickItems.add(result.items.get(i));

                // The click event is logged only for replies with at least one suggestion.
                if (data.quickItems.size() > 0) {
                    ClickEventLogger.logEvent(context, "搜索次数");
                }
                refreshListener.onRefresh();
            }
        }
    };

    // 请求歌曲操作（如置顶）
    public void requestStbSongOpt(StbSongOptOperation.StbSongOptType optType, String songid, String kp, SongInfo info,
                                  String singername, OperationListener listener) {
        StbSongOptOperation.StbSongOptOperationParam param = new StbSongOptOperation.StbSongOptOperationParam();
        // The session token travels in extraInfo and the singer name in psid.
        param.extraInfo = EvAppState.getInstance().getSession().getSessionToken();
        param.optType = optType;
        param.songId = songid;
        param.kp = kp;
        param.psid = singername;
        param.songInfo = info;

        // A customer id is attached only to top requests and only when the profile is logged in;
        // other operations leave it unset.
        if (optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Top) {
            if (EvAppState.getInstance().getProfile().isLoggedIn()) {
                param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
            }
        }

        OperationObserver observer = new StbSongOptOperation.StbSongOptOperationObserver();
        observer.setOwner(tag);
        observer.onFinishListener = listener;
        StbSongOptOperation.getInstance().start(param, observer);
    }

}
