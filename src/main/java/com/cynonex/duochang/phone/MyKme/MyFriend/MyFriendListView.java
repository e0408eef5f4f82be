/*
 * Builds the friend list screen in code. The root is a FrameLayout with a RefreshTableView and an
 * EmptyStateView layered above it, plus an inflated notice header that the table shows as its only
 * section footer. The table draws rows from the shared FriendListData. MyFriendListModel loads
 * pages into that data and reports through modelResultListener, which switches the empty view, the
 * footer paging state and the new-friend badge. Each cell starts its own user-info request to fill
 * in the avatar, name and gender/age. Row and header taps go through the Navigator, which must be
 * set before any click; opened pages report back through friendChangeListener.
 */
package com.cynonex.duochang.phone.MyKme.MyFriend;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.Common.Operation.UserInfoOperation.NewAddFriendCountOperation;
import com.cynonex.Common.Operation.UserInfoOperation.UserIdOperation;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation;
import com.cynonex.Common.Operation.UserInfoOperation.FriendItem;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfo;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.CommonUI.view.CustomTextLabel;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.Discover.AddFriendPage;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.event.FriendEvents;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.utils.notice.PreferenceUtils;
import com.cynonex.duochang.phone.view.EmptyStateView;
import com.cynonex.duochang.phone.view.GenderAndAgeView;
import com.facebook.common.util.UriUtil;
import java.lang.ref.WeakReference;

/**
 * @brief 我的好友列表界面
 */
public class MyFriendListView {
    private static final String LOG_TAG = "MyFriendListView";

    // 默认头像
    private static final int DEFAULT_PORTRAIT = R.drawable.portrait_default;

    // 根视图
    private View rootView = null;
    // 表视图
    private RefreshTableView tableView = null;

    // 列表数据
    private FriendListData listData = null;
    // 模块
    private MyFriendListModel model = null;

    // 上下文
    private WeakReference<Context> contextRef = null;


    // 默认图标大小
    private int iconSize = 0;

    // 空视图的上边距
    private int headerOffset = 0;


    // 新增头部视图
    private LinearLayout headerView = null;
    /**
     * Header images that clearNoticeImages blanks; nothing else in this class changes them after
     * lookup.
     */
    private ImageView noticeIcon = null;
    private ImageView noticeImage = null;
    /**
     * Badge that shows the pending new-friend count; it is driven both by model results and by the
     * stored notice read in friendChangeListener.
     */
    private TextView noticeNumView = null;

    // 空视图
    private EmptyStateView emptyView;

    // 跳转接口
    private ListCallbacks.Navigator navigator = null;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param model   模块
     */
    public MyFriendListView(Context context, MyFriendListModel model, FriendListData listData) {
        this.model = model;
        // Only the callback registration is guarded; refreshData, the click handlers and the
        // listeners use model directly, so they need a non-null model.
        if (this.model != null) {
            this.model.setCallback(modelResultListener);
        }

        this.listData = listData;


        // Only a weak reference is kept, so this view does not keep the context alive; each
        // contextRef.get() call relies on the context still existing.
        this.contextRef = new WeakReference<>(context);

        // Converts 48 dp to pixels for the row avatars; at density 3.0 this gives 144 px, and
        // headerOffset becomes 288 px, the top margin that pushes the empty view down.
        this.iconSize = (int) (DisplayUtils.getDensity() * 48);
        headerOffset = this.iconSize * 2;


        initViews(context);

        // Must follow initViews, because tableView is created there and is still null before it.
        bindTableView();
    }

    /**
     * 初始化视图
     */
    private void initViews(Context context) {
        // A FrameLayout is used so that the empty view can sit on top of the table, filling the
        // same area.
        FrameLayout rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(ThemeUtils.getBackgroundColor());
        rootView = rootLayout;

        // Inflated with no parent and never added to rootLayout; the table places it by returning
        // it from viewForFooter.
        headerView = (LinearLayout) View.inflate(contextRef.get(), R.layout.friend_list_header_layout, null);
        RelativeLayout noticeLayout = (RelativeLayout) headerView.findViewById(R.id.friend_notice_layout);
        noticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendPage.PageParam param = new AddFriendPage.PageParam(0);
                // The model's userId is passed on, and friendChangeListener lets AddFriendPage
                // report back whether the friend list changed.
                param.userId = model.userId;
                param.resultListener = friendChangeListener;
                // navigator is used without a null check, so setNavigator must have been called
                // before the user can tap.
                navigator.navigate(AddFriendPage.class, param);

                // 点击后，清空新增通知
                PreferenceUtils.setNewFriendNotice(contextRef.get(), null);
                // 埋点
                ClickEventLogger.logClick(contextRef.get(), "新增好友");
            }
        });
        noticeNumView = (TextView) headerView.findViewById(R.id.friend_notice_num);
        // The badge stays hidden with "0" until a notice-count result says otherwise.
        noticeNumView.setVisibility(View.GONE);
        noticeNumView.setText("0");
        noticeIcon = (ImageView) headerView.findViewById(R.id.friend_notice_icon);
        noticeImage = (ImageView) headerView.findViewById(R.id.friend_notice_image);

        LinearLayout layout_kefu = (LinearLayout) headerView.findViewById(R.id.layout_kefu);
        // This section of the shared header layout is always hidden on this screen.
        layout_kefu.setVisibility(View.GONE);

        // 初始化表视图列表
        tableView = new RefreshTableView(context, EvTableView.EvTableViewType.Plain);
        // Footer paging starts off; modelResultListener turns it on only when the loaded data is
        // not the last page.
        tableView.setFooterLoadEnabled(false);
        tableView.setHeaderLoadEnabled(false);  // 禁用下拉刷新功能
        FrameLayout.LayoutParams tableLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The table is added first and the empty view second, so the empty view draws above the
        // table when visible.
        rootLayout.addView(tableView, tableLayoutParams);

        emptyView = new EmptyStateView(contextRef.get());
        emptyView.setRefreshListener(emptyViewListener);
        FrameLayout.LayoutParams emptyViewLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        emptyViewLp.gravity = Gravity.CENTER;
        // Offsets the empty view by headerOffset (twice iconSize) so it does not sit at the very
        // top.
        emptyViewLp.topMargin = headerOffset;
        rootLayout.addView(emptyView.getView(), emptyViewLp);
        // Hidden at start; refreshData and modelResultListener decide later whether it shows.
        emptyView.setVisible(false, false);
    }

    /**
     * 绑定表视图的数据源，事件监听器
     */
    private void bindTableView() {
        tableView.setDataSource(dataSource);
        tableView.setOnSelectCellListener(selectListener);
        tableView.setOnDeselectCellListener(deselectListener);
        tableView.setFooterOnLoadListener(footerLoadListener);
    }

    /**
     * 表视图的数据源
     */
    private EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView tableView) {
            // With a single section, the row index maps directly onto listData.items.
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView tableView, int section) {
            return listData.getCount();
        }

        @Override
        public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
            // The reuse identifier is this view's hashCode, and only NewTableViewCell instances
            // are created with it, so the cast holds for every dequeued cell.
            NewTableViewCell cell = (NewTableViewCell) tableView.dequeueReusableCell(MyFriendListView.this.hashCode());
            if (null == cell) {
                // The setup below runs only for newly created cells; reused cells keep this
                // configuration and only go through bindData.
                cell = new NewTableViewCell(contextRef.get(), MyFriendListView.this.hashCode());
                cell.setExpandViewLeft(null);
                cell.setExpandViewTop(null);
                cell.setExpandViewRight(null);
                cell.setExpandViewMargin(Margins.ZERO);
                cell.setIconViewReserveSpace(true);
                cell.setHighlightable(true);
                cell.setIconMaskWithRoundedRect(false);

                Margins margin = new Margins();
                // The new Margins object is replaced at once by the cell's own margins, which are
                // then widened; at density 2.0 the left margin grows by 8 px.
                margin = cell.getContentMargin();
                margin.left += (int) (4 * DisplayUtils.getDensity());
                cell.setContentMargin(margin);

                // 设置主标签内容左边距
                FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) cell.getCenterMainLabel().getLayoutParams();
                // Changes the label's existing layout params in place, so no setLayoutParams call
                // follows.
                labelParams.leftMargin = (int) (8 * DisplayUtils.getDensity());

                cell.setIconSize(iconSize);

                // 禁用图标和附加视图的点击
                cell.getIconView().setClickable(false);
                // Icon and accessory ignore clicks, so a tap anywhere on the row goes to the cell
                // and then to selectListener.
                cell.getAccessoryView().setClickable(false);

                // The arrow is set and made visible, but the lines below end with the accessory
                // GONE, and bindUserInfo hides it again, so no arrow is shown.
                cell.getAccessoryView().setIcon(
                        contextRef.get().getResources().getDrawable(R.drawable.arrow_right_lightgray));
                cell.getAccessoryView().setVisibility(View.VISIBLE);
                cell.getAccessoryView().setBackgroundColor(Color.TRANSPARENT);
                // 隐藏附加视图
                cell.getAccessoryView().setVisibility(View.GONE);
            }

            // row is always below listData.getCount(), because numberOfRows reports that count for
            // the only section.
            FriendItem friend = listData.items.get(row);
            // bindData draws the placeholder at once and fills in the real profile when the
            // user-info request returns.
            cell.bindData(friend, row);

            return cell;
        }

        @Override
        public View viewForHeader(EvTableView tableView, int section) {
            return null;
        }

        @Override
        public View viewForFooter(EvTableView tableView, int section) {
            // The notice header is returned as the footer of the only section, so it appears after
            // the friend rows, not above them.
            return headerView;
        }
    };

    /**
     * 选中cell的回调接口
     */
    private EvTableView.OnSelectCellListener selectListener = new EvTableView.OnSelectCellListener() {
        @Override
        public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig cellConfig) {
            // The bounds check ignores taps on rows that are stale after listData was cleared but
            // before the table redrew.
            if (row >= 0 && row < listData.getCount()) {

                String member = listData.items.get(row).id;
                Logger.info(LOG_TAG, "member:" + member);
                // A friend without an id shows a toast and opens no page.
                if (StringUtils.isEmpty(member)) {
                    EvToast.show(contextRef.get(), "会员编号不能为空");
                    return;
                }
                KmeHomePage.PageParam param = new KmeHomePage.PageParam(0);
                param.userId = member;
                // The home page gets friendChangeListener so that an unfriend there can trigger a
                // reload of this list.
                param.resultListener = friendChangeListener;
                navigator.navigate(KmeHomePage.class, param);

                ClickEventLogger.logClick(contextRef.get(), "我的好友");
            }
        }
    };


    /**
     * 反选cell的回调接口
     */
    private EvTableView.OnDeselectCellListener deselectListener = new EvTableView.OnDeselectCellListener() {
        @Override
        public void onDeselectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig cellConfig) {

        }
    };

    /**
     * 列表加载下一页的回调接口
     */
    private RefreshView.OnLoadListener footerLoadListener = new RefreshView.OnLoadListener() {
        @Override
        public void onLoad(RefreshView log) {
            // Runs only while footer loading is enabled, which modelResultListener allows only
            // when the data is not on its last page.
            model.loadData(ListCallbacks.UpdateType.Update_NextPage, false);
        }


    };

    /**
     * 清除新增通知的图标
     * */
    public void clearNoticeImages() {
        if (noticeIcon != null) {
            // Resource id 0 clears both the image and the background instead of loading a
            // drawable.
            noticeIcon.setImageResource(0);
            noticeIcon.setBackgroundResource(0);
        }
        if (noticeImage != null) {
            noticeImage.setImageResource(0);
            noticeImage.setBackgroundResource(0);
        }

    }

    /**
     * 获取根视图
     *
     * @return 根视图
     */
    public View getView() {
        return rootView;
    }

    /**
     * 刷新表视图
     */
    public void endRefresh() {
        // Only redraws from the current listData; it does not change the empty view or the footer
        // state.
        tableView.reloadData();
    }

    /**
     * 页面跳转
     *
     * @param navigator 跳转接口
     */
    public void setNavigator(ListCallbacks.Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * 刷新数据，如果需要刷新则进行网络请求，否则仅刷新表视图
     */
    public void refreshData() {
        // When a reload is needed, the loading state is shown first and then the first page is
        // requested; the reply arrives later through modelResultListener.
        if (model.isNeedsRefresh()) {
            emptyView.showLoading(true, "正在加载...", false, true);
            model.loadData(ListCallbacks.UpdateType.Update_FirstRequest, false);
        } else {
            endRefresh();
        }
    }

    public void onDestroy() {
    }

    /**
     * 模块的回调接口
     */
    private ListCallbacks.ResultListener modelResultListener = new ListCallbacks.ResultListener() {
        @Override
        public void onResult(ListCallbacks.ResultCode resultCode, Object data) {
            // A null data argument marks a list result; a non-null one is handled as a
            // notice-count result in the else branches.
            if (resultCode == ListCallbacks.ResultCode.Result_Success) {
                if (data == null) {
                    // The message is set before visibility is decided, so the empty view already
                    // has its text whenever it is shown.
                    emptyView.setMessage(contextRef.get().getResources().getString(R.string.em_result_none), false);
                    tableView.reloadData();
                    // An empty result shows the empty view with a hint; with rows present the
                    // empty view is hidden so it does not cover them.
                    if (listData.getCount() == 0) {
                        emptyView.setVisible(true, false);
                        emptyView.setDetailMessage("快点右上角，寻找志同道合的“k友”");
                    } else {
                        emptyView.setVisible(false, false);
                    }

                    // listData's last-page flag decides the footer: on the last page paging is
                    // turned off and "no more" is shown; otherwise the next page can load.
                    if (listData.isLastPage()) {
                        tableView.setFooterLoadEnabled(false);
                        tableView.showFooterNoMore();
                    } else {
                        tableView.setFooterLoadEnabled(true);
                        tableView.showFooterNormal();
                    }
                } else {
                    // 保存未处理消息的数量

                    String noticeNumber = listData.getNoticeCount();
                    // Only the exact string "0" hides the badge and clears the stored notice; any
                    // other value is shown and saved as the new notice.
                    if (("0").equals(noticeNumber)) {
                        noticeNumView.setVisibility(View.GONE);
                        PreferenceUtils.setNewFriendNotice(contextRef.get(), null);
                    } else {
                        noticeNumView.setVisibility(View.VISIBLE);
                        noticeNumView.setText(noticeNumber);
                        PreferenceUtils.setNewFriendNotice(contextRef.get(), noticeNumber);
                    }
                }
            } else {
                if (data == null) {
                    // When rows are already shown, a failure is reported only in the footer; with
                    // no rows, the empty view shows the model's error message and can be tapped to
                    // retry.
                    if (listData.getCount() > 0) {
                        tableView.showFooterFailed();
                    } else {
                        emptyView.setVisible(true, false);
                        emptyView.reset();
                        emptyView.setMessage(StringUtils.getErrorMessage(contextRef.get(), R.string.load_data_failure, model.getErrorMessage()), true);
                    }
                } else {
                    // A failed notice-count load hides the badge and resets its text.
                    noticeNumView.setVisibility(View.GONE);
                    noticeNumView.setText("0");
                }
            }
        }
    };

    private IOnEventListener friendChangeListener = new IOnEventListener() {
        @Override
        public void onEvent(Object body) {
            // Bodies that are not FriendChangeEvent are ignored; instanceof is already false for
            // null.
            if (body != null && body instanceof FriendEvents.FriendChangeEvent) {
                if (((FriendEvents.FriendChangeEvent) body).friendChanged) {
                    Logger.debug(LOG_TAG, "MyFriendListView>friendChange!");
                    // Marks the model for reload, turns footer paging back on and empties the
                    // table at once; unlike emptyViewListener it does not load, so the next
                    // refreshData call does.
                    model.markNeedsRefresh();
                    tableView.setFooterLoadEnabled(true);
                    listData.clear();
                    tableView.reloadData();
                    UserIdOperation.getInstance().clearCache();
                    NewAddFriendCountOperation.getInstance().clearCache();
                } else {
                    Logger.debug(LOG_TAG, "MyFriendListView>not friendChange!");
                    // When friends did not change, the badge is restored from the stored notice; a
                    // null unread count hides it.
                    String noticeNumber = PreferenceUtils.getNoticeInfo(contextRef.get()).unreadCount;
                    if (noticeNumber == null) {
                        noticeNumView.setVisibility(View.GONE);
                    } else {
                        noticeNumView.setVisibility(View.VISIBLE);
                        noticeNumView.setText(noticeNumber);
                    }
                }
            }
        }
    };

    /**
     * 内部定义的TableViewCell类
     */
    private class NewTableViewCell extends TableCellView {
        /**
         * bindData sets this to the cell itself; bindUserInfo uses it, so bindData must have run
         * before a result arrives or reset is called.
         */
        private NewTableViewCell cellRef = null;
        // 当前的位置
        private int position = 0;
        // 用户信息请求的id
        private long requestId = -1;


        /**
         * 用户扩展信息的OperationListener
         */
        private EvSDKRequest.OperationListener resultListener = new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {

                Logger.info(LOG_TAG, "onEvent:" + (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success));
                // On failure the cell keeps the placeholder portrait that bindData drew.
                if (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                    return;
                }

                UserInfoUpdateOperation.UserInfoUpdateOperationResult result = (UserInfoUpdateOperation.UserInfoUpdateOperationResult) event.result;

                UserInfo info = result.userInfo;
                bindUserInfo(info);
            }
        };

        /**
         * 构造方法
         *
         * @param cellRef 上下文
         * @param tag     cell标识
         */
        public NewTableViewCell(Context cellRef, int tag) {
            super(cellRef, tag);
        }

        /**
         * 绑定用户数据
         *
         * @param info 用户数据
         */
        private void bindUserInfo(UserInfo info) {
            View view = cellRef.getCustomIconView();
            cellRef.getIconView().setVisibility(View.GONE);
            // An existing EvDraweeView is reused; any other custom icon, or none, is replaced by a
            // new one with the default portrait as placeholder.
            if (null == view || !(view instanceof EvDraweeView)) {
                view = EvDraweeView.createWithPlaceholder(getContext(), DEFAULT_PORTRAIT);
                cellRef.setCustomIconView(view);
            }
            EvDraweeView evv = (EvDraweeView) view;
            // The default portrait is drawn first, so a missing headIconURL still clears the
            // previous friend's avatar from a reused cell.
            evv.setImageURI(UriUtil.getUriForResourceId(DEFAULT_PORTRAIT));

            String url = info.headIconURL;
            if (url != null) {
                evv.setImageURI(Uri.parse(url));
            }

            view = cellRef.getCustomCenterMainLabel();
            if (null == view || !(view instanceof LinearLayout)) {
                // Creates the custom label when the cell has none yet; the cast below needs it to
                // be a CustomTextLabel.
                view = new CustomTextLabel(contextRef.get());
                cellRef.setCustomCenterMainLabel(view);
            }

            CustomTextLabel centerMainLabel = (CustomTextLabel) view;
            centerMainLabel.setText(info.name);
            centerMainLabel.setTextSize(16);

            // A new GenderAndAgeView is built on each bind and attached to the label with
            // addAccessoryView.
            GenderAndAgeView genderAndAgeView = new GenderAndAgeView(contextRef.get());

            String gender = info.gender;
            // Gender "1" maps to 1, "0" to 0, and anything else, null included, to 2. A null or
            // unparsable age becomes -1: age "25" gives 25, while "abc" throws and falls back to
            // -1.
            if ("1".equals(gender)) {
                try {
                    String age = info.age;
                    genderAndAgeView.setGenderAndAge(1, Integer.parseInt(age == null ? "-1" : age));
                } catch (NumberFormatException ne) {
                    genderAndAgeView.setGenderAndAge(1, -1);
                }
            } else if ("0".equals(gender)) {
                try {
                    String age = info.age;
                    genderAndAgeView.setGenderAndAge(0, Integer.parseInt(age == null ? "-1" : age));
                } catch (NumberFormatException ne) {
                    genderAndAgeView.setGenderAndAge(0, -1);
                }
            } else {
                try {
                    String age = info.age;
                    genderAndAgeView.setGenderAndAge(2, Integer.parseInt(age == null ? "-1" : age));
                } catch (NumberFormatException ne) {
                    genderAndAgeView.setGenderAndAge(2, -1);
                }
            }

            centerMainLabel.addAccessoryView(genderAndAgeView);

            cellRef.getAccessoryView().setVisibility(View.GONE);
        }


        @Override
        public void reset() {
            // Binding a freshly built UserInfo replaces the old friend's avatar and text before
            // the cell is reused.
            UserInfo info = new UserInfo();
            bindUserInfo(info);

            // Detaches the pending request's observer so that a late reply cannot draw an old
            // friend into this cell.
            UserInfoUpdateOperation.getInstance().removeObserver(requestId);

            super.reset();
        }

        /**
         * 绑定好友数据
         *
         * @param item     好友数据
         * @param position 好友位置
         */
        public void bindData(FriendItem item, int position) {

            // Each call starts a new request; the id returned replaces requestId, and reset
            // detaches only that latest one.
            cellRef = this;
            this.position = position;

            View view = cellRef.getCustomIconView();
            cellRef.getIconView().setVisibility(View.GONE);
            if (null == view || !(view instanceof EvDraweeView)) {
                view = EvDraweeView.createWithPlaceholder(getContext(), DEFAULT_PORTRAIT);
                cellRef.setCustomIconView(view);
            }
            EvDraweeView evv = (EvDraweeView) view;

            // The placeholder is shown right away while the user-info request for item.id is
            // running.
            evv.setImageURI(UriUtil.getUriForResourceId(DEFAULT_PORTRAIT));


            UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
            param.userId = item.id;

            EvSDKRequest.OperationObserver observer = UserInfoUpdateOperation.getInstance().createObserver();
            observer.setOwner(LOG_TAG);
            observer.onFinishListener = resultListener;
            requestId = UserInfoUpdateOperation.getInstance().start(param, observer);
        }
    }

    /**
     * 空视图的回调接口
     */
    private EmptyStateView.RefreshListener emptyViewListener = new EmptyStateView.RefreshListener() {
        @Override
        public void onRefresh() {

            // Does the same reset as friendChangeListener: the table empties at once and page-one
            // loading takes over.
            model.markNeedsRefresh();
            tableView.setFooterLoadEnabled(true);
            listData.clear();
            tableView.reloadData();
            UserIdOperation.getInstance().clearCache();
            NewAddFriendCountOperation.getInstance().clearCache();
            // This runs after markNeedsRefresh, so refreshData takes the network branch and shows
            // the loading state.
            refreshData();
        }
    };
}
