/*
 * Removes photos from the user's album through one network request and reports the server's answer
 * for each photo. onStart sends a P554 packet with the user id and one record per item holding
 * only its picture id, with the parameter kept as userInfo. The shared listener reads the P555
 * reply and marks the result Success or Failed by error code. On success it returns each record's
 * picture id and status, then calls notifyFinish with that parameter.
 */
package com.cynonex.Common.Operation.MyKmeAlbumOperation;

import com.cynonex.Common.model.DynamicItem;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 删除我的K媒相册照片
 */
public class MyKmeAlbumDeleteOperation extends EvSDKRequest {

	//region 参数

	public static class MyKmeAlbumDeleteOperationParam extends OperationParam {

		public String userId = null; // 用户id
		public List<DynamicItem> items = new ArrayList<DynamicItem>();

	}

	//endregion

	//region 结果

	public static class MyKmeAlbumDeleteOperationResult extends OperationResult {
		public int errorCode = -1;
		public String errorMsg = null;
		public String innerErrorCode = null;
		public List<DynamicItem> items = new ArrayList<DynamicItem>();
	}

	//endregion

	//region 内部数据成员

	private IOnNetRecvListener listener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			OperationParam param = (OperationParam) packet.userInfo;
			// Replies whose packet has no parameter are ignored and never finish a task.
			if (param == null) { // 额外判断
				return;
			}

			MyKmeAlbumDeleteOperationResult result = (MyKmeAlbumDeleteOperationResult) createResult();
			result.errorCode = packet.errorCode;
			result.errorMsg = packet.errorMsg;
			result.innerErrorCode = packet.mInnerErrorCode;

			if (result.errorCode != 0) {
				result.resultType = OperationResult.ResultType.Failed;
			} else {
				result.resultType = OperationResult.ResultType.Success;
				// Each returned record yields a DynamicItem with only picId and isOk set; isOk is
				// true only for an "s" value of exactly "0".
				for (JsonParams item : packet.recvRecords) {
					DynamicItem dynamicItem = new DynamicItem();
					dynamicItem.picId = item.getString("picid");
					dynamicItem.isOk = "0".equals(item.getString("s"));
					result.items.add(dynamicItem);
				}
			}

			notifyFinish(param, result);
		}
	};

	//endregion

	//region 公共方法

	private static MyKmeAlbumDeleteOperation instance = null;

	public static MyKmeAlbumDeleteOperation getInstance() {
		if (null == instance) {
			instance = new MyKmeAlbumDeleteOperation();
		}

		return instance;
	}

	private MyKmeAlbumDeleteOperation() {
	}

	//endregion

	//region 生命周期回调

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		MyKmeAlbumDeleteOperationParam param = (MyKmeAlbumDeleteOperationParam) event.param;

		EvNetPacket packet = new EvNetPacket();
		packet.msgId = "P554";
		packet.retMsgId = "P555";
		packet.userInfo = param;

		packet.sendBodyAttrs.put("userid", param.userId);
		for (DynamicItem dynamicItem : param.items) {
			JsonParams item = new JsonParams();
			// Only picId is read from each item, so other fields the caller set are not sent.
			item.put("picid", dynamicItem.picId);
			packet.sendRecords.add(item);
		}
		packet.listener = listener;
		EvNetProxy.getInstance().send(packet);
	}

	//endregion

}
