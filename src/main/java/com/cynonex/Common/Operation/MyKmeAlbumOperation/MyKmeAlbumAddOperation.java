/*
 * Adds already uploaded files to the user's album through one network request and reports the
 * server's answer for each item. onStart packs the user id and one record per item, holding its
 * file id and server address, into a P552 packet whose userInfo is the parameter. The shared
 * listener handles the P553 reply and builds the result. On success it turns each returned record
 * into a DynamicItem, then calls notifyFinish with that parameter. Only one instance exists,
 * created on the first getInstance call.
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
 * 添加我的K媒相册照片
 */
public class MyKmeAlbumAddOperation extends EvSDKRequest {

	private static final String TAG = MyKmeAlbumAddOperation.class.getSimpleName();

	//region 参数

	public static class MyKmeAlbumAddOperationParam extends OperationParam {

		public String userId = null; // 用户id
		public List<DynamicItem> items = new ArrayList<DynamicItem>();

	}

	//endregion

	//region 结果

	public static class MyKmeAlbumAddOperationResult extends OperationResult {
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
			// A reply without a parameter is dropped, so no finish notification is sent for it.
			if (param == null) { // 额外判断
				return;
			}

			MyKmeAlbumAddOperationResult result = (MyKmeAlbumAddOperationResult) createResult();
			result.errorCode = packet.errorCode;
			result.errorMsg = packet.errorMsg;
			result.innerErrorCode = packet.mInnerErrorCode;

			if (result.errorCode != 0) {
				result.resultType = OperationResult.ResultType.Failed;
			} else {
				result.resultType = OperationResult.ResultType.Success;
				// Items are filled only on success; a failed result keeps its empty list.
				for (JsonParams item : packet.recvRecords) {
					DynamicItem dynamicItem = new DynamicItem();
					dynamicItem.fileId = item.getString("fileid");
					dynamicItem.picId = item.getString("picid");
					dynamicItem.picUrl = item.getString("picurl");
					// isOk is true only when "s" is exactly "0"; any other value, or a missing
					// one, gives false.
					dynamicItem.isOk = "0".equals(item.getString("s"));
					result.items.add(dynamicItem);
				}
			}

			notifyFinish(param, result);
		}
	};

	//endregion

	//region 公共方法

	private static MyKmeAlbumAddOperation instance = null;

	public static MyKmeAlbumAddOperation getInstance() {
		if (null == instance) {
			instance = new MyKmeAlbumAddOperation();
		}

		return instance;
	}

	private MyKmeAlbumAddOperation() {
	}

	//endregion

	//region 生命周期回调

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		MyKmeAlbumAddOperationParam param = (MyKmeAlbumAddOperationParam) event.param;

		EvNetPacket packet = new EvNetPacket();
		packet.msgId = "P552";
		packet.retMsgId = "P553";
		packet.userInfo = param;

		packet.sendBodyAttrs.put("userid", param.userId);
		// An empty items list sends only the user id, with no records.
		for (DynamicItem dynamicItem : param.items) {
			JsonParams item = new JsonParams();
			item.put("fileid", dynamicItem.fileId);
			item.put("serveraddress", dynamicItem.serverAddress);
			packet.sendRecords.add(item);
		}
		packet.listener = listener;
		EvNetProxy.getInstance().send(packet);
	}

	//endregion

}
