/*
 * Asks the server for the MV effects available to the current room and returns them as id/name
 * pairs. onStart sends the request with the parameter as userInfo. recvListener builds a fresh
 * result and reports failure at once on a non-zero error code. Otherwise it collects one
 * MVEffectItem per record before calling notifyFinish. A single lazily created instance handles
 * all calls.
 */
package com.cynonex.Common.Operation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

public class MVEffectOperation extends EvSDKRequest
{
	private IOnNetRecvListener recvListener = new IOnNetRecvListener()
	{
		public void onRecv(EvNetPacket packet)
		{
			MVEffectOperationParam req = (MVEffectOperationParam)packet.userInfo;
			// The result is constructed directly here rather than through createResult.
			MVEffectOperationResult result = new MVEffectOperationResult();
			result.errorCode = packet.errorCode;
			result.errorMsg = packet.errorMsg;
			result.innerErrorCode = packet.mInnerErrorCode;
			if (result.errorCode != 0)
			{
				result.resultType = OperationResult.ResultType.Failed;
				notifyFinish(req, result);
				return;
			}
			result.resultType = OperationResult.ResultType.Success;
			for (JsonParams effectJson : packet.recvRecords)
			{
				MVEffectItem effect = new MVEffectItem();
				// A record whose effectid fails to parse as an integer is skipped entirely, so
				// effects holds only items with a valid id.
				try
				{
					effect.effectId = Integer.valueOf(effectJson.getValue("effectid"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					continue;
				}
				effect.effectName = effectJson.getValue("effectname");
				result.effects.add(effect);
			}
			notifyFinish(req, result);
		}
	};

	private MVEffectOperation()
	{

	}

	private static MVEffectOperation instance = null;

	public static MVEffectOperation getInstance()
	{
		if (instance == null)
		{
			instance = new MVEffectOperation();
		}
		return instance;
	}

	@Override
	protected void onStart(OperationEvent event)
	{
		super.onStart(event);

		MVEffectOperationParam param = (MVEffectOperationParam)event.param;
		EvNetPacket np = new EvNetPacket();
		np.msgId = "E438";
		np.retMsgId = "E439";
		np.userInfo = param;
		np.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());// 房间绑定码
		np.listener = recvListener;
		EvNetProxy.getInstance().send(np);
	}

	/**
	 * Extends OperationResult directly and declares its own error fields. effects starts as an
	 * empty list, so it is non-null even when a failure is reported.
	 */
	public static class MVEffectOperationResult extends OperationResult
	{
		public int errorCode;
		public String errorMsg;
		public String innerErrorCode;

		public ArrayList<MVEffectItem> effects = new ArrayList<MVEffectItem>();

	}

	public static class MVEffectItem
	{

		public int effectId = 0; // MV效果ID
		public String effectName = null; // MV效果名称
	}

	public static class MVEffectOperationParam extends OperationParam
	{

	}
}
