/*
 * Fetches singer lists from the server and converts the reply into SingerInfo records with full
 * picture URLs. sendRequest chooses from the parameter's request type. A D302 query uses the type,
 * id, name and py fields; a D324 query uses the type and letter index. It then adds paging, an
 * optional company code and cache settings, and sends the packet with a shared listener. The
 * listener copies the error fields. On success it reads the total, start position and each record,
 * building picture URLs from the picurlhead body field.
 */
package com.cynonex.Common.Operation.SingerOperation.SingerOnlineDB;

import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationResult;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

public class SingerOnlineOperation extends SingerOperation {
	private static final String TAG = SingerOnlineOperation.class.getSimpleName();
	
	/**
	 * Returns null when either part is empty or the file id is "-1"; otherwise joins them, so head
	 * "H" and id "7" give "H?fileid=7".
	 */
	private String buildFileUrl(String picUrlHead, String fileId) {
		if (StringUtils.isEmpty(picUrlHead) 
				|| StringUtils.isEmpty(fileId)
				|| StringUtils.isEqual(fileId, "-1", false)) {
			return null;
		}
		
		return picUrlHead + "?fileid=" + fileId;
	}
	
	private void sendRequest(OperationParam param, RequestParams.SingerQueryParam request) {
		SingerOperationParam p = (SingerOperationParam) param;
		
		EvNetPacket packet = new EvNetPacket();
		// Cache settings are copied only when the request enables them; otherwise the packet keeps
		// its own defaults.
		if (request.cacheEnable) {
			packet.cacheEnable = true;
			packet.cacheDuration = request.cacheDuration;
		}

		packet.userInfo = param;
		packet.extraData = request.extraData;

		// companycode is added only when the session has one, for both request types.
		if (EvAppState.getInstance().getSession().hasCompanyCode()) {
			packet.sendBodyAttrs.put("companycode", EvAppState.getInstance().getSession().getCompanyCode());
		}
		
		switch (p.requestType) {
		case SingerRequestType_D302: {
			packet.msgId = "D302";
			packet.retMsgId = "D303";

			packet.sendBodyAttrs.put("songstertypeid", request.songsterTypeId);
			packet.sendBodyAttrs.put("songsterid", request.songsterId);
			packet.sendBodyAttrs.put("songstername", request.songsterName);
			packet.sendBodyAttrs.put("songsterpy", request.songsterPy);
			break;
		}
		case SingerRequestType_D324: {
			packet.msgId = "D324";
			packet.retMsgId = "D325";

			packet.sendBodyAttrs.put("songstertypeid", request.songsterTypeId);
			packet.sendBodyAttrs.put("letterindex", request.letterIndex);
			break;
		}
		// For SingerRequestType_None no packet is sent and the listener never runs for this
		// request.
		default:
			return;
		}
		
		// 服务端起始位置从1开始
		packet.sendBodyAttrs.put("startpos", String.valueOf(request.startPos + 1)); 
		// The startpos field above is sent one higher than request.startPos, so a local 0 goes out
		// as "1"; requestnum is sent unchanged.
		packet.sendBodyAttrs.put("requestnum", String.valueOf(request.requestNum));
		packet.listener = recvListener;
		EvNetProxy.getInstance().send(packet);
	}
	
	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		
		SingerOperationParam p = (SingerOperationParam) event.param;
		sendRequest(event.param, p.request);
	}

	// -------------------------------------------------------------------
	// 内部方法 Implement
	// -------------------------------------------------------------------
	private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			// 无参数回调
			OperationParam param = (OperationParam)packet.userInfo;
			// A packet without a parameter is dropped without notifying anyone.
			if (param == null) {
				return;
			}

			SingerOperationResult result = (SingerOperationResult) createResult();
			result.extraData = packet.extraData;
			
			// 处理错误码
			result.errorCode = packet.errorCode;
			result.errorMsg = packet.errorMsg;
			result.innerErrorCode = packet.mInnerErrorCode;
			
			if (packet.errorCode != 0) {
				result.resultType = EvSDKRequest.OperationResult.ResultType.Failed;
			} else {
				result.resultType = EvSDKRequest.OperationResult.ResultType.Success;

				// 成功，构建result
				String value;
				result.picUrlHead = packet.recvBodyAttrs.get("picurlhead");
				
				// totalnum is read first, and total is used only when totalnum is absent.
				value = packet.recvRecordAttrs.get("totalnum");
				if (value == null) {
					value = packet.recvRecordAttrs.get("total");
				}
				if (value != null && value.length() > 0) {
					// Non-numeric text makes Integer.valueOf throw NumberFormatException, so only
					// digits are expected here.
					result.totalNum = Integer.valueOf(value);
				}
				
				value = packet.recvRecordAttrs.get("startpos");
				if (value != null && value.length() > 0) {
					// The start position is stored as the server reports it, without undoing the
					// +1 applied when sending.
					result.startPos= Integer.valueOf(value);
				}
				
				result.songs = new ArrayList<SingerInfo>();
				for (JsonParams item : packet.recvRecords) {
					SingerInfo info = new SingerInfo();
					info.id = item.getString("id");
					info.name = item.getString("name");
					// Each picture field becomes a full URL or null through buildFileUrl, using
					// the head read above.
					info.mfId = buildFileUrl(result.picUrlHead, item.getString("mfid"));
					info.bfId = buildFileUrl(result.picUrlHead, item.getString("bfid"));
					info.lfId = buildFileUrl(result.picUrlHead, item.getString("lfid"));
					
					result.songs.add(info);
				}
			}
			
			notifyFinish(param, result);
		}
	};
}
