/*
 * Loads a paged friend list into a FriendListData in two stages. The first request fetches up to
 * 30 friend ids from a start position; then one user-info request runs per id, with
 * pendingInfoRequests counting the replies still to come. Results go to the ResultListener once
 * for the id stage when it fails or is empty, and once per info reply. setUserId and setCallback
 * must be called before loadData, because the requests read userId and every listener calls
 * callback without a null check.
 */
package com.cynonex.duochang.phone.MyKme.MyFriend;

import com.cynonex.Common.Operation.UserInfoOperation.FriendItem;
import com.cynonex.Common.Operation.UserInfoOperation.NewAddFriendCountOperation;
import com.cynonex.Common.Operation.UserInfoOperation.NewAddFriendCountOperation.NewAddFriendCountParam;
import com.cynonex.Common.Operation.UserInfoOperation.NewAddFriendCountOperation.NewAddFriendCountResult;
import com.cynonex.Common.Operation.UserInfoOperation.UserIdOperation;
import com.cynonex.Common.Operation.UserInfoOperation.UserIdOperation.UserIdParam;
import com.cynonex.Common.Operation.UserInfoOperation.UserIdOperation.UserIdResult;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation.UserInfoUpdateOperationParam;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation.UserInfoUpdateOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.ListCallbacks.ResultCode;
import com.cynonex.duochang.phone.utils.ListCallbacks.ResultListener;
import com.cynonex.duochang.phone.utils.ListCallbacks.UpdateType;

public class MyFriendListModel {
    private static final String LOG_TAG = "FriendListModel";
    /**
     * Ids asked for per page. A reply with fewer ids marks the last page.
     */
    private static final int PAGE_SIZE = 30;
    public String userId = null;
    /**
     * The data holder that receives items, the last-page flag and the new-apply count.
     */
    private FriendListData view = null;
    /**
     * True until an info reply succeeds; markNeedsRefresh sets it again. While true, a failed
     * final reply clears the list.
     */
    private boolean needsRefresh = true;
    private String errorMessage = "";
    private ResultListener callback = null;
    /**
     * Never changed in this class; sent as isCache with both requests.
     */
    private boolean includeAll = true;
    /**
     * Incremented before each info request starts and decremented on each reply; reset to 0 on a
     * first request.
     */
    private int pendingInfoRequests = 0;
    private OperationListener updateListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            Logger.info(LOG_TAG, "onEvent:" + (event.result.resultType != OperationResult.ResultType.Success));
            // The decrement is guarded so replies to requests started before a reset do not push
            // the count below zero.
            if (pendingInfoRequests > 0) {
                pendingInfoRequests--;
            }
            if (event.result.resultType != OperationResult.ResultType.Success) {
                UserInfoUpdateOperationResult updateResult = (UserInfoUpdateOperationResult) event.result;
                Logger.info(LOG_TAG, "innerErrorCode:" + updateResult.innerErrorCode);
                setErrorMessage(updateResult.innerErrorCode);
                // The list is cleared only when nothing has succeeded yet and this was the last
                // pending reply. Example: three requests that all fail leave the list after the
                // first two failures and clear it on the third.
                if (needsRefresh && pendingInfoRequests == 0) {
                    view.clear();
                }
                // The callback fires once per info reply, so a page of n ids produces n callbacks.
                callback.onResult(ResultCode.Result_Fail, null);
            } else {
                needsRefresh = false;
                callback.onResult(ResultCode.Result_Success, null);
            }
        }
    };

    private OperationListener newFriendCountListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            Logger.info(LOG_TAG, "onEvent:" + (event.result.resultType != OperationResult.ResultType.Success));

            if (event.result.resultType != OperationResult.ResultType.Success) {

                // The count listener passes 0 as the second callback argument in both branches.
                callback.onResult(ListCallbacks.ResultCode.Result_Fail, 0);
            } else {
                NewAddFriendCountResult result = (NewAddFriendCountResult) event.result;
                view.setNewApplyCount(result.total);
                callback.onResult(ListCallbacks.ResultCode.Result_Success, 0);
            }
        }
    };

    public MyFriendListModel(FriendListData data) {
        view = data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    private void requestUserIds(int startPos, int length, boolean hasNewApply) {
        UserIdParam param = new UserIdParam();
        param.startPos = startPos;
        param.num = length;
        param.customerId = userId;
        param.hasMsg = hasNewApply;
        param.isCache = includeAll;
        Logger.info("FriendListView", "hasNewMsg:" + hasNewApply);
        OperationObserver observer = UserIdOperation.getInstance().createObserver();
        observer.setOwner(LOG_TAG);
        observer.onFinishListener = new OperationListener() {
            @Override
            public void onEvent(OperationEvent event) {
                Logger.info(LOG_TAG, "onEvent:" + (event.result.resultType != OperationResult.ResultType.Success));

                if (event.result.resultType != OperationResult.ResultType.Success) {
                    UserIdResult idsResult = (UserIdResult) event.result;
                    setErrorMessage(idsResult.errorMsg);
                    callback.onResult(ResultCode.Result_Fail, null);
                } else {
                    UserIdResult idsResult = (UserIdResult) event.result;
                    int count = idsResult.idList.size();
                    Logger.info(LOG_TAG, "idsResult:" + count);
                    // 29 ids mark the last page. Exactly 30 do not, so the next request may come
                    // back empty.
                    if (count < PAGE_SIZE) {
                        view.setLastPage(true);
                    } else {
                        view.setLastPage(false);
                    }

                    // With no ids no info request will reply, so success is reported here, once.
                    if (count == 0) {
                        callback.onResult(ResultCode.Result_Success, null);
                    }
                    for (int i = 0; i < count; i++) {
                        FriendItem item = new FriendItem();
                        item.id = idsResult.idList.get(i);
                        // Placeholder items are added in id order before their info arrives; each
                        // id then gets its own info request.
                        view.items.add(item);

                        // 请求每个好友的信息
                        UserInfoUpdateOperationParam param = new UserInfoUpdateOperationParam();
                        param.userId = idsResult.idList.get(i);
                        OperationObserver userObserver = UserInfoUpdateOperation.getInstance().createObserver();
                        userObserver.setOwner(LOG_TAG);
                        userObserver.onFinishListener = updateListener;
                        pendingInfoRequests++;
                        UserInfoUpdateOperation.getInstance().start(param, userObserver);
                    }
                }
            }

        };
        UserIdOperation.getInstance().start(param, observer);
    }

    private void requestNewFriendCount(boolean hasNewApply) {

        NewAddFriendCountParam param = new NewAddFriendCountParam();
        param.customerId = userId;
        param.hasMsg = hasNewApply;
        param.isCache = includeAll;
        OperationObserver observer = NewAddFriendCountOperation.getInstance().createObserver();
        observer.setOwner(LOG_TAG);
        observer.onFinishListener = newFriendCountListener;
        NewAddFriendCountOperation.getInstance().start(param, observer);
    }

    /**
     * A next-page load asks from the holder's page index plus one. A first request clears the
     * holder, resets the counter, starts at position 1 and also asks for the new-apply count.
     * Other update types start nothing. The method returns true in every case.
     */
    public boolean loadData(UpdateType updateType, boolean hasNewApply) {
        switch (updateType) {
            case Update_NextPage:
                requestUserIds(view.getPageIndex() + 1, PAGE_SIZE, hasNewApply);
                return true;
            case Update_FirstRequest:
                view.clear();
                pendingInfoRequests = 0;
                requestUserIds(1, PAGE_SIZE, hasNewApply);
                // 新增的申请数目
                requestNewFriendCount(hasNewApply);
                return true;
        }

        return true;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    public void markNeedsRefresh() {
        this.needsRefresh = true;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Calls stopAll on each of the three shared operation instances this model starts requests on.
     */
    public void stopAllRequests() {

        UserIdOperation.getInstance().stopAll();
        UserInfoUpdateOperation.getInstance().stopAll();
        NewAddFriendCountOperation.getInstance().stopAll();
    }
}
