/*
 * Sends an update of one user's nickname, gender and birthday as a P522 request and reports
 * success or failure to the caller. onStart builds the packet from the parameter's
 * EvSDKUserDetailInfo and attaches the event. mOnRecvListener reads the event back from the reply.
 * On success it removes that user's entry from the basic-info and detail-info getter caches and
 * clears the cache of the SNS info getter.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSInfoGetter;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;

/**
  *
  * <p><b>所属模块：</b>
  * <ul>
  * <li>用户操作接口</li>
  * </ul>
  *
  * <p><b>功能说明：</b>
  * <ul>
  * <li>设置用户详细信息</li>
  * </ul>
 */

public class EvSDKUserDetailInfoSetter extends EvSDKOperation {
	private static EvSDKUserDetailInfoSetter mInstance = null;
	private final static String TAG = EvSDKUserDetailInfoSetter.class.getSimpleName();

	/**
	 * 获取单例实例
	 *
	 * @return 实例
	 */
	public static EvSDKUserDetailInfoSetter getInstance() {
		if (mInstance == null) {
			mInstance = new EvSDKUserDetailInfoSetter();
		}
		return mInstance;
	}

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		EvSDKUserDetailInfoSetterParam param = (EvSDKUserDetailInfoSetterParam)event.param;
		Logger.info(TAG,"param:"+param.userDetailInfo.userInfo.userName);
		EvNetPacket packet = new EvNetPacket();
		packet.msgId = "P522";
		packet.retMsgId = "P523";
		// Only the id, nickname, gender and birthday are sent. The name, the avatar URLs and the
		// phone number in the parameter are ignored.
		packet.sendBodyAttrs.put("userid", param.userDetailInfo.userInfo.userId);
		packet.sendBodyAttrs.put("usernickname", param.userDetailInfo.userInfo.userNickName);
		// Turns the gender enum into its server string, the reverse of the getGenderToEnum call
		// the getters use.
		String gender = EvSDKUserUtil.getGenderToString(param.userDetailInfo.userInfo.userGender);
		packet.sendBodyAttrs.put("usergender", gender);
		// The birthday string is sent unchanged, unlike the getter, which formats the server's
		// millisecond value.
		packet.sendBodyAttrs.put("userbirthday", param.userDetailInfo.userBirthday);
		// The event rides on the packet so that the receive listener can recover the callback and
		// the original parameter.
		packet.userInfo = event;
		packet.listener = mOnRecvListener;

		EvNetProxy.getInstance().send(packet);
	}

	/**
	 * 网络回调函数
	 */
	private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			OperationEvent event = (OperationEvent) packet.userInfo;
			EvSDKUserDetailInfoSetterResult rs = (EvSDKUserDetailInfoSetterResult) createResult();
			// The inner error code is copied in both branches, so it is set even when the call
			// succeeds.
			rs.logicErrorCode = packet.mInnerErrorCode;
			if (packet.errorCode != 0) {
				rs.resultType = ResultType.Failed;
				rs.logicErrorMessage = packet.errorMsg;
			} else {
				rs.resultType = ResultType.Success;
				// Caches are invalidated only on success, keyed by the userId from the request
				// parameter.
				EvSDKUserInfoGetter.getInstance().clearIdCache(((EvSDKUserDetailInfoSetterParam) event.param).userDetailInfo.userInfo.userId);
				EvSDKUserDetailInfoGetter.getInstance().clearIdCache(((EvSDKUserDetailInfoSetterParam) event.param).userDetailInfo.userInfo.userId);
				EvSDKUserSNSInfoGetter.getInstance().clearCache();
			}
			notifyFinish(event.callback, rs);
		}
	};

	/**
	 * 设置用户详细信息参数
	 */
	public static class EvSDKUserDetailInfoSetterParam extends EvSDKOperationParam {
		/**
		 * 用户详细信息
		 */
		public final EvSDKUserDetailInfo userDetailInfo = new EvSDKUserDetailInfo();
	}

	/**
	 * 设置用户详细信息结果
	 */
	public static class EvSDKUserDetailInfoSetterResult extends EvSDKOperationResult {
	}
}
