/*
 * Fetches a page of the singers a customer follows and turns the server records into
 * FollowedSinger objects. onStart sends customerId, startPos and requestNum in a packet whose
 * userInfo is the parameter, and recvListener recovers that parameter when the reply arrives. On
 * error code 0 the listener reads the user photo URL from the record attributes and builds one
 * FollowedSinger per record. On any other code the result carries only the error fields, and
 * singers stays null. The single instance is created lazily on the first getInstance call.
 */
package com.cynonex.Common.Operation;

import com.cynonex.Common.model.FollowedSinger;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;
import java.util.List;

public class FollowedSingerListOperation extends EvSDKRequest
{
	private IOnNetRecvListener recvListener = new IOnNetRecvListener()
	{
		public void onRecv(EvNetPacket packet)
		{
			OperationParam req = (OperationParam)packet.userInfo;
			if (req == null)
			{
				return;
			}
			FollowedSingerListOperationResult result = (FollowedSingerListOperationResult)createResult();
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
				result.userPhotoUrl = packet.recvRecordAttrs.get("uphotourl");
				result.singers = new ArrayList<FollowedSinger>();
				for (JsonParams singerItem : packet.recvRecords)
				{
					FollowedSinger singer = new FollowedSinger();
					singer.singerId = singerItem.getString("singerid");
					singer.singerName = singerItem.getString("singername");
					singer.photoUrl = singerItem.getString("mphotourl");
					// Each numeric field is parsed in its own try, so a bad value leaves only that
					// field unset while the rest of the record still loads. For example, fansnum
					// "abc" skips fansNum, but starValue is still read.
					try
					{
						singer.fansNum = Integer.valueOf(singerItem.getString("fansnum"));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
					try
					{
						singer.starValue = Integer.valueOf(singerItem.getString("starvalue"));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
					try
					{
						singer.signNum = Integer.valueOf(singerItem.getString("signnum"));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
					try
					{
						// isSign is true only for the exact string "1". Any other value, including
						// null, gives false.
						singer.isSign = "1".equals(singerItem.getString("issign"));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
					try
					{
						singer.level = Integer.valueOf(singerItem.getString("level"));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
					singer.levelName = singerItem.getString("levelname");
					result.singers.add(singer);
				}
			}
			notifyFinish(req, result);
		}
	};

	private FollowedSingerListOperation()
	{

	}

	private static FollowedSingerListOperation instance = null;

	public static FollowedSingerListOperation getInstance()
	{
		if (instance == null)
		{
			instance = new FollowedSingerListOperation();
		}
		return instance;
	}

	@Override
	protected void onStart(OperationEvent event)
	{
		super.onStart(event);

		FollowedSingerListOperationParam param = (FollowedSingerListOperationParam)event.param;
		EvNetPacket np = new EvNetPacket();
		np.msgId = "DQ00";
		np.retMsgId = "DQ01";
		np.userInfo = param;
		np.sendBodyAttrs.put("customerid", param.customerId);
		// startpos is sent exactly as given, zero-based per the field comment, unlike
		// RecommendSongOperation, which adds one.
		np.sendBodyAttrs.put("startpos", String.valueOf(param.startPos));
		np.sendBodyAttrs.put("requestnum", String.valueOf(param.requestNum));
		np.listener = recvListener;
		EvNetProxy.getInstance().send(np);
	}

	public static class FollowedSingerListOperationResult extends BaseOperationResult
	{
		public String userPhotoUrl;
		/**
		 * Stays null on failure. On success it is a new list, which is empty when no records came
		 * back.
		 */
		public List<FollowedSinger> singers = null;
	}

	public static class FollowedSingerListOperationParam extends OperationParam
	{
		public String customerId = null;// 用户id
		public int startPos = 0;// 起始位置，0开始
		public int requestNum = 0;// 请求数量
	}
}
