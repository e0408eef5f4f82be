/*
 * Shows an "add friend" page: a pull-to-refresh table whose header holds a search box plus
 * contacts and Weibo entries, and whose rows list recommended users loaded page by page. The
 * header and footer load listeners call requestRecommendFriends, and recommendResultListener
 * merges each reply into userInfoList and redraws the table. Each real row is a NewTableViewCell,
 * which starts its own user-info request and fills in the avatar, name, gender/age and an
 * add-friend button when the reply arrives. The flags isRefreshing and needsReload are shared by
 * the loaders, onStart and resultCallback, and decide whether the next request restarts at
 * position 1 and replaces the list.
 */
package com.cynonex.duochang.phone.Discover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.Operation.UserInfoOperation.FriendItem;
import com.cynonex.Common.Operation.UserInfoOperation.RecommendFriendOperation;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfo;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation;
import com.cynonex.Common.share.EvCommonShare;
import com.cynonex.Common.share.SnsAccount;
import com.cynonex.Common.share.SnsAuthListener;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.CustomTextLabel;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.MyKme.MyFriend.FriendValidPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.event.FriendEvents;
import com.cynonex.duochang.phone.friend.search.SearchFriendPage;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.GenderAndAgeView;
import com.facebook.common.util.UriUtil;

import java.util.ArrayList;

public class AddFriendPage extends BasePage{
    private static final String LOG_TAG = "addlin";
    /**
     * Set from getContext() in onCreate; the listeners and cells below read it, so none of them
     * may run before onCreate.
     */
    private Context context;
    private View contactsLayout;
    private View sinaLayout;
    private EvSearchView searchView;
    /**
     * Stays null until onCreate; it holds the loaded users and may hold one placeholder item whose
     * from is "0", shown as a centered message row.
     */
    private ArrayList<FriendItem> userInfoList = null;
    /**
     * Starts true, so the first onStart loads from scratch; it becomes false after a successful
     * load and true again when resultCallback reports a friend change.
     */
    private boolean needsReload = true;
    private RefreshTableView tableView;
    /**
     * Given in dp and converted to pixels once in onCreate; with density 2, 66 becomes 132 px.
     */
    private int accessoryMinWidth = 70 - 4;

    /**
     * Number of users asked for per request; a reply shorter than this is treated as the last
     * page.
     */
    private final int pageSize = 20;
    private static final int MIN_ROW_HEIGHT = 48;
    private int rowHeight = 34;//34

    private int cursor = -1;
    /**
     * When true, the next request starts at position 1 and its reply replaces the list instead of
     * being appended.
     */
    private boolean isRefreshing = false;

    private String keyword;

    /**
     * Taken from a newly created real-row cell, widened on the left and written back to that cell.
     */
    private Margins cellContentMargin = null;

    /**
     * Null-safe size, so callers can run before onCreate creates the list.
     */
    private int getListSize() {
        if (userInfoList == null) {
            return 0;
        }
        else {
            return userInfoList.size();
        }
    }

    //点击监听
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId())
            {
                case R.id.contacts_layout:
                {
                    ClickEventLogger.logClick(context, "通讯录");
                    getActivity().startPage(ContactsFriendPage.class, new BasePage.BasePageParams(getTabIndex()));
                    break;
                }
                case R.id.sina_layout:
                {
                    ClickEventLogger.logClick(context, "新浪");
                    // If the WEIBO_TYPE_SINA account is not logged in, authorization runs first
                    // and SinaFriendPage opens only on success; if it is already logged in, the
                    // page opens directly.
                    EvCommonShare.ShareType snsType = EvCommonShare.ShareType.WEIBO_TYPE_SINA;
                    if (!EvCommonShare.isLoggedIn(snsType, true))
                    {
                        // 登陆
                        EvCommonShare.authorize(snsType, new SnsAuthListener()
                        {
                            @Override
                            public void onAuthResult(SnsAccount.SnsUserInfo loginProfile, EvCommonShare.ShareType snsType, boolean loginSuccess)
                            {
                                if (loginSuccess)
                                {
                                    Logger.info(LOG_TAG, "weibo login succ");
                                    getActivity().startPage(SinaFriendPage.class, new BasePage.BasePageParams(getTabIndex()));
                                }
                                else
                                {
                                    Logger.info(LOG_TAG, "weibo login fail!");
                                }
                            }
                        });
                    }
                    else
                    {
                        getActivity().startPage(SinaFriendPage.class, new BasePage.BasePageParams(getTabIndex()));
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    };

    //可能认识的人
    private OperationListener recommendResultListener = new OperationListener()
    {
        @Override
        public void onEvent(OperationEvent operationEvent)
        {
            Logger.info(LOG_TAG, "onEvent:" + (operationEvent.result.resultType != OperationResult.ResultType.Success));
            RecommendFriendOperation.RecommendFriendResult result = (RecommendFriendOperation.RecommendFriendResult)operationEvent.result;
            // On failure, an empty list gets a placeholder row with the load-failed text, so the
            // table shows a message instead of nothing. Both load indicators stop and the footer
            // stays enabled, so the user can pull up to retry.
            if (result.resultType != OperationResult.ResultType.Success)
            {
                Logger.info(LOG_TAG, "request recommd error");

                if (getListSize() == 0)
                {
                    FriendItem info = new FriendItem();
                    info.from = "0";
                    info.content = getContext().getString(R.string.em_load_failed);
                    userInfoList.add(info);
                }

                hideLoadingIfShown();
                EvToast.show(context, result.errorMsg);
                tableView.finishHeaderLoad();
                tableView.finishFooterLoad();
                tableView.setFooterLoadEnabled(true);
                isRefreshing = false;
                tableView.reloadData();
                return;
            }

            ArrayList<FriendItem> list = result.recommendList;
            int len = 0;
            if (list != null && list.size() != 0)
            {
                len = list.size();

                Logger.info(LOG_TAG, "AddFriendPage>len:" + len);

                // 下拉刷新时清空旧数据
                if (isRefreshing)
                {
                    userInfoList.clear();
                }

                // A lone item marked "0" is a placeholder message, so it is removed before real
                // rows are appended.
                if (userInfoList.size() == 1)
                {
                    if ("0".equals(userInfoList.get(0).from))
                    {
                        userInfoList.clear();
                    }
                }

                userInfoList.addAll(list);
            }

            tableView.finishHeaderLoad();
            tableView.setHeaderLoadEnabled(true);
            isRefreshing = false;
            // A short page means nothing is left to fetch. For example, 12 rows with pageSize 20
            // disables pull-up loading, while 20 rows keeps it on. An empty or null reply counts
            // as length 0 and also disables it.
            if (len < pageSize)
            {
                tableView.finishFooterLoad();
                tableView.setFooterLoadEnabled(false);
            }
            else
            {
                tableView.finishFooterLoad();
                tableView.setFooterLoadEnabled(true);
            }

            // Still empty after a successful load, so a prompt row marked "0" is added in place of
            // a blank table.
            if (getListSize() == 0)
            {
                //空列表提示
                FriendItem info = new FriendItem();
                info.from = "0";
                info.content = "暂无新好友，绑定微博或手机号寻找新好友";
                userInfoList.add(info);
            }
            // Cleared so the next onStart only redraws instead of fetching again.
            needsReload = false;
            hideLoadingIfShown();

            tableView.reloadData();
        }
    };

    /**
     * Serves one section whose rows come from userInfoList; the header view holds the search box
     * and entry links.
     */
    private EvTableView.DataSource tableDataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView evTableView) {
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView evTableView, int i) {
            return getListSize();
        }

        @Override
        public TableCellView cellForRow2(EvTableView evTableView, int i, int j) {
            FriendItem info = userInfoList.get(j);
            // Placeholder rows use reuse id hashCode()+1 and real rows use hashCode(), so a
            // recycled message cell is never handed back as a NewTableViewCell and the cast below
            // stays valid.
            if (info != null && "0".equals(info.from))
            {
                // A message cell: icon and accessory hidden, transparent background, text
                // centered.
                TableCellView cell = evTableView.dequeueReusableCell(AddFriendPage.this.hashCode() + 1);
                if (cell == null)
                {
                    cell = new TableCellView(context, AddFriendPage.this.hashCode() + 1);
                    cell.setHighlightable(false);

                    cell.getIconView().setVisibility(View.GONE);
                    cell.getAccessoryView().setVisibility(View.GONE);
                    cell.setBackgroundColor(Color.TRANSPARENT);
                    cell.setCellBackgroundImage(new ColorDrawable(Color.TRANSPARENT));

                    cell.getCenterMainLabel().setGravity(Gravity.CENTER);
                    cell.getCenterMainLabel().setTextSize(15f);
                    cell.getCenterMainLabel().setTextColor(context.getResources().getColor(R.color.emptyview_textcolor));
                }
                cell.getCenterMainLabel().setText(info.content);
                return cell;
            }
            else
            {
                NewTableViewCell cell = (NewTableViewCell) evTableView
                        .dequeueReusableCell(AddFriendPage.this.hashCode());
                if (cell == null) {
                    cell = new NewTableViewCell(context, AddFriendPage.this.hashCode());
                    cell.setExpandViewLeft(null);
                    cell.setExpandViewTop(null);
                    cell.setExpandViewRight(null);
                    cell.setExpandViewMargin(Margins.ZERO);
                    cell.setHighlightable(false);
                    cell.getIconView().setClickable(false);

                    // The fresh Margins object is replaced by the cell's own margin object, which
                    // is then widened by 6 dp on the left; with density 3 that adds 18 px.
                    cellContentMargin = new Margins();
                    cellContentMargin = cell.getContentMargin();
                    cellContentMargin.left += 6 * DisplayUtils.getDensity();
                    cell.setContentMargin(cellContentMargin);

                    cell.getCenterMainLabel().setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.getCenterMainLabel().setTextSize(18f);
                    cell.getCenterMainLabel().setTextColor(context.getResources().getColor(R.color.emptyview_textcolor));

                    cell.getAccessoryView().setGravity(Gravity.CENTER);
                    cell.getAccessoryView().setTextSize(14f);
                    // The add-friend button is 36 dp tall with a 10 dp right margin, both
                    // converted to pixels.
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (36 * DisplayUtils.getDensity()));
                    param.rightMargin = (int)(10 * DisplayUtils.getDensity());
                    cell.getAccessoryView().setLayoutParams(
                            param);

                    cell.setMinimumHeight((int) (MIN_ROW_HEIGHT * DisplayUtils.getDensity()));
                    FrameLayout.LayoutParams centerSubLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    centerSubLabelParams.leftMargin = (int)(4 * DisplayUtils.getDensity());
                    cell.getCenterSubLabel().setLayoutParams(centerSubLabelParams);
                }

                // Binding only sets the default avatar and starts the user-info request; the name,
                // labels and button are filled in later by the cell's updateResultListener.
                cell.bindData(info, j);
                return cell;
            }
        }

        @Override
        public View viewForFooter(EvTableView evTableView, int i) {
            return null;
        }

        //头部搜索区域
        LinearLayout headerView = null;
        @Override
        public View viewForHeader(EvTableView evTableView, int i) {
            if (headerView == null) {
                headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.discover_add_friend_page, null);

                //搜索View
                searchView = new EvSearchView(context)
                {
                    @Override
                    public boolean dispatchTouchEvent(MotionEvent ev)
                    {
                        SearchFriendPage.SearchFriendParams p = new SearchFriendPage.SearchFriendParams(AddFriendPage.this.getTabIndex());
                        p.resultListener = new IOnEventListener()
                        {
                            @Override
                            public void onEvent(Object object)
                            {
                                // The search page reports a Boolean; true means a user relation
                                // changed, so the rows are redrawn.
                                boolean isUserTypeChange = (Boolean)object;
                                if (isUserTypeChange)
                                {
                                    tableView.reloadData();
                                }
                            }
                        };
                        AddFriendPage.this.getActivity().startPage(SearchFriendPage.class, p);
                        ClickEventLogger.logClick(context, "搜索");
                        return false;
                    }
                };
                searchView.setHintText("输入用户昵称或手机号");
                searchView.setId(AddFriendPage.class.hashCode());
                searchView.setSearchBackgroundResource(R.drawable.search_view_bg);
                LinearLayout searchLayout = (LinearLayout) headerView.findViewById(R.id.search_layout);
                // Weight 1 lets the search box take the remaining width of search_layout; its
                // gravity is set through the params after addView has attached them.
                searchLayout.addView(searchView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                LinearLayout.LayoutParams searchLayoutParams = (LinearLayout.LayoutParams)searchView.getLayoutParams();
                searchLayoutParams.gravity = Gravity.CENTER_VERTICAL;

                //通讯录
                contactsLayout = headerView.findViewById(R.id.contacts_layout);
                contactsLayout.setOnClickListener(itemClickListener);

                //新浪微博
                sinaLayout = headerView.findViewById(R.id.sina_layout);
                sinaLayout.setOnClickListener(itemClickListener);
            }

            return headerView;
        }
    };

    //登录结果监听
    private UserLoginPage.OnLoginResultListener loginResultListener = new UserLoginPage.OnLoginResultListener() {

        @Override
        public void onLoginResult(LoginResult data) {
            if (data != null) {
                if (data.loginSuccess) {
                    tableView.reloadData();
                }
            }
        }
    };

    //点击跳转用户主页
    private EvTableView.OnSelectCellListener tableSelectListener = new EvTableView.OnSelectCellListener() {

        @Override
        public void onSelectCell(EvTableView tableView, int section, int row,
                                 EvTableView.CellConfig outConfig) {
            ClickEventLogger.logClick(context, "可能认识的人的主页");

            if (row < 0 || row >= getListSize())
            {
                return;
            }

            FriendItem info = userInfoList.get(row);
            String from = info.from;
            if (from != null && from.equals("0"))
            {
                return;
            }

            String userId = info.id;

            // 判断会员编号userId是否为空
            if (StringUtils.isEmpty(userId)) {
                EvToast.show(context, "会员编号不能为空");
                return;
            }
            KmeHomePage.PageParam param = new KmeHomePage.PageParam(getTabIndex());
            param.userId = userId;
            // Passing resultCallback lets a friend change made on the home page reload this list.
            param.resultListener = resultCallback;
            getActivity().startPage(KmeHomePage.class, param);
        }
    };

    /**
     * Shared result handler for KmeHomePage and FriendValidPage. It forwards each
     * FriendChangeEvent to the opener's listener from PageParam, if one was given.
     */
    private IOnEventListener resultCallback = new IOnEventListener(){
        @Override
        public void onEvent(Object object) {
            if (object!=null && object instanceof FriendEvents.FriendChangeEvent){
                FriendEvents.FriendChangeEvent friendChangeEvent = (FriendEvents.FriendChangeEvent)object;
                if (pageParam != null && pageParam.resultListener != null) {
                    pageParam.resultListener.onEvent(friendChangeEvent);
                }
                // A real change empties the list, marks it for reload and clears the operation's
                // cache, so the next onStart fetches fresh data from position 1.
                if (friendChangeEvent.friendChanged){
                    Logger.error("addlin", "AddFriendPage>isFriendTypeChange!");
                    //重新加载列表
                    needsReload = true;
                    userInfoList.clear();
                    tableView.reloadData();

                    RecommendFriendOperation.getInstance().clearCache();
                }
                else{
                    Logger.error("addlin", "AddFriendPage>not isFriendTypeChange!");
                }
            }
        }
    };

    /**
     * Pull-up load: isRefreshing is left false, so the request continues after the rows already
     * shown.
     */
    private RefreshView.OnLoadListener footerLoadListener = new RefreshView.OnLoadListener()
    {
        @Override
        public void onLoad(RefreshView refreshView)
        {
            reloadList();
        }
    };

    /**
     * Pull-down refresh: setting isRefreshing first makes the request start at position 1 and the
     * reply replace the list.
     */
    private RefreshView.OnLoadListener headerLoadListener = new RefreshView.OnLoadListener()
    {
        @Override
        public void onLoad(RefreshView refreshView)
        {
            isRefreshing = true;
            reloadList();
        }
    };

    private void reloadList() {
        // 加载推荐用户
        requestRecommendFriends();
    }

    // 隐藏Loading页面
    private void hideLoadingIfShown() {
        if (!isFinished()) {
            hideLoading();
        }
    }

    /**
     * Builds the page content: a themed FrameLayout holding the refresh table, with the data
     * source, row selection and both load listeners attached. The top bar's right button is
     * hidden.
     */
    private void setupTableView() {
        FrameLayout baseLayout = new FrameLayout(context);
        baseLayout.setBackgroundColor(ThemeUtils.getPageBackgroundColor());
        setContentView(baseLayout);
        setBackgroundEnabled(false);

        tableView = new RefreshTableView(context, EvTableView.EvTableViewType.Plain);
        baseLayout.addView(tableView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        tableView.setDataSource(tableDataSource);
        tableView.setOnSelectCellListener(tableSelectListener);
        tableView.setHeaderOnLoadListener(headerLoadListener);
        tableView.setFooterOnLoadListener(footerLoadListener);
        tableView.setFooterLoadEnabled(true);
        tableView.setHeaderLoadEnabled(true);
        getTopView().getRightButton().setVisibility(View.GONE);
    }

    /**
     * Positions are 1-based. A refresh asks for position 1; otherwise it continues after the
     * current rows, so with 20 rows loaded a pull-up asks for 20 users starting at 21. A
     * placeholder row counts toward this size.
     */
    private void requestRecommendFriends() {
        int index = 1;
        if (!isRefreshing) {
            //如果不是刷新则从当前索引的下一行数据开始
            index = index + getListSize();
        }

        showLoadingMessage("加载中...");

        RecommendFriendOperation.RecommendFriendParam param = new RecommendFriendOperation.RecommendFriendParam();
        param.startPos = index;
        param.num = pageSize;
        OperationObserver observer = RecommendFriendOperation
                .getInstance().createObserver();
        // recommendResultListener receives the reply, whichever path started the request.
        observer.onFinishListener = recommendResultListener;
        RecommendFriendOperation.getInstance().start(param, observer);
    }

    /**
     * Shows the loading overlay only while the page is resumed, and removes the table's empty view
     * first.
     */
    private void showLoadingMessage(String message) {
        if (!isResumed()) {
            return;
        }

        tableView.setEmptyView(null);
        showLoading(message);
    }

    @Override
    protected void onCreate(PageLifecycle.PageEnterParams param) {
        super.onCreate(param);
        if (param instanceof PageParam) {
            pageParam = (PageParam) param;
        }
        context = getContext();
        userInfoList = new ArrayList<>();
        accessoryMinWidth = (int) (accessoryMinWidth * DisplayUtils.getDensity());
        rowHeight = (int) (rowHeight * DisplayUtils.getDensity());
        setupTableView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops all pending recommendation and user-info requests, so no reply callbacks are started
     * for this page after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        RecommendFriendOperation.getInstance().stopAll();
        UserInfoUpdateOperation.getInstance().stopAll();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (needsReload) {
            isRefreshing = true;
            requestRecommendFriends();
        } else {
            tableView.finishHeaderLoad();
            tableView.finishFooterLoad();
            tableView.setFooterLoadEnabled(true);
            isRefreshing = false;
            tableView.reloadData();
        }
    }

    @Override
    protected String getPageTitle() {
        return "添加好友";
    }

    /** Opened from a friend list, which hears of the friendships made here. */
    public static class PageParam extends BasePageParams {
        /**
         * userId is not read on this page; resultListener receives every FriendChangeEvent that
         * resultCallback gets.
         */
        public String userId = null;
        public IOnEventListener resultListener = null;

        public PageParam(int tabIndex) {
            super(tabIndex);
        }
    }

    /**
     * Stays null unless onCreate receives a PageParam, in which case friend-change events are not
     * forwarded anywhere.
     */
    private PageParam pageParam = null;

    /**
     * Row for one real recommended user. bindData shows a default avatar and starts a user-info
     * request; updateResultListener then fills in the avatar, name, gender/age, source text and
     * add-friend button.
     */
    private class NewTableViewCell extends TableCellView {

        public NewTableViewCell(Context context, int index) {
            super(context, index);
        }

        private FriendItem userInfo = null;
        /**
         * Always set to this cell by bindData; the reply handler draws through it.
         */
        private NewTableViewCell boundCell = null;//item 关联的
        private int position = 0;
        /**
         * Id of the user-info request started by the last bindData, or -1 before any bind.
         */
        private long requestId = -1;

        /**
         * Asks the operation to stop this cell's pending request before the cell is reused, so a
         * late reply for its old row is not drawn into its new row.
         */
        @Override
        public void reset() {
            UserInfoUpdateOperation.getInstance().stop(requestId);
            super.reset();
        }

        public void bindData(final FriendItem info, int pos) {
            userInfo = info;
            boundCell = this;
            position = pos;

            // 默认头像设置
            EvDraweeView defIcon = null;
            // Reuses the custom icon if it is already an EvDraweeView; otherwise it creates one
            // with the default portrait as placeholder.
            View customIconView = getCustomIconView();
            if (customIconView == null
                    || !(customIconView instanceof EvDraweeView)) {
                defIcon = EvDraweeView.createWithPlaceholder(context, R.drawable.portrait_default);
                customIconView = defIcon;
                boundCell.setCustomIconView(customIconView);
            }
            defIcon = (EvDraweeView) customIconView;
            // Resets to the default portrait, so a recycled cell does not show the previous user's
            // photo while the new request runs.
            defIcon.setImageURI(UriUtil.getUriForResourceId(R.drawable.portrait_default));

            UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
            param.userId = info.id;
            Logger.info(LOG_TAG, "info.userId:" + info.id);
            OperationObserver observer = UserInfoUpdateOperation
                    .getInstance().createObserver();
            observer.onFinishListener = updateResultListener;
            // Kept so reset() can stop exactly this request.
            requestId = UserInfoUpdateOperation.getInstance().start(param,
                    observer);
        }

        /**
         * On failure the row keeps only the default avatar set by bindData. On success it hides
         * the standard icon view and draws the custom one.
         */
        private OperationListener updateResultListener = new OperationListener() {
            @Override
            public void onEvent(OperationEvent evEvent) {
                OperationResult opResult = evEvent.result;
                if (opResult.resultType != OperationResult.ResultType.Success) {
                    return;
                }
                UserInfo result = ((UserInfoUpdateOperation.UserInfoUpdateOperationResult) opResult).userInfo;

                EvDraweeView defIcon = null;
                boundCell.getIconView().setVisibility(View.GONE);
                View customIconView = boundCell.getCustomIconView();
                if (customIconView == null
                        || !(customIconView instanceof EvDraweeView)) {
                    defIcon = EvDraweeView.createWithPlaceholder(context,
                            R.drawable.portrait_default);
                    customIconView = defIcon;
                    boundCell.setCustomIconView(customIconView);
                }
                defIcon = (EvDraweeView) customIconView;
                defIcon.setImageURI(UriUtil.getUriForResourceId(R.drawable.portrait_default));
                String headerUrl = result.headIconURL;
                // With no head-icon URL, the default portrait set just above stays visible.
                if (headerUrl != null) {
                    defIcon.setImageURI(Uri.parse(headerUrl));
                }

                // Center Label
                CustomTextLabel defMainLabel = null;
                View customCenterMainLabel = boundCell.getCustomCenterMainLabel();
                // A CustomTextLabel is created when the current custom main label is missing or is
                // not a LinearLayout; it is then cast and given the user's name at 16sp.
                if (customCenterMainLabel == null
                        || !(customCenterMainLabel instanceof LinearLayout)) {
                    defMainLabel = new CustomTextLabel(AddFriendPage.this.getActivity());
                    customCenterMainLabel = defMainLabel;
                    boundCell.setCustomCenterMainLabel(customCenterMainLabel);
                }
                defMainLabel = (CustomTextLabel) customCenterMainLabel;
                defMainLabel.setText(result.name);
                defMainLabel.setTextSize(16F);

                // 性别
                GenderAndAgeView genderView = new GenderAndAgeView(AddFriendPage.this.getActivity());
                String sex = result.gender;
                if ("1".equals(sex)) {
                    try {
                        genderView.setGenderAndAge(1, result.age != null ? Integer.parseInt(result.age) : -1);
                    } catch (NumberFormatException e) {
                        genderView.setGenderAndAge(1, -1);
                    }
                } else if ("0".equals(sex)) {
                    try {
                        genderView.setGenderAndAge(0, result.age != null ? Integer.parseInt(result.age) : -1);
                    } catch (NumberFormatException e) {
                        genderView.setGenderAndAge(0, -1);
                    }
                } else {
                    try {
                        genderView.setGenderAndAge(2, result.age != null ? Integer.parseInt(result.age) : -1);
                    } catch (NumberFormatException e) {
                        genderView.setGenderAndAge(2, -1);
                    }
                }
                defMainLabel.addAccessoryView(genderView);

                // Center sub Label
                View defSubLabel = null;
                // The sub-label layout is inflated only when missing or not a LinearLayout; an
                // existing one is reused.
                View customSubLabel = boundCell.getCustomCenterSubLabel();
                if (customSubLabel == null
                        || !(customSubLabel instanceof LinearLayout)) {
                    customSubLabel = LayoutInflater.from(context).inflate(R.layout.discover_add_friend_sex, null);
                    defSubLabel = customSubLabel;
                    boundCell.setCustomCenterSubLabel(defSubLabel);
                }

                // The source text comes from the bound FriendItem, not from the reply, and is
                // shown in grey (150,150,150).
                String strFrom = userInfo.source;
                TextView fromTable = (TextView) customSubLabel.findViewById(R.id.nickname);
                fromTable.setTextColor(Color.rgb(150, 150, 150));
                fromTable.setText(strFrom);

                // Accessory
                boundCell.getAccessoryView().setMinWidth(accessoryMinWidth);
                boundCell.getAccessoryView().setClickable(true);
                boundCell.getAccessoryView().setBackgroundResource(0);

                boundCell.getAccessoryView().setIcon(null);
                boundCell.getAccessoryView().setBackgroundResource(
                        R.drawable.follow_btn_bg);
                boundCell.getAccessoryView().setText("加为好友");
                boundCell.getAccessoryView().setVisibility(View.VISIBLE);
                boundCell.getAccessoryView().setTextColor(0xFFFF6400);

                boundCell.getAccessoryView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                boundCell.getAccessoryView().setGravity(Gravity.CENTER);
                // Opens the friend-request page for this row's user. resultCallback gets the
                // outcome, so an accepted change empties the list and reloads it.
                boundCell.getAccessoryView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FriendValidPage.FriendValidArgs args = new FriendValidPage.FriendValidArgs(AddFriendPage.this.getTabIndex());
                        args.userId = userInfo.id;
                        args.resultListener = resultCallback;
                        AddFriendPage.this.getActivity().startPage(FriendValidPage.class, args);
                    }
                });
            }
        };
    }
}
