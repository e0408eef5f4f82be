/*
 * Sends a follow or unfollow request for one singer, or for a batch of singers, and reports
 * whether the server accepted it. onStart builds a network packet from the parameter, stores the
 * parameter in the packet's userInfo and hands the packet to the shared net proxy with
 * recvListener attached. When the reply arrives, the listener reads the parameter back from
 * userInfo and copies the packet's error fields into a result. It marks the result Success only
 * when errorCode is 0, then passes parameter and result to notifyFinish. One lazily created
 * instance serves every call.
 */
package com.cynonex.Common.Operation;

import android.text.TextUtils;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.List;

public class FollowSingerOperation extends EvSDKRequest
{
	private IOnNetRecvListener recvListener = new IOnNetRecvListener()
	{
		public void onRecv(EvNetPacket packet)
		{
			OperationParam req = (OperationParam)packet.userInfo;
			// A reply whose userInfo is null cannot be tied to a request, so it is dropped and
			// notifyFinish is not called.
			if (req == null)
			{
				return;
			}
			FollowSingerOperationResult result = (FollowSingerOperationResult)createResult();
			result.errorCode = packet.errorCode;
			result.errorMsg = packet.errorMsg;
			result.innerErrorCode = packet.mInnerErrorCode;
			if (result.errorCode != 0)
			{
				result.resultType = OperationResult.ResultType.Failed;
			}
			else
			{
				result.resultType = OperationResult.ResultType.Success;
			}
			notifyFinish(req, result);
		}
	};

	private FollowSingerOperation()
	{

	}

	private static FollowSingerOperation instance = null;

	public static FollowSingerOperation getInstance()
	{
		if (instance == null)
		{
			instance = new FollowSingerOperation();
		}
		return instance;
	}

	@Override
	protected void onStart(OperationEvent event)
	{
		super.onStart(event);

		FollowSingerOperationParam param = (FollowSingerOperationParam)event.param;
		EvNetPacket np = new EvNetPacket();
		np.msgId = "D372";
		np.retMsgId = "D373";
		np.userInfo = param;
		np.sendBodyAttrs.put("userid", param.userId);
		// A non-empty singerId selects the single-singer form. An empty or null singerId means
		// singers is iterated directly, so singers must then be non-null.
		if (!TextUtils.isEmpty(param.singerId))
		{// 关注或取消关注一个歌手
			np.sendBodyAttrs.put("singerid", param.singerId);
			np.sendBodyAttrs.put("opertype", String.valueOf(param.operType));
		}
		else
		{// 批量关注歌手
			JsonParams rsJson = new JsonParams();
			rsJson.setName("rs");
			rsJson.isArray = true;
			for (SingerItem singerItem : param.singers)
			{
				JsonParams singerJson = new JsonParams();
				singerJson.put("singerid", singerItem.singerId);
				// Every batch entry carries the same operType taken from the parameter, sent as a
				// decimal string.
				singerJson.put("opertype", String.valueOf(param.operType));
				rsJson.addChild(singerJson);
			}
			np.sendOtherBodyDatas.add(rsJson);
		}

		np.listener = recvListener;
		EvNetProxy.getInstance().send(np);
	}

	/**
	 * Values sent as the opertype attribute: 0 follows and 1 unfollows.
	 */
	public static class OperationType
	{
		public static final int FOLLOW = 0;// 关注
		public static final int UNFOLLOW = 1;// 取消关注
	}

	public static class FollowSingerOperationResult extends BaseOperationResult
	{

	}

	public static class FollowSingerOperationParam extends OperationParam
	{
		public String userId;// 用户ID
		public String singerId;// 要关注或取消关注的歌手ID
		public int operType;// 操作类型，见OperationType
		public List<SingerItem> singers;// 要批量关注的歌手列表
	}

	public static class SingerItem
	{
		public String singerId;
		public int status;
	}
}
