/*
 * Runs the song actions of a pick-song list and drives its page loading. performOpt maps a list
 * position in the shared HotSongData to an add, top, or collect request. Each request is started
 * under the owner key from getOwner, so stopOpts or stopAll can cancel them together. Replies
 * arrive at collectListener or stbListener, which pack the outcome into a SongOptInfo for
 * resultListener. requestUpdate turns a refresh or next-page request into a start offset and calls
 * loadPage, which subclasses override to fetch songs and report through loadListener.
 */
package com.cynonex.duochang.phone.PickSong;

import com.cynonex.Common.Operation.SongOperation.CollectSong.CollectSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation.CollectOptType;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation.CollectSongOptOperationObserver;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation.CollectSongOptOperationParam;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation.CollectSongOptOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptOperationObserver;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptOperationParam;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.model.RequestParams.ReportInfo;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.report.ReportManager;
import com.cynonex.Common.stat.StatEvent;
import com.cynonex.Common.stat.StatTracker;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.SongConfigUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.ListCallbacks.ResultCode;

public class CommonSongModel {
	/**
	 * Number of songs requested per page; HotSongModel compares each returned page's size against
	 * it to set isLastPage.
	 */
	protected static final int PAGE_SIZE = 20;
	
	/**
	 * Payload sent to resultListener for each song action: code and message copy the reply's error
	 * fields, and extra carries susMsg from add and top replies.
	 */
	public static class SongOptInfo {
		public SongOptType optType;
		public int code = 0;
		public String message = null;
		public String detail = null;
		public String extra = null;
	}

	public static enum SongOptType {
		Opt_AddSong,
		Opt_AddSong_Force_Normal,
		Opt_TopSong,
		Opt_CollectSong_Add,
		Opt_CollectSong_Del,
	};

	private static final String TAG = CommonSongModel.class.getSimpleName();

	/**
	 * Shared song list and mode flags; every index given to performOpt is a position in this list.
	 */
	protected HotSongData pickSongState = null;

	/**
	 * Log tag plus creation time in milliseconds; getOwner returns it, so each request started by
	 * this model can be cancelled by that key.
	 */
	protected String sessionId = null;

	protected ListCallbacks.ResultListener loadListener = null;

	protected ListCallbacks.ResultListener resultListener = null;

	private IOnEventListener eventListener = null;

	/**
	 * Once false, requestUpdate refuses Update_FirstRequest and returns false.
	 */
	protected boolean hasMore = true;

	protected boolean refreshing = false;

	public CommonSongModel(HotSongData pickSongState) {
		super();
		this.pickSongState = pickSongState;
		// getLogTag is overridable and runs before subclass fields are set; HotSongModel's
		// override returns a static constant, so its tag names the owner.
		sessionId = getLogTag() + System.currentTimeMillis();
	}

	/**
	 * Reports the pick first, then starts an add request. With forceNormal the kp sent is "0"
	 * instead of the song's own value. reportSongAction range-checks index only for its report;
	 * the list lookups here use it directly.
	 */
	protected void addSong(int index, boolean forceNormal, String psid) {
		reportSongAction(index, forceNormal);
		String kp = forceNormal ? "0" : pickSongState.getKp(index);
		startStbOpt(StbSongOptType.StbSongOptType_Add,
				pickSongState.getSongId(index), kp,
				pickSongState.songList.get(index), psid, stbListener);
	}

	protected void addCollect(int pos) {
		startCollectOpt(CollectOptType.CollectOptType_Add,
				pickSongState.getSongId(pos), collectListener);
	}

	protected void deleteCollect(int pos) {

	}

	protected void loadPage(int pageIndex, int pageSize) {

	}

	/**
	 * Handles collection replies; optType is set to Opt_CollectSong_Add because addCollect is the
	 * only caller that passes this listener.
	 */
	private final OperationListener collectListener = new OperationListener() {

		@Override
		public void onEvent(OperationEvent event) {

			CollectSongOptOperationResult result = (CollectSongOptOperationResult) event.result;
			SongOptInfo data = new SongOptInfo();
			if (result != null) {
				data.code =  result.errorCode;
				data.message =  result.errorMessage;
			}
			data.optType = SongOptType.Opt_CollectSong_Add;
			// A null result counts as failure, and data then keeps code 0 and a null message.
			if (result == null || result.resultType != OperationResult.ResultType.Success)
			{
				if (resultListener != null) {
					resultListener.onResult(ResultCode.Result_Fail, data);
				}
				return;
			}

			if (resultListener != null) {
				resultListener.onResult(ResultCode.Result_Success, data);
			}
		}

	};

	/**
	 * Shared by add and top requests, and it also handles the single kp retry. If event.result is
	 * null, data is created empty only for the failure callback.
	 */
	protected final OperationListener stbListener = new OperationListener() {

		@Override
		public void onEvent(OperationEvent event) {

			String showMsg = null;
			StbSongOptOperationResult stbResult = null;
			SongOptInfo data = null;
			if (event.result != null)
			{
				stbResult = (StbSongOptOperationResult) event.result;
				// Empty error text becomes null so the default messages below replace it; a
				// non-empty message is kept for display.
				showMsg = stbResult.errorMessage != null &&
						stbResult.errorMessage.length() == 0 ? null
						: stbResult.errorMessage;
				
				data =  new SongOptInfo();
				StbSongOptOperationParam param = (StbSongOptOperationParam) event.param;
				// Any type other than add is reported as a top, matching the two types startStbOpt
				// is called with.
				if (param.optType == StbSongOptType.StbSongOptType_Add) {
					data.optType = SongOptType.Opt_AddSong;
				} else {
					data.optType = SongOptType.Opt_TopSong;
				}

				data.code =  stbResult.errorCode;
				data.message =  stbResult.errorMessage;
				data.extra =  stbResult.susMsg;
			}
			
			if (event.result != null && event.result.resultType == OperationResult.ResultType.Success)
			{
				// On success a talent-mode join is tracked before data is reported.
				if (pickSongState.isTalentMode()) {
					StatTracker.track(StatEvent.Type.TalentJoin);
				} else if (pickSongState.isPkMode()) {
				}

				if (resultListener != null) {
					resultListener.onResult(ResultCode.Result_Success, data);
				}
				return;
			}
			
			// Bind-code error: the failure callback goes first, then the room binding is cleared
			// and eventListener gets a null event. data is non-null here because stbResult is set
			// only together with it.
			if(stbResult!=null&&stbResult.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR)
			{
				if (resultListener != null) {
					String msg = showMsg == null ? "绑定码错误" : showMsg;
					data.message = msg;
					resultListener.onResult(ResultCode.Result_Fail, data);
				}
				EvAppState.getInstance().getSession().clearRoomBinding();
				if (eventListener != null) {
					eventListener.onEvent(null);
				}
				return;
			}
			
			// 初次重试2
			if (event.result != null &&
					stbResult.errorCode==113 &&
					!pickSongState.isTalentMode() &&
					!pickSongState.isPkMode() &&
					EvAppState.getInstance().getSession().isAutoRetry()) {

				// The retry changes kp to "0" on the same param and restarts with this listener.
				// If kp is already "0", the reply falls through to failure. Example: kp "3"
				// replies 113, so the request is retried with kp "0"; a second 113 then reports
				// "点歌失败！" or the server text.
				if (event.param != null && (event.param instanceof StbSongOptOperationParam)) {
					StbSongOptOperationParam stbParam = (StbSongOptOperationParam) event.param;
					if (!"0".equals(stbParam.kp)) {
						stbParam.kp = "0";

						StbSongOptOperationObserver observer = new StbSongOptOperationObserver();
						// The retry uses this model's owner, so stopOpts also cancels it.
						observer.setOwner(getOwner());
						observer.onFinishListener = stbListener;
						StbSongOptOperation.getInstance().start(stbParam, observer);
						return;
					}
				}
			}
			
			// Cancelled requests, such as those stopped by stopOpts, end here without any
			// callback.
			if (event.result != null && event.result.resultType == OperationResult.ResultType.Canceled) {
				return;
			}

			if (resultListener != null) {
				if (showMsg == null) {
					showMsg = "点歌失败！";
				}

				Logger.e(TAG, "showMsg:" + showMsg);

				// data is null only when event.result was null, so a fresh one is sent with
				// optType unset.
				if (data == null) {
					data = new SongOptInfo();
				}
				data.message = showMsg;
				resultListener.onResult(ResultCode.Result_Fail, data);
			}
		}
	};

	/**
	 * Owner key shared by every start and stop call in this model.
	 */
	protected Object getOwner() {
		return sessionId;
	}

	public boolean isHasMore() {
		return hasMore;
	}
	
	/**
	 * 列表Item执行点播等操作
	 * @param index
	 * @param opt
	 * @param psid
	 * @return
	 */
	public boolean performOpt(SongOptType opt, int index, String psid) {
		// Returns true once the matching action is started (deleteCollect does nothing here);
		// every current SongOptType has a case, so false comes only from the default branch.
		switch (opt) {
		case Opt_AddSong:
			addSong(index, false, psid);
			break;
		case Opt_AddSong_Force_Normal:
			addSong(index, true, psid);
			break;
		case Opt_TopSong:
			topSong(index, psid);
			break;
		case Opt_CollectSong_Add:
			addCollect(index);
			break;
		case Opt_CollectSong_Del:
			deleteCollect(index);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Sends a ReportInfo and a SongPick stat for the song at pos, but only when reporting is
	 * enabled and pos lies in 0..getSongCount()-1.
	 */
	protected void reportSongAction(int pos, boolean isForced) {
		if (!SongConfigUtils.isReportEnabled()) {
			return;
		}

		if (pos < 0 || pos >= pickSongState.getSongCount()) {
			Logger.w(getLogTag(), "index invalid:" + pos);
			return;
		}
		
		ReportInfo info = new ReportInfo();
		info.songId = pickSongState.getSongId(pos);
		info.songName = pickSongState.getSongName(pos);
		info.artist = pickSongState.getArtist(pos);
		info.pic = pickSongState.getPic(pos);
		info.userId = EvAppState.getInstance().getSession().getUserId();
		info.userName = EvAppState.getInstance().getProfile().getUserName();
		// isForced is passed on so the extra data can tell a forced normal add apart from a plain
		// one.
		info.extraData = pickSongState.getExtraData(pos, isForced);
		info.timestamp = System.currentTimeMillis();

		ReportManager.getInstance().report(info);
		StatTracker.track(StatEvent.Type.SongPick);
	}

	public void setEventListener(IOnEventListener lis) {
		this.eventListener = lis;
	}

	public void setResultListener(ListCallbacks.ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * 设置请求回调
	 * @param loadListener
	 */
	public void setLoadListener(
			ListCallbacks.ResultListener loadListener) {
		this.loadListener = loadListener;
	}

	protected void startCollectOpt(CollectOptType optType, String songId,
			OperationListener onFinished) {

		CollectSongOptOperationParam param = new CollectSongOptOperationParam();
		// customerId is read on each request without the login check used for top requests.
		param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
		param.optType = optType;
		param.songId = songId;

		CollectSongOptOperationObserver observer = new CollectSongOptOperationObserver();

		observer.setOwner(getOwner());
		observer.onFinishListener = onFinished;

		CollectSongOptOperation.getInstance().start(param, observer);
	}

	protected void startStbOpt(StbSongOptType optType, String songId, String kp,
			SongInfo dto, String songPsid, OperationListener onFinished) {
		StbSongOptOperationParam param = new StbSongOptOperationParam();

		param.sessionId = EvAppState.getInstance().getSession().getSessionId();
		param.optType = optType;
		param.songId = songId;
		param.kp = kp;
		param.songInfo = dto;
		param.psid = songPsid;
		// customerId is attached only to top requests made by a logged-in user.
		if (optType == StbSongOptType.StbSongOptType_Top
				&& EvAppState.getInstance().getProfile().isLoggedIn()) {
			param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
		}

		// PK mode adds the match id to add and top requests alike.
		if (pickSongState.isPkMode()) {
			param.matchId = pickSongState.getMatchId();
		}

		StbSongOptOperationObserver observer = new StbSongOptOperationObserver();

		observer.setOwner(getOwner());
		observer.onFinishListener = onFinished;

		StbSongOptOperation.getInstance().start(param, observer);
	}

	/**
	 * 取消所有请求
	 */
	public void stopAll() {
		// Action requests are stopped first, then the collected-song and common-song list
		// operations under the same owner, which includes any page load from loadPage.
		stopOpts();
		
		CollectSongOperation.getInstance().stop(getOwner());
		CommonSongOperation.getInstance().stop(getOwner());
	}

	/**
	 * 停止点歌相关操作
	 */
	public void stopOpts() {
		CollectSongOptOperation.getInstance().stop(getOwner());
		StbSongOptOperation.getInstance().stop(getOwner());
	}

	protected void topSong(int pos, String songPsid) {
		// Unlike addSong there is no force option: kp comes from the song and the report is marked
		// not forced.
		reportSongAction(pos, false);
		startStbOpt(StbSongOptType.StbSongOptType_Top,
				pickSongState.getSongId(pos), pickSongState.getKp(pos),
				pickSongState.songList.get(pos), songPsid, stbListener);
	}

	protected String getLogTag() {
		return TAG;
	}

	/**
	 * 刷新或加载请求入口，子类继承后重写loadPage，完成实际请求调用
	 * @param updateType
	 * @return
	 */
	public boolean requestUpdate(ListCallbacks.UpdateType updateType) {
		// Offsets: a refresh starts at 0, and the next page starts at the current count; for
		// example, 40 loaded songs give startPos 40 with 20 requested. Update_FirstRequest uses
		// offset 0. Other update types return true without loading.
		int pageIndex = 0;
		switch (updateType) {
		case Update_FirstPageNewest:
			pageIndex = 0;
			refreshing = true;
			break;
		case Update_NextPage:
			pageIndex = pickSongState.getSongCount();
			break;
		case Update_FirstRequest:
			if (hasMore) {
				refreshing = true;
			} else {
				return false;
			}
			break;
		default:
			return true;
		}

		loadPage(pageIndex, PAGE_SIZE);
		return true;
	}
}
