/*
 * Searches the offline song database on a background task, in place of the server. onStart stores
 * the task in event.extras under logTag, and onStop uses it to cancel the task when the result is
 * Canceled. Cancelling clears the active flag. The task then skips the query if it has not
 * started, and onPostExecute drops the result. After a cancel, the task never calls notifyFinish.
 */
package com.cynonex.Common.Operation.SearchOperation;

import com.cynonex.Common.model.RequestParams.HotSongRequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.db.OfflineDBManager;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;

public class SongSearchOperationFromDB extends SongSearchOperation {
    private static final String logTag = "SongSearchOperationFromDB";

    public SongSearchOperationFromDB() {
        // Unlike the network search, results here are added to the cache automatically.
        autoAddToCache = true;
        maxCacheSize = 20;
        cacheExpireTime = 3600;
        duplicateTaskAction = DuplicateTaskAction.ActionMerge;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        DbSearchTask task = new DbSearchTask((SongSearchOperationParam) event.param);
        event.extras.put(logTag, task);
        task.execute();
    }

    @Override
    protected void onStop(OperationEvent event) {
        // The task is cancelled only for a Canceled result. Finished tasks are left alone.
        if (event.result.resultType == ResultType.Canceled) {
            DbSearchTask task = (DbSearchTask) event.extras.get(logTag);
            if (task != null) {
                task.cancel();
            }
        }

        super.onStop(event);
    }

    private class DbSearchTask extends AsyncTaskCompat<Object, Object, Object> {
        private boolean active = true;
        private SongSearchOperationParam searchParam = null;
        private ArrayList<SongInfo> songs = null;
        int resultCount = 0;

        public DbSearchTask(SongSearchOperationParam param) {
            searchParam = param;
        }

        public void execute() {
            // The task runs in parallel with other tasks rather than in a queue behind them.
            executeParallely();
        }

        // 开始查询数据库
        @Override
        protected Object doInBackground(Object... params) {
            if (!active) {
                return null;
            }
            // 获取离线数据库操作实例
            OfflineDBManager dbManager = OfflineDBManager.getInstance();
            // With no database manager, songs stays null, and onPostExecute then reports failure.
            if (dbManager == null) {
                Logger.error(logTag,
                        "OfflineDBManager init fail, instance is null!!!");
            }
            else {
                HotSongRequestParams param = new HotSongRequestParams();
                // The database param takes the key as both searchKey and keyword.
                param.searchKey = param.keyword = searchParam.searchKey;
                param.offset = searchParam.offset;
                param.pageSize = searchParam.pageSize;
                songs = new ArrayList<SongInfo>();
                // 从数据库中搜索歌曲
                resultCount = dbManager.searchSongs(param, songs);
            }

            return null;

        }

        public void cancel() {
            active = false;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (!active) {
                return;
            }

            // songs is null only when the database manager was missing or the search was skipped.
            if (songs == null) {
                notifyFinish(searchParam, failedResult());
            }
            else {
                SongSearchOperationResult opResult = new SongSearchOperationResult();
                opResult.resultType = ResultType.Success;
                opResult.songs = songs;
                // totalCount is the count returned by searchSongs, not the size of this page.
                opResult.totalCount = songs == null ? 0 : resultCount;
                notifyFinish(searchParam, opResult);
            }
        }
    }
}
