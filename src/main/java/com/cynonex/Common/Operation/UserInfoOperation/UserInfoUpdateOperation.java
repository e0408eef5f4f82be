/*
 * Batches single-user info requests into shared network calls. Each onStart appends its userId and
 * event to pendingParam and pendingTasks; the first call of a batch posts a delayed message to a
 * _RequestHandler holding the same two lists, and a batch reaching BATCH_SIZE is detached so later
 * calls open a new one. When the message fires, the handler starts the NetOperation singleton,
 * which sends all ids in one packet and parses the reply into UserInfo records.
 * dispatchBatchResult then finishes each caller with the record matching its id, or with a failed
 * result. onStart must run on a thread with a Looper, since it creates the Handler.
 */
package com.cynonex.Common.Operation.UserInfoOperation;

import android.os.Handler;
import android.os.Message;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects single-user lookups into batches of up to BATCH_SIZE ids, sends each batch as one
 * network request, then hands every caller the record matching its own id.
 */
public class UserInfoUpdateOperation extends EvSDKRequest {
	private static final String TAG = "addlin";
	private static final int BATCH_SIZE = 30;
	private static final String ATTACHED_TASKS_KEY = "_KEY_ATTACHED_TASKS";
	/**
	 * user info operation result
	 */
	public static class UserInfoUpdateOperationResult extends OperationResult {
		/**
		 * The three error fields are copied from the batch reply, so every caller in one batch
		 * sees the same values; userInfo and isVip come from the record whose id equals this
		 * caller's userId.
		 */
		public int errorCode = 0;
		public String errorMsg = null;
		public String innerErrorCode = null;
		public boolean isVip = false;
		public UserInfo userInfo = null;
	}

	/**
	 * user info operation parameter
	 */
	public static class UserInfoUpdateOperationParam extends OperationParam {
		/**
		 * Matched against record ids with equals; a null userId never matches, so its caller gets
		 * a failed result even when the batch succeeds.
		 */
		public String userId = null;
	}

	private static class NetOperation extends EvSDKRequest {
		private static NetOperation sInstance = null;

		public static NetOperation getInstance() {
			if (sInstance == null) {
				sInstance = new NetOperation();
			}
			return sInstance;
		}

		/*****************************************************************
		 * operation
		 *****************************************************************/
		private static class Param extends EvSDKRequest.OperationParam {
			/**
			 * Filled by the outer onStart in the same order as the pending event list, so index i
			 * here and index i in that list belong to one caller.
			 */
			public final List<String> userIds = new ArrayList<String>();
		}

		private static class Result extends EvSDKRequest.OperationResult {
			public int errorCode = 0;
			public String errorMsg = null;
			public String innerErrorCode = null;
			public final List<UserInfo> items = new ArrayList<UserInfo>();
		}

		/*****************************************************************
		 * process start
		 *****************************************************************/
		@Override
		protected void onStart(OperationEvent event) {
			super.onStart(event);

			Param param = (Param) event.param;

			// net parameter
			EvNetPacket packet = new EvNetPacket();
			packet.msgId = "P010";
			packet.retMsgId = "P011";
			final List<UserInfoUpdateOperationParam> requestList = new ArrayList<UserInfoUpdateOperationParam>();
			JsonParams r = new JsonParams();
			// 加入用户信息数据块
			int count = param.userIds.size();
			Logger.info(TAG, "userIDs:" + count);
			r.setName("r");
			r.isArray = true;
			// Builds an array named r with one child {"id": userId} per id, in list order; an
			// empty list sends an empty array.
			for (int i = 0; i < count; ++i) {
				JsonParams vod = new JsonParams();
				vod.put("id", param.userIds.get(i));
				r.addChild(vod);
			}
			packet.sendOtherBodyDatas.add(r);
			// The Param rides along on the packet so the listener can hand it back to
			// notifyFinish.
			packet.userInfo = param;

			// register callback
			packet.listener = recvListener;

			// send net request
			EvNetProxy.getInstance().send(packet);

		}

		/*****************************************************************
		 * receiver
		 *****************************************************************/
		private IOnNetRecvListener recvListener = new IOnNetRecvListener() {

			@Override
			public void onRecv(EvNetPacket packet) {
				OperationParam param = (OperationParam) packet.userInfo;

				// A reply without its Param is dropped, and no caller is finished for it.
				if (param == null) {
					return;
				}

				Result result = (Result) createResult();
				result.errorCode = packet.errorCode;
				result.errorMsg = packet.errorMsg;
				result.innerErrorCode = packet.mInnerErrorCode;
				if (result.errorCode != 0) {
					result.resultType = OperationResult.ResultType.Failed;
					Logger.info(TAG, "userInfo>failed");
				} else {

					result.resultType = OperationResult.ResultType.Success;
					String picString = packet.recvBodyAttrs
							.get("picurlhead");

					for (JsonParams child : packet.recvRecords) {

						UserInfo info = new UserInfo();
						info.id = child.getString("id");
						info.name = child.getString("n");
						// Each URL is the picurlhead body attribute, then ?fileid=, then the
						// record's field; for example a head of H and a pic of 7 give H?fileid=7.
						info.headIconURL = picString + "?fileid="
								+ child.getString("pic");
						info.gender = child.getString("gender");
						// 装入各尺寸头像URL
						info.savatarURL = picString + "?fileid="
								+ child.getString("savatarid");
						info.mavatarURL = picString + "?fileid="
								+ child.getString("mavatarid");
						info.lavatarURL = picString + "?fileid="
								+ child.getString("lavatarid");
						info.phoneno = child.getString("phoneno");
						try
						{
							// A missing or non-numeric point value makes Integer.valueOf throw,
							// and points falls back to 0.
							info.points = Integer.valueOf(child.getString("point"));
						}
						catch (Exception e)
						{
							info.points = 0;
						}
						info.firstLoginFlag = child.getString("firstloginflag");
						result.items.add(info);

					}

				}
				Logger.info(TAG, "yun sucess");
				notifyFinish(param, result);
			}
		};
	}

	private static UserInfoUpdateOperation sInstance = null;

	public static UserInfoUpdateOperation getInstance() {
		if (sInstance == null) {
			sInstance = new UserInfoUpdateOperation();
		}
		return sInstance;
	}

	/**
	 * The batch still being filled; both fields are null when no batch is open and are always set
	 * or cleared together.
	 */
	private NetOperation.Param pendingParam = null;
	private List<OperationEvent> pendingTasks = null;

	public UserInfoUpdateOperation() {
		autoAddToCache = true;
		// 60*60*24*14 = 1,209,600, the number of seconds in 14 days.
		cacheExpireTime = 60L * 60L * 24L * 14L;
		maxCacheSize = 200;
	}

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);

		// Only the first call of a batch creates the lists and schedules the send 200 ms later;
		// calls within that window join the same batch.
		if (pendingParam == null) {
			pendingParam = (NetOperation.Param) NetOperation.getInstance().createParam();
			pendingTasks = new ArrayList<OperationEvent>();

			new _RequestHandler(this, pendingParam, pendingTasks)
					.sendEmptyMessageDelayed(0, 200L);
		}

		UserInfoUpdateOperationParam param = (UserInfoUpdateOperationParam) event.param;
		pendingParam.userIds.add(param.userId);
		pendingTasks.add(event);

		// Reaching 30 ids detaches the batch: the 30th call nulls the fields and the 31st opens a
		// new batch with its own timer, while the full batch still waits for its original timer.
		if (pendingParam.userIds.size() >= BATCH_SIZE) {
			pendingParam = null;
			pendingTasks = null;
		}
	}

	@SuppressWarnings("unchecked")
	private void dispatchBatchResult(OperationEvent event) {

		List<OperationEvent> tasks = (List<OperationEvent>) event.extras
				.get(ATTACHED_TASKS_KEY);

		if (event.result.resultType != OperationResult.ResultType.Success) {

			NetOperation.Param param = (NetOperation.Param) event.param;

			// Every caller in a failed batch gets a failed result; index i is valid in tasks
			// because onStart adds to both lists together.
			for (int i = 0; i < param.userIds.size(); ++i) {
				notifyFinish(tasks.get(i).callback, failedResult());
			}

			return;
		}

		NetOperation.Result result = (NetOperation.Result) event.result;
		NetOperation.Param batchParam = (NetOperation.Param) event.param;
		int count = batchParam.userIds.size();

		// Records are matched to callers by id; a caller whose id is missing from the reply gets
		// a failed result.
		for (int i = 0; i < count; ++i) {
			// For example, ids [a, b, c] and a reply holding records for c and a: a and c get
			// their own records, b gets a failed result.
			UserInfo item = findItem(result.items, batchParam.userIds.get(i));
			if (item == null) {
				notifyFinish(tasks.get(i).callback, failedResult());
				continue;
			}
			UserInfoUpdateOperationResult r = (UserInfoUpdateOperationResult) createResult(OperationResult.ResultType.Success);

			r.userInfo = item;
			r.errorCode = result.errorCode;
			r.errorMsg = result.errorMsg;
			r.innerErrorCode = result.innerErrorCode;

			r.isVip = item.isVip;
			r.resultType = OperationResult.ResultType.Success;

			notifyFinish(tasks.get(i).callback, r);
		}
	}

	/**
	 * Linear scan returning the first record with an equal id; a null id returns null without
	 * comparing.
	 */
	private static UserInfo findItem(List<UserInfo> items, String id) {
		for (UserInfo info : items) {
			if (id != null && id.equals(info.id)) {
				return info;
			}
		}
		return null;
	}
	/**
	 * Carries one batch's Param and event list from onStart to the delayed send, so the batch
	 * stays intact after the pending fields are cleared.
	 */
	private static class _RequestHandler extends Handler {
		public UserInfoUpdateOperation operation = null;
		NetOperation.Param param = null;
		List<OperationEvent> tasks = null;

		public _RequestHandler(UserInfoUpdateOperation op,
				NetOperation.Param param, List<OperationEvent> tasks) {
			operation = op;
			this.param = param;
			this.tasks = tasks;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Clears the pending fields so the next onStart starts a fresh batch instead of adding
			// to one already being sent.
			operation.pendingParam = null;
			operation.pendingTasks = null;

			EvSDKRequest yunOperation = NetOperation.getInstance();
			OperationRequest yunRequest = new OperationRequest();
			yunRequest.param = param;
			yunRequest.observer = yunOperation.createObserver(operation, null,
					new OperationListener() {

						@Override
						public void onEvent(OperationEvent event) {
							operation.dispatchBatchResult(event);

						}
					});
			// dispatchBatchResult reads this list back from event.extras to reach each caller.
			yunRequest.extras.put(ATTACHED_TASKS_KEY, tasks);
			yunOperation.start(yunRequest);
		}
	}
}
