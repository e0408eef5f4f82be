/*
 * Builds a friend-request list screen: a FrameLayout holding a paged RefreshTableView, with an
 * EmptyStateView laid over it. Paging is handed to NewFriendListModel, which reports back through
 * requestCallback; the view then redraws the table from the shared FriendListData and switches the
 * empty state and the footer. Each row is a NewTableViewCell that starts an asynchronous user-info
 * request when bound and redraws itself when the result arrives. The row's right-hand accessory
 * either accepts the request through FriendOperOperation or opens the user's home page.
 * setNavigator must be called before any row is tapped, because both kinds of navigation go
 * through that field.
 */
package com.cynonex.duochang.phone.MyKme.MyFriend;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.Operation.UserInfoOperation.FriendItem;
import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation;
import com.cynonex.Common.Operation.UserInfoOperation.NewAddFriendListOperation;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfo;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.CustomTextLabel;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.event.FriendEvents;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.EmptyStateView;
import com.cynonex.duochang.phone.view.GenderAndAgeView;
import com.facebook.common.util.UriUtil;
import java.lang.ref.WeakReference;

/**
 * Has no lifecycle work of its own, since onResume and onPause are empty; the caller drives it
 * through loadData and getRootView.
 */
public class NewFriendListView {
    //相应TAG
    private static final String TAG = "NewFriendListView";
    /** 页面根对象*/
    private View rootView = null;
    /**
     * One table holds every row. Footer loading requests the next page, and requestCallback turns
     * footer loading off once the data reports its last page.
     */
    private RefreshTableView refreshListView = null;    // 列表对象
    /**
     * Supplied by the caller and read by the data source and the select handler. Rows index
     * straight into items, so getCount must match the size of items.
     */
    private FriendListData friendListData = null;      // 列表数据
    /**
     * Receives requestCallback in the constructor and is then asked for the first page and for
     * each next page.
     */
    private NewFriendListModel model = null;

    /**
     * Held weakly so this view does not keep the context alive; every get() below assumes it has
     * not been cleared.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Placeholder portrait shown while a cell waits for its user info, and kept when headIconURL
     * is null.
     */
    private static final int defaultPortraitRes = R.drawable.portrait_default;

    /**
     * 加好友模块字段，头像宽高
     */
    private int iconSize = 0;
    //列表的指针item的长度
    private int accessoryMinWidth = 66;


    /**
     * Order matters here. contextRef must be set before initViews, which reads it for the
     * EmptyStateView, and bindListeners needs the refreshListView that initViews creates. iconSize
     * and accessoryMinWidth are converted to pixels afterwards, which is still in time because
     * cells read them only when they are created. For example, at density 3 iconSize becomes 144
     * pixels and accessoryMinWidth 198 pixels.
     */
    public NewFriendListView(Context context, NewFriendListModel friendListModel, FriendListData pageData) {
        model = friendListModel;
        if (model != null) {
            model.setCallback(requestCallback);
        }
        this.friendListData = pageData;
        contextRef = new WeakReference<Context>(context);
        initViews(context);
        bindListeners();

        final float density = DisplayUtils.getDensity();
        //头像大小48
        iconSize = (int) (48 * density);
        accessoryMinWidth = (int) (66 * density);
    }

    /**
     * 初始化页面内容
     */
    private void initViews(Context context) {
        // The list fills the frame, and the empty-state view is added second so it draws over the
        // list whenever it is visible.
        FrameLayout rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(ThemeUtils.getPageBackgroundColor());
        rootView = rootLayout;

        refreshListView = new RefreshTableView(context, EvTableView.EvTableViewType.Plain);
        // Pull-down refresh is off; only footer paging is used.
        refreshListView.setFooterLoadEnabled(true);
        refreshListView.setHeaderLoadEnabled(false);
        refreshListView.setBackgroundColor(Color.rgb(242, 242, 242));

        //把列表添加到界面
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(refreshListView, params);

        // Uses contextRef rather than the parameter; both hold the same context because the
        // constructor sets contextRef first.
        emptyStateView = new EmptyStateView(contextRef.get());
        emptyStateView.setRefreshListener(emptyStateListener);
        params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        rootLayout.addView(emptyStateView.getView(), params);
        // Stays hidden until a load starts or a result leaves the list empty or failed.
        emptyStateView.setVisible(false, false);
    }

    private void bindListeners() {
        // All four listeners are instance fields, and their initialisers run before the
        // constructor body, so they are non-null when bound here.
        refreshListView.setDataSource(tableDataSource);
        refreshListView.setOnSelectCellListener(cellSelectListener);
        refreshListView.setOnDeselectCellListener(cellDeselectListener);
        refreshListView.setFooterOnLoadListener(footerLoadListener);
    }

    //界面提供给外部的接口
    public View getRootView() {
        return rootView;
    }

    public void finishRefresh() {
        // Only redraws from friendListData; it does not fetch anything.
        refreshListView.reloadData();
    }

    public void setNavigator(ListCallbacks.Navigator navigator) {
        // Must be set before any tap, because both the row select handler and the accessory click
        // navigate through this field.
        this.navigator = navigator;
    }

    /*
                需要加载时请求第一页，否则直接刷新列表
         */
    public void loadData() {
        // On a first load, the empty-state loading indicator is shown over the list and the first
        // page is requested; the result comes back through requestCallback. When the model reports
        // that no load is needed, the existing data is simply redrawn.
        if (model.isNeedLoad()) {
            emptyStateView.showLoading(true, "\u6b63\u5728\u52a0\u8f7d...", false, true);
            model.handleUpdate(ListCallbacks.UpdateType.Update_FirstRequest);
        } else {
            finishRefresh();
        }
    }

    public void onResume() {
        
    }

    public void onPause() {
        
    }

    //界面内部的消息

    /**
     * 唯一和model里面交换的数据接口
     */
    private ListCallbacks.ResultListener requestCallback = new ListCallbacks.ResultListener() {
        @Override
        public void onResult(final ListCallbacks.ResultCode resultCode, Object param) {

            // On success only a null param is handled: the table is reloaded, and the empty state
            // and footer are chosen from friendListData. A successful result with a non-null param
            // changes nothing here.
            if (resultCode == ListCallbacks.ResultCode.Result_Success) {
                if (null == param) {
                    //列表内容为空提示
                    emptyStateView.setMessage(contextRef.get().getResources().getString(R.string.em_result_none), false);
                    refreshListView.reloadData();
                    //没有新的好友列表
                    if (friendListData.getCount() == 0) {
                        emptyStateView.setVisible(true, false);
                        emptyStateView.setDetailMessage("\u6682\u65e0\u65b0\u589e\u597d\u53cb\u7533\u8bf7\u5662");
                    } else {
                        emptyStateView.setVisible(false, false);
                    }
                    // On the last page, footer loading is disabled and a no-more footer is shown.
                    // Otherwise the footer spinner is stopped so the next pull can load again.
                    if (friendListData.isLastPage()) {//如果是最后一页，去掉上拉功能
                        refreshListView.setFooterLoadEnabled(false);
                        refreshListView.showFooterNoMore();//底部提示功能
                    } else {
                        refreshListView.finishFooterLoad();//改变刷新按钮状态，不显示转圈状态（新好友列表）
                    }
                }
            } else {

                // A failure with a null param shows the error state with the model's error message
                // when the list is empty. A list that already has rows keeps them and marks only
                // the footer as failed.
                if (param == null) {//返回数据为空
                    if (friendListData.getCount() <= 0) {//列表中没有数据
                        emptyStateView.setVisible(true, false);
                        emptyStateView.showError();
                        emptyStateView.setMessage(StringUtils.getErrorMessage(contextRef.get(), R.string.load_data_failure, model.getErrorMessage()), true);
                    } else {//加载失败，将刷新按钮变为不转圈状态
                        refreshListView.showFooterFailed();
                    }
                }
            }
        }
    };

    //加载更多的listener
    private RefreshView.OnLoadListener footerLoadListener = new RefreshView.OnLoadListener() {
        @Override
        public void onLoad(RefreshView pullView) {
            // The result of this next-page request arrives through requestCallback, which also
            // updates the footer state.
            model.handleUpdate(ListCallbacks.UpdateType.Update_NextPage);
        }
    };

    /**
     * 列表适配的datasource
     */
    private EvTableView.DataSource tableDataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView evTableView) {
            // All rows sit in one section, so sect is ignored below.
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView evTableView, int sect) {
            return friendListData.getCount();
        }

        @Override
        public TableCellView cellForRow2(EvTableView evTableView, int sect, int row) {
            // Every cell uses one reuse identifier, the hashCode of this NewFriendListView, and
            // the same value is passed when a new cell is created.
            NewTableViewCell cell = (NewTableViewCell) evTableView.dequeueReusableCell(NewFriendListView.this.hashCode());
            //以NewFriendListView的hashCode作为cell的复用标识
            if (null == cell) {
                // One-time setup for a new cell. Reused cells keep these settings and only go
                // through bind.
                cell = new NewTableViewCell(contextRef.get(), NewFriendListView.this.hashCode());
                cell.setExpandViewLeft(null);
                cell.setExpandViewTop(null);
                cell.setExpandViewRight(null);
                cell.setExpandViewMargin(Margins.DEFAULT);
                cell.setIconViewReserveSpace(true);
                cell.setHighlightable(true);
                cell.setIconMaskWithRoundedRect(false);
                Margins margin = new Margins();
                margin = cell.getContentMargin();
                // Shifts the content 4 dp to the right; for example, at density 2 the left margin
                // grows by 8 pixels.
                margin.left += (int) (4 * DisplayUtils.getDensity());
                cell.setContentMargin(margin);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cell.getCenterMainLabel().getLayoutParams();
                // Adds an 8 dp gap between the icon and the main label by editing the label's
                // existing layout params.
                params.leftMargin = (int) (8 * DisplayUtils.getDensity());
                cell.setIconSize(iconSize);
                // The icon and the accessory start out non-clickable so taps reach the cell's
                // select handler; bindUserInfo later makes the accessory clickable for pending
                // requests.
                cell.getIconView().setClickable(false); //头像复写整个cell
                cell.getAccessoryView().setClickable(false);//整个cell触发
                cell.getAccessoryView().setIcon(contextRef.get().getResources().getDrawable(R.drawable.arrow_right_lightgray));
                cell.getAccessoryView().setVisibility(View.VISIBLE);
                // 0x000000 has a zero alpha byte, so this background is fully transparent.
                cell.getAccessoryView().setBackgroundColor(0x000000);
            }
            //进行cell数据绑定
            cell.bind(friendListData.items.get(row), row);
            return cell;
        }

        @Override
        public View viewForHeader(EvTableView evTableView, int sect) {
            // No section headers or footers are used.
            return null;
        }

        @Override
        public View viewForFooter(EvTableView evTableView, int sect) {
            return null;
        }
    };

    /**
     * 选中列表项后实现的事件
     */
    private EvTableView.OnSelectCellListener cellSelectListener = new EvTableView.OnSelectCellListener() {
        @Override
        public void onSelectCell(EvTableView evTableView, int sect, int row, EvTableView.CellConfig cellConfig) {
            // The bounds check skips rows that are no longer in friendListData, for example after
            // it has been cleared.
            if ((row >= 0) && (row < friendListData.getCount())) {
                FriendItem kmeFriend = friendListData.items.get(row);
                String memberId = kmeFriend.id;
                // An empty id shows a toast and stops, instead of opening a home page with no
                // user.
                if (StringUtils.isEmpty(memberId)) {
                    EvToast.show(contextRef.get(), "\u4f1a\u5458\u7f16\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }
                KmeHomePage.PageParam pageParam = new KmeHomePage.PageParam(0);
                pageParam.userId = memberId;
                //添加朋友状态监听器
                pageParam.resultListener = friendTypeChangeListener;
                navigator.navigate(KmeHomePage.class, pageParam);
                // Resets the tapped row's background to the near-white colour used for rows that
                // are not added.
                evTableView.getCellAt(sect, row).getCustomBackgroundView().setBackgroundColor(Color.rgb(252,252,252));
            }
        }
    };

    /**
     * 取消选中列表项的事件，不做处理
     */
    private EvTableView.OnDeselectCellListener cellDeselectListener = new EvTableView.OnDeselectCellListener() {
        // Deselection needs no work, because the background is reset in the select handler.
        @Override
        public void onDeselectCell(EvTableView evTableView, int sect, int row, EvTableView.CellConfig cellConfig) {

        }
    };

    /**
     * Null until setNavigator is called.
     */
    private ListCallbacks.Navigator navigator = null;

    /**
     * Values of FriendItem.isAdd compared in bindUserInfo and the click handler.
     */
    private static final String STATE_NOT_ADDED = "0"; // 申请添加好友未通过状态
    /**
     * These are the isAdd values. Not-added rows get an accept button, and added rows get grey
     * text with a tinted background. Any other value, including null, gets an empty, non-clickable
     * accessory, because equals on a constant returns false for null.
     */
    private static final String STATE_ADDED = "1"; // 申请添加好友已通过状态


    /**
     * 数据绑定的地方（列表）
     */
    private class NewTableViewCell extends TableCellView {
        /**
         * The item passed to the latest bind; userInfoListener draws the fetched info against this
         * item.
         */
        private FriendItem friendInfo = null;
        /**
         * Set to this in bind; bindUserInfo and the click handler go through it.
         */
        private NewTableViewCell cell = null;
        /**
         * Id of the pending user-info request, -1 before the first bind. reset removes this
         * observer so a reused cell does not receive the previous row's result.
         */
        private long observerId = -1;

        public NewTableViewCell(Context context, int identifier) {
            super(context, identifier);
        }

        @Override
        public void reset() {
            // Draws the cell from an empty FriendItem and UserInfo before the table reuses it,
            // then detaches the pending observer.
            bindUserInfo(new FriendItem(), new UserInfo());
            UserInfoUpdateOperation.getInstance().removeObserver(observerId);
            super.reset();
        }

        /**
         * 进行数据绑定
         */
        public void bind(FriendItem friendInfo, final int rowIndex) {
            // Binding only shows the placeholder and starts a fetch. The name, labels and
            // accessory are filled in by bindUserInfo when userInfoListener gets a successful
            // result; on a failed fetch the cell keeps whatever was drawn last.
            this.friendInfo = friendInfo;
            this.cell = this;

            View iconView = getCustomIconView();
            // The built-in icon view is hidden. An EvDraweeView custom icon is created when none
            // exists and reused on later binds.
            cell.getIconView().setVisibility(View.GONE);
            if (null == iconView || !(iconView instanceof EvDraweeView)) {
                iconView = EvDraweeView.createWithPlaceholder(getContext(), defaultPortraitRes);
                cell.setCustomIconView(iconView);
            }
            EvDraweeView portraitView = (EvDraweeView) iconView;  // 自定义头像
            portraitView.setImageURI(UriUtil.getUriForResourceId(defaultPortraitRes));

            UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
            param.userId = friendInfo.id;

            OperationObserver observer = UserInfoUpdateOperation.getInstance().createObserver();
            observer.setOwner(TAG);
            observer.onFinishListener = userInfoListener;
            // start returns an id, which is kept so reset can remove this observer.
            observerId = UserInfoUpdateOperation.getInstance().start(param, observer);
        }

        //邦定UserInfo到cell上面
        private void bindUserInfo(final FriendItem friendInfo, final UserInfo userInfo) {
            // Draws a row from the list item (isAdd, content) and from the fetched UserInfo
            // (portrait, name, gender, age, id). Each call creates a new background view and a new
            // gender and age view.
            UserInfo info = userInfo;

            View iconView = cell.getCustomIconView();
            cell.getIconView().setVisibility(View.GONE);
            if (null == iconView || !(iconView instanceof EvDraweeView)) {
                iconView = EvDraweeView.createWithPlaceholder(getContext(), defaultPortraitRes);
                cell.setCustomIconView(iconView);
            }
            EvDraweeView portraitView = (EvDraweeView) iconView;  // 自定义头像
            portraitView.setImageURI(UriUtil.getUriForResourceId(defaultPortraitRes));

            //设置图标
            String imageUrl = info.headIconURL;
            Logger.info(TAG, "url:" + imageUrl);
            // A null URL keeps the placeholder set just above.
            if (null != imageUrl) {
                portraitView.setImageURI(Uri.parse(imageUrl));
            }
            //好友标志位，决定背景颜色
            final String isFriend = friendInfo.isAdd;
            //修改背景
            View customView = new View(contextRef.get());
            cell.setCustomBackgroundView(customView);
            // Reads the params set by setCustomBackgroundView and adds a 1 pixel top margin.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) customView.getLayoutParams();
            params.setMargins(0, 1, 0, 0);
            //标志为1时使用另一种背景色
            if (STATE_ADDED.equals(isFriend)) {
                customView.setBackgroundColor(Color.rgb(237,242,245));
            } else {
                customView.setBackgroundColor(Color.rgb(252,252,252));
            }


            //加载好友昵称
            View customLabel = cell.getCustomCenterMainLabel();
            // The label is replaced when it is absent or not a LinearLayout, and it is then cast
            // to CustomTextLabel.
            if (null == customLabel || !(customLabel instanceof LinearLayout)) {
                customLabel = new CustomTextLabel(contextRef.get());
                cell.setCustomCenterMainLabel(customLabel);
            }
            CustomTextLabel nameTextLabel = (CustomTextLabel) customLabel;
            nameTextLabel.setText(info.name); // 昵称
            nameTextLabel.setTextSize(16);

            GenderAndAgeView genderAndAgeView = new GenderAndAgeView(contextRef.get());
            String gender = info.gender;
            // Gender "1" maps to 1, "0" to 0, and anything else, including null, to 2. Age is
            // parsed from text, and a null or non-numeric age is passed as -1. For example, gender
            // "0" with age "25" gives setGenderAndAge(0, 25), while age "abc" gives (0, -1).
            if ("1".equals(gender)) {
                try {
                    int age = info.age == null ? -1 : Integer.parseInt(info.age);
                    genderAndAgeView.setGenderAndAge(1, age);
                } catch (NumberFormatException typeException) {
                    genderAndAgeView.setGenderAndAge(1, -1);
                }
            } else if ("0".equals(gender)) {
                try {
                    int age = info.age == null ? -1 : Integer.parseInt(info.age);
                    genderAndAgeView.setGenderAndAge(0, age);
                } catch (NumberFormatException typeException) {
                    genderAndAgeView.setGenderAndAge(0, -1);
                }
            } else {
                try {
                    int age = info.age == null ? -1 : Integer.parseInt(info.age);
                    genderAndAgeView.setGenderAndAge(2, age);
                } catch (NumberFormatException typeException) {
                    genderAndAgeView.setGenderAndAge(2, -1);
                }
            }
            nameTextLabel.addAccessoryView(genderAndAgeView);
            //中心副标签
            final View customSubLabel = cell.getCustomCenterSubLabel();
            View subLabel = customSubLabel;
            // The sub label is inflated from a layout when it is missing; its nickname TextView
            // shows the item's content text.
            if (null == customSubLabel || !(customSubLabel instanceof LinearLayout)) {
                //设置布局文件
                subLabel = LayoutInflater.from(contextRef.get()).inflate(R.layout.discover_add_friend_sex, null);
                cell.setCustomCenterSubLabel(subLabel);
            }
            String nickName = friendInfo.content;
            TextView nickNameTextView = (TextView) subLabel.findViewById(R.id.nickname);
            nickNameTextView.setTextColor(Color.rgb(150,150,150));
            nickNameTextView.setText(nickName);
            nickNameTextView.setTextSize(12);
            //加载右侧的关系状态
            cell.getAccessoryView().setMinWidth(accessoryMinWidth);
            final String accessoryState = friendInfo.isAdd;
            // Pending request: a clickable accept button with its own drawable background and
            // orange text. The background is cleared first and then set to the button drawable.
            if (STATE_NOT_ADDED.equals(accessoryState)) { //同意
                cell.getAccessoryView().setClickable(true);
                cell.getAccessoryView().setBackgroundResource(0);
                cell.getAccessoryView().setIcon(null);
                cell.getAccessoryView().setBackgroundResource(R.drawable.follow_btn_bg);
                cell.getAccessoryView().setText("\u540c\u610f");
                cell.getAccessoryView().setTextColor(0xffff6400);
                cell.getAccessoryView().setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            } else if (STATE_ADDED.equals(accessoryState)) { //已添加
                cell.getAccessoryView().setClickable(false);
                cell.getAccessoryView().setBackgroundResource(0);
                cell.getAccessoryView().setIcon(null);
                cell.getAccessoryView().setText("\u5df2\u6dfb\u52a0");
                cell.getAccessoryView().setTextColor(0xff969696);
                cell.getAccessoryView().setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            } else { // 空
                cell.getAccessoryView().setClickable(false);
                cell.getAccessoryView().setBackgroundResource(0);
                cell.getAccessoryView().setIcon(null);
                cell.getAccessoryView().setText("");
                cell.getAccessoryView().setTextColor(0xff969696);
                cell.getAccessoryView().setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            }
            cell.getAccessoryView().setGravity(Gravity.CENTER);
            //点击右侧按钮：已添加则进入主页，否则同意好友申请
            cell.getAccessoryView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("addlin", "onClick:"+accessoryState);
                    cell.getCustomBackgroundView().setBackgroundColor(Color.rgb(252,252,252));
                    // Added rows open the home page using info.id from the fetched UserInfo, not
                    // the list item's id.
                    if (STATE_ADDED.equals(accessoryState)) {
                        //已经是好友，跳转至对之主页
                        KmeHomePage.PageParam pageParam = new KmeHomePage.PageParam(0);
                        pageParam.userId = info.id;
                        pageParam.resultListener = friendTypeChangeListener;
                        navigator.navigate(KmeHomePage.class, pageParam);
                        return;
                    }
                    else {
                        // The loading overlay covers the list until friendOperListener hides it.
                        emptyStateView.showLoading(true, "\u6b63\u5728\u8bf7\u6c42...", false, true);
                        //发送同意好友申请的请求
                        FriendOperOperation.FriendOperParam friendOperParam = new FriendOperOperation.FriendOperParam();
                        friendOperParam.friendId = info.id;
                        friendOperParam.operType = "1";
                        OperationObserver observer = FriendOperOperation.getInstance().createObserver();
                        observer.setOwner(TAG);
                        // The item is captured so the success path can change isAdd on this exact
                        // FriendItem, even if the cell is later reused for another row.
                        final FriendItem acceptedItem = friendInfo;
                        // 设置完成监听器
                        observer.onFinishListener = new OperationListener() {
                            @Override
                            public void onEvent(OperationEvent event) {
                                // isAdd is changed before friendOperListener reloads the table, so
                                // the next bind and user-info fetch draw the row in the added
                                // state.
                                if (event.result.resultType == OperationResult.ResultType.Success) {
                                    //从待确认状态变为已经添加为好友状态
                                    acceptedItem.isAdd = STATE_ADDED;
                                }
                                friendOperListener.onEvent(event);
                            }
                        };
                        // 开启操作
                        FriendOperOperation.getInstance().start(friendOperParam, observer);
                    }


                }
            });
        }

        /**
         * Results that are not successful are dropped. On success the result is cast to
         * UserInfoUpdateOperationResult and drawn against the item stored by the latest bind.
         */
        private OperationListener userInfoListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent event) {
                Logger.info(TAG, "onEvent:" + (event.result.resultType != OperationResult.ResultType.Success));
                if (event.result.resultType != OperationResult.ResultType.Success) {
                    return;
                }

                UserInfoUpdateOperation.UserInfoUpdateOperationResult res;

                res = (UserInfoUpdateOperation.UserInfoUpdateOperationResult) event.result;
                UserInfo userInfo = res.userInfo;
                NewTableViewCell.this.bindUserInfo(NewTableViewCell.this.friendInfo, userInfo);

            }
        };
        /**
         * 通知服务器更改好友的相互关系是否通过的回调函数
         */
        private OperationListener friendOperListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent event) {

                // Hides the loading overlay on either outcome, which also hides the empty view if
                // it was showing.
                emptyStateView.setVisible(false, false);

                // On failure a toast is shown and isAdd is left unchanged. On success
                // setLoading(true) is called on the model and the table is redrawn from the
                // already-updated item.
                if (event.result.resultType != OperationResult.ResultType.Success) {
                    EvToast.show(contextRef.get(), "\u64cd\u4f5c\u5931\u8d25");
                } else {
                    model.setLoading(true);
                    Logger.info("addlin","\u66f4\u65b0");
                    // The accepted item was captured at click time and marked by the listener set
                    // in the accessory click.
                    refreshListView.reloadData();
                }
            }
        };
    }

    private IOnEventListener friendTypeChangeListener = new IOnEventListener() {
        @Override
        public void onEvent(Object event) {
            // Only a FriendChangeEvent with friendChanged set resets the list. The model's
            // need-load flag is reset, footer paging is turned back on, and both the data and the
            // list operation's cache are cleared. No request is made here.
            if (event != null && event instanceof FriendEvents.FriendChangeEvent) {
                FriendEvents.FriendChangeEvent friendChangeEvent = (FriendEvents.FriendChangeEvent) event;
                if (friendChangeEvent.friendChanged) {
                    Logger.error("NewFriendListView","NewFriendListView>isFriendTypeChange!");
                    model.resetNeedLoad();
                    refreshListView.setFooterLoadEnabled(true);
                    friendListData.clear();
                    refreshListView.reloadData();
                    NewAddFriendListOperation.getInstance().clearCache();
                } else {
                    Logger.error("NewFriendListView","NewFriendListView>not friendTypeChange!");
                }
            }
        }
    };

    /**
     * 空页面展示，点击后重新加载
     */
    private EmptyStateView.RefreshListener emptyStateListener = new EmptyStateView.RefreshListener() {
        @Override
        public void onRefresh() {
            // The same reset as a friend change, followed by loadData.
            model.resetNeedLoad();
            refreshListView.setFooterLoadEnabled(true);
            friendListData.clear();
            refreshListView.reloadData();
            NewAddFriendListOperation.getInstance().clearCache();
            loadData();
        }
    };

    /**
     * Created in initViews and shared by the loading, error, empty and accept-request overlays.
     */
    private EmptyStateView emptyStateView;

}
