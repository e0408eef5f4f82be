/*
 * Offers four keyword searches, for songs or singers, each run either on the phone's database or
 * over the network, and answers the page under a fixed result name for each search. Song searches
 * go through searchSongs on one of two SongSearchOperation instances. Singer searches build a
 * SingerQueryParam with singerQuery and hand it to OfflineSingerManager.querySingers. That method
 * runs the query on the operation it is given and sends both answers and errors under the name it
 * is given, so this class supplies only the operation, the name and the request type.
 */
package com.cynonex.duochang.phone.webview.manager;

import com.cynonex.Common.Operation.SearchOperation.SongSearchOperation;
import com.cynonex.Common.Operation.SearchOperation.SongSearchOperationByNet;
import com.cynonex.Common.Operation.SearchOperation.SongSearchOperationFromDB;
import com.cynonex.Common.Operation.SingerOperation.SingerOfflineDB.SingerOfflineOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOnlineDB.SingerOnlineOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvUtils.EvSDKRequest;

/**
 * Songs and singers found by a keyword, for the web page: in the box's library kept on the phone
 * (the offline database), or in the catalogue the bound room's box plays (the cloud, D544 and
 * D302). startPos counts from 0.
 */
public class SearchManager extends BaseManager {

    private static SearchManager instance = null;

    private final SongSearchOperation offlineSongs = new SongSearchOperationFromDB();
    private final SongSearchOperation stbSongs = new SongSearchOperationByNet();
    private final SingerOperation offlineSingers = new SingerOfflineOperation();
    private final SingerOperation stbSingers = new SingerOnlineOperation();

    public static synchronized SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    public void searchOfflineSongs(String key, int startPos, int requestNum) {
        searchSongs(offlineSongs, "searchOfflineSongsWithKey", key, startPos, requestNum);
    }

    public void searchStbSongs(String key, int startPos, int requestNum) {
        searchSongs(stbSongs, "searchStbSongsWithKey", key, startPos, requestNum);
    }

    public void searchOfflineSinger(String key, int startPos, int requestNum) {
        RequestParams.SingerQueryParam query = singerQuery(startPos, requestNum);
        // The offline singer search puts the key in searchKey, while the network search below puts
        // it in songsterName instead.
        query.searchKey = key;
        OfflineSingerManager.getInstance().querySingers(offlineSingers, "searchOfflineSingerWithKey", query, null);
    }

    public void searchStbSinger(String key, int startPos, int requestNum) {
        RequestParams.SingerQueryParam query = singerQuery(startPos, requestNum);
        query.songsterName = key;
        // Passing the D302 request type replaces the param's own request type; the offline search
        // passes null, so its default stays.
        OfflineSingerManager.getInstance().querySingers(stbSingers, "searchStbSingerWithKey", query,
                SingerOperationParam.RequestType.SingerRequestType_D302);
    }

    /**
     * Sets only the paging; each caller then adds the key to whichever field its search reads.
     */
    private static RequestParams.SingerQueryParam singerQuery(int startPos, int requestNum) {
        RequestParams.SingerQueryParam query = new RequestParams.SingerQueryParam();
        query.startPos = startPos;
        query.requestNum = requestNum;
        return query;
    }

    private void searchSongs(SongSearchOperation operation, final String name, String key, final int startPos,
                             int requestNum) {
        SongSearchOperation.SongSearchOperationParam param = new SongSearchOperation.SongSearchOperationParam();
        param.searchKey = key;
        // The caller's startPos and requestNum become the operation's offset and pageSize
        // unchanged.
        param.offset = startPos;
        param.pageSize = requestNum;
        operation.start(param, operation.createObserver(this, null, new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                SongSearchOperation.SongSearchOperationResult result = (SongSearchOperation.SongSearchOperationResult) event.result;
                // A failed search answers with errorcode and errormessage under the same name, so
                // the page hears back in either case.
                if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                    sendError(name, result.errorCode, result.errorMsg);
                    return;
                }
                // The total comes from the search's totalCount, while startpos echoes the caller's
                // startPos rather than a value from the result.
                sendList(name, result.totalCount, startPos, toRecords(result.songs));
            }
        }));
    }
}
