/*
 * Loads the new-friend list page by page into a shared FriendListData and reports the outcome to a
 * ListCallbacks.ResultListener. handleUpdate picks the page number and requestPage starts the list
 * request. listListener then appends the friends, sets the last-page flag and starts one user-info
 * request per friend, and infoListener reports each reply. setCallback must be called before any
 * reply arrives, because both listeners use callback without a check. The loading flag changes
 * only through setLoading, so callers keep it up to date.
 */
package com.cynonex.duochang.phone.MyKme.MyFriend;

import com.cynonex.Common.Operation.UserInfoOperation.NewAddFriendListOperation;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.utils.ListCallbacks;

/**
 * @brief 新增好友列表模块
 */
public class NewFriendListModel {

    private static final String LOG_TAG = "NewFriendListModel";

    // 分页大小
    private static final int PAGE_SIZE = 30;
    // 新增好友列表的数据源
    private FriendListData listData = null;

    // 标志列表是否是需要加载的
    private boolean needLoad = true;
    // 标志列表是否正在加载
    private boolean loading = false;

    // 用户编号
    private String userId = null;
    // 列表页的回调接口
    private ListCallbacks.ResultListener callback = null;

    /**
     * 构造方法
     */
    public NewFriendListModel(FriendListData listData) {
        this.listData = listData;
    }

    /**
     * 好友列表请求回调接口
     */
    private EvSDKRequest.OperationListener listListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            Logger.info(LOG_TAG, "onEvent:" + (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success));
            if (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                NewAddFriendListOperation.NewAddFriendListResult result = (NewAddFriendListOperation.NewAddFriendListResult) event.result;
                // The error text is stored for getErrorMessage before the failure is reported, so
                // the listener can read it in its callback.
                setErrorMessage(result.errorMsg);
                callback.onResult(ListCallbacks.ResultCode.Result_Fail, null);

                return;
            }

            NewAddFriendListOperation.NewAddFriendListResult result = (NewAddFriendListOperation.NewAddFriendListResult) event.result;
            int size = result.friendList.size();
            Logger.info(LOG_TAG, "userExInfo>size:" + size);
            if (size < PAGE_SIZE) {
                listData.setLastPage(true);
            } else {
                listData.setLastPage(false);
            }

            // An empty page reports success right away, since no info requests will follow;
            // needLoad stays true in that case.
            if (size == 0) {
                callback.onResult(ListCallbacks.ResultCode.Result_Success, null);
            }

            // Each friend is appended before its info request starts, so a page of n friends can
            // produce up to n later callbacks, one per reply.
            for (int i = 0; i < size; i++) {
                listData.items.add(result.friendList.get(i));

                UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
                param.userId = result.friendList.get(i).id;

                // 请求单个用户信息
                EvSDKRequest.OperationObserver observer = UserInfoUpdateOperation.getInstance().createObserver();
                observer.setOwner(LOG_TAG);
                observer.onFinishListener = infoListener;
                UserInfoUpdateOperation.getInstance().start(param, observer);
            }
        }
    };

    /**
     * 用户信息请求回调接口
     */
    private EvSDKRequest.OperationListener infoListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            Logger.info(LOG_TAG, "onEvent:" + (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success));
            if (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                UserInfoUpdateOperation.UserInfoUpdateOperationResult result = (UserInfoUpdateOperation.UserInfoUpdateOperationResult) event.result;
                setErrorMessage(result.errorMsg);
                callback.onResult(ListCallbacks.ResultCode.Result_Fail, null);
                return;
            }
            // Any single successful user-info reply is enough to mark the list as loaded.
            needLoad = false;
            callback.onResult(ListCallbacks.ResultCode.Result_Success, null);
        }
    };

    //错误信息
    private String errorMessage = "";

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 获取标识是否需要加载
     *
     * @return 标识是否需要加载
     */
    public boolean isNeedLoad() {
        return needLoad;
    }

    /**
     * 获取是否正在加载
     *
     * @return 标识是否正在加载
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * 设置用户编号
     *
     * @param userId 用户编号
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 设置列表页回调接口
     *
     * @param callback 回调接口
     */
    public void setCallback(ListCallbacks.ResultListener callback) {
        this.callback = callback;
    }

    /**
     * 重置是否需要加载
     */
    public void resetNeedLoad() {
        needLoad = true;
    }

    /**
     * 设置错误信息
     *
     * @param message 错误信息
     */
    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    /**
     * 设置标志列表是否正在加载
     *
     * @param loading 是否正在加载
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * 处理列表数据更新请求
     *
     * @param updateType 更新类型
     * @return 总是返回true
     */
    public boolean handleUpdate(ListCallbacks.UpdateType updateType) {

        switch (updateType) {

            case Update_FirstRequest:
                // Clearing first means page 1 replaces the old list instead of being appended to
                // it.
                listData.clear();
                requestPage(1, PAGE_SIZE);
                break;

            case Update_NextPage:
                // The next page follows the page index held by listData: with index 2, page 3 is
                // requested.
                int pageNum = listData.getPageIndex() + 1;
                requestPage(pageNum, PAGE_SIZE);
                break;
            // Other update types start no request but still return true.
            default:
                return true;
        }
        return true;
    }

    /**
     * 停止所有网络请求
     */
    public void cancelRequests() {
        // Calls stopAll on both operation singletons used here: the list request and the
        // per-friend info requests.
        NewAddFriendListOperation.getInstance().stopAll();
        UserInfoUpdateOperation.getInstance().stopAll();
    }

    /**
     * 请求单个页面
     * @param pageNum 页码
     * @param itemCount 条数
     */
    private void requestPage(int pageNum, int itemCount) {
        NewAddFriendListOperation.NewAddFriendListParam param = new NewAddFriendListOperation.NewAddFriendListParam();
        // startPos receives the page number, not an item offset, so page 2 is sent as 2 with num
        // 30.
        param.startPos = pageNum;
        param.num = itemCount;
        // userId stays null unless setUserId was called before the request.
        param.customerId = userId;

        // 请求列表
        EvSDKRequest.OperationObserver observer = NewAddFriendListOperation.getInstance().createObserver();
        observer.setOwner(LOG_TAG);
        observer.onFinishListener = listListener;
        NewAddFriendListOperation.getInstance().start(param, observer);
    }
}
