/*
 * Fetches detailed user profiles for a list of user ids through an id-cache helper that calls back
 * into this class. onStart hands the id list and the event to the helper. The helper's send
 * listener packs the ids into a P520 request. The receive listener stores the reply or the error
 * on the task data and returns it through notifyRecv. The finish listener turns the helper's
 * result records into EvSDKUserDetailInfo objects for the caller. The task data carries the event
 * as its token, which links the three callbacks, and cancellation uses the network task id kept in
 * the event extras.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKCoreNet.NetTaskManager;
import com.cynonex.EvSDK.EvSDKImpl.EvSDKNetImplIdCacheHelper;
import com.cynonex.EvSDK.EvSDKImpl.EvSDKNetImplIdCacheHelper.EvSDKNetImplIdCacheHelperEventListener;
import com.cynonex.EvSDK.EvSDKImpl.EvSDKNetImplIdCacheHelper.EvSDKNetImplIdCacheHelperTaskData;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUtils.EvSDKRequest.CacheEntry;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
  * <li>获取用户详细信息</li>
  * </ul>
 */
public class EvSDKUserDetailInfoGetter extends EvSDKOperation{
	/**
	 * Created lazily by getInstance, so all callers share this instance and the one cache held by
	 * mHelper.
	 */
	private static EvSDKUserDetailInfoGetter mInstance = null;
	/**
	 * Caps the helper's cache at 10 entries, a tenth of the 100 used by EvSDKUserInfoGetter.
	 */
	private static final int mCacheMaxSize = 10;
	final static String TAG = EvSDKUserDetailInfoGetter.class.getSimpleName();
	//一个辅助对象
	EvSDKNetImplIdCacheHelper mHelper;

	//服务端返回此生日值时视为未设置
	private static final String TEMPDATE = "-62170009580000";

	/**
	 * 获取单例实例<BR>
	 * @return 实例
	 */
	public static EvSDKUserDetailInfoGetter getInstance() {
		if (mInstance == null) {
			mInstance = new EvSDKUserDetailInfoGetter();
		}
		return mInstance;
	}

	/**
	 * 构造函数<BR>
	 *
	 */
	private EvSDKUserDetailInfoGetter() {
		// Instance field initialisers run before this constructor body, so mImplSend and
		// mImpFinish are already set when they are handed to the helper.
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
			// taskToken is the OperationEvent that onStart passed to mHelper.start, which is why
			// both casts hold.
			OperationEvent event = (OperationEvent) data.taskToken;
			EvSDKUserDetailInfoGetterParam param = (EvSDKUserDetailInfoGetterParam) event.param;
			EvNetPacket packet = new EvNetPacket();
			packet.msgId = "P520";
			packet.retMsgId = "P521";
			// Sends one record per id the cache misses, in list order.
			int len = data.dataIdList.size();
			for (int i = 0; i < len; ++i) {
				JsonParams record = new JsonParams();
				record.put("userid", data.dataIdList.get(i));
				packet.sendRecords.add(record);
			}
			// The task data rides on the packet as userInfo so that onRecv can give the same
			// object back to the helper.
			packet.userInfo = data;
			packet.listener = mOnRecvListener;
			long netManagerTaskId = EvNetProxy.getInstance().send(packet);
			// Kept so that onStop can cancel this network task; a later send for the same event
			// overwrites it.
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
			// A nonzero errorCode means failure; the inner code and message go into userData,
			// where the finish listener copies them into the result.
			if (packet.errorCode != 0) {
				data.success = false;
				data.userData.put("logicErrorCode", packet.mInnerErrorCode);
				data.userData.put("logicErrorMessage", packet.errorMsg);
			} else {
				data.success = true;
				data.dataList.addAll(packet.recvRecords);
			}
			// Hands control back to the helper, which later calls mImpFinish with this data.
			mHelper.notifyRecv(data);
		}
	};

	/**
	  * 内部辅助类，用于完成回调。
	  */
	private EvSDKNetImplIdCacheHelperEventListener mImpFinish = new EvSDKNetImplIdCacheHelperEventListener() {
		@Override
		public void onEvent(EvSDKNetImplIdCacheHelperTaskData data) {
			EvSDKUserDetailInfoGetterResult rs = (EvSDKUserDetailInfoGetterResult) createResult();
			rs.logicErrorCode = String.valueOf(data.userData.get("logicErrorCode"));
			if (data.success) {
			    int len = data.resultDataList.size();
			    Logger.info(TAG, "len = " + len);
				for (int i = 0; i < len; ++i) {
					JsonParams record = (JsonParams) data.resultDataList.get(i);
					EvSDKUserDetailInfo detailInfo = new EvSDKUserDetailInfo();
					detailInfo.userInfo.userId = record.getString("userid");
					detailInfo.userInfo.userName = record.getString("username");
					detailInfo.userInfo.userNickName = record.getString("usernickname");
					detailInfo.userInfo.userGender = EvSDKUserUtil.getGenderToEnum(record
							.getString("usergender"));
					detailInfo.userInfo.userAvatarURL = record.getString("useravatarurl");
					detailInfo.userAvatarURLSmall = record.getString("useravatarurlsmall");
					detailInfo.userAvatarURLNormal = record.getString("useravatarurlnormal");
					detailInfo.userAvatarURLLarge = record.getString("useravatarurllarge");						
					// A missing or non-numeric userbirthday leaves birthday at 0, because the
					// parse exception is swallowed.
					long birthday = 0;
					try {
						birthday = Long.valueOf(record.getString("userbirthday"));
					} catch (Exception e) {
					}
					// 特殊值视为未设置
					if (TEMPDATE.equals(record.getString("userbirthday"))) {
						birthday = 0;
					}
					// A value of 0 becomes the fixed default 1995-01-01. Any other value is read
					// as epoch milliseconds and formatted in the default time zone, for example
					// 86400000 gives 1970-01-02 in UTC.
					detailInfo.userBirthday = birthday == 0 ? "1995-01-01" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(birthday));
					detailInfo.userPhoneNumber = record.getString("userphonenumber");
					rs.userDetailInfoList.add(detailInfo);
				}
				rs.resultType = ResultType.Success;
			} else {
				rs.resultType = ResultType.Failed;
				rs.logicErrorMessage = String.valueOf(data.userData.get("logicErrorMessage"));
			}
			OperationEvent event = (OperationEvent) data.taskToken;
			// Delivers the result through the callback carried by the event that started the task.
			notifyFinish(event.callback, rs);
		}
	};

	/** 
	 * 清除缓存。  
	 * @param id 用户id
	 */
	public void clearIdCache(String id) {
		// EvSDKUserDetailInfoSetter calls this after a successful update so that the entry for
		// that id is removed from the helper's cache.
		mHelper.cacheRemove(id);
	}

	@Override
	protected void onClearCache(List<CacheEntry> entryList) {
		super.onClearCache(entryList);
		// Empties the helper's id cache as well as running the base cache clearing.
		mHelper.cacheRemoveAll();
	}
	
	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		EvSDKUserDetailInfoGetterParam param = (EvSDKUserDetailInfoGetterParam)event.param;

		mHelper.start(param.userIdList, event);
	}

	@Override
	protected void onStop(OperationEvent event) {
		super.onStop(event);
		// Only a cancelled result cancels the network task and stops the helper task; a stop with
		// any other result leaves both running.
		if (event.result.resultType == ResultType.Canceled) {
			Long i = (Long)event.extras.get("netTaskId");
			// There is no stored id when the send listener never ran for this event.
			if(i != null){
				NetTaskManager.getInstance().cancel(i.longValue());
			}
			mHelper.stop(event);
		}
	}

	/**
	 * 获取用户详细信息参数<BR>
	 */
	public static class EvSDKUserDetailInfoGetterParam extends EvSDKOperationParam {
		/**
		 * 用户id请求的信息<BR>
		 */
		public final List<String> userIdList = new ArrayList<String>();
	}

	/**
	 * 获取用户详细信息结果<BR>
	 */
	public static class EvSDKUserDetailInfoGetterResult extends EvSDKOperationResult {
		public final List<EvSDKUserDetailInfo> userDetailInfoList = new ArrayList<EvSDKUserDetailInfo>();
	}
}
