/*
 * Carries out a sound mode switch as one network control message and turns the reply into a
 * result. onStart maps the chosen mode to a control value and calls sendControl. sendControl
 * builds an E400 packet with the session's room binding code, control type 21 and that value, and
 * hands it to EvNetProxy. The reply comes back through the single shared listener to
 * handleResponse, which recovers the request's parameter from packet.userInfo and passes it with
 * the result to notifyFinish.
 */
package com.cynonex.Common.Operation.MicroPhoneSoundOperation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.Logger;

public class MicroPhoneSoundOperation_KME extends MicroPhoneSoundOperation {

	private static final String TAG = MicroPhoneSoundOperation_KME.class.getSimpleName();

	//region 内部数据成员

	private IOnNetRecvListener listener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			handleResponse(packet);
		}
	};

	//endregion

	//region 内部方法

	private void handleResponse(EvNetPacket packet) {
		// userInfo is the parameter that sendControl stored on the packet, which is how one shared
		// listener ties each reply to its own request.
		OperationParam param = (OperationParam) packet.userInfo;
		MicroPhoneSoundOperationResult result = (MicroPhoneSoundOperationResult) createResult();
		result.errorCode = packet.errorCode;
		result.errorMsg = packet.errorMsg;
		result.innerErrorCode = packet.mInnerErrorCode;

		// Any nonzero code, negative ones included, is reported as Failed.
		if (result.errorCode == 0) {
			result.resultType = OperationResult.ResultType.Success;
		} else {
			result.resultType = OperationResult.ResultType.Failed;
		}
		notifyFinish(param, result);
	}

	private void sendControl(String msgId, String retMsgId, int controlType, int controlValue, Object userInfo) {
		EvNetPacket packet = new EvNetPacket();
		packet.msgId = msgId;
		packet.retMsgId = retMsgId;
		packet.userInfo = userInfo;

		packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
		packet.sendBodyAttrs.put("controltype", String.valueOf(controlType));
		packet.sendBodyAttrs.put("controlvalue", String.valueOf(controlValue));

		packet.listener = listener;
		EvNetProxy.getInstance().send(packet);
	}

	//endregion

	//region 生命周期回调

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		MicroPhoneSoundOperationParam param = (MicroPhoneSoundOperationParam) event.param;

		// Modes map to control values in declaration order: Zhenggu 1, Changjiang 2, Hesheng 3,
		// Gaoguai 4. A null soundMode throws NullPointerException here before anything is sent.
		switch (param.soundMode){
			case Zhenggu:
				Logger.EForProduction(TAG, "Zhenggu");
				sendControl("E400", "E401", 21, 1, event.param);
				break;
			case Changjiang:
				Logger.EForProduction(TAG, "Changjiang");
				sendControl("E400", "E401", 21, 2, event.param);
				break;
			case Hesheng:
				Logger.EForProduction(TAG, "Hesheng");
				sendControl("E400", "E401", 21, 3, event.param);
				break;
			case Gaoguai:
				Logger.EForProduction(TAG, "Gaoguai");
				sendControl("E400", "E401", 21, 4, event.param);
				break;
			default:
				break;
		}
	}

	//endregion

}
