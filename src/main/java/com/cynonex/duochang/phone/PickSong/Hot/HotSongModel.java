/*
 * Loads the hot-song list page by page and inherits the song actions of CommonSongModel. loadPage
 * stops earlier list requests for this owner, then requests pageSize songs from startPos with
 * caching enabled. hotListener appends each returned page to the shared HotSongData and notifies
 * loadListener.
 */
package com.cynonex.duochang.phone.PickSong.Hot;

import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationObserver;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam.RequestType;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.model.RequestParams.HotSongRequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.utils.ListCallbacks.ResultCode;

import java.util.ArrayList;

public class HotSongModel extends CommonSongModel {

	private static final String TAG = HotSongModel.class.getSimpleName();

	public HotSongModel(HotSongData pickSongState) {
		super(pickSongState);
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	private final OperationListener hotListener = new OperationListener() {

		@Override
		public void onEvent(OperationEvent event) {

			CommonSongOperationResult result = (CommonSongOperationResult) event.result;
					// On success with a list, the page is appended after the songs already held.
					if (event.result.resultType == OperationResult.ResultType.Success
							&& result.songList != null) {
						pickSongState.pkMatchHeaderUrl = result.pkMatchHeaderUrl;
							int total = result.total;
							// hasMore is cleared on every successful load, so later
							// Update_FirstRequest calls return false.
							hasMore = false;
							Logger.e(TAG, "size=" + result.songList.size() + ",total=" + total);
							ArrayList<SongInfo> songList = result.songList;
							pickSongState.songList.addAll(songList);
							// A short page marks the end: 12 songs (fewer than 20) sets
							// isLastPage, while exactly 20 leaves it false.
							if (result.songList.size() < PAGE_SIZE) {
								pickSongState.isLastPage = true;
							} else {
								pickSongState.isLastPage = false;
							}

							if (loadListener != null) {
								loadListener.onResult(ResultCode.Result_Success,
										null);
							}

					} else {
						if (loadListener != null) {
							// On failure loadListener gets the raw result object instead of null.
							loadListener.onResult(ResultCode.Result_Fail, result);
						}
					}
				}
	};

	@Override
	protected void loadPage(int pageIndex, int pageSize) {
		// Stops any earlier list request from this model before starting the new one.
		CommonSongOperation.getInstance().stop(getOwner());

		CommonSongOperationParam param = new CommonSongOperationParam();
		
		HotSongRequestParams request = new HotSongRequestParams();
		request.cacheEnable = true;
		// 缓存时长一天（秒）
		request.cacheDuration = 86400;
		request.sessionToken = EvAppState.getInstance().getSession().getSessionToken();
		request.startPos = pageIndex;
		request.requestNum = pageSize;
		param.songQuery = request;
		param.requestType = RequestType.SongRequestType_D366;

		CommonSongOperationObserver observer = new CommonSongOperationObserver();
		observer.setOwner(getOwner());
		observer.onFinishListener = hotListener;
		// needCache is set on the operation param as well as cacheEnable on the request.
		param.needCache = true;

		CommonSongOperation.getInstance().start(param, observer);
	}
}
