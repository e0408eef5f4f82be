/*
 * Serves song types from the local offline database instead of the network. onStart reads the page
 * info from the event's SongTypeOperationParam, and querySongTypes runs the database query on a
 * parallel background task. The result is built in the completion callback, and observers are
 * notified with the same param. The result always reports success with error code 0; a missing
 * database manager or a null query result shows up only as a total of 0 and null items.
 */
package com.cynonex.Common.Operation.SongTypeOperation.SongTypeOffLine;

import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationParam;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationResult;
import com.cynonex.Common.db.OfflineDBManager;
import com.cynonex.Common.model.ListItem;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;

public class SongTypeOfflineOperation extends SongTypeOperation
{
    private final static String TAG = SongTypeOfflineOperation.class.getSimpleName();
    
    @Override
    protected void onStart(final OperationEvent operationEvent)
    {
        super.onStart(operationEvent);
        SongTypeOperationParam oparam = (SongTypeOperationParam) operationEvent.param;
        
        // The param itself is passed to querySongTypes so that notifyFinish can report to the
        // observers of this request.
        this.querySongTypes(oparam, oparam.pageInfo);
    }

    private void querySongTypes(final OperationParam param,
            final RequestParams.PageInfo pageInfo)
    {
        new AsyncTaskCompat<Object, Object, Object>()
        {
            // Written by doInBackground and read by onPostExecute, which the task runs after the
            // background step finishes.
            ArrayList<ListItem> items = null;

            @Override
            protected Object doInBackground(Object... params)
            {

                OfflineDBManager dbManager = OfflineDBManager.getInstance();
                if (dbManager == null)
                {
                    Logger.error(TAG,
                            "OfflineDBManager init fail, instance is null!!!");
                }
                else
                {
                    items = dbManager.querySongTypes(pageInfo);
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Object result) 
            {
                SongTypeOperationResult osresult = (SongTypeOperationResult) createResult();
                osresult.errorCode = 0;
                osresult.errorMessage = "";
                
                // Total is the size of the returned page, not a count of all rows; for example, 12
                // rows back gives a total of 12.
                osresult.total = items == null ? 0 : items.size();
                osresult.items = items;
                Logger.info(TAG, "list:"
                    + (items != null ? items.size() : 0));
                osresult.resultType = OperationResult.ResultType.Success;

                // notify to observers
                notifyFinish(param, osresult);
                super.onPostExecute(result);
            }
        }.executeParallely();
    }
}
