/*
 * Sends a call or cancel request to the server as an E000 packet and turns the E001 reply into a
 * finished result. onStart picks the path from the parameter's type. Both paths fill the same body
 * fields from the current session and profile, differ only in the status flag, and send through
 * the shared network proxy with one listener. The listener recovers the original parameter from
 * the packet's userInfo and copies the error fields. It marks Success only when errorCode is 0,
 * then calls notifyFinish.
 */
package com.cynonex.Common.Operation.ServiceOperation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

/**
 * 服务的实现，只处理呼叫和取消呼叫
 * 
 */
public class ServiceOperation_KME extends ServiceOperation {
	private static final String TAG = ServiceOperation_KME.class.getSimpleName();
	
	/**
	 * Sent as the string "851" in the msgid field of both requests.
	 */
	private static final int MSG_ID = 851;
	/**
	 * String.valueOf turns these into "true" and "false" for the status field.
	 */
	private static final boolean STATUS_ON = true;
	private static final boolean STATUS_OFF = false;
	
	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);

		ServiceOperationParam param = (ServiceOperationParam) event.param;
		switch (param.type) {
		case Call:
			Logger.e(TAG, "Call");
			callService(param);
			break;
		case Cancel:
			Logger.e(TAG, "Cancel");
			cancelService(param);
			break;
		}
	}
	
	private void callService(ServiceOperationParam param) {
		EvNetPacket packet = new EvNetPacket();
		packet.msgId = "E000";
		packet.retMsgId = "E001";
		// The parameter rides along with the packet so the listener can hand the same object back
		// to notifyFinish.
		packet.userInfo = param;
		
		// Session and profile are read at send time, so the request carries their current values.
		packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
		packet.sendBodyAttrs.put("customer", EvAppState.getInstance().getProfile().getCustomer());
		packet.sendBodyAttrs.put("customerid", EvAppState.getInstance().getProfile().getCustomerId());
		packet.sendBodyAttrs.put("msgid",String.valueOf(MSG_ID));
		// A status of "true" marks a call; cancelService sends "false" with otherwise identical
		// fields.
		packet.sendBodyAttrs.put("status",String.valueOf(STATUS_ON));
		
		// Both paths share this one listener, so the reply handling cannot tell a call from a
		// cancel except through userInfo.
		packet.listener = recvListener;
		EvNetProxy.getInstance().send(packet);
	}
	
	private void cancelService(ServiceOperationParam param) {
		EvNetPacket packet = new EvNetPacket();
		packet.msgId = "E000";
		packet.retMsgId = "E001";
		packet.userInfo = param;
		
		packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
		packet.sendBodyAttrs.put("customer", EvAppState.getInstance().getProfile().getCustomer());
		packet.sendBodyAttrs.put("customerid", EvAppState.getInstance().getProfile().getCustomerId());
		packet.sendBodyAttrs.put("msgid",String.valueOf(MSG_ID));
		packet.sendBodyAttrs.put("status",String.valueOf(STATUS_OFF));
		
		packet.listener = recvListener;
		EvNetProxy.getInstance().send(packet);
	}
	
	// -------------------------------------------------------------------
	// 内部数据处理 Implement
	// -------------------------------------------------------------------
	// 网络获取结果回调
	private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			// Casts back the parameter stored in userInfo by callService or cancelService.
			ServiceOperationParam param = (ServiceOperationParam)packet.userInfo;
			ServiceOperationResult result = (ServiceOperationResult) createResult();
			
			// 处理错误码
			result.errorCode = packet.errorCode;
			result.errorMsg = packet.errorMsg;
			result.innerErrorCode = packet.mInnerErrorCode;
			
			// Any nonzero code, positive or negative, counts as failure; the error fields are
			// copied in both cases.
			if (packet.errorCode == 0) {
				result.resultType = EvSDKRequest.OperationResult.ResultType.Success;
			} else {
				result.resultType = EvSDKRequest.OperationResult.ResultType.Failed;
			}
			
			notifyFinish(param, result);
		}
	};
}
