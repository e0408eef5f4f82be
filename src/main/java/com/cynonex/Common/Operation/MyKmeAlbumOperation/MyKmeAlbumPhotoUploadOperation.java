/*
 * Uploads a photo and adds it to the user's album by chaining three asynchronous steps.
 * EvFileServerGetter finds a file server for the user, EvSDKFileUploadDC uploads the file there,
 * and MyKmeAlbumAddOperation registers the returned file id with that server address. Each step's
 * request carries the outer event in its extras under KEY_OPERATION_DATA. This lets the step's
 * finish callback locate the outer task and either start the next step or end the task through
 * notifyFinish. The three maps record, for each outer task id, the id of the inner task now
 * running, so onStop can stop that inner task when the upload is canceled.
 */
package com.cynonex.Common.Operation.MyKmeAlbumOperation;

import android.text.TextUtils;

import com.cynonex.Common.model.DynamicItem;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvSDK.operation.pri.EvFileServerGetter;
import com.cynonex.EvSDK.operation.pri.EvSDKFileUploadDC;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传我的K媒照片
 */
public class MyKmeAlbumPhotoUploadOperation extends EvSDKOperation {

	//region 参数

	public static class MyKmeAlbumPhotoUploadOperationParam extends EvSDKOperationParam {

		public String filePath = null; // 上传文件的路径
		public String userId = null; // 用户id
		/**
		 * Optional; when set, it receives every progress update from the file upload step, passed
		 * the inner upload's event rather than this operation's.
		 */
		public EvSDKFileUploadDC.OnProgressUpdateListener progressListener = null;

	}

	//endregion

	//region 结果

	public static class MyKmeAlbumPhotoUploadOperationResult extends EvSDKOperationResult {
		/**
		 * Only the album add step copies codes into the result, so a failure in the server lookup
		 * or upload step finishes with errorCode -1 and a null errorMsg.
		 */
		public int errorCode = -1;
		public String errorMsg = null;
		public String innerErrorCode = null;
		public List<DynamicItem> items = new ArrayList<DynamicItem>();
	}

	//endregion

	//region 内部数据成员
	private static final String KEY_OPERATION_DATA = "operationdata";
	private static final String KEY_SERVER_URL = "serverurl";

	/**
	 * Each map pairs an outer task id with the inner task id of one step; an entry is put right
	 * after that step starts and removed when the step finishes or is canceled.
	 */
	private final Map<Long, Long> serverAddrTasks; // 服务器地址任务列表
	private final Map<Long, Long> uploadTasks; // 上传任务列表
	private final Map<Long, Long> addTasks; // 添加任务列表
	//endregion

	//region 公共方法

	private static MyKmeAlbumPhotoUploadOperation instance = null;

	/**
	 * The single instance and its three maps are shared by every upload in progress, which is why
	 * all bookkeeping is keyed by task id.
	 */
	public static MyKmeAlbumPhotoUploadOperation getInstance() {
		if (null == instance) {
			instance = new MyKmeAlbumPhotoUploadOperation();
		}

		return instance;
	}

	private MyKmeAlbumPhotoUploadOperation() {
		serverAddrTasks = new HashMap<Long, Long>();
		uploadTasks = new HashMap<Long, Long>();
		addTasks = new HashMap<Long, Long>();
	}

	//endregion

	//region 内部方法

	/**
	 * 获取服务器地址
	 */
	private void getServerAddr(OperationEvent event) {
		EvFileServerGetter.EvFileServerGetterParam param = new EvFileServerGetter.EvFileServerGetterParam();
		param.userId = ((MyKmeAlbumPhotoUploadOperationParam) event.param).userId;

		EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
		observer.onFinishListener = new EvSDKRequest.OperationListener() {
			@Override
			public void onEvent(EvSDKRequest.OperationEvent event) {
				OperationEvent oldEvent = (OperationEvent) event.extras.get(KEY_OPERATION_DATA);
				// The entry is dropped first so that a later cancel does not try to stop a lookup
				// that has already finished.
				serverAddrTasks.remove(oldEvent.taskId);

				EvFileServerGetter.EvFileServerGetterResult result = (EvFileServerGetter.EvFileServerGetterResult) event.result;
				// An empty server URL ends the task as Failed without trying an upload.
				if (StringUtils.isEmpty(result.serverUrl)) {
					MyKmeAlbumPhotoUploadOperationResult newResult = (MyKmeAlbumPhotoUploadOperationResult) createResult();
					newResult.resultType = OperationResult.ResultType.Failed;
					notifyFinish(oldEvent.taskId, newResult);
				} else {
					// 上传文件
					uploadAvatar(oldEvent, result.serverUrl);
				}
			}
		};

		EvSDKRequest.OperationRequest request = new EvSDKRequest.OperationRequest();
		request.param = param;
		request.observer = observer;
		request.extras.put(KEY_OPERATION_DATA, event);
		long taskId = EvFileServerGetter.getInstance().start(request);
		serverAddrTasks.put(event.taskId, taskId);
	}

	/**
	 * 上传文件
	 */
	private void uploadAvatar(OperationEvent event, String fileServerURL) {
		final MyKmeAlbumPhotoUploadOperationParam uploadParam = (MyKmeAlbumPhotoUploadOperationParam) event.param;

		String avatarFilePath = uploadParam.filePath;
		// The path is checked only after the server lookup, so an empty path still costs one
		// lookup before the task fails.
		if (TextUtils.isEmpty(avatarFilePath)) {
			MyKmeAlbumPhotoUploadOperationResult newResult = (MyKmeAlbumPhotoUploadOperationResult) createResult();
			newResult.resultType = OperationResult.ResultType.Failed;
			notifyFinish(event.taskId, newResult);
			return;
		}
		EvSDKFileUploadDC.EvSDKFileUploadDCParam param = new EvSDKFileUploadDC.EvSDKFileUploadDCParam();
		param.fileServerURL = fileServerURL;
		// The file type is always sent as jpg, whatever the file's actual format.
		param.fileType = "jpg";
		param.filePath = avatarFilePath;

		EvSDKFileUploadDC.EvSDKFileUploadDCObserver observer = new EvSDKFileUploadDC.EvSDKFileUploadDCObserver();
		observer.onProgressUpdateListener = new EvSDKFileUploadDC.OnProgressUpdateListener() {
			@Override
			public void onProgressUpdate(OperationEvent event, float p) {
				if (null != uploadParam.progressListener) {
					uploadParam.progressListener.onProgressUpdate(event, p);
				}
			}
		};
		observer.onFinishListener = new EvSDKRequest.OperationListener() {
			@Override
			public void onEvent(EvSDKRequest.OperationEvent event) {
				OperationEvent oldEvent = (OperationEvent) event.extras.get(KEY_OPERATION_DATA);
				uploadTasks.remove(oldEvent.taskId);

				// The server URL travels in the request's extras so the add step can record where
				// the file was stored.
				String serverUrl = (String) event.extras.get(KEY_SERVER_URL);
				EvSDKFileUploadDC.EvSDKFileUploadDCResult result = (EvSDKFileUploadDC.EvSDKFileUploadDCResult) event.result;
				if (result.resultType != OperationResult.ResultType.Success) {
					MyKmeAlbumPhotoUploadOperationResult newResult = (MyKmeAlbumPhotoUploadOperationResult) createResult();
					// The upload's own result type is passed on, so a canceled upload finishes
					// this task as canceled rather than failed.
					newResult.resultType = result.resultType;
					notifyFinish(oldEvent.taskId, newResult);
				} else {
					// 设置照片id
					uploadFileId(oldEvent, result.fileId, serverUrl);
				}
			}
		};

		EvSDKRequest.OperationRequest request = new EvSDKRequest.OperationRequest();
		request.param = param;
		request.observer = observer;
		request.extras.put(KEY_OPERATION_DATA, event);
		request.extras.put(KEY_SERVER_URL, fileServerURL);
		long taskId = EvSDKFileUploadDC.getInstance().start(request);
		// Recorded after start so that onStop can find and stop this upload by the outer task id.
		uploadTasks.put(event.taskId, taskId);
	}

	/**
	 * 设置文件id
	 */
	private void uploadFileId(OperationEvent event, String fileId, String serverUrl) {
		MyKmeAlbumAddOperation.MyKmeAlbumAddOperationParam param = new MyKmeAlbumAddOperation.MyKmeAlbumAddOperationParam();
		param.userId = ((MyKmeAlbumPhotoUploadOperationParam) event.param).userId;

		DynamicItem dynamicItem = new DynamicItem();
		dynamicItem.fileId = fileId;
		dynamicItem.serverAddress = serverUrl;
		param.items.add(dynamicItem);

		EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
		observer.onFinishListener = new EvSDKRequest.OperationListener() {
			@Override
			public void onEvent(EvSDKRequest.OperationEvent event) {
				OperationEvent oldEvent = (OperationEvent) event.extras.get(KEY_OPERATION_DATA);
				addTasks.remove(oldEvent.taskId);

				MyKmeAlbumAddOperation.MyKmeAlbumAddOperationResult result = (MyKmeAlbumAddOperation.MyKmeAlbumAddOperationResult) event.result;
				MyKmeAlbumPhotoUploadOperationResult newResult = (MyKmeAlbumPhotoUploadOperationResult) createResult();
				// The final result mirrors the add step's outcome, including its per-item file id,
				// picture id, URL and status.
				newResult.resultType = result.resultType;
				newResult.errorCode = result.errorCode;
				newResult.errorMsg = result.errorMsg;
				newResult.innerErrorCode = result.innerErrorCode;
				newResult.items.addAll(result.items);
				notifyFinish(oldEvent.taskId, newResult);
			}
		};

		EvSDKRequest.OperationRequest request = new EvSDKRequest.OperationRequest();
		request.param = param;
		request.observer = observer;
		request.extras.put(KEY_OPERATION_DATA, event);
		long taskId = MyKmeAlbumAddOperation.getInstance().start(request);
		addTasks.put(event.taskId, taskId);
	}

	//endregion

	//region 生命周期回调

	@Override
	protected void onStart(OperationEvent event) {
		super.onStart(event);
		// 获取服务器地址
		getServerAddr(event);
	}

	@Override
	protected void onStop(OperationEvent event) {
		super.onStop(event);
		// Inner steps are stopped only on cancellation. Each callback removes its map entry before
		// starting the next step, so the outer task id is found only in the map of the step still
		// running.
		if (event.result.resultType == EvSDKRequest.OperationResult.ResultType.Canceled) {
			long serverAddrId = -1;
			if (serverAddrTasks.containsKey(event.taskId)) {
				// The containsKey check keeps remove from returning null, which would throw
				// NullPointerException when unboxed to long; -1 means no step of that kind is
				// running.
				serverAddrId = serverAddrTasks.remove(event.taskId);
			}
			if (serverAddrId >= 0) {
				EvFileServerGetter.getInstance().stop(serverAddrId);
			}
			long uploadFileId = -1;
			if (uploadTasks.containsKey(event.taskId)) {
				uploadFileId = uploadTasks.remove(event.taskId);
			}
			if (uploadFileId >= 0) {
				EvSDKFileUploadDC.getInstance().stop(uploadFileId);
			}
			long setFileId = -1;
			if (addTasks.containsKey(event.taskId)) {
				setFileId = addTasks.remove(event.taskId);
			}
			if (setFileId >= 0) {
				MyKmeAlbumAddOperation.getInstance().stop(setFileId);
			}
		}
	}

	//endregion

}
