/*
 * Sends top, add and delete song requests as E400 packets through the shared network proxy, tagged
 * with the current session's room binding code, and turns the E401 reply into a result. onStart
 * picks controltype 41 for top, 40 for add and 42 for delete, and tracks top and add as song
 * picks; for None nothing is sent. The listener fills the result from the reply, reports timeout
 * and busy inner errors, and sends an event report for a failed add before calling notifyFinish.
 */
package com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.Online;

import android.text.TextUtils;

import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.innererror.InnerErrorReporter;
import com.cynonex.Common.report.EventReporter;
import com.cynonex.Common.stat.StatEvent;
import com.cynonex.Common.stat.StatTracker;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.innererror.InnerErrorCode;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.JsonParams;

/**
 * @brief 在线点歌操作
 */
public class StbSongOptOnlineOperation extends StbSongOptOperation {

	private static final String SEND_MSG_ID = "E400";
	private static final String RET_MSG_ID = "E401";
	/**
	 * Both codes are compared only against the reply's errorCode, in reportError.
	 */
	private static final int TIMEOUT_ERROR_CODE = 100;
	private static final int BUSY_ERROR_CODE = 1;

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);

		StbSongOptOperationParam param = (StbSongOptOperationParam) event.param;

		switch (param.optType) {

		case StbSongOptType_Top:
			StatTracker.track(StatEvent.Type.SongPick);
			sendRequest(param, String.valueOf(41));
			break;
		case StbSongOptType_Add:
			StatTracker.track(StatEvent.Type.SongPick);
			sendRequest(param, String.valueOf(40));
			break;
		case StbSongOptType_Del:
			sendRequest(param, String.valueOf(42));
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the body from the param and sends it, with the listener attached for the reply.
	 * matchid and stageid are added only when non-empty; songInfo, when present, adds one record
	 * with the song and singer names.
	 */
	public void sendRequest(StbSongOptOperationParam param, String controlType) {
		EvNetPacket packet = new EvNetPacket();
		packet.msgId = SEND_MSG_ID;
		packet.retMsgId = RET_MSG_ID;
		packet.userInfo = param;

		packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
		packet.sendBodyAttrs.put("controltype", controlType);
		packet.sendBodyAttrs.put("controlvalue", param.songId);
		packet.sendBodyAttrs.put("kp", param.kp);
		packet.sendBodyAttrs.put("flow_id", param.flowId);
		if (!TextUtils.isEmpty(param.matchId)) {
			packet.sendBodyAttrs.put("matchid", param.matchId);
		}
		// Extras are written after the fixed attributes, so a key of the same name replaces them;
		// psid and stageid are written afterwards and so replace extras of the same name.
		if (param.extraParams != null) {
			for (String key : param.extraParams.keySet()) {
				packet.sendBodyAttrs.put(key, param.extraParams.get(key));
			}
		}
		if (param.songInfo != null) {
			JsonParams sendData = new JsonParams();
			sendData.put("songname", param.songInfo.songName);
			sendData.put("singername", param.songInfo.singerName);
			packet.sendRecords.add(sendData);
		}

		// 增加点歌机信息
		packet.sendBodyAttrs.put("psid", param.psid);

        if (!TextUtils.isEmpty(param.stageId)) {
            packet.sendBodyAttrs.put("stageid", param.stageId);
        }

		packet.listener = this.listener;
		EvNetProxy.getInstance().send(packet);
	}

	private IOnNetRecvListener listener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket recvPacket) {
			StbSongOptOperationParam userInfo = (StbSongOptOperationParam) recvPacket.userInfo;
			if (userInfo == null) {
				return;
			}

			StbSongOptOperationResult result = (StbSongOptOperationResult) createResult();
			result.errorCode = recvPacket.errorCode;
			result.errorMessage = recvPacket.errorMsg;
			// susmsg is copied whether the reply succeeded or not.
			result.susMsg = recvPacket.recvBodyAttrs.get("susmsg");
			result.innerErrorCode = recvPacket.mInnerErrorCode;

			// Runs for every reply, before success or failure is decided.
			reportError(recvPacket, userInfo);

			// Code 118 counts as success. For example, adding a song that is already queued
			// returns 118 and gives Success, with errorCode still 118 in the result.
			if (recvPacket.errorCode != 0 && result.errorCode != StbSongOptOperationResult.SONG_ALREADY_ORDERED) {
				result.resultType = OperationResult.ResultType.Failed;
				// The failure event is sent only for adds that carry songInfo whose skipFailReport
				// is false.
				if (userInfo.optType == StbSongOptType.StbSongOptType_Add && userInfo.songInfo != null && !userInfo.songInfo.skipFailReport) {
					JsonParams content = new JsonParams();
					content.put("songid", userInfo.songInfo.songId);

					JsonParams event = EventReporter.buildEvent("1", content, "手机向机顶盒发送点歌请求",
							result.errorMessage);
					EventReporter.report(event);
				}
			} else {
				result.resultType = OperationResult.ResultType.Success;
				String controlTypeStr = recvPacket.recvBodyAttrs.get("controltype");
				// controlType stays -1 unless the reply has a non-empty controltype; a non-numeric
				// value makes Integer.valueOf throw.
				if (controlTypeStr != null && controlTypeStr.length() > 0) {
					result.controlType = Integer.valueOf(controlTypeStr);
				}
				result.controlValue = recvPacket.recvBodyAttrs.get("controlvalue");

			}

			notifyFinish(userInfo, result);
		}
	};

	/**
	 * 记录点歌请求的内部错误
	 */
	private void reportError(EvNetPacket recvPacket, StbSongOptOperationParam userInfo) {
		// Timeouts are reported for add and top, and busy replies only for add; delete is never
		// reported, and other error codes are not reported.
		if (recvPacket.errorCode == TIMEOUT_ERROR_CODE) {

			if (userInfo.optType == StbSongOptType.StbSongOptType_Add
					|| userInfo.optType == StbSongOptType.StbSongOptType_Top ) {
				InnerErrorReporter.report(InnerErrorCode.addLocalErrNetworkType("000320"), recvPacket.errorCode,
						recvPacket.errorMsg, recvPacket.sessionId);
			}

		} else if (recvPacket.errorCode == BUSY_ERROR_CODE) {
			if (userInfo.optType == StbSongOptType.StbSongOptType_Add) {
				InnerErrorReporter.report(InnerErrorCode.addLocalErrNetworkType("000322"),
						recvPacket.errorCode, recvPacket.errorMsg, recvPacket.sessionId);
			}
		}
	}

}
