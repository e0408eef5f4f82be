/*
 * Holds the data behind a singer-category screen: the category list and up to nine singers to
 * display, with loved singers first and hot singers after them. The constructor fills
 * SingerTypeData from the cache. requestTypes then refreshes the categories over EvNetProxy, and
 * its response goes to loadListener. requestLoveSingers and onUpdate each start a singer request.
 * Both replies meet in notifyIfReady, which calls applyResults and resultListener only once
 * loveLoaded and hotLoaded are both true, so a refresh calls both. stop cancels the hot operation
 * and both pending network requests.
 */
package com.cynonex.duochang.phone.PickSong.Singer.SingerType;

import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationObserver;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationResult;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.model.SingerItem;
import com.cynonex.Common.utils.CacheUtils;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌星分类的M层类
 */
public class SingerTypeModel {

	/**
	 * Used as the log tag, as the prefix of ownerId, and as packet.extraData; both receive
	 * listeners drop any packet whose extraData is not this value.
	 */
	private static final String TAG					= "SingerTypeModel";

	private static final String HOT_TYPE_NAME		= "热门";
	/**
	 * Caps displaySingers in applyResults and initFromCache, and is the requestnum of the loved
	 * and hot requests.
	 */
	private static final int PAGE_SIZE			 	= 9;
	/**
	 * 24*60*60*1000 = 86,400,000 ms; divided by 1000 it gives the 86,400-second window used for
	 * cacheDuration and createWithCache.
	 */
	private static final long CACHE_EXPIRE_MS 		= 24L*60*60*1000; //单位是ms
	private static final String CACHE_KEY_SINGER_TYPE ="singertype";
	private static final String CACHE_KEY_HOT_SINGER  = "hotsinger";
	/**
	 * Also serves as the msgid that notifyIfReady uses to tell a loved reply from a hot one.
	 */
	private static final String CACHE_KEY_LOVE_SINGER = "lovesinger";
	
	private SingerTypeData data;
	private ListCallbacks.ResultListener loadListener; //请求歌星分类的结果回调
	/**
	 * Null-checked before every call, unlike loadListener.
	 */
	private ListCallbacks.ResultListener resultListener; //请求歌星结果的回调
	private boolean needRefresh = true; // MODEL是否需要刷新。歌星分类如果有缓存，默认不需要刷新。
	private boolean typeCacheUsable = true;
	private boolean moreAvailable = true;
	/**
	 * The timestamp makes the value differ per instance; it tags the hot observer and is passed to
	 * SingerOperation.stop.
	 */
	private String ownerId;
	/**
	 * Set false when a request starts and true in its callback, on success or failure;
	 * notifyIfReady acts only when both flags are true.
	 */
	public boolean hotLoaded = false;
	public boolean loveLoaded = false;
	/**
	 * Read once by requestTypes and then cleared, so each time it is set it forces one request.
	 */
	protected boolean forceRefresh = false;
	
	/**
	 * -1 means no request is pending; each receive listener resets its id when any packet arrives,
	 * before checking extraData.
	 */
	private long typeRequestId = -1;
	private long loveRequestId = -1;
	private boolean loveSuccess = true;
	private boolean hotSuccess = true;
	/**
	 * Kept across notifyIfReady calls, so a later hot reply can still report the last loved error.
	 */
	private String loveErrMsg = null;
	
	/**
	 * Categories load before singers, and displaySingers is filled before any network request.
	 */
	public SingerTypeModel(SingerTypeData data) {
		this.data = data;
		this.ownerId = TAG + System.currentTimeMillis();
		loadTypeFromCache();
		initFromCache();
	}

	private void cancelHotOperation() {
		SingerOperation operation = SingerOperation.getInstance();
		operation.stop(ownerId);
	}
	
	/**
	 * Example: with 4 loved singers and 10 hot ones, one of which shares a loved id, the loop adds
	 * hot singers until the list reaches 9, so 5 are added and the duplicate is skipped. If there
	 * are 9 or more loved singers, no hot ones are added.
	 */
	private void applyResults() {
		
		data.displaySingers.clear();
		int lovesize = data.loveSingers.size();
		
		for(int i = 0; i < lovesize; i++) {
			data.loveSingers.get(i).isLoved = true;
			data.displaySingers.add(data.loveSingers.get(i));
		}
		int hotsize = data.hotSingers.size();
		if(data.displaySingers.size() < PAGE_SIZE) {
			for(int i =0; i < hotsize; i++) {
				SingerInfo hotsinger = data.hotSingers.get(i);
				boolean exist = false;
				for(int j=0; j < lovesize; j++) {
					if(hotsinger.id.equals(data.loveSingers.get(j).id)) {
						exist = true;
						break;
					}
				}
				if(!exist)
					data.displaySingers.add(data.hotSingers.get(i));
				if(data.displaySingers.size() == PAGE_SIZE)
					break;
			}
		}
		// The source lists are emptied, so the merged result exists only in displaySingers until
		// the callbacks fill them again.
		data.loveSingers.clear();
		data.hotSingers.clear();
		if(resultListener != null) {
			resultListener.onResult(ListCallbacks.ResultCode.Result_Success,null);
		}
	}
	
	/**
	 * Returns null when the head or the file id is empty or the id is "-1"; for example, head "H"
	 * with id "7" gives "H?fileid=7".
	 */
	private String buildPicUrl(String picurlhead, String fileid) {
		String picurl = null;
		if(!(StringUtils.isEmpty(picurlhead) || StringUtils.isEmpty(fileid) 
				|| StringUtils.isEqual(fileid,"-1",false))) {
			picurl = picurlhead + "?fileid=" + fileid;
		}
		
		return picurl;
	}
	
	private void loadHotFromCache() {
		CacheUtils.CacheEntry cacheRet;
		// The null namespace differs from loadLoveFromCache's "love"; a missing or expired entry
		// returns null and leaves hotSingers unchanged.
		cacheRet = CacheUtils.load(null, CACHE_KEY_HOT_SINGER, CACHE_EXPIRE_MS);
		if (cacheRet == null) {
			return;
		}
		try {
			// A cached object that is not an ArrayList fails this cast and lands in the catch
			// below, which leaves the data untouched.
			@SuppressWarnings("unchecked")
			ArrayList<SingerInfo> hotSingers = (ArrayList<SingerInfo>) cacheRet.data;
			if(hotSingers.size() == 0) {
				return;
			}
			else {
				data.hotSingers.addAll(hotSingers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadLoveFromCache() {
		CacheUtils.CacheEntry cacheRet;
		cacheRet = CacheUtils.load("love", CACHE_KEY_LOVE_SINGER, CACHE_EXPIRE_MS);
		if (cacheRet == null) {
			return;
		}
		try {
			@SuppressWarnings("unchecked")
			ArrayList<SingerInfo> loveSingers = (ArrayList<SingerInfo>) cacheRet.data;
			if(loveSingers.size() == 0) {
				return;
			}
			else {
				data.loveSingers.addAll(loveSingers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The categories are cached per company code when the session has one, so another company's
	 * list is not reused.
	 */
	private void loadTypeFromCache() {
		CacheUtils.CacheEntry cacheRet;
		// 尝试从缓存判断是否需要刷新歌星分类
		cacheRet = CacheUtils.load(
				EvAppState.getInstance().getSession().hasCompanyCode() ? EvAppState
						.getInstance().getSession().getCompanyCode() : null,
						CACHE_KEY_SINGER_TYPE, CACHE_EXPIRE_MS);
		if (cacheRet == null) {
			return;
		}
		try {
			@SuppressWarnings("unchecked")
			ArrayList<SingerItem> singerItems = (ArrayList<SingerItem>) cacheRet.data;
			// An empty cached list leaves needRefresh true, so the caller still asks the server.
			if(singerItems.size() == 0) {
				return;
			}
			else {
				this.needRefresh = false;
				data.singerTypes.addAll(singerItems);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs in the constructor and appends to displaySingers. Hot singers fill PAGE_SIZE minus the
	 * loved count; for example, 3 cached loved singers leave room for up to 6 hot ones. As in
	 * applyResults, hot singers whose id matches a loved one are skipped.
	 */
	private void initFromCache() {
		/* 
		 * 先加载喜爱歌星
		 * 再用缓存中的热门歌星补足9个
		 */
		loadLoveFromCache();
		loadHotFromCache();
			
		int lovesize = data.loveSingers.size();
		for(int i = 0; i < lovesize; i++) {
			data.loveSingers.get(i).isLoved = true;
			data.displaySingers.add(data.loveSingers.get(i));
		}
		int count = PAGE_SIZE - lovesize;
		int dbsize = data.hotSingers.size();
		// If there are more loved singers than PAGE_SIZE, count is negative and the loop below
		// adds nothing.
		count = count > dbsize ? dbsize : count;
		for(int i = 0, added = 0; i < dbsize && added < count; i++) {
			boolean exist = false;
			for(int j = 0; j < lovesize; j++) {
				if(data.hotSingers.get(i).id.equals(data.loveSingers.get(j).id)) {
					exist = true;
					break;
				}
			}
			if(!exist) {
				data.displaySingers.add(data.hotSingers.get(i));
				added++;
			}
		}
	}
	
	
	/**
	 * Reports a result only after both the hot and the loved request have finished since their
	 * flags were last reset. The loved errmsg is kept across calls; the hot errmsg is kept only
	 * for the call whose msgid names it.
	 */
	private void notifyIfReady(String msgid, String errmsg) {
		String loverrmsg = loveErrMsg;
		String hotrrmsg = null;
		if(msgid.equals(CACHE_KEY_LOVE_SINGER)) {
			loverrmsg = loveErrMsg = errmsg;
		}
		else {
			hotrrmsg = errmsg;
		}
		if(loveLoaded && hotLoaded) {
			
			// With an empty user id only the hot outcome counts. With a user, the call fails only
			// when both requests failed; otherwise whatever loaded is merged.
			if(StringUtils.isEmpty(EvAppState.getInstance().getProfile().getUserId())) {
				if(hotSuccess) {
					applyResults();
				}
				else {
					if(resultListener != null)
						resultListener.onResult(ListCallbacks.ResultCode.Result_Fail, hotrrmsg);
				}
			}
			else {
				if(!loveSuccess && !hotSuccess) {
					if(resultListener != null)
						resultListener.onResult(ListCallbacks.ResultCode.Result_Fail, loverrmsg);
				}
				else {
					applyResults();
				}
			}
		}
	}

	
	private void cancelRequests() {
		EvNetProxy netProxy = EvNetProxy.getInstance();
		
		netProxy.cancel(typeRequestId);
		netProxy.cancel(loveRequestId);
	}

	/**
	 * 向服务器请求曲库热门歌星
	 */
	private void requestHotSingers(int startPos, int size) {
		// Stops this owner's earlier hot query first, so its callback cannot refill hotSingers
		// after the new query starts.
		cancelHotOperation();
		hotLoaded = false;
		RequestParams.SingerQueryParam params = new RequestParams.SingerQueryParam();
		params.typeName = HOT_TYPE_NAME;
		params.startPos = startPos;
		params.requestNum = size;
		params.cacheEnable = true;
		params.cacheDuration = CACHE_EXPIRE_MS / 1000;
		SingerOperationParam operationParams = new SingerOperationParam();
		operationParams.request = params;
		operationParams.requestType = SingerOperationParam.RequestType.SingerRequestType_D324;
		
		SingerOperationObserver mObserver = new SingerOperationObserver();
		mObserver.setOwner(ownerId);
		mObserver.onFinishListener = new EvSDKRequest.OperationListener() {

			@Override
			public void onEvent(EvSDKRequest.OperationEvent e) {
				// Cleared on every finish, so a failed query leaves hotSingers empty.
				data.hotSingers.clear();
				SingerOperationResult result = (SingerOperationResult) e.result;
				
				// Success also requires a non-null songs list; otherwise the failure branch
				// reports result.errorMsg.
				if(result.resultType == EvSDKRequest.OperationResult.ResultType.Success && result.songs != null)
				{	
					
					data.hotResultState = result.resultType;
					Logger.debug(TAG, "size="+result.songs.size()+",total="+result.totalNum);
					
					ArrayList<SingerInfo> hotlist = result.songs;
					
					for(int i=0; i < hotlist.size(); i++) {
						data.hotSingers.add(hotlist.get(i));
					}
					
					hotLoaded = true;
					hotSuccess = true;
					notifyIfReady(CACHE_KEY_HOT_SINGER, null);
					
				}
				else
				{
					hotLoaded = true;
					hotSuccess = false;
					notifyIfReady(CACHE_KEY_HOT_SINGER, result.errorMsg);
				}
			}
		};

		SingerOperation operation = SingerOperation.getInstance();
		operation.start(operationParams, mObserver);
	}
	
	
	// 缓存结果
	private void logCacheResult(String curCmpnyCode,
			List<SingerItem> singerItems) {
		boolean ret = CacheUtils.save(curCmpnyCode, singerItems,
				CACHE_KEY_SINGER_TYPE);
		Logger.debug(TAG, "ret=" + ret);
	}

	/**
	 * Clears neither flag, so a request cancelled here will not lead to a later notifyIfReady
	 * result.
	 */
	public void stop() {
		this.cancelHotOperation();
		this.cancelRequests();
	}
	
	protected IOnNetRecvListener loveRecvListener = new IOnNetRecvListener() {

		@Override
		public void onRecv(EvNetPacket recvInfo) {
			
			loveRequestId = -1;
			
			Object extraData = recvInfo.extraData;
			// An ignored packet does not set loveLoaded, so notifyIfReady is never reached for it.
			if (null == extraData || !extraData.equals(TAG)) {
				Logger.info(TAG, "reveInfo null");
				return;
			}
			// On error loveSingers is left as it was, which is empty after the last applyResults.
			if(recvInfo.errorCode != 0) {
				loveLoaded = true;
				loveSuccess = false;
				notifyIfReady(CACHE_KEY_LOVE_SINGER, recvInfo.mInnerErrorCode);
			}
			else {
				data.loveSingers.clear();
				// Each singer's three image ids are joined to this head by buildPicUrl and become
				// null when unusable.
				String picUrlHead = recvInfo.recvBodyAttrs.get("picurlhead");
				for(JsonParams rowData : recvInfo.recvRecords) {
					SingerInfo lovesinger = new SingerInfo();
					lovesinger.id = rowData.getString("id");
					lovesinger.name = rowData.getString("name");
					lovesinger.mfId = buildPicUrl(picUrlHead, rowData.getString("mfid"));
					lovesinger.bfId = buildPicUrl(picUrlHead, rowData.getString("bfid"));
					lovesinger.lfId = buildPicUrl(picUrlHead, rowData.getString("lfid"));
					data.loveSingers.add(lovesinger);
				}
				loveLoaded = true;
				loveSuccess = true;
				notifyIfReady(CACHE_KEY_LOVE_SINGER, null);
			}
			
			
		}	
	};
	
	protected IOnNetRecvListener typeRecvListener = new IOnNetRecvListener() {

		@Override
		public void onRecv(EvNetPacket recvInfo) {

			typeRequestId = -1;
			
			Object extraData = recvInfo.extraData;
			if (null == extraData || !extraData.equals(TAG)) {
				Logger.info(TAG, "reveInfo null");
				return;
			}

			// 如果失败则直接通知
			if (recvInfo.errorCode != 0) {
				// Called without a null check, so setLoadListener must come before requestTypes;
				// needRefresh is left unchanged on failure.
				loadListener.onResult(ListCallbacks.ResultCode.Result_Fail, recvInfo.mInnerErrorCode);
				return;
			}
			// Cleared on any successful reply, including an empty one.
			needRefresh = false;
			// 有公司编码时userInfo为该公司编码
			ArrayList<JsonParams> singerTypeList = recvInfo.recvRecords;
			Object userInfo = recvInfo.userInfo;
			String userInfoString = null;
			if (userInfo != null && userInfo instanceof String) {
				userInfoString = (String) userInfo;
			}
			// 如果server端返回的数据空的话，清除缓存后直接返回
			if (singerTypeList.size() == 0) {
				CacheUtils.remove(CACHE_KEY_SINGER_TYPE);
				loadListener.onResult(ListCallbacks.ResultCode.Result_Success, null);
				return;
			}

			String picurlhead = recvInfo.recvBodyAttrs.get("picurlhead");
			data.singerTypes.clear();
			for (int i =0 ; i < singerTypeList.size() ; ++i) {
				JsonParams rowData = singerTypeList.get(i);
				SingerItem singerItem = new SingerItem();
				singerItem.id = rowData.getString("id");
				singerItem.name = rowData.getString("name");
				singerItem.picUrl = rowData.getString("picid");
				// Unlike buildPicUrl, there is no "-1" check here; if the head or the picid is
				// empty, picUrl keeps the raw picid.
				if(!(StringUtils.isEmpty(picurlhead) || StringUtils.isEmpty(singerItem.picUrl))) {
					singerItem.picUrl = picurlhead + "?fileid=" + singerItem.picUrl;
				}
				data.singerTypes.add(singerItem);
			}
			// Saved under the company code returned in userInfo, or under null when the request
			// carried none, matching the key loadTypeFromCache reads.
			logCacheResult(userInfoString, data.singerTypes);
			loadListener.onResult(ListCallbacks.ResultCode.Result_Success, null);
			
		}

	};

	/**
	 * Only Update_FirstPageNewest starts a request; any other type does nothing.
	 */
	public void onUpdate(ListCallbacks.UpdateType type) {
		if(type == ListCallbacks.UpdateType.Update_FirstPageNewest) {
			requestHotSingers(0, PAGE_SIZE);
		}
	}
	
	public boolean isNeedRefresh() {
		return needRefresh;
	}
	
	public boolean isMoreAvailable() {
		return moreAvailable;
	}
	
	public boolean isTypeCacheUsable() {
		return typeCacheUsable;
	}
	
	public void requestTypes() {
		
		EvNetPacket packet = null;
		if(forceRefresh) {
			forceRefresh = false;
			// -1 is used here in place of the 86,400-second window used otherwise.
			packet = EvNetPacket.createWithCache(-1);
		}
		else {
			packet = EvNetPacket.createWithCache(CACHE_EXPIRE_MS / 1000);
		}

		packet.msgId = "D338";
		packet.retMsgId = "D339";
		packet.extraData = TAG;
		// The company code is sent in the body and also set as userInfo, which typeRecvListener
		// uses as the cache namespace.
		if (EvAppState.getInstance().getSession().hasCompanyCode()) {
			packet.sendBodyAttrs.put("companycode", EvAppState
					.getInstance().getSession().getCompanyCode());
			packet.userInfo = EvAppState.getInstance()
					.getSession().getCompanyCode();
		}
		packet.sendBodyAttrs.put("startpos", "1");
		packet.sendBodyAttrs.put("requestnum", "-1");
				
		
		packet.listener = typeRecvListener;
		typeRequestId = EvNetProxy.getInstance().send(packet);
	
	}
	
	public void requestLoveSingers() {
		// The user id may be empty when nobody is logged in; notifyIfReady then ignores the loved
		// outcome.
		loveLoaded = false;
		EvNetPacket packet = new EvNetPacket();
		packet.msgId = "D370";
		packet.retMsgId = "D371";
		packet.extraData = TAG;
		packet.sendBodyAttrs.put("userid", EvAppState.getInstance().getProfile().getUserId());
		packet.sendBodyAttrs.put("startpos", "0");
		packet.sendBodyAttrs.put("requestnum",String.valueOf(PAGE_SIZE));
		
		packet.listener = loveRecvListener;
		loveRequestId = EvNetProxy.getInstance().send(packet);
	}


	public void setLoadListener(ListCallbacks.ResultListener resultListener) {
		this.loadListener = resultListener;
		
	}

	public void setResultListener(ListCallbacks.ResultListener resultListener) {
		this.resultListener = resultListener;
		
	}
}
