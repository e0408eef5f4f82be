package com.cynonex.duochang.phone.MyKme.Detail;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.duochang.phone.MyKme.MyFriend.FriendListData;
import com.cynonex.duochang.phone.MyKme.MyFriend.MyFriendListModel;
import com.cynonex.duochang.phone.MyKme.MyFriend.MyFriendListView;
import com.cynonex.duochang.phone.MyKme.MyFriend.NewFriendListModel;
import com.cynonex.duochang.phone.MyKme.MyFriend.NewFriendListView;
import com.cynonex.duochang.phone.utils.ListCallbacks;

/**
 * A user's friends. On one's own page a second tab lists the friend requests, to accept.
 */
public class FriendPage extends BasePage {

    public static class FriendPageArguments extends BasePageParams {
        public String userId = null;

        public FriendPageArguments(int tabIndex) {
            super(tabIndex);
        }
    }

    private MyFriendListView friendsView = null;
    private MyFriendListModel friendsModel = null;
    private NewFriendListView requestsView = null;
    private boolean self = false;

    private final ListCallbacks.Navigator navigator = new ListCallbacks.Navigator() {
        @Override
        public void navigate(Class<? extends PageItem> pageClass, PageLifecycle.PageEnterParams params) {
            getActivity().startPage(pageClass, params);
        }
    };

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        String userId = params instanceof FriendPageArguments ? ((FriendPageArguments) params).userId : null;
        self = StringUtils.isEqual(userId, EvAppState.getInstance().getProfile().getUserId(), false);

        FriendListData friends = new FriendListData();
        friendsModel = new MyFriendListModel(friends);
        friendsModel.setUserId(userId);
        friendsView = new MyFriendListView(getContext(), friendsModel, friends);
        friendsView.setNavigator(navigator);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout lists = new FrameLayout(getContext());
        lists.addView(friendsView.getView());
        if (self) {
            FriendListData requests = new FriendListData();
            NewFriendListModel requestsModel = new NewFriendListModel(requests);
            requestsModel.setUserId(userId);
            requestsView = new NewFriendListView(getContext(), requestsModel, requests);
            requestsView.setNavigator(navigator);
            lists.addView(requestsView.getRootView());
            requestsView.getRootView().setVisibility(View.GONE);
            LinearLayout tabs = new LinearLayout(getContext());
            tabs.addView(tabButton("好友", friendsView.getView()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tabs.addView(tabButton("新的好友", requestsView.getRootView()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content.addView(tabs);
        }
        content.addView(lists, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        setBottomBarVisible(false);
    }

    /** A tab: shows its list, hides the other and loads it. */
    private Button tabButton(String text, final View list) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean friends = list == friendsView.getView();
                if (friends) {
                    // requests accepted on the other tab are friends now
                    friendsModel.markNeedsRefresh();
                }
                friendsView.getView().setVisibility(friends ? View.VISIBLE : View.GONE);
                requestsView.getRootView().setVisibility(friends ? View.GONE : View.VISIBLE);
                load();
            }
        });
        return button;
    }

    private void load() {
        if (null != requestsView && requestsView.getRootView().getVisibility() == View.VISIBLE) {
            requestsView.loadData();
        } else {
            friendsView.refreshData();
        }
    }

    @Override
    protected void onResume(PageResumeParam param) {
        super.onResume(param);
        load();
    }

    @Override
    protected String getPageTitle() {
        return self ? "我的好友" : "TA的好友";
    }
}
