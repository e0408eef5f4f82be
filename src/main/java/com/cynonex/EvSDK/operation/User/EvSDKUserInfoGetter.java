/*
 * Fetches basic user information (id, name, nickname, gender, avatar URL) for a list of user ids
 * through an id-cache helper. onStart passes the ids and the event to the helper. The helper calls
 * mImplSend to build a P518 request. mOnRecvListener records the reply or the error on the task
 * data and returns it with notifyRecv. mImpFinish then builds EvSDKUserInfo objects and notifies
 * the event's callback. The event, stored as the task token, links these steps, and the network
 * task id kept in its extras lets onStop cancel the request.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKCoreNet.NetTaskManager;
import com.cynonex.EvSDK.EvSDKImpl.EvSDKNetImplIdCacheHelper;
import com.cynonex.EvSDK.EvSDKImpl.EvSDKNetImplIdCacheHelper.EvSDKNetImplIdCacheHelperEventListener;
import com.cynonex.EvSDK.EvSDKImpl.EvSDKNetImplIdCacheHelper.EvSDKNetImplIdCacheHelperTaskData;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserInfo;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUtils.EvSDKRequest.CacheEntry;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
  *
  * <p><b>所属模块：</b>
  * <ul>
  * <li>用户操作接口</li>
  * </ul>
  *
  * <p><b>功能说明：</b>
  * <ul>
  * <li>获取用户基本信息</li>
  * </ul>
 */
public class EvSDKUserInfoGetter  extends EvSDKOperation{
	/**
	 * Single lazily created instance; EvSDKUserDetailInfoSetter reaches it through getInstance to
	 * drop cached ids after an update.
	 */
	private static EvSDKUserInfoGetter mInstance = null;
	/**
	 * Holds up to 100 cached entries, ten times the detail getter's limit.
	 */
	private static final int mCacheMaxSize = 100;
	final static String TAG = EvSDKUserInfoGetter.class.getSimpleName();
	//一个辅助对象
	EvSDKNetImplIdCacheHelper mHelper;

	/**
	 * 获取单例实例<BR>
	 * @return 实例
	 */
	public static EvSDKUserInfoGetter getInstance() {
		if (mInstance == null) {
			mInstance = new EvSDKUserInfoGetter();
		}
		return mInstance;
	}

	/**
	 * 构造函数<BR>
	 *
	 */
	private EvSDKUserInfoGetter() {

		// The send and finish listeners are instance field initialisers, so they are already set
		// before this body wires them into the helper.
		mHelper = new EvSDKNetImplIdCacheHelper();
		mHelper.implSend = mImplSend;
		mHelper.implFinish = mImpFinish;
		mHelper.cacheTime = 60 * 10;
		mHelper.cacheMaxSize = mCacheMaxSize;
	}

	/**
	  * 内部辅助类，用于发送网络请求。
	  */
	private EvSDKNetImplIdCacheHelperEventListener mImplSend = new EvSDKNetImplIdCacheHelperEventListener() {
		@Override
		public void onEvent(EvSDKNetImplIdCacheHelperTaskData data) {
			// The token is the OperationEvent given to mHelper.start in onStart.
			OperationEvent event = (OperationEvent) data.taskToken;
			EvSDKUserInfoGetterParam param = (EvSDKUserInfoGetterParam) event.param;
			EvNetPacket packet = new EvNetPacket();
			packet.msgId = "P518";

			packet.retMsgId = "P519";
			// Sends one record per id the cache misses, in list order.
			int len = data.dataIdList.size();
			for (int i = 0; i < len; ++i) {
				JsonParams record = new JsonParams();
				record.put("userid", data.dataIdList.get(i));
				packet.sendRecords.add(record);
			}
			// Passing the task data as userInfo lets onRecv return the same object to the helper.
			packet.userInfo = data;
			packet.listener = mOnRecvListener;
			long netManagerTaskId = EvNetProxy.getInstance().send(packet);
			// Read back by onStop to cancel the request; a repeated send for the same event
			// replaces the stored id.
			event.extras.put("netTaskId", new Long(netManagerTaskId));
		}
	};

	/**
	 * 网络回调函数<BR>
	 */
	IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			EvSDKNetImplIdCacheHelperTaskData data = (EvSDKNetImplIdCacheHelperTaskData) packet.userInfo;
			// A nonzero errorCode is a failure; the code and message are parked in userData for
			// mImpFinish.
			if (packet.errorCode != 0) {
				data.success = false;
				data.userData.put("logicErrorCode", packet.mInnerErrorCode);
				data.userData.put("logicErrorMessage", packet.errorMsg);
			} else {
				data.success = true;
				// On success the received records are appended to dataList for the helper.
				data.dataList.addAll(packet.recvRecords);
			}
			// Returns the data to the helper, which later invokes mImpFinish.
			mHelper.notifyRecv(data);
		}
	};

	/**
	  * 内部辅助类，用于完成回调。
	  */
	private EvSDKNetImplIdCacheHelperEventListener mImpFinish = new EvSDKNetImplIdCacheHelperEventListener() {
		@Override
		public void onEvent(EvSDKNetImplIdCacheHelperTaskData data) {
			EvSDKUserInfoGetterResult rs = (EvSDKUserInfoGetterResult) createResult();
			// Copied before the success check, so the value is set on both paths.
			rs.logicErrorCode = String.valueOf(data.userData.get("logicErrorCode"));
			if (data.success) {
				int len = data.resultDataList.size();
				Logger.info(TAG, "len = " + len);
				// Builds one EvSDKUserInfo per result record, keeping the helper's order.
				for (int i = 0; i < len; ++i) {
					JsonParams record = (JsonParams) data.resultDataList.get(i);
					EvSDKUserInfo userInfo = new EvSDKUserInfo();
					userInfo.userId = record.getString("userid");
					userInfo.userName = record.getString("username");
					userInfo.userNickName = record.getString("usernickname");
					// Maps the server's gender string to the enum, the reverse of
					// getGenderToString used by the setter.
					userInfo.userGender = EvSDKUserUtil.getGenderToEnum(record.getString("usergender"));
					userInfo.userAvatarURL = record.getString("useravatarurl");
					Logger.info(TAG, "userName:" + userInfo.userName);
					rs.userInfoList.add(userInfo);
				}
				rs.resultType = ResultType.Success;
			} else {
				rs.resultType = ResultType.Failed;
				rs.logicErrorMessage = String.valueOf(data.userData.get("logicErrorMessage"));
			}
			OperationEvent event = (OperationEvent) data.taskToken;
			// Completes the operation through the callback carried by the original event.
			notifyFinish(event.callback, rs);
		}
	};

	/** 
	 * 清除缓存。  
	 * @param id id
	 */
	public void clearIdCache(String id) {
		// Called by EvSDKUserDetailInfoSetter after a successful update to remove one id from the
		// helper's cache.
		mHelper.cacheRemove(id);
	}

	@Override
	protected void onClearCache(List<CacheEntry> entryList) {
		super.onClearCache(entryList);
		// Clears every id cached by the helper as well as running the base clearing.
		mHelper.cacheRemoveAll();
	}

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		EvSDKUserInfoGetterParam param = (EvSDKUserInfoGetterParam)event.param;

		// The helper decides which ids need a request and calls mImplSend for them.
		mHelper.start(param.userIdList, event);
	}

	@Override
	protected void onStop(OperationEvent event) {
		super.onStop(event);
		// Cancellation of the network task and the helper task happens only when the result is
		// Canceled.
		if (event.result.resultType == ResultType.Canceled) {
			Long i = (Long)event.extras.get("netTaskId");
			// The id is absent when mImplSend never ran for this event.
			if(i != null){
				NetTaskManager.getInstance().cancel(i.longValue());
			}
			mHelper.stop(event);
		}
	}

	/**
	 * 获取用户信息参数<BR>
	 */
	public static class EvSDKUserInfoGetterParam extends EvSDKOperationParam {
		/**
		 * 用户id请求的信息<BR>
		 */
		public final List<String> userIdList = new ArrayList<String>();

	}

	/**
	 * 获取用户信息结果<BR>
	 */
	public static class EvSDKUserInfoGetterResult extends EvSDKOperationResult {
		 public final List<EvSDKUserInfo> userInfoList = new ArrayList<EvSDKUserInfo>();
	}
}
