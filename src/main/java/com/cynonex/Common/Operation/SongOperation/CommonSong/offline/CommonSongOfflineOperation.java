/*
 * Serves the common song list from the local offline database instead of the network. onStart
 * passes the param's song query to loadOfflineSongs. That method queries OfflineDBManager in a
 * background task and reports the outcome from onPostExecute through notifyFinish. The reported
 * result is always Success with errorCode 0, even when the database manager is unavailable.
 */
package com.cynonex.Common.Operation.SongOperation.CommonSong.offline;

import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.db.OfflineDBManager;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;

public class CommonSongOfflineOperation extends CommonSongOperation {

    private static final String TAG = CommonSongOfflineOperation.class.getSimpleName();

    /**
     * songList and total are fields of the task, so doInBackground writes them and onPostExecute
     * reads them afterwards.
     */
    private void loadOfflineSongs(final OperationParam param, final RequestParams.HotSongRequestParams songQuery) {
        AsyncTaskCompat<Object, Object, Object> task = new AsyncTaskCompat<Object, Object, Object>() {
            ArrayList<SongInfo> songList = null;
            int total = 0;

            @Override
            protected Object doInBackground(Object... params) {

                OfflineDBManager offlineManager = OfflineDBManager.getInstance();
                // When the manager is null, songList stays null; the result then reports Success
                // with a null list and total 0.
                if (offlineManager == null) {
                    Logger.warn(TAG, "OfflineDBManager init fail, instance is null!!!");
                } else {
                    songList = new ArrayList<SongInfo>();
                    // The query fills the supplied list, and its return value is stored separately
                    // as the total.
                    total = offlineManager.queryOfflineSongs(songQuery, songList);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {

                CommonSongOperationResult result = (CommonSongOperationResult) createResult();
                result.errorCode = 0;
                result.errorMsg = "";
                if (songList != null) {
                    result.total = total;
                } else {
                    result.total = 0;
                }
                result.songList = songList;
                // Success is set on every path, including the case where no database manager was
                // available.
                result.resultType = OperationResult.ResultType.Success;

                // 通知
                notifyFinish(param, result);

                super.onPostExecute(o);
            }
        };

        // Starts the task; onStart returns before the query completes.
        task.executeParallely();
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        CommonSongOperationParam param = (CommonSongOperationParam) event.param;

        loadOfflineSongs(param, param.songQuery);
    }

}
