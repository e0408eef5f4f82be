package com.cynonex.duochang.phone.MyKme.MyFriend;

import com.cynonex.Common.Operation.UserInfoOperation.FriendItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a friend list loaded page by page: the friends, how many pages have come, whether
 * the last one has, and the count of new friend requests.
 */
public class FriendListData {

    public final List<FriendItem> items = new ArrayList<FriendItem>();
    private int pageIndex = 0;
    private boolean lastPage = false;
    private String noticeCount = "0";

    public int getCount() {
        return items.size();
    }

    /** The number of pages loaded so far (the next page to ask for is one more). */
    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    /** A page came: whether it was the last one. */
    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
        pageIndex++;
    }

    public String getNoticeCount() {
        return noticeCount;
    }

    /** The count of friend requests not answered yet. */
    public void setNewApplyCount(String count) {
        this.noticeCount = count;
    }

    public void clear() {
        items.clear();
        pageIndex = 0;
        lastPage = false;
    }
}
