/*
 * Fetches one page of the user's album through a single network request. onStart sends a P550
 * packet carrying the user id, start index and count as decimal strings, with the parameter kept
 * as userInfo. The shared listener reads the P551 reply and fills the total and returned counts
 * from record attributes. On success it builds a DynamicItem with picture id, thumbnail URL and
 * picture URL for each record, then calls notifyFinish with that parameter.
 */
package com.cynonex.Common.Operation.MyKmeAlbumOperation;

import android.text.TextUtils;

import com.cynonex.Common.model.DynamicItem;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取我的K媒相册照片列表
 */
public class MyKmeAlbumListOperation extends EvSDKRequest {

	//region 参数

	public static class MyKmeAlbumListOperationParam extends OperationParam {

		public String userId = null; // 用户id
		public int rangeIndex = 0;	// 起始记录
		public int rangeCount = 0;	// 结果数

	}

	//endregion

	//region 结果

	public static class MyKmeAlbumListOperationResult extends OperationResult {
		public int errorCode = -1;
		public String errorMsg = null;
		public String innerErrorCode = null;
		public int totalCount = 0;
		public int returnCount = 0;
		/**
		 * Stays null when the request fails; a list, possibly empty, is set only on success.
		 */
		public List<DynamicItem> items = null;
	}

	//endregion

	//region 内部数据成员

	private IOnNetRecvListener listener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			OperationParam param = (OperationParam) packet.userInfo;
			if (param == null) { // 额外判断
				return;
			}

			MyKmeAlbumListOperationResult result = (MyKmeAlbumListOperationResult) createResult();
			result.errorCode = packet.errorCode;
			result.errorMsg = packet.errorMsg;
			result.innerErrorCode = packet.mInnerErrorCode;

			if (result.errorCode != 0) {
				result.resultType = OperationResult.ResultType.Failed;
			} else {
				result.resultType = OperationResult.ResultType.Success;
				// The total is read from "totalnum", falling back to "total" when that is missing
				// or empty; with only a total of "12" present, totalCount becomes 12.
				String c = packet.recvRecordAttrs.get("totalnum");
				if (TextUtils.isEmpty(c)) {
					c = packet.recvRecordAttrs.get("total");
				}
				if (!TextUtils.isEmpty(c)) {
					// Integer.valueOf throws NumberFormatException on non-numeric text such as
					// "12a", and that exception leaves onRecv before notifyFinish is reached.
					result.totalCount = Integer.valueOf(c);
				}
				// When "return" is absent or empty, returnCount keeps its default 0.
				c = packet.recvRecordAttrs.get("return");
				if (!TextUtils.isEmpty(c)) {
					result.returnCount = Integer.valueOf(c);
				}
				result.items = new ArrayList<DynamicItem>();
				for (JsonParams item : packet.recvRecords) {
					DynamicItem dynamicItem = new DynamicItem();
					dynamicItem.picId = item.getString("picid");
					dynamicItem.thumbnailUrl = item.getString("thumbnailurl");
					dynamicItem.picUrl = item.getString("picurl");
					result.items.add(dynamicItem);
				}
			}

			notifyFinish(param, result);
		}
	};

	//endregion

	//region 公共方法

	private static MyKmeAlbumListOperation instance = null;

	public static MyKmeAlbumListOperation getInstance() {
		if (null == instance) {
			instance = new MyKmeAlbumListOperation();
		}

		return instance;
	}

	private MyKmeAlbumListOperation() {
	}

	//endregion

	//region 生命周期回调

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		MyKmeAlbumListOperationParam param = (MyKmeAlbumListOperationParam) event.param;

		EvNetPacket packet = new EvNetPacket();
		packet.msgId = "P550";
		packet.retMsgId = "P551";
		packet.userInfo = param;

		packet.sendBodyAttrs.put("userid", param.userId);
		packet.sendBodyAttrs.put("rangeindex", String.valueOf(param.rangeIndex));
		// With the default values, both range fields go out as "0".
		packet.sendBodyAttrs.put("rangecount", String.valueOf(param.rangeCount));

		packet.listener = listener;
		EvNetProxy.getInstance().send(packet);
	}

	//endregion

}
