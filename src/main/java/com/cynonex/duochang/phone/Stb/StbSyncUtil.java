/*
 * Keeps one static snapshot of a set-top box's state (song counts, current and next song, playback
 * and volume values) and pushes updates to registered listeners. startPolling schedules poll on a
 * Handler every 60 seconds. poll sends one of three requests, chosen by session capabilities, and
 * each reply writes into the shared StbData through its own listener or the public setters.
 * Outstanding network request ids are kept so that stopPolling, or a poll while no room is bound,
 * can cancel them. All state is static, so every caller shares the same data and listener list.
 */
package com.cynonex.duochang.phone.Stb;

import android.os.Handler;

import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation.StbSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation.StbSongOperationResult;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation.SungState;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;

public class StbSyncUtil {

	private static final String TAG = "StbSyncUtil";
	// The log verbose switch
	private static final boolean DEBUG = true;
	private static final boolean VERBOSE = false;
	/**
	 * Replaced on every record-list request; recordListener applies a reply only when its
	 * extraData equals the current token, so replies to superseded requests are dropped.
	 */
	private static String requestToken = "StbSyncUtil";
	private static StbData data;
	private static ArrayList<IOnEventListener> dataListeners;
	private static final long pollIntervalMs = 60000;
	private static Handler pollHandler;

	/**
	 * -1 means no status request is outstanding; otherwise it holds the id returned by send, which
	 * the cancel calls use.
	 */
	private static long statusRequestId = -1;
	private static IOnNetRecvListener statusListener = new IOnNetRecvListener() {

		@Override
		public void onRecv(EvNetPacket packet) {
			// Cleared before the error check, so a failed reply also ends tracking of the request.
			statusRequestId = -1;
			// Only the binding-code error gets handling; any other error leaves the snapshot
			// untouched and sends no notification.
			if (packet.errorCode != 0) {
				if (packet.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
					handleSessionExpired();
				}
				return;
			}
			if (data == null) {
				data = new StbData();
			}
			// Every one of the eleven StbData fields is overwritten from this reply, then
			// listeners get a single notification.
			data.selectedNum = packet.recvBodyAttrs.get("selectednum");
			data.sungNum = packet.recvBodyAttrs.get("sungnum");
			data.recordNum = packet.recvBodyAttrs.get("recordnum");
			data.currentSongName = packet.recvBodyAttrs.get("currentsongname");
			data.nextSongName = packet.recvBodyAttrs.get("nextsongname");
			data.playStatus = packet.recvBodyAttrs.get("playstatus");
			data.musicVol = packet.recvBodyAttrs.get("musicvol");
			data.toneVol = packet.recvBodyAttrs.get("tonevol");
			data.micVol = packet.recvBodyAttrs.get("micvol");
			data.ori = packet.recvBodyAttrs.get("ori");
			data.mute = packet.recvBodyAttrs.get("mute");
			notifyListeners(data);
		}
	};

	private static long recordRequestId = -1;
	private static IOnNetRecvListener recordListener = new IOnNetRecvListener() {
		@Override
		public void onRecv(EvNetPacket packet) {
			recordRequestId = -1;
			// The id is already cleared above even when the token doesn't match and the packet is
			// ignored.
			if ((packet.extraData != null) && requestToken.equals(packet.extraData)) {
				if (packet.errorCode != 0) {
					if (packet.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
						handleSessionExpired();
					}
					return;
				}
				// The count is read from "totalnum", falling back to "total", and stored as the
				// selected number.
				String total = packet.recvRecordAttrs.get("totalnum");
				if (total == null) {
					total = packet.recvRecordAttrs.get("total");
				}
				// Each setter notifies on its own, so one reply triggers up to three listener
				// calls.
				setSelectedNum(total);

				// The first returned record names the current song and the second the next one;
				// missing records clear the names to null.
				if ((packet.recvRecords != null) && (packet.recvRecords.size() != 0)) {
					setCurrentSongName(packet.recvRecords.get(0).getString("songname") );
					if (packet.recvRecords.size() > 1) {
						setNextSongName(packet.recvRecords.get(1).getString("songname"));
					} else {
						setNextSongName(null);
					}
				} else {
					setCurrentSongName(null);
					setNextSongName(null);
				}

			}
		}
	};

	/**
	 * Runs poll and then re-posts itself, so the first poll comes one interval after startPolling.
	 */
	private static Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			poll();
			pollHandler.postDelayed(pollTask, pollIntervalMs);
		}
	};

	// region 请求STB信息
	private static boolean requestRecordList() {
		requestToken = TAG + System.currentTimeMillis();
		EvNetPacket genericPacket = new EvNetPacket();
		genericPacket.extraData = requestToken;
		genericPacket.msgId = "E402"; // 机顶盒获取点歌记录
		genericPacket.retMsgId = "E403";
		genericPacket.sendRecordAttrs.put("timestamp", "0");
		genericPacket.sendRecordAttrs.put("startpos", "0");
		// Only two records are asked for, enough for the current and next song names.
		genericPacket.sendRecordAttrs.put("num", "2");
		genericPacket.listener = recordListener;

		recordRequestId = EvNetProxy.getInstance().send(genericPacket);
		return true;
	}

	private static boolean requestStbStatus() {
		EvNetPacket genericPacket = new EvNetPacket();
		genericPacket.msgId = "E424"; // 机顶盒获取盒子状态
		genericPacket.retMsgId = "E425";
		genericPacket.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
		// The room binding code is always sent; customer and customerid are sent only for a
		// logged-in profile.
		if (EvAppState.getInstance().getProfile().isLoggedIn()) {
			genericPacket.sendBodyAttrs.put("customer", EvAppState.getInstance().getProfile().getCustomer());
			genericPacket.sendBodyAttrs.put("customerid", EvAppState.getInstance().getProfile().getCustomerId());
		}
		genericPacket.listener = statusListener;

		statusRequestId = EvNetProxy.getInstance().send(genericPacket);
		return true;
	}

	private static boolean requestUnsungCount() {
		StbSongOperationParam param = new StbSongOperationParam();
		param.sungState = SungState.StbSongType_Unsung;
		param.startPos = 0;
		// Only totalNum from the reply is used; num 2 keeps the fetched list small.
		param.num = 2;
		OperationObserver listener = new OperationObserver();
		listener.setOwner(TAG);
		listener.onFinishListener = new OperationListener() {
			@Override
			public void onEvent(OperationEvent event) {
				StbSongOperationResult possibleData = (StbSongOperationResult) event.data;
				// Failed or other non-success replies are ignored and leave the selected count as
				// it was.
				if (possibleData.resultType != OperationResult.ResultType.Success) {
					return;
				}
				setSelectedNum(String.valueOf(possibleData.totalNum));
			}
		};
		StbSongOperation.getInstance().start(param, listener);
		return true;
	}
	// endregion

	public static boolean poll() {
		// Without a bound room, pending requests are cancelled and nothing is sent; the cached
		// snapshot is kept.
		if (!EvAppState.getInstance().getSession().isRoomBound()) {
			if (recordRequestId >= 0) {
				EvNetProxy.getInstance().cancel(recordRequestId);
				recordRequestId = -1;
			}
			if (statusRequestId >= 0) {
				EvNetProxy.getInstance().cancel(statusRequestId);
				statusRequestId = -1;
			}

			return false;
		}

		// Source priority: full box status if supported, else the record list, else only the
		// unsung count.
		if (EvAppState.getInstance().getSession().supportsStbStatus()) {
			requestStbStatus();
		} else if (EvAppState.getInstance().getSession().supportsStbRecordList()) {
			requestRecordList();
		} else {
			requestUnsungCount();
		}
		return true;
	}

	/**
	 * The setters create the snapshot on first use and notify with the same shared instance each
	 * time.
	 */
	public static void setCurrentSongName(String currentSongName) {
		if (data == null) {
			data = new StbData();
		}
		data.currentSongName = currentSongName;
		notifyListeners(data);
	}

	public static void setNextSongName(String nextSongName) {
		if (data == null) {
			data = new StbData();
		}
		data.nextSongName = nextSongName;
		notifyListeners(data);
	}

	public static void setSelectedNum(String selectedNum) {
		if (data == null) {
			data = new StbData();
		}
		data.selectedNum = selectedNum;
		notifyListeners(data);
	}



	public static void setSungNum(String sungNum) {
		if (data == null) {
			data = new StbData();
		}
		data.sungNum = sungNum;
		notifyListeners(data);
	}

	public static void startPolling() {
		// 获取远程信息使用
		if (pollHandler == null) {
			// Handler() binds to the calling thread's Looper, so the first startPolling must run
			// on a thread that has one; later ticks run there too.
			pollHandler = new Handler();
		}
		// Removing first keeps a repeated startPolling from running two polling chains.
		pollHandler.removeCallbacks(pollTask);
		pollHandler.postDelayed(pollTask, pollIntervalMs);
	}

	public static void stopPolling() {
		if (pollHandler != null) {
			pollHandler.removeCallbacks(pollTask);
			// Dropping the handler lets the next startPolling bind a new one to its caller's
			// thread.
			pollHandler = null;
		}

		if (recordRequestId >= 0) {
			EvNetProxy.getInstance().cancel(recordRequestId);
			recordRequestId = -1;
		}
		if (statusRequestId >= 0) {
			EvNetProxy.getInstance().cancel(statusRequestId);
			statusRequestId = -1;
		}
	}

	private static void notifyListeners(StbData data) {
		if (dataListeners != null) {
			// Iterating a copy lets listeners add or remove listeners during a callback; the
			// contains check skips any removed earlier in the same pass.
			ArrayList<IOnEventListener> listeners = new ArrayList<>(dataListeners);
			for (IOnEventListener listener : listeners) {
				if ((listener != null) && (dataListeners.contains(listener))) {
					listener.onEvent(data);
				}
			}
		}
	}

	static void handleSessionExpired() {
		resetState();
	}

	private static void resetState() {
	}

	/**
	 * Null and already-registered listeners are ignored, so each listener is called once per
	 * notification.
	 */
	public static void addDataListener(IOnEventListener dataListener) {
		if (dataListener == null) {
			if (DEBUG) Logger.info(TAG, "listener is null");
			return;
		}
		if (dataListeners == null) {
			dataListeners = new ArrayList<>();
		}
		if (!dataListeners.contains(dataListener)) {
			dataListeners.add(dataListener);
		}
	}

	public static void clearData() {
		// Getters return null until the next reply or setter creates a new snapshot; listeners are
		// not told.
		data = null;
	}

	public static String getCurrentSongName() {
		return data == null ? null : data.currentSongName;
	}

	public static String getMicVol() {
		return data == null ? null : data.micVol;
	}

	public static String getMusicVol() {
		return data == null ? null : data.musicVol;
	}

	public static String getMute() {
		return data == null ? null : data.mute;
	}

	public static String getNextSongName() {
		return data == null ? null : data.nextSongName;
	}

	public static String getOri() {
		return data == null ? null : data.ori;
	}

	public static String getPlayStatus() {
		return data == null ? null : data.playStatus;
	}

	public static String getRecordNum() {
		return data == null ? null : data.recordNum;
	}

	public static String getSelectedNum() {
		return data == null ? null : data.selectedNum;
	}

	public static StbData getData() {
		// Returns the live shared instance, so later replies change what the caller holds.
		return data;
	}

	public static String getSungNum() {
		return data == null ? null : data.sungNum;
	}

	public static String getToneVol() {
		return data == null ? null : data.toneVol;
	}

	public static void increaseSelectedNum() {
		// A missing, empty or unparsable count is treated as 0, giving "1"; "5" becomes "6".
		int number = 0;
		if (data == null) {
			data = new StbData();
		} else if (!StringUtils.isEmpty(data.selectedNum)) {
			try {
				number = Integer.valueOf(data.selectedNum);
			} catch (NumberFormatException e) {
				if (DEBUG) Logger.info(TAG, e.toString());
			}
		}
		number++;
		data.selectedNum = String.valueOf(number);

		notifyListeners(data);
	}

	public static void removeDataListener(IOnEventListener dataListener) {
		if (dataListener == null) {
			if (DEBUG) Logger.info(TAG, "listener is null");
			return;
		}
		if (dataListeners == null) {
			if (DEBUG) Logger.info(TAG, "mOnNewDataEventChangedListeners is null");
			return;
		}
		// Absent listeners are ignored silently.
		if (dataListeners.contains(dataListener)) {
			dataListeners.remove(dataListener);
		}
	}

	public interface DataListener {
		void onData(StbData data);
	}

	/**
	 * Values are kept as the raw strings received, with null where a reply or setter gave none.
	 */
	public static class StbData {
		public String selectedNum = null;
		public String sungNum = null;
		public String recordNum = null;
		public String currentSongName = null;
		public String nextSongName = null;
		public String playStatus = null;
		public String musicVol = null;
		public String toneVol = null;
		public String micVol = null;
		public String ori = null;
		public String mute = null;
	}
}
