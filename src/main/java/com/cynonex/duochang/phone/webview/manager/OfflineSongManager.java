/*
 * Turns the page's requests into queries on two offline operations, one for song types and one for
 * songs, and answers through BaseManager's sendList. The three song requests each build a
 * HotSongRequestParams and pass through querySongs, which answers under the name it is given, with
 * the total taken from the result and the startpos taken from the query. The song-type request
 * runs on its own operation and builds its records by hand. One instance is created on first use,
 * so all callers of getInstance share both operations.
 */
package com.cynonex.duochang.phone.webview.manager;

import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.Operation.SongOperation.CommonSong.offline.CommonSongOfflineOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOffLine.SongTypeOfflineOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationParam;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationResult;
import com.cynonex.Common.data.json.JsParams;
import com.cynonex.Common.data.json.JsRecord;
import com.cynonex.Common.model.ListItem;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of the box's library kept on the phone (the offline database), for the web page:
 * the song types, the hot songs of its main page, a list by the page's query (JsParams) and a
 * singer's songs. Each answer is named after the bridge call that asked.
 */
public class OfflineSongManager extends BaseManager {

    /** How many songs the page's main list shows. */
    private static final int HOT_SONG_COUNT = 20;

    private static OfflineSongManager instance = null;

    private final SongTypeOperation songTypes = new SongTypeOfflineOperation();
    private final CommonSongOperation songs = new CommonSongOfflineOperation();

    /**
     * Synchronized so that two threads calling at once cannot both see null and build separate
     * managers.
     */
    public static synchronized OfflineSongManager getInstance() {
        if (instance == null) {
            instance = new OfflineSongManager();
        }
        return instance;
    }

    public void requestSongType(String roomId) {
        SongTypeOperationParam param = new SongTypeOperationParam();
        param.pageInfo = new RequestParams.PageInfo();
        param.pageInfo.requestNum = 0;
        songTypes.start(param, songTypes.createObserver(this, null, new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                SongTypeOperationResult result = (SongTypeOperationResult) event.result;
                List<JsRecord> types = new ArrayList<JsRecord>();
                // Null items leave the list empty, so the page still gets an answer, with total 0.
                if (result.items != null) {
                    for (ListItem item : result.items) {
                        JsRecord r = new JsRecord();
                        r.id = item.id;
                        r.name = item.name;
                        // The item's typeCode travels in the record's type field.
                        r.type = item.typeCode;
                        types.add(r);
                    }
                }
                // The total is the number of records built here rather than a figure from the
                // result, and startpos is fixed at 0, so five items give total 5 and startpos 0.
                sendList("getOfflineSongType", types.size(), 0, types);
            }
        }));
    }

    public void requestMainHotSongList() {
        RequestParams.HotSongRequestParams query = new RequestParams.HotSongRequestParams();
        query.requestNum = HOT_SONG_COUNT;
        querySongs("getMainOfflineHotSongList", query);
    }

    /** The page's query: songsterid, typeid, languagetype, key (initials or name), startpos, requestnum. */
    public void requestSongList(String param) {
        // Gson returns null for null text, and then the query keeps all its defaults; text that is
        // not valid JSON makes Gson throw.
        JsParams p = GSON.fromJson(param, JsParams.class);
        RequestParams.HotSongRequestParams query = new RequestParams.HotSongRequestParams();
        if (p != null) {
            query.songsterId = p.songsterid;
            query.songTypeId = p.typeid;
            query.languageTypeId = p.languagetype;
            query.searchKey = p.key;
            // toInt trims before parsing, so " 40 " gives 40, while a missing or non-numeric value
            // gives 0; a bad requestnum keeps whatever the query already held.
            query.startPos = toInt(p.startpos, 0);
            query.requestNum = toInt(p.requestnum, query.requestNum);
        }
        querySongs("getOfflineSongList", query);
    }

    /** Every song of the singer in the box's library. */
    public void requestStbSingerSongList(String roomId, String singerId, String singerName) {
        RequestParams.HotSongRequestParams query = new RequestParams.HotSongRequestParams();
        query.songsterId = singerId;
        query.requestNum = 0;
        querySongs("getStbSingerSongList", query);
    }

    /**
     * The name and query are final so the listener can answer under that name and echo
     * query.startPos as startpos.
     */
    private void querySongs(final String name, final RequestParams.HotSongRequestParams query) {
        CommonSongOperationParam param = new CommonSongOperationParam();
        param.songQuery = query;
        songs.start(param, songs.createObserver(this, null, new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                CommonSongOperationResult result = (CommonSongOperationResult) event.result;
                // toRecords turns a null songList into an empty list, and result.total is passed
                // on as the page's total.
                sendList(name, result.total, query.startPos, toRecords(result.songList));
            }
        }));
    }
}
