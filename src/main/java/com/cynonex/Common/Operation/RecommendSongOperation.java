/*
 * Requests a page of recommended songs for a customer and company. It returns the total count, the
 * count returned in this page and one SongInfo per record. onStart falls back to the profile's
 * customer id and the session's company code when the parameter leaves them empty, and sends the
 * parameter as userInfo so recvListener can match the reply. On a zero error code the listener
 * reads the count attributes and the songs, logs the result and passes it to notifyFinish.
 * Otherwise only the error fields are set. One instance is created lazily by getInstance.
 */
package com.cynonex.Common.Operation;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

public class RecommendSongOperation extends EvSDKRequest
{
	private static final String TAG = RecommendSongOperation.class.getSimpleName();
	private static final String requestMsgId = "D364";

	private IOnNetRecvListener recvListener = new IOnNetRecvListener()
	{
		public void onRecv(EvNetPacket packet)
		{
			OperationParam req = (OperationParam)packet.userInfo;
			if (req == null)
			{
				return;
			}
			RecommendSongOperationResult result = (RecommendSongOperationResult)createResult();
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

				// The total is read from "totalnum" and falls back to "total" only when that key
				// is absent. An empty "totalnum" is not null, so it does not trigger the fallback.
				String totalNum = packet.recvRecordAttrs.get("totalnum");
				if (totalNum == null)
				{
					totalNum = packet.recvRecordAttrs.get("total");
				}
				if (!StringUtils.isEmpty(totalNum))
				{
					result.totalNum = Integer.valueOf(totalNum);
				}
				String returnNum = packet.recvRecordAttrs.get("returnnum");
				// If "returnnum" is missing or empty, returnNum stays 0, but a non-numeric value
				// throws NumberFormatException and leaves onRecv before notifyFinish runs.
				if (!StringUtils.isEmpty(returnNum))
				{
					result.returnNum = Integer.valueOf(returnNum);
				}
				for (JsonParams song : packet.recvRecords)
				{
					SongInfo info = new SongInfo();
					info.songId = song.getString("songid");
					info.songName = song.getString("songname");
					// The singer name is read from the songstername key.
					info.singerName = song.getString("songstername");
					info.description = song.getString("description");

					result.songs.add(info);
				}
				Logger.info(TAG, "result = " + result.toString());
			}
			notifyFinish(req, result);
		}
	};

	private static RecommendSongOperation instance = null;

	public static RecommendSongOperation getInstance()
	{
		if (instance == null)
		{
			instance = new RecommendSongOperation();
		}
		return instance;
	}

	@Override
	protected void onStart(OperationEvent event)
	{
		super.onStart(event);

		RecommendSongOperationParam param = (RecommendSongOperationParam)event.param;
		EvNetPacket np = new EvNetPacket();
		np.msgId = requestMsgId;
		np.retMsgId = "D365";
		// When customerId or companyCode is empty, the profile's customer id or the session's
		// company code is sent in its place, so callers may leave both null.
		np.sendBodyAttrs.put("customerid", StringUtils.isEmpty(param.customerId)
				? EvAppState.getInstance().getProfile().getCustomerId() : param.customerId);// 用户id
		np.sendBodyAttrs.put("companycode", StringUtils.isEmpty(param.companyCode)
				? EvAppState.getInstance().getSession().getCompanyCode() : param.companyCode);// 机构代码
		// The server position is one-based: a zero-based startPos of 0 is sent as "1", and 20 is
		// sent as "21".
		np.sendBodyAttrs.put("startpos", String.valueOf(param.startPos + 1));
		np.sendBodyAttrs.put("requestnum", String.valueOf(param.requestNum));
		np.userInfo = param;
		np.listener = recvListener;
		EvNetProxy.getInstance().send(np);
	}

	public static class RecommendSongOperationResult extends OperationResult
	{
		/**
		 * errorCode defaults to -1 rather than 0, and recvListener overwrites it from the packet
		 * before any notification.
		 */
		public int errorCode = -1;
		public String errorMsg = null;
		public String innerErrorCode = null;
		public int totalNum = 0;// 结果总数
		public int returnNum = 0;// 本次返回数量
		public List<SongInfo> songs = new ArrayList<SongInfo>();

		/**
		 * Used by the info log in recvListener. songs is printed via List.toString, which calls
		 * each element's toString.
		 */
		@Override
		public String toString()
		{
			return "mErrorCode = " + errorCode + "," + "mErrorMsg = " + errorMsg + "," + "mTotalNum = " + totalNum
					+ "," + "mReturnNum = " + returnNum + "," + "mResultList = " + songs.toString();
		}
	}

	public static class RecommendSongOperationParam extends OperationParam
	{
		public String customerId = null;// * 用户id
		public String companyCode = null;// * 机构代码
		public int startPos = 0;// * 起始位置，0开始
		public int requestNum = 0;// * 请求数量

		@Override
		public String toString()
		{
			return "mCustomerId = " + customerId + "," + "mCompanyCode = " + companyCode + "mStartPos = " + startPos
					+ "mRequestNum = " + requestNum;
		}
	}
}
