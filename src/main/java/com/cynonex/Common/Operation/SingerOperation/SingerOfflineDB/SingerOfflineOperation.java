/*
 * Answers singer queries from the local offline database on a background task instead of over the
 * network. onStart passes the request's query to queryOffline, which runs querySingers in
 * doInBackground. In onPostExecute it builds a result that is reported as Success with error code
 * 0. This holds even when the database manager is missing and the list stays null.
 */
package com.cynonex.Common.Operation.SingerOperation.SingerOfflineDB;

import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationResult;
import com.cynonex.Common.db.OfflineDBManager;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;

public class SingerOfflineOperation extends SingerOperation {
	private static final String TAG = SingerOfflineOperation.class.getSimpleName();
	
	private void queryOffline(final OperationParam param, final RequestParams.SingerQueryParam queryParam) {
		AsyncTaskCompat<Object, Object, Object> task = new AsyncTaskCompat<Object, Object, Object>() {
			// Written in doInBackground and read in onPostExecute; it stays null when no manager
			// instance exists.
			ArrayList<SingerInfo> list = null;
			@Override
			protected Object doInBackground(Object ... params) {
				OfflineDBManager manager = OfflineDBManager.getInstance();
				if (manager == null) {
					Logger.i(TAG, "OfflineDBManager init fail, instance is null!!!");
				}
				else {
					list = manager.querySingers(queryParam);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// Total Size
				if (list != null) {
					Logger.d(TAG, "list.size=" + list.size());
				}
				
				SingerOperationResult opResult = (SingerOperationResult) createResult();
				// errCode and return
				opResult.errorCode = 0;
				opResult.errorMsg  = ""; // Offline 正确时 为 ""

				// A null list gives totalNum 0 while songs stays null, so callers must check songs
				// for null.
				opResult.totalNum = (list == null ? 0 : list.size());
				opResult.songs = list;
				opResult.resultType = EvSDKRequest.OperationResult.ResultType.Success;
				
				notifyFinish(param, opResult);
				
				super.onPostExecute(result);
			}

		};
		task.executeParallely();
	}
	
	
	
	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		
		SingerOperationParam p = (SingerOperationParam) event.param;
		// The untyped event.param is passed on so notifyFinish receives the same object the
		// request started with.
		queryOffline(event.param, p.request);
	}
}
