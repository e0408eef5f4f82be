/*
 * Serves a page of the song list from local data instead of the network. onStart stores a
 * background task in the event's extras under the class's simple name, so onStop can find and
 * cancel that same task. The task reads all song ids, clamps the start position, and looks up each
 * id in the offline database. It then hands the songs to notifyFinish, unless it was cancelled
 * first.
 */
package com.cynonex.Common.Operation.SongOperation.StbSong.MSTB;

import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation;
import com.cynonex.Common.Operation.selected.SongIdListProvider;
import com.cynonex.Common.db.OfflineDBManager;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUtils.Logger;

import java.util.List;

public class StbSongOperation_MSTB extends StbSongOperation
{
    private static final String TASK_KEY = StbSongOperation_MSTB.class.getSimpleName();

    public StbSongOperation_MSTB()
    {
        autoAddToCache = false;
    }

    @Override
    protected void onStart(OperationEvent evt)
    {
        super.onStart(evt);

        final StbSongOperationParam requestParam = (StbSongOperationParam) evt.param;
        PageLoadTask task = new PageLoadTask(requestParam);
        // Stored per event so that onStop cancels the task of this request and not another one.
        evt.extras.put(TASK_KEY, task);
        task.start();
    }

    @Override
    protected void onStop(OperationEvent evt)
    {
        super.onStop(evt);

        PageLoadTask task = (PageLoadTask) evt.extras.get(TASK_KEY);
        if (null != task)
        {
            task.cancel();
        }
    }

    private class PageLoadTask extends AsyncTaskCompat<Object, Object, Object>
    {
        /**
         * Cleared by cancel. It is checked before the work starts, on each loop step and before
         * delivery, so a cancelled task stops reading and never reports.
         */
        private boolean running = true;
        private StbSongOperationParam param = null;
        private StbSongOperationResult result = null;

        public PageLoadTask(StbSongOperationParam param_)
        {
            super();
            param = param_;
        }

        public void start()
        {
            running = true;
            executeParallely();
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            if (!running)
            {
                return null;
            }

            List<Integer> sungIds = SongIdListProvider.getSongIdList();
            
            int startPos = param.startPos;

            int count = param.num;

            // 起始位置越界时取列表末尾的 count 项
            if (startPos >= sungIds.size())
            {
                // Example: with 10 ids, startPos 12 and count 4 give startPos 6, so ids 6 to 9 are
                // returned. A count of 15 would go below zero, so it is clamped to 0. A negative
                // count resets startPos to 0, and the loop then adds nothing.
                if (count >= 0)
                {
                    startPos = sungIds.size() - count;
                    if (startPos < 0)
                    {
                        startPos = 0;
                    }
                }
                else
                {
                    startPos = 0;
                }
            }

            result = (StbSongOperationResult) createResult();
            result.resultType = OperationResult.ResultType.Success;
            result.startPos = startPos;
            // totalNum is the size of the whole id list, not the number of songs returned.
            // startPos holds the clamped value, while the log line prints the requested one.
            result.totalNum = sungIds.size();
            Logger.log("MSTBsong","request:start="+param.startPos+",num="+param.num);
            // Stops at count items, at the end of the list, or on cancel. Ids that have no row in
            // the offline database are skipped, so songs can hold fewer than count entries.
            for (int index = 0; running && index < count && index + startPos < sungIds.size(); index++)
            {
                Integer songId = sungIds.get(startPos + index);
                SongInfo info = OfflineDBManager.getInstance().getSongById(String.valueOf(songId));
                if (null != info)
                {
                    result.songs.add(info);
                }
            }
            Logger.log("MSTBsong","result :start="+result.startPos+",num="+result.songs.size());
            return null;
        }

        public void cancel()
        {
            running = false;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            // Skips notifyFinish if cancel ran before this callback.
            if (running)
            {
                notifyFinish(param, this.result);
            }
        }
    }
}
