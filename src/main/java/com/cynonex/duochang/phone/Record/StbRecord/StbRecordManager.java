/*
 * Fetches pages of a set-top box's song record and reports each page through a ResultCallback.
 * requestRecord stores the request and callback, then picks one of two backends: the record
 * operation (msgId "E426") or the sung-song operation (msgId "E412"). It goes by the request's
 * msgId or, when that is empty, by the session's capabilities. Each backend's finish listener
 * fills one shared Result instance and hands it, with the stored request, to the callback. The
 * E426 path pages forward from the reply's start position. The E412 path pages backward, sending
 * follow-up requests at lower positions until a page is full and caching surplus songs for the
 * next call.
 */
package com.cynonex.duochang.phone.Record.StbRecord;

import android.text.TextUtils;

import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation;
import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation.StbSungSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation.StbSungSongOperationResult;
import com.cynonex.Common.Operation.StbRecordOperation.StbRecordOperation;
import com.cynonex.Common.Operation.StbRecordOperation.StbRecordOperation.StbRecordOperationParam;
import com.cynonex.Common.Operation.StbRecordOperation.StbRecordOperation.StbRecordOperationResult;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

public class StbRecordManager {
    private final static String TAG = StbRecordManager.class.getSimpleName();

    /**
     * Next start position worked out by the sung-song listener and copied into result.startPos; -2
     * means nothing is left below, and it keeps its previous value when no branch there assigns
     * it.
     */
    private int startPos = -1;

    private int requestNum = 0;

    /**
     * Reused for every page: requestRecord clears only resultList and resets downable, so the
     * other fields carry over from the previous reply until a listener overwrites them.
     */
    public static class Result {
        public int errorCode = -1;
        public String errorMsg = null;
        public String innerErrorCode = null;
        public int totalNum = 0;
        /**
         * Position to pass as the next request's startPos; both listeners set it to -2 once no
         * further page exists.
         */
        public int startPos = 0;
        public int pageSize = 0;
        public String timestamp = null;
        /**
         * True while another page can be requested; both listeners clear it together with setting
         * startPos to -2.
         */
        public boolean downable = true;
        public boolean enabled = false;


        public List<SongInfo> resultList = new ArrayList<>();

        @Override
        public String toString() {
            return "mErrorCode = " + errorCode + ",mErrorMsg = " + errorMsg +
                    ",totalNum = " + totalNum +
                    ",mStartPos = " + startPos +
                    ",,mTimeStamp = " + timestamp +
                    ",mDownable = " + enabled +
                    ",mResultList = " + resultList.toString();
        }
    }

    /**
     * The single instance handed to the callback on every reply, so a callback that keeps it sees
     * it change on the next request.
     */
    private Result result = new Result();

    /**
     * Songs fetched beyond requestNum on the sung-song path; requestRecord places them at the head
     * of the next page unless the request restarts with startPos -1.
     */
    private List<SongInfo> cachedSongs = new ArrayList<>();

    /**
     * Called by stopRequest so a later request starts with neither leftover results nor cached
     * surplus songs.
     */
    private void clearResults() {
        result.resultList.clear();
        cachedSongs.clear();
    }

    public static class RequestParam {
        // 开始位置
        public int startPos = 0;

        // 请求数量
        public int requestNum = 0;

        // 请求歌曲的类型
        public String type = null;

        // 校验时间戳
        public String timestamp = null;

        // 指定请求使用的消息号
        public String msgId = null;

        // 查询的用户
        public String userId = null;

        @Override
        public String toString() {
            return "mStartPos = " + startPos + ",mRequestNum = " + requestNum + ",mTimeStamp = " + timestamp;
        }
    }

    /**
     * The last RequestParam passed to requestRecord; both listeners read its startPos, requestNum
     * and timestamp, so a reply is read against whatever request was made most recently.
     */
    private RequestParam request = null;

    private OperationListener recordResultListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            // Error fields are copied before the result type is checked, so a Failed reply still
            // exposes its codes to the callback.
            StbRecordOperationResult operationResult = (StbRecordOperationResult) event.data;
            result.errorCode = operationResult.errorCode;
            result.errorMsg = operationResult.errorMsg;
            result.innerErrorCode = operationResult.innerErrorCode;
            if (operationResult.resultType == ResultType.Failed) {
                Logger.info(TAG, "requestRecordByE426 failed");
                // On failure the position is echoed back unchanged, so the caller can retry the
                // same page.
                result.startPos = request.startPos;
                result.downable = true;

                if (resultCallback != null) {
                    resultCallback.onResult(request, result);
                }
            } else if (operationResult.resultType == ResultType.Success) {
                Logger.info(TAG, "requestRecordByE426 success " + operationResult.toString());

                // Forward paging: e.g. reply start 40, requestNum 20, totalNum 45 gives 60 >= 45,
                // so paging ends; with reply start 20 the next startPos becomes 40.
                if (operationResult.startPos + request.requestNum >= operationResult.totalNum) {
                    Logger.info(TAG, "no more data");
                    result.startPos = -2;
                    result.pageSize = 0;
                    result.downable = false;
                } else {
                    Logger.info(TAG, "has more data --- new startpos = " + (operationResult.startPos + request.requestNum));
                    result.startPos = operationResult.startPos + request.requestNum;
                    result.pageSize = request.requestNum;
                    result.downable = true;
                }
                result.timestamp = request.timestamp;

                // Items are appended last-first, so the callback gets this page in the opposite
                // order from the reply.
                int size = operationResult.resultList.size();
                // 逆序添加
                for (int i = size - 1; i < size && i >= 0; i--) {
                    result.resultList.add(operationResult.resultList.get(i));
                }

                if (resultCallback != null) {
                    resultCallback.onResult(request, result);
                }
            }
        }
    };

    private OperationListener sungResultListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            StbSungSongOperationResult operationResult = (StbSungSongOperationResult) event.data;
            if (operationResult.resultType == ResultType.Failed) {
                Logger.info(TAG, "requestRecord failed");
                result.errorCode = operationResult.errorCode;
                result.errorMsg = operationResult.errorMessage;
                result.innerErrorCode = operationResult.innerErrorCode;
                if (resultCallback != null) {
                    Logger.info(TAG, "notify");
                    resultCallback.onResult(request, result);
                }
            } else if (operationResult.resultType == ResultType.Success) {
                Logger.info(TAG, "requestRecord success -- " + operationResult.toString());
                List<SongInfo> list = operationResult.songs;
                // Walking the batch from its end and inserting each at index 0 keeps the batch in
                // reply order and ahead of songs already collected, which came from higher
                // positions. Songs with an empty shareCode are dropped, so a page can come up
                // short.
                if (list != null && list.size() > 0) {
                    // 插入头部
                    for (int i = list.size() - 1; i >= 0; i--) {
                        SongInfo info = list.get(i);
                        if (!StringUtils.isEmpty(info.shareCode)) {
                            result.resultList.add(0, info);
                        }
                    }
                }

                // Short page: fetch the block just below. E.g. reply start 30, requestNum 10
                // refetches from 20 for 10 songs, while reply start 4 refetches from 0 for 4
                // songs. This listener runs again for each refetch and accumulates into the same
                // list.
                if (result.resultList.size() < request.requestNum) {
                    Logger.info(TAG, "resultList size  = " + result.resultList.size() + " , request again");
                    Logger.info(TAG, "old startPos = " + operationResult.startPos);

                    int newStartPos = operationResult.startPos - request.requestNum;
                    if (newStartPos >= 0) {
                        // 重新请求
                        StbSungSongOperationParam paramAgain = new StbSungSongOperationParam();
                        paramAgain.startPos = newStartPos;
                        Logger.info(TAG, "request startPos = " + newStartPos);
                        paramAgain.num = request.requestNum;
                        paramAgain.timestamp = request.timestamp;
                        Logger.info(TAG, "param = " + paramAgain.toString());
                        requestSungSongs(paramAgain);
                    } else if (operationResult.startPos > 0 && operationResult.startPos < request.requestNum) {
                        // 重新请求
                        StbSungSongOperationParam paramAgain = new StbSungSongOperationParam();
                        paramAgain.startPos = 0;
                        Logger.info(TAG, "request startPos = " + 0);
                        paramAgain.num = operationResult.startPos;
                        paramAgain.timestamp = request.timestamp;
                        Logger.info(TAG, "param = " + paramAgain.toString());
                        requestSungSongs(paramAgain);
                    } else {
                        result.errorCode = operationResult.errorCode;
                        result.errorMsg = operationResult.errorMessage;
                        result.innerErrorCode = operationResult.innerErrorCode;
                        result.pageSize = 0;
                        result.downable = false;
                        startPos = -2;
                        result.startPos = startPos;

                        result.timestamp = operationResult.timestamp;
                        if (resultCallback != null) {
                            Logger.info(TAG, "notify");
                            resultCallback.onResult(request, result);
                        }
                    }
                } else {
                    Logger.info(TAG, "old startPos = " + operationResult.startPos);
                    Logger.info(TAG, "resultList size  = " + result.resultList.size() + " , request success");
                    for (SongInfo songInfo : result.resultList) {
                        Logger.info(TAG, "info : songid = "
                                + songInfo.songId + ",songname = "
                                + songInfo.songName + ",singername = "
                                + songInfo.singerName + ",sharecode = "
                                + songInfo.shareCode);
                    }

                    // Only the last requestNum songs are delivered. The leading extras, which came
                    // from lower positions, are held in cachedSongs. They are walked from the end
                    // and inserted at the front, so they keep list order. Example: 13 songs with requestNum
                    // 10 moves indices 2, 1, 0 into cachedSongs.
                    cachedSongs.clear();
                    int count = 0;
                    for (int i = result.resultList.size() - 1; i >= 0; i--) {
                        count++;
                        if (count > request.requestNum) {
                            cachedSongs.add(0, result.resultList.get(i));
                        }
                    }

                    for (SongInfo songInfo : cachedSongs) {
                        Logger.info(TAG, "info : songid = "
                                + songInfo.songId + ",songname = "
                                + songInfo.songName + ",singername = "
                                + songInfo.singerName + ",sharecode = "
                                + songInfo.shareCode);

                        result.resultList.remove(songInfo);
                    }
                    Logger.info(TAG, "new resultList size  = " + result.resultList.size() + " , request success");

                    for (SongInfo songInfo : result.resultList) {
                        Logger.info(TAG, "info : songid = "
                                + songInfo.songId + ",songname = "
                                + songInfo.songName + ",singername = "
                                + songInfo.singerName + ",sharecode = "
                                + songInfo.shareCode);
                    }


                    result.errorCode = operationResult.errorCode;
                    result.errorMsg = operationResult.errorMessage;
                    result.pageSize = request.requestNum;
                    result.innerErrorCode = operationResult.innerErrorCode;

                    // Next position, e.g. reply start 30 with requestNum 10 gives 20; reply start
                    // 4 gives 0 with a 4-song page. Reply start 0 ends paging only if no surplus
                    // was cached, otherwise startPos 0 keeps it reachable.
                    if (operationResult.startPos > 0 && operationResult.startPos < request.requestNum) {
                        startPos = 0;
                        result.pageSize = operationResult.startPos;
                    } else if (operationResult.startPos >= request.requestNum) {
                        startPos = operationResult.startPos - request.requestNum;
                    } else if (operationResult.startPos == 0) {
                        result.pageSize = 0;
                        if (cachedSongs.size() == 0) {
                            startPos = -2;
                            result.downable = false;
                        } else {
                            startPos = 0;
                            result.downable = true;
                        }
                    }
                    Logger.info(TAG, "startPos = " + startPos);
                    result.startPos = startPos;

                    result.timestamp = operationResult.timestamp;
                    if (resultCallback != null) {
                        Logger.info(TAG, "notify");
                        resultCallback.onResult(request, result);
                    }
                }
            }
        }
    };

    /**
     * Shared by the first E412 request and every refetch; the observer's owner is this manager,
     * which stopRequest uses to cancel.
     */
    private void requestSungSongs(StbSungSongOperationParam param) {
        Logger.info(TAG, "requestRecord");
        if (param == null) {
            return;
        }

        OperationObserver observer = new OperationObserver();
        observer.onFinishListener = sungResultListener;
        observer.setOwner(this);
        StbSungSongOperation.getInstance().start(param, observer);
    }

    /**
     * Unlike the E426 path, a startPos of -1 is forwarded unchanged here.
     */
    private void requestRecordByE412(RequestParam param) {
        Logger.info(TAG, "requestRecordByE412");
        StbSungSongOperationParam recordParam = new StbSungSongOperationParam();
        recordParam.startPos = param.startPos;
        recordParam.num = param.requestNum;
        recordParam.type = param.type;
        recordParam.timestamp = param.timestamp;

        requestSungSongs(recordParam);
    }

    private void requestRecordByE426(RequestParam param) {
        Logger.info(TAG, "requestRecordByE426");
        StbRecordOperationParam recordParam = new StbRecordOperationParam();
        // The param is also the stored request, so rewriting -1 to 0 here is what the listener
        // later reads as request.startPos.
        if (param.startPos == -1) {
            // 首次请求
            param.startPos = 0;
        }
        recordParam.startPos = param.startPos;
        recordParam.num = param.requestNum;
        recordParam.type = param.type;
        recordParam.timeStamp = param.timestamp;
        OperationObserver observer = new OperationObserver();
        observer.onFinishListener = recordResultListener;
        observer.setOwner(this);
        StbRecordOperation.getInstance().start(recordParam, observer);
    }

    /**
     * Only one request is tracked at a time: a new call replaces the stored request and callback
     * used by any reply still in flight. A non-empty msgId other than E412 or E426 sends nothing,
     * so the callback is never called.
     */
    public void requestRecord(RequestParam param, ResultCallback callback) {
        request = param;
        resultCallback = callback;
        // 清空结果集合
        result.resultList.clear();
        result.downable = true;
        // startPos -1 marks a fresh listing, so surplus from an earlier listing is discarded
        // instead of being prepended.
        if (param.startPos == -1) {
            cachedSongs.clear();
        } else {
            result.resultList.addAll(cachedSongs);
        }

        if (TextUtils.isEmpty(param.msgId)) {
            if (EvAppState.getInstance().getSession().supportsStbRecord()) {
                requestRecordByE426(param);
            } else {
                requestRecordByE412(param);
            }
        } else if (TextUtils.equals(param.msgId, "E412")) {
            requestRecordByE412(param);
        } else if (TextUtils.equals(param.msgId, "E426")) {
            requestRecordByE426(param);
        }
    }

    /**
     * Which operation is stopped follows the session flag, as for an empty msgId, not the msgId of
     * the last request.
     */
    public void stopRequest() {
        if (EvAppState.getInstance().getSession().supportsStbRecord()) {
            StbRecordOperation.getInstance().stop(this);
        } else {
            StbSungSongOperation.getInstance().stop(this);
        }
        clearResults();
    }

    // 点播记录回调
    public interface ResultCallback {
        void onResult(RequestParam param, Result result);
    }

    /**
     * Set by requestRecord and called by both listeners; while null, replies still update result
     * but nobody is told.
     */
    private StbRecordManager.ResultCallback resultCallback = null;
}
