/*
 * Searches for users by one or more words and lists them. search starts one cloud request for each
 * non-blank word and counts them in pendingSearches. Replies are merged into userIds and names in
 * arrival order, skipping duplicates and the current user, and when the count reaches zero the
 * loading indicator goes and the table reloads. searchRound numbers each search, so replies to an
 * earlier one are dropped. Each row shows the user id until its name arrives. A row opens
 * KmeHomePage and its accessory opens FriendValidPage, both reporting to friendListener; onDestroy
 * tells the opener whether a friendship changed.
 */
package com.cynonex.duochang.phone.friend.search;

import android.view.View;
import android.widget.LinearLayout;

import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.operation.User.EvSDKUserSearchByName;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.MyKme.MyFriend.FriendValidPage;
import com.cynonex.duochang.phone.event.FriendEvents;
import com.cynonex.duochang.phone.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds users by nickname or phone (the cloud's user search) and lists them: a tap opens the
 * user's page, "加为好友" the friend request. The opener hears whether a friendship changed.
 * ContactsFriendPage and SinaFriendPage list the users found for their own words instead of a
 * typed one.
 */
public class SearchFriendPage extends BasePage {

    /**
     * Parameters for opening the page; without them, nobody is told about changes on close.
     */
    public static class SearchFriendParams extends BasePageParams {
        /** Told Boolean.TRUE when a friendship changed here (on close). */
        public IOnEventListener resultListener = null;

        public SearchFriendParams(int tabIndex) {
            super(tabIndex);
        }
    }

    /**
     * Each word's request asks for at most 20 users from index 0, so several words together can
     * list more than 20.
     */
    private static final int MAX_RESULTS = 20;

    private IOnEventListener resultListener = null;
    private EvSearchView searchView = null;
    private EvTableView tableView = null;
    /**
     * userIds and names are parallel lists: names.get(i) belongs to userIds.get(i) and holds the
     * id until loadName replaces it.
     */
    private final List<String> userIds = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private boolean friendChanged = false;
    /**
     * Requests of the current round that have not answered yet.
     */
    private int pendingSearches = 0;
    /**
     * Raised by each search; callbacks compare the round they captured with it.
     */
    private int searchRound = 0;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        if (params instanceof SearchFriendParams) {
            resultListener = ((SearchFriendParams) params).resultListener;
        }
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(ThemeUtils.getPageBackgroundColor());
        searchView = new EvSearchView(getContext());
        searchView.setHintText("输入用户昵称或手机号");
        searchView.setOnClickSearchBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> words = new ArrayList<String>();
                // The typed text is the only word; blank text starts no request and goes straight
                // to the "nothing found" toast.
                words.add(searchView.getSearchText());
                search(words);
            }
        });
        content.addView(searchView);
        tableView = new EvTableView(getContext(), EvTableView.EvTableViewType.Plain);
        tableView.setDataSource(dataSource);
        tableView.setOnSelectCellListener(selectListener);
        content.addView(tableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        setBottomBarVisible(false);
    }

    /** The search box, which pages that search for their own words hide. */
    protected EvSearchView getSearchView() {
        return searchView;
    }

    @Override
    protected String getPageTitle() {
        return "查找好友";
    }

    /** Lists the users the cloud finds for any of the words (each once, not the user himself). */
    protected void search(List<String> words) {
        // Clearing and reloading first makes the previous search's rows vanish before any reply
        // comes in.
        userIds.clear();
        names.clear();
        tableView.reloadData();
        // Safe to reset, because an older round's replies are dropped before they can lower this
        // count.
        pendingSearches = 0;
        final int round = ++searchRound;
        for (String word : words) {
            // Null or blank words start no request and are not counted; the keyword is sent
            // trimmed.
            if (null == word || word.trim().length() == 0) {
                continue;
            }
            EvSDKUserSearchByName.EvSDKUserSearchByNameParam param = new EvSDKUserSearchByName.EvSDKUserSearchByNameParam();
            param.searchKeyword = word.trim();
            param.rangeIndex = 0;
            param.rangeCount = MAX_RESULTS;
            EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
            observer.setOwner(this);
            observer.onFinishListener = new EvSDKRequest.OperationListener() {
                @Override
                public void onEvent(EvSDKRequest.OperationEvent event) {
                    // A reply to an older round is neither merged nor counted.
                    if (round == searchRound) {
                        searchListener.onEvent(event);
                    }
                }
            };
            pendingSearches++;
            EvSDKUserSearchByName.getInstance().start(param, observer);
        }
        // When every word was blank no request runs, so onSearchDone is called at once and shows
        // the empty list with its toast.
        if (pendingSearches > 0) {
            showLoading("正在查找...");
        } else {
            onSearchDone();
        }
    }

    private final EvSDKRequest.OperationListener searchListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            // A failed request adds no users but still counts down below, so one failure does not
            // leave the loading indicator showing.
            if (event.result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                String me = EvAppState.getInstance().getProfile().getUserId();
                for (String id : ((EvSDKUserSearchByName.EvSDKUserSearchByNameResult) event.result).userIdList) {
                    // A user found by two words is listed once, in the place where the first reply
                    // put them; the user's own id is never listed.
                    if (!userIds.contains(id) && !id.equals(me)) {
                        userIds.add(id);
                        names.add(id);
                        loadName(userIds.size() - 1);
                    }
                }
            }
            // Rows become visible here once every request has answered, or earlier whenever
            // loadName reloads the table.
            if (--pendingSearches == 0) {
                onSearchDone();
            }
        }
    };

    private void onSearchDone() {
        hideLoading();
        tableView.reloadData();
        if (userIds.isEmpty()) {
            EvToast.show(getContext(), "没有找到相关用户");
        }
    }

    private void loadName(final int index) {
        UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
        param.userId = userIds.get(index);
        // The round is captured so that a name arriving after a new search is dropped; the index
        // check guards lists that a new search has cleared.
        final int round = searchRound;
        EvSDKRequest.OperationObserver observer = UserInfoUpdateOperation.getInstance().createObserver();
        observer.setOwner(this);
        observer.onFinishListener = new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                if (event.result.resultType == EvSDKRequest.OperationResult.ResultType.Success
                        && round == searchRound && index < names.size()) {
                    names.set(index, ((UserInfoUpdateOperation.UserInfoUpdateOperationResult) event.result).userInfo.name);
                    tableView.reloadData();
                }
            }
        };
        UserInfoUpdateOperation.getInstance().start(param, observer);
    }

    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView tableView) {
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView tableView, int section) {
            return userIds.size();
        }

        @Override
        public TableCellView cellForRow2(EvTableView tableView, int section, final int row) {
            // The page's hashCode is the reuse key, so only cells built by this page are reused
            // here.
            TableCellView cell = tableView.dequeueReusableCell(SearchFriendPage.this.hashCode());
            if (null == cell) {
                cell = new TableCellView(getContext(), SearchFriendPage.this.hashCode());
                // The accessory is set up only on new cells; reused cells keep that setup.
                cell.getIconView().setVisibility(View.GONE);
                cell.getAccessoryView().setVisibility(View.VISIBLE);
                cell.getAccessoryView().setText("加为好友");
                cell.getAccessoryView().setTextColor(0xFFFF6400);
            }
            cell.getCenterMainLabel().setText(names.get(row));
            // The click listener is set on every bind, because a reused cell now stands for a
            // different row; the user id is read when the button is tapped.
            cell.getAccessoryView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FriendValidPage.FriendValidArgs args = new FriendValidPage.FriendValidArgs(getTabIndex());
                    args.userId = userIds.get(row);
                    // The request page reports to friendListener, as the user's page does when a
                    // row is tapped.
                    args.resultListener = friendListener;
                    getActivity().startPage(FriendValidPage.class, args);
                }
            });
            return cell;
        }

        @Override
        public View viewForHeader(EvTableView tableView, int section) {
            return null;
        }

        @Override
        public View viewForFooter(EvTableView tableView, int section) {
            return null;
        }
    };

    private final EvTableView.OnSelectCellListener selectListener = new EvTableView.OnSelectCellListener() {
        @Override
        public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig config) {
            KmeHomePage.PageParam param = new KmeHomePage.PageParam(getTabIndex());
            param.userId = userIds.get(row);
            param.resultListener = friendListener;
            getActivity().startPage(KmeHomePage.class, param);
        }
    };

    private final IOnEventListener friendListener = new IOnEventListener() {
        @Override
        public void onEvent(Object event) {
            // Only events with friendChanged set count; once set, the flag stays true for the rest
            // of the page's life.
            if (event instanceof FriendEvents.FriendChangeEvent && ((FriendEvents.FriendChangeEvent) event).friendChanged) {
                friendChanged = true;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Search requests owned by this page are stopped before the opener is told.
        EvSDKUserSearchByName.getInstance().stop(this);
        if (null != resultListener) {
            // The opener gets friendChanged as a boxed Boolean, true or false, on every close when
            // a listener was given.
            resultListener.onEvent(friendChanged);
        }
        super.onDestroy();
    }
}
