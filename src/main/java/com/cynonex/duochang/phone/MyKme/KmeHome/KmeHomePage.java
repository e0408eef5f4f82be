/*
 * Shows one user's home page: a header with avatar, nickname, counters and an album image slider,
 * above a pull-to-refresh list of that user's records that loads one page at a time. onCreate
 * builds the views and the title bar and registers a login listener. On its first run, onResume
 * starts three requests: user info, the first page of records and the albums. Their callbacks fill
 * userInfo, dynamicList and albumList, then rebind the header, the list adapter and the slider.
 * isSelf decides the title bar items, the friend and chat buttons, cache use and whether
 * non-public records are requested. On back, friendship and edit changes go to the caller's
 * resultListener before the page closes.
 */
package com.cynonex.duochang.phone.MyKme.KmeHome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumListOperation;
import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumListOperation.MyKmeAlbumListOperationParam;
import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumListOperation.MyKmeAlbumListOperationResult;
import com.cynonex.Common.Operation.RecordOperation.RecordOperation;
import com.cynonex.Common.Operation.RecordOperation.RecordOperation.RecordOperationParam;
import com.cynonex.Common.Operation.RecordOperation.RecordOperation.RecordOperationResult;
import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation;
import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation.FriendOperParam;
import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation.FriendOperResult;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.model.DynamicItem;
import com.cynonex.Common.model.UserDetailData;
import com.cynonex.Common.model.RecordManager.RecordItem;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.GuideHintManager;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.Common.utils.UserProfile;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.EvImageView;
import com.cynonex.CommonUI.view.GenderPopupView;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.User.EvSDKUserAvatarUpload;
import com.cynonex.EvSDK.operation.User.EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam;
import com.cynonex.EvSDK.operation.User.EvSDKUserInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserInfoGetter.EvSDKUserInfoGetterParam;
import com.cynonex.EvSDK.operation.User.EvSDKUserInfoGetter.EvSDKUserInfoGetterResult;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.view.EvButton;
import com.cynonex.EvUIKit.view.PopupWindow;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.MyKme.Detail.FriendPage;
import com.cynonex.duochang.phone.MyKme.Detail.MemberDetailShowPage;
import com.cynonex.duochang.phone.MyKme.KmeAlbum.MyKmeAlbumPage;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.MyKme.MyFriend.FriendValidPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.event.FriendEvents;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.GenderAndAgeView;
import com.cynonex.view.evviewpager.EvPagerAdapter;
import com.cynonex.view.evviewpager.EvViewPager;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;import com.facebook.drawee.view.SimpleDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A BasePage whose state is filled by asynchronous callbacks. Each callback assumes the views
 * bound in onCreate are present, so onCreate must run before any request is started.
 */
public class KmeHomePage extends BasePage {
    private static final String TAG = "KmeHomePage";

    /**
     * Records asked for per request. A response with fewer records than this switches the list to
     * pull-down only, so pulling up for more stops.
     */
    protected static final int PAGE_SIZE = 10;
    /**
     * Semi-transparent black in ARGB form (alpha 0x7D of 0xFF), laid over the header only while at
     * least one album image is behind it.
     */
    private static final int OVERLAY_COLOR = 0x7D000000;
    /**
     * 60 * 60 * 24 * 7 = 604800 seconds. It is passed to EvNetPacket.createWithCache when
     * requestUserInfo is called with useCache true; the false case passes -1 instead.
     */
    private static final long CACHE_WEEK_SECONDS = 60 * 60 * 24 * 7;

    /**
     * Set from getContext() in onCreate. Toasts, inflation and the hint popup all use it, so none
     * of them may run before onCreate.
     */
    protected Context context = null;
    /**
     * Never null after onCreate, because that method either takes the caller's PageParam or builds
     * one for the logged-in user. isSelf, hasValidUserId and every request read its userId.
     */
    protected PageParam pageParam = null;

    protected TextView nicknameView = null;
    protected TextView goldCoinView = null;
    protected TextView dynamicNumView = null;
    protected TextView picNumView = null;

    private RelativeLayout chatLayout;
    private RelativeLayout addFriendButton = null;
    protected EvDraweeView portraitView = null;
    private LinearLayout dynamicButton = null;
    private LinearLayout picButton = null;
    protected GenderAndAgeView genderAgeView = null;

    private PullToRefreshListView pullListView = null;
    private ViewGroup bgContainer = null;
    private ViewGroup headerContainer;
    private EvImageView bgImageView = null;
    private View headerView;
    private View bgCoverView = null;
    private View errorView;
    private View emptyView;

    /**
     * Backing list of the slider adapter, which reads size and items from it directly. loadAlbums
     * replaces its contents in place on each successful response.
     */
    private List<DynamicItem> albumList = new ArrayList<>();

    /**
     * Set in initContentView to 21/32 of the screen width. It is the fixed height of the header
     * container and the base for portraitTopMargin and scrollRange.
     */
    private int headerHeight = -1;

    /**
     * Stays false until the first successful user-info response. Until then clickListener ignores
     * every click, so header buttons cannot act on an empty userInfo.
     */
    private boolean dataLoaded = false;
    private TextView experienceView;
    private View activityButton;

    /**
     * Created empty in onCreate and changed in place afterwards. applyUserInfo copies each
     * response into it, and the friend actions overwrite isMyFriend after a friend change
     * succeeds.
     */
    private UserDetailData userInfo = null;

    /**
     * Callback from the caller's PageParam. It stays null when the page is opened without one, and
     * only finishWithResult uses it.
     */
    private IOnEventListener resultListener = null;

    private AsyncTaskCompat<?, ?, ?> asyncTask = null;
    private EvViewPager imageSlider;

    private String avatarUrl = null;
    /**
     * Ids of pending EvNetProxy sends; -1 means none. The receive listeners reset them to -1, and
     * cancelRequests passes the current values to cancel.
     */
    private long userInfoRequestId = -1;
    private long reportRequestId = -1;
    /**
     * isMyFriend as first received, kept for the page's lifetime. finishWithResult compares it
     * with the current value to tell whether the friendship changed while the page was open.
     */
    private String friendFlag;
    /**
     * Makes the initial loading in onResume happen only once; later resumes only restart the
     * slider and the hint.
     */
    private boolean firstLoad = true;
    /**
     * True from onCreate until onDestroy. The user-info receiver and bindUserInfo drop responses
     * that arrive after the page is destroyed.
     */
    private boolean pageActive = false;

    /**
     * Read by recordListener when a response arrives. True replaces the list and resets
     * fetchedOffset; false appends to the existing rows.
     */
    private boolean refreshFlag = true;

    /**
     * Rows shown by the adapter. It holds only records with a non-empty, not yet seen id that are
     * not marked private.
     */
    ArrayList<RecordItem> dynamicList = new ArrayList<RecordItem>();
    /**
     * Ids of the rows in dynamicList, kept in step with it. isDuplicateDynamic checks them so that
     * overlapping pages do not add a record twice.
     */
    private List<String> dynamicIdList = new ArrayList<String>();
    /**
     * Number of records received from the server so far, including dropped ones.
     */
    private int fetchedOffset = 0;

    /**
     * Accumulates what changed while the page was open: modified after a profile edit, plus the
     * friendship fields set in finishWithResult. It is sent once, on back.
     */
    FriendEvents.FriendChangeEvent resultData = new FriendEvents.FriendChangeEvent();

    /**
     * Registered in onCreate and removed in onDestroy. Logging out does nothing; logging in
     * reloads the user info and the first page of records, both allowing the cache.
     */
    private final UserProfile.ProfileChangeListener loginListener = new UserProfile.ProfileChangeListener() {
        @Override
        public void onLoginStateChanged(boolean isLoggedIn) {
            if (isLoggedIn) {
                if (followsLogin) {
                    // Only a page opened without PageParam switches to the user who just logged
                    // in; a page opened for a given user keeps its userId.
                    pageParam.userId = EvAppState.getInstance().getProfile().getUserId();
                    // Opened for nobody, the page is now one's own: its title bar and its list's margin as one's own has them.
                    initTitleBar(context);
                    ((RelativeLayout.LayoutParams) pullListView.getLayoutParams()).bottomMargin = 0;
                }
                requestUserInfo(true);
                requestDynamics(true, true);
            }
        }
    };

    /**
     * Shared by all clickable header views and dispatched by view id. Every click is ignored until
     * dataLoaded is true.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dataLoaded) {
                return;
            }
            switch (v.getId()) {
                case R.id.image_user_portrait:
                    if (!isSelf()) {
                        ClickEventLogger.logVisitEvent(context, "\u5934\u50cf");
                        if (userInfo != null && dataLoaded) {
                            String url = userInfo.picUrlHead + "?fileid=" + userInfo.headPic;
                        }
                    } else {
                        if (dataLoaded) {
                            ClickEventLogger.logEvent(context, "\u5934\u50cf");
                            // Own avatar: opens the image picker with clipping and no filter. The
                            // cropped image comes back as a byte array in the "resultOrNull"
                            // extra.
                            Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
                            intent.putExtra("needClip", true);
                            intent.putExtra("needFilter", false);
                            intent.putExtra("typeSelection", 0);
                            // The callback checks request code 1000 again and returns on null
                            // data, so a cancelled picker changes nothing.
                            startActivityForResult(intent, 1000, new ActivityResultHelper.ResultCallback() {
                                @Override
                                public void onResult(int requestCode, int resultCode, Intent data) {
                                    if (requestCode == 1000) {
                                        if (data == null) {
                                            return;
                                        }
                                        // BitmapFactory.decodeByteArray returns null for bytes it
                                        // cannot decode. onAvatarPicked then only logs, and no
                                        // upload starts.
                                        byte[] resultOrNull = data.getByteArrayExtra("resultOrNull");
                                        if (resultOrNull != null) {
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(resultOrNull, 0, resultOrNull.length);
                                            KmeHomePage.this.onAvatarPicked(bitmap);
                                        }

                                    }
                                }
                            });
                        }

                    }
                    break;
                // The nickname and the record counter share the action of scrolling the list to
                // its first record.
                case R.id.text_user_nickname:
                case R.id.btn_dynamic:
                    ClickEventLogger.logEvent(context, "K\u7c73\u76f8\u518c");
                    showDynamic();
                    break;
                case R.id.btn_medal:
                    if (isSelf()) {
                        ClickEventLogger.logEvent(context, "\u52cb\u7ae0");
                    } else {
                        ClickEventLogger.logVisitEvent(context, "\u52cb\u7ae0");
                    }
                    openMedal();
                    break;
                // The pictures counter and the cover overlay above the slider both open the album
                // page.
                case R.id.btn_pic:
                case R.id.bg_coverview:
                    ClickEventLogger.logEvent(context, "K\u7c73\u76f8\u518c");
                    openAlbum();
                    break;
                case R.id.add_friend:
                    // Friend actions need a login. Without one, the login page opens first, and
                    // the action runs only if the returned result reports success.
                    if (LoginChecker.isLoggedIn()) {
                        onFriendAction();
                    } else {
                        openLoginThen(new UserLoginPage.OnLoginResultListener() {

                            @Override
                            public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult loginResult) {
                                if (loginResult != null && loginResult.loginSuccess) {
                                    onFriendAction();
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Single entry point for the friend button and the "more" menu item; both end in
     * handleFriendAction.
     */
    private void onFriendAction() {
        handleFriendAction();
    }

    @Override
    protected String getPageTitle() {
        return "";
    }

    @Override
    protected boolean isLoginRequired() {
        return true;
    }

    /**
     * Back is always consumed: the caller is notified first, then the page closes.
     */
    @Override
    protected boolean onBackPressed() {
        finishWithResult();
        return true;
    }

    /**
     * Falls back to an empty string while nicknameView is not bound yet, so callers never get
     * null.
     */
    protected String getTitleText() {
        String title = "";
        if (nicknameView != null) {
            title = nicknameView.getText().toString();
        }
        return title;
    }

    /**
     * The order matters. pageParam must be set before initContentView and initTitleBar, because
     * both call isSelf. titleBarHeight must be known before initContentView computes the portrait
     * margin.
     */
    @Override
    protected void onCreate(PageLifecycle.PageEnterParams enterParams) {
        super.onCreate(enterParams);
        mActive = true;

        // Without a PageParam (the "my" tab opens it so), the page is the logged-in user's own,
        // and follows the login.
        if (enterParams instanceof PageParam) {
            pageParam = (PageParam) enterParams;
            resultListener = pageParam.resultListener;
        } else {
            // Opened without arguments: the page shows the current profile's user and sets
            // followsLogin, so a later login retargets it.
            pageParam = new PageParam(getTabIndex());
            pageParam.userId = EvAppState.getInstance().getProfile().getUserId();
            followsLogin = true;
        }
        context = getContext();
        pageActive = true;

        userInfo = new UserDetailData();
        // The status bar height serves as the title bar height. It is the minimum top margin of
        // the portrait and part of the scroll fade range.
        titleBarHeight = ThemeUtils.getStatusBarHeight(context);
        initContentView();
        initTitleBar(context);
        initPullRefresh();
        // Paired with removeListener in onDestroy; a page left registered would keep receiving
        // login changes.
        EvAppState.getInstance().getProfile().addListener(loginListener);
        initListeners();
    }

    private void initListeners() {

    }

    /**
     * Finds the header widgets and wires them to clickListener. On one's own page the add-friend
     * and chat views are hidden, so only another user's page can reach their actions.
     */
    private void bindHeaderViews() {
        initImageSlider();
        bgImageView = (EvImageView) findViewById(R.id.bg_imageview);

        portraitView = (EvDraweeView) findViewById(R.id.image_user_portrait);
        portraitView.setOnClickListener(clickListener);

        nicknameView = (TextView) findViewById(R.id.text_user_nickname);
        nicknameView.setOnClickListener(clickListener);

        genderAgeView = (GenderAndAgeView) findViewById(R.id.image_user_gender_age);

        goldCoinView = (TextView) findViewById(R.id.gold_coin_num);
        experienceView = (TextView) findViewById(R.id.experience);

        activityButton = findViewById(R.id.btn_activity);
        activityButton.setOnClickListener(clickListener);

        medalButton = (ViewGroup) findViewById(R.id.btn_medal);
        medalButton.setOnClickListener(clickListener);
        medalNumView = (TextView) findViewById(R.id.medal_num);

        dynamicButton = (LinearLayout) findViewById(R.id.btn_dynamic);
        dynamicButton.setOnClickListener(clickListener);
        dynamicNumView = (TextView) findViewById(R.id.dynamic_num);

        picButton = (LinearLayout) findViewById(R.id.btn_pic);
        picButton.setOnClickListener(clickListener);
        picNumView = (TextView) findViewById(R.id.pic_num);

        chatLayout = (RelativeLayout) findViewById(R.id.chat);

        addFriendButton = (RelativeLayout) findViewById(R.id.add_friend);
        addFriendButton.setOnClickListener(clickListener);

        if (isSelf()) {
            addFriendButton.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
        } else {
            chatLayout.setOnClickListener(clickListener);
        }

    }

    /**
     * Inflates the page, puts the header layout as the first header row of the list and sizes the
     * header from the screen width. The geometry computed here drives the portrait position and
     * the title fade.
     */
    private void initContentView() {
        setContentView(R.layout.personal_home_page);

        pullListView = (PullToRefreshListView) findViewById(R.id.pull_list_view);
        pullListView.getRefreshableView().setHeaderDividersEnabled(false);
        pullListView.getRefreshableView().setFooterDividersEnabled(false);

        headerView = LayoutInflater.from(getContext()).inflate(R.layout.personal_home_page_header, null);
        pullListView.getRefreshableView().addHeaderView(headerView);
        // The adapter is set after the header view is added, so the header stays above the record
        // rows.
        pullListView.setAdapter(adapter);

        // One's own page has no bottom margin. Another user's page leaves 50 dp below the list,
        // scaled by screen density.
        if (isSelf()) {
            ((RelativeLayout.LayoutParams) pullListView.getLayoutParams()).bottomMargin = 0;
        } else {
            ((RelativeLayout.LayoutParams) pullListView.getLayoutParams()).bottomMargin = (int) (DisplayUtils.getDensity() * 50);
        }

        headerContainer = (ViewGroup) findViewById(R.id.header_container);
        // Integer arithmetic, for example a 1080 px wide screen: 1080 * 21 / 32 = 22680 / 32 = 708
        // px (708.75 truncated).
        headerHeight = ThemeUtils.getScreenWidth() * 21 / 32;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
        params.height = headerHeight;
        // Centres a 110 dp band in the header. With density 3, (708 - 330) / 2 = 189 px. If the
        // result would sit under the status bar, it becomes titleBarHeight plus 4 dp.
        int portraitTopMargin = (headerHeight - (int) (DisplayUtils.getDensity() * 110)) / 2;
        if (portraitTopMargin < titleBarHeight) {
            portraitTopMargin = titleBarHeight + (int) (DisplayUtils.getDensity() * 4);
        }
        // With the numbers above, 708 - 189 = 519 px. This is the scroll distance over which
        // scrollListener fades the title bar in.
        scrollRange = headerHeight - portraitTopMargin;

        bgContainer = (ViewGroup) findViewById(R.id.bg_container);

        bgCoverView = findViewById(R.id.bg_coverview);
        bgCoverView.setOnClickListener(clickListener);

        errorView = findViewById(R.id.kme_home_error_view);
        errorView.setVisibility(View.GONE);
        emptyView = findViewById(R.id.kme_home_empty_view);
        emptyView.setVisibility(View.GONE);

        // Must come before the next line, because portraitView is assigned inside bindHeaderViews.
        bindHeaderViews();
        ((RelativeLayout.LayoutParams) portraitView.getLayoutParams()).topMargin = portraitTopMargin;
    }

    /**
     * The adapter reads albumList on every call, so after loadAlbums changes the list and calls
     * notifyDataChanged, the slider's page count and images follow.
     */
    private void initImageSlider() {
        imageSlider = (EvViewPager) findViewById(R.id.image_slider);
        imageSlider.setDuration(5000);
        imageSlider.setPresetTransformer(EvViewPager.TransformerType.Fade);
        imageSlider.setCycleDelay(3000, null);
        imageSlider.setAdapter(new EvPagerAdapter() {

            @Override
            public View createView(ViewGroup container, int position) {
                // Each page gets its own drawee with no fade-in and centre-crop scaling, so album
                // images fill the header without distortion.
                GenericDraweeHierarchy genericDraweeHierarchy = new GenericDraweeHierarchyBuilder(getActivity()
                        .getResources())
                        .setFadeDuration(0).setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).build();

                SimpleDraweeView simpleDraweeView = new SimpleDraweeView(getContext(), genericDraweeHierarchy);
                simpleDraweeView.setImageURI(Uri.parse(albumList.get(position).picUrl));
                return simpleDraweeView;
            }

            @Override
            public void destroyView(ViewGroup container, int position, View convertView) {

            }

            @Override
            public int getCount() {
                return albumList.size();
            }
        });

    }

    /**
     * Called from the picker callback. A null bitmap (nothing decodable returned) is only logged;
     * otherwise the upload starts.
     */
    public void onAvatarPicked(Bitmap bitmap) {
        if (bitmap != null) {
            Logger.info(TAG, "resultOrNull is no null");
            uploadAvatar(bitmap);
        } else {
            Logger.info(TAG, "resultOrNull is null");
        }
    }

    /**
     * Scrolls the list so that its first record row sits at the top, skipping the header rows.
     * Nothing happens when no records have loaded.
     */
    private void showDynamic() {
        if (pageParam == null || StringUtils.isEmpty(pageParam.userId)) {
            Logger.error(TAG, "param error!!!");
            return;
        }
        if (!dynamicList.isEmpty()) {
            pullListView.getRefreshableView().setSelection(pullListView.getRefreshableView().getHeaderViewsCount());
        }
    }

    /**
     * Opens the album page for this user. If that page reports true, the slider reloads its
     * albums.
     */
    private void openAlbum() {

        if (pageParam == null || StringUtils.isEmpty(pageParam.userId)) {
            Logger.error(TAG, "param error!!!");
            return;
        }
        MyKmeAlbumPage.AlbumPageArgs args = new MyKmeAlbumPage.AlbumPageArgs(getTabIndex());
        args.userId = pageParam.userId;
        args.resultListener = new IOnEventListener() {

            @Override
            public void onEvent(Object event) {
                if (event instanceof Boolean) {
                    boolean resultOk = (Boolean) event;
                    if (resultOk) {
                        loadAlbums();
                    }
                }

            }
        };
        getActivity().startPage(MyKmeAlbumPage.class, args);
    }

    /**
     * Opens FriendPage with this page's user id. The same missing-id guard as the other openers
     * applies.
     */
    private void openMedal() {

        if (pageParam == null || StringUtils.isEmpty(pageParam.userId)) {
            Logger.error(TAG, "param error!!!");
            return;
        }
        FriendPage.FriendPageArguments args = new FriendPage.FriendPageArguments(getTabIndex());
        args.userId = pageParam.userId;
        getActivity().startPage(FriendPage.class, args);
    }

    /**
     * enterType is 1 for one's own profile and 2 for another user's. An edit reported back sets
     * resultData.modified and refetches the user info without the cache, so the header shows the
     * new values.
     */
    private void openPersonalInfo() {
        if (pageParam == null || StringUtils.isEmpty(pageParam.userId)) {
            Logger.error(TAG, "param error!!!");
            return;
        }

        MemberDetailShowPage.PageArguments args = new MemberDetailShowPage.PageArguments(getTabIndex());
        args.enterType = isSelf() ? 1 : 2;
        args.userId = pageParam.userId;
        args.listener = new IOnEventListener() {

            @Override
            public void onEvent(Object event) {
                if (event == null || !(event instanceof Boolean)) {
                    return;
                }
                boolean isModified = (Boolean) event;

                if (isModified) {
                    Logger.info(TAG, "modified!");

                    resultData.modified = true;

                    refreshUserInfo();
                } else {
                    Logger.info(TAG, "not modified!");
                }

            }
        };

        getActivity().startPage(MemberDetailShowPage.class, args);
    }

    /**
     * Opens the login page; listener receives the outcome. The click handler uses it to resume a
     * friend action after a successful login.
     */
    protected void openLoginThen(UserLoginPage.OnLoginResultListener listener) {
        UserLoginPage.LoginPageParam params = new UserLoginPage.LoginPageParam(getTabIndex());
        params.resultListener = listener;
        getActivity().startPage(UserLoginPage.class, params);
    }

    /**
     * Runs from onCreate and again from loginListener when the page switches to one's own. One's
     * own page gets a custom right image that opens the personal info page and an empty right
     * button. Another user's page drops the custom item and uses a "more" icon that opens
     * showMoreMenu. The white icons and transparent background set here are what scrollListener
     * switches away from and back to.
     */
    private void initTitleBar(Context context) {

        setTitleBarVisible(true);

        getTopView().getLeftButton().setIcon(context.getResources().getDrawable(R.drawable.title_back_icon_white));

        centerTitleButton = getTopView().getCenterButton();
        centerTitleButton.setTextColor(context.getResources().getColor(R.color.text_color_dark_black));

        getTopView().setBackgroundResource(R.drawable.title_bg_trans);

        if (isSelf()) {
            ImageView rightImage = new ImageView(getActivity());
            rightImage.setImageResource(R.drawable.personal_info_icon);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 0, (int) (DisplayUtils.getDensity() * 5), 0);
            getTopView().setCustomRightItem2(rightImage, param);
            getTopView().getRightButton().setIcon(null);
            rightImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClickEventLogger.logEvent(context, "\u4e2a\u4eba\u8d44\u6599");
                    openPersonalInfo();
                }
            });
        } else {
            getTopView().setCustomRightItem(null);
            getTopView().getRightButton().setIcon(context.getResources().getDrawable(R.drawable.title_more_white));
            getTopView().getRightButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showMoreMenu();

                }
            });
        }

    }

    /**
     * Pull-up loads the next page of records without clearing. Pull-down reloads the user info,
     * the first page of records and the albums. Without a user id it completes at once, so the
     * refresh spinner does not hang.
     */
    private void initPullRefresh() {
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isSelf()) {
                    ClickEventLogger
                            .logEvent(getContext(), "\u66f4\u591a\u52a8\u6001");
                } else {
                    ClickEventLogger.logVisitEvent(getContext(),
                            "\u66f4\u591a\u52a8\u6001");
                }
                refreshDynamics(false);
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                PageParam curPageParam = pageParam;
                if (curPageParam != null && !StringUtils.isEmpty(curPageParam.userId)) {
                    refreshUserInfo();
                    refreshDynamics(true);
                    loadAlbums();
                } else {
                    if (pullListView != null) pullListView.onRefreshComplete();
                }
            }
        });

        pullListView.setOnScrollListener(scrollListener);

    }

    /**
     * Reads pageParam through a local copy and is true only for a non-empty userId.
     * requestUserInfo returns silently when it is false.
     */
    protected boolean hasValidUserId() {
        PageParam curPageParam = pageParam;
        if (curPageParam != null && !StringUtils.isEmpty(curPageParam.userId)) {
            return true;
        }
        return false;
    }

    /**
     * An empty id is never treated as a duplicate; the record loop skips empty ids before calling
     * this. The check scans the whole id list, so its cost grows with the number of loaded
     * records.
     */
    protected boolean isDuplicateDynamic(String id) {
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        if (dynamicIdList.contains(id)) {
            return true;
        }
        return false;
    }

    /**
     * True only when pageParam has a non-empty userId that StringUtils.isEqual matches with the
     * logged-in profile's user id. This decides the layout, the title bar and whether private
     * records are requested.
     */
    protected boolean isSelf() {

        PageParam curPageParam = pageParam;
        if (curPageParam != null && !StringUtils.isEmpty(curPageParam.userId)
                && StringUtils.isEqual(EvAppState.getInstance().getProfile().getUserId(), curPageParam.userId, false)) {
            return true;
        }
        return false;
    }

    /**
     * Runs after a successful avatar upload once the new URL is known. It shows the new avatar and
     * then reloads the records from offset 0 without the cache.
     */
    private void loadAvatar() {
        if (avatarUrl == null) {
            Logger.error(TAG, "mUserIconUrl error!!!");
            return;
        }

        if (portraitView == null) {
            return;
        }
        portraitView.setImageURI(Uri.parse(avatarUrl));
        loadDynamics();

    }

    private void loadDynamics() {
        requestDynamics(true, false);

    }

    /**
     * Always asks for the first 20 albums of the page's user (rangeIndex 0, rangeCount 20). A
     * failed or null result leaves the current slider contents unchanged.
     */
    private void loadAlbums() {
        MyKmeAlbumListOperationParam param = new MyKmeAlbumListOperationParam();
        param.userId = pageParam.userId;
        param.rangeIndex = 0;
        param.rangeCount = 20;
        OperationObserver observer = new OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent event) {
                OperationResult sdkResult = event.result;
                if (sdkResult != null
                        && sdkResult.resultType == OperationResult.ResultType.Success) {
                    MyKmeAlbumListOperationResult result = (MyKmeAlbumListOperationResult) sdkResult;
                    // Cycling is stopped while the list is replaced. It restarts only for two or
                    // more images, so a single image stays still.
                    imageSlider.stopAutoCycle();
                    albumList.clear();
                    albumList.addAll(result.items);
                    imageSlider.notifyDataChanged();

                    // The dark overlay appears only when at least one album image is behind it;
                    // with no albums it becomes transparent.
                    if (albumList.size() > 0) {
                        bgCoverView.setBackgroundColor(OVERLAY_COLOR);
                    } else {
                        bgCoverView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    if (albumList.size() > 1) {
                        imageSlider.startAutoCycle();
                    }
                }

            }
        };
        MyKmeAlbumListOperation.getInstance().start(param, observer);
    }

    /**
     * Always bypasses the cache, so pull-down and post-edit refreshes get fresh server data.
     */
    protected void refreshUserInfo() {
        requestUserInfo(false);
    }

    /**
     * useCache true lets the network layer answer from a cache up to one week old; false passes
     * -1. The send is skipped entirely when there is no valid user id.
     */
    protected void requestUserInfo(boolean useCache) {
        if (!hasValidUserId()) {
            return;
        }
        EvNetPacket packet;
        if (useCache) {
            packet = EvNetPacket.createWithCache(CACHE_WEEK_SECONDS);
        } else {
            packet = EvNetPacket.createWithCache(-1);
        }
        packet.msgId = "D818";
        packet.retMsgId = "D819";
        packet.sendBodyAttrs.put("friendid", pageParam.userId);
        packet.listener = userInfoRecvListener;
        // send packet
        userInfoRequestId = EvNetProxy.getInstance().send(packet);
    }

    /**
     * Clears the pending id and stops the refresh spinner on every response, even a failed one.
     * Errors only show a toast and leave dataLoaded unchanged. A success after destroy is dropped.
     * Otherwise userInfo is filled, clicks are enabled and the header is rebound.
     */
    private IOnNetRecvListener userInfoRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            userInfoRequestId = -1L;

            pullListView.onRefreshComplete();

            if ((packet.errorCode != 0)) {
                EvToast.show(context, packet.errorMsg, Toast.LENGTH_SHORT);
                return;
            } else {
                if (!pageActive) {
                    return;
                }

                applyUserInfo(packet);

                dataLoaded = true;
                bindUserInfo(userInfo);

            }
        }
    };

    /**
     * Copies the response attributes into the shared userInfo object. Fields missing from the
     * response come back from recvBodyAttrs.get, so whatever that returns for an absent key
     * replaces the previous value.
     */
    private void applyUserInfo(EvNetPacket packet) {
        userInfo.userId = packet.recvBodyAttrs.get("id");
        userInfo.nickname = packet.recvBodyAttrs.get("name");

        // Gender defaults to 1, and a missing or non-numeric value keeps that default. Only 0 maps
        // to "0"; any other number, such as 2, maps to "1".
        int gender = 1;
        try {
            gender = Integer.valueOf(packet.recvBodyAttrs.get("gender"));
        } catch (Exception e) {

        }
        if (gender == 0)
            userInfo.gender = "0";
        else
            userInfo.gender = "1";
        // A negative age from StringUtils.toInt is clamped to 0, so the age badge never shows a
        // negative number.
        userInfo.age = StringUtils.toInt(packet.recvBodyAttrs.get("age"));
        if (userInfo.age < 0) {
            userInfo.age = 0;
        }

        userInfo.birthday = packet.recvBodyAttrs.get("birthday");
        userInfo.points = packet.recvBodyAttrs.get("points");
        // A badge count that fails to parse is shown as "0" rather than failing.
        int badgeCount = 0;
        try {
            badgeCount = Integer.valueOf(packet.recvBodyAttrs.get("badges"));
        } catch (Exception e) {

        }
        userInfo.badgeCount = String.valueOf(badgeCount);
        userInfo.activityCount = packet.recvBodyAttrs.get("actnum");
        userInfo.friendCount = packet.recvBodyAttrs.get("friendnum");
        userInfo.fansCount = packet.recvBodyAttrs.get("fans");
        userInfo.recordCount = packet.recvBodyAttrs.get("recordnum");
        userInfo.privateFlag = packet.recvBodyAttrs.get("private");
        userInfo.activities = packet.recvBodyAttrs.get("activities");
        userInfo.experience = packet.recvBodyAttrs.get("experience");
        userInfo.headPic = packet.recvBodyAttrs.get("headpic");
        userInfo.picUrlHead = packet.recvBodyAttrs.get("picurlhead");
        userInfo.isMyFriend = packet.recvBodyAttrs.get("ismyfriend");
        userInfo.picCount = packet.recvBodyAttrs.get("picnum");

        // The chat fields are set only when the response has a "chatinfo" child; otherwise they
        // keep their earlier values.
        JsonParams subjson = packet.recvAllDatas.findChild("chatinfo");
        if (subjson != null) {
            userInfo.chatType = subjson.getString("type");
            userInfo.chatVersion = subjson.getString("version");
            userInfo.chatUserId = subjson.getString("chatuserid");
        }

        // Only the first response sets friendFlag, which keeps it as the baseline for
        // finishWithResult.
        if (friendFlag == null) {
            friendFlag = userInfo.isMyFriend;
        }

        userInfo.photoUrl = packet.recvBodyAttrs.get("photo");
        userInfo.controlLevel = packet.recvBodyAttrs.get("ctrllevel");

        // On one's own page the profile's avatar URL is updated, preferring the "photo" value and
        // otherwise building headpic on picurlhead. The nickname is copied into the profile only
        // when isActive() reports false.
        if (isSelf()) {
            String iconUrl = userInfo.photoUrl;
            if (StringUtils.isEmpty(iconUrl)) {
                iconUrl = userInfo.picUrlHead + "?fileid=" + userInfo.headPic;
            }
            {
                EvAppState.getInstance().getProfile().setAvatarUrl(iconUrl);
                if (!isActive() && userInfo != null) {
                    EvAppState.getInstance().getProfile().setNickName(userInfo.nickname);
                }
            }

        }
    }

    /**
     * Never uses the cache; clear chooses between reloading from offset 0 and appending the next
     * page.
     */
    protected void refreshDynamics(boolean clear) {
        requestDynamics(clear, false);
    }

    /**
     * clear restarts at offset 0. Otherwise the offset is the number of records received, dropped
     * ones included, so 10 received records request from offset 10. refreshFlag is a single
     * field, so the result handler uses the flag of the latest call.
     */
    protected void requestDynamics(boolean clear, boolean useCache) {
        refreshFlag = clear;
        RecordOperationParam param = new RecordOperationParam();
        param.customerId = pageParam.userId;
        // Private records are requested only when someone is logged in and views their own id;
        // everyone else gets public records only.
        if (EvAppState.getInstance().getProfile().isLoggedIn()
                && EvAppState.getInstance().getProfile().getUserId().equals(param.customerId)) {
            param.publicOnly = false;
        } else {
            param.publicOnly = true;
        }
        if (clear) {
            param.offset = 0;
        } else {
            param.offset = fetchedOffset;
        }
        param.pageSize = PAGE_SIZE;
        param.neverExpire = true;
        OperationObserver observer = new OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = recordListener;
        RecordOperation.getInstance().start(param, observer);
    }

    /**
     * Handles every record response, whether the request was a first page or a next page, and
     * stops the refresh spinner first so the list is usable on any outcome.
     */
    private final OperationListener recordListener = new OperationListener() {

        @Override
        public void onEvent(OperationEvent event) {
            pullListView.onRefreshComplete();
            String errorMsg = null;
            RecordOperationResult result = null;
            OperationResult sdkResult = event.result;
            if (sdkResult != null) {
                result = (RecordOperationResult) sdkResult;
                errorMsg = result.errorMsg;
            }
            if (sdkResult != null && sdkResult.resultType == OperationResult.ResultType.Success) {

                errorView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);

                // A clearing request drops all rows and ids and restarts the offset before the new
                // page is added.
                if (refreshFlag) {
                    dynamicList.clear();
                    dynamicIdList.clear();
                    fetchedOffset = 0;
                }
                int recordCount = result.records.size();
                // Every received record counts toward the offset, skipped ones included. For
                // example, 10 records with 2 private add 8 rows but move the offset by 10, so the
                // next request starts after all of them.
                fetchedOffset += recordCount;
                // Records with an empty id, an id already shown, or isPrivate set are skipped; the
                // rest are appended in response order.
                for (int i = 0; i < recordCount; i++) {
                    String recordId = result.records.get(i).recordId;
                    if (StringUtils.isEmpty(recordId)) {
                        continue;
                    }
                    if (isDuplicateDynamic(recordId)) {
                        continue;
                    }
                    if (result.records.get(i).isPrivate) {
                        continue;
                    }
                    dynamicList.add(result.records.get(i));
                    dynamicIdList.add(recordId);
                }

                // For example, 7 records against PAGE_SIZE 10 means the end was reached, so only
                // pull-down stays enabled. Exactly 10 keeps pull-up on, and a later empty page
                // then turns it off.
                if (result.records.size() < PAGE_SIZE) {
                    pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    pullListView.setMode(PullToRefreshBase.Mode.BOTH);
                }

                // The empty view is shown only after a successful response leaves no rows, for
                // example when every record was private.
                if (dynamicList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                adapter.notifyDataSetChanged();

            } else {
                // On failure the server's message is toasted if present. Rows already loaded stay;
                // the error view replaces the list only when nothing has been loaded.
                if (errorMsg != null) {
                    EvToast.show(context, errorMsg, Toast.LENGTH_SHORT);
                }
                if (dynamicList.size() == 0) {
                    pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    errorView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Lists dynamicList directly; recordListener calls notifyDataSetChanged after each change to
     * that list.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return dynamicList.size();
        }

        @Override
        public RecordItem getItem(int position) {
            return dynamicList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        // Reuses convertView when the list passes one back. The second line shows upload time, the
        // score truncated to int (87.6 shows as 87), and the play, praise and comment counts.
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.personal_home_dynamic_item, parent, false);
            }
            RecordItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.dynamic_song)).setText(item.songName + " - " + item.singerName);
            ((TextView) convertView.findViewById(R.id.dynamic_info)).setText(item.uploadTime + "  " + (int) item.recordScore
                    + "\u5206  \u64ad\u653e " + item.play + "  \u8d5e " + item.praise + "  \u8bc4\u8bba " + item.comment);
            return convertView;
        }

    };

    /**
     * Fills the header from userDetailInfo and does nothing after destroy. It is called after each
     * successful user-info response.
     */
    protected void bindUserInfo(UserDetailData userDetailInfo) {
        if (userDetailInfo == null || !pageActive) {
            return;
        }

        // The portrait URL is built as picUrlHead + "?fileid=" + headPic, and only when both parts
        // are present.
        if (userDetailInfo.picUrlHead != null && userDetailInfo.headPic != null) {
            String picUrl = userDetailInfo.picUrlHead + "?fileid=" + userDetailInfo.headPic;
            portraitView.setImageURI(Uri.parse(picUrl));
        }

        nicknameView.setText(userDetailInfo.nickname);
        // Kept for scrollListener, which puts it in the centre title once the header scrolls under
        // the title bar.
        userNickname = userDetailInfo.nickname;
        nicknameView.setVisibility(View.VISIBLE);

        goldCoinView.setText(userDetailInfo.points);
        goldCoinView.setVisibility(View.VISIBLE);

        medalNumView.setText(userDetailInfo.badgeCount);
        medalNumView.setVisibility(View.VISIBLE);

        experienceView.setText(userDetailInfo.experience);

        // Empty counts are shown as "0" instead of blank text.
        if (StringUtils.isEmpty(userDetailInfo.activityCount)) {
            dynamicNumView.setText("0");
        } else {
            dynamicNumView.setText(userDetailInfo.activityCount);
        }

        dynamicNumView.setVisibility(View.VISIBLE);

        if (StringUtils.isEmpty(userDetailInfo.picCount)) {
            picNumView.setText("0");
        } else {
            picNumView.setText(userDetailInfo.picCount);
        }
        picNumView.setVisibility(View.VISIBLE);

        // "0" and "1" show the badge with that gender code and the age; any other value hides it.
        if (userDetailInfo.gender.equals("0")) {
            genderAgeView.setVisibility(View.VISIBLE);
            genderAgeView.setGenderAndAge(0, userDetailInfo.age);
        } else if (userDetailInfo.gender.equals("1")) {
            genderAgeView.setVisibility(View.VISIBLE);
            genderAgeView.setGenderAndAge(1, userDetailInfo.age);
        } else {
            genderAgeView.setVisibility(View.GONE);
        }

        // For another user, "0" (already a friend) hides the add button and the "more" button is
        // made visible. The chat layout is shown only for other users.
        if (!isSelf()) {
            getTopView().getRightButton().setVisibility(View.VISIBLE);
            if ("0".equals(userDetailInfo.isMyFriend)) {
                addFriendButton.setVisibility(View.GONE);
            } else {
                addFriendButton.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.chat_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.chat_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Stops all avatar uploads and the friend operations owned by this page, and cancels the
     * user-info and report sends by their stored ids.
     */
    private void cancelRequests() {
        EvSDKUserAvatarUpload.getInstance().stopAll();
        EvNetProxy.getInstance().cancel(userInfoRequestId);
        EvNetProxy.getInstance().cancel(reportRequestId);
        FriendOperOperation.getInstance().stop(this);
    }

    /**
     * Pending requests are cancelled and the slider stopped before the base class handles the
     * exit.
     */
    @Override
    protected void onExit(PageLifecycle.PageExitParam exitParam) {
        cancelRequests();
        imageSlider.stopAutoCycle();
        super.onExit(exitParam);
    }

    /**
     * Each resume restarts the slider when there are two or more albums and checks the album hint.
     * Only the first resume loads data: one's own page allows cached user info, while another
     * user's page fetches fresh user info.
     */
    @Override
    protected void onResume(PageLifecycle.PageResumeParam resumeParam) {
        super.onResume(resumeParam);
        if (albumList.size() > 1) {
            imageSlider.startAutoCycle();
        }

        if (firstLoad) {
            firstLoad = false;

            if (isSelf()) {
                requestUserInfo(true);
                refreshDynamics(true);
            } else {
                requestUserInfo(false);
                requestDynamics(true, false);
            }
            loadAlbums();
        }
        showHint(true);
    }

    /**
     * The flags are cleared first so that late callbacks, namely the hint runnable and the
     * user-info receiver, do nothing. After that, the login listener is removed, the task is
     * cancelled, images are released and the hint is removed.
     */
    @Override
    protected void onDestroy() {
        mActive = false;
        pageActive = false;
        EvAppState.getInstance().getProfile().removeListener(loginListener);

        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        if (bgImageView != null) {
            bgImageView.setImageResource(0);
            bgImageView.setBackgroundResource(0);
        }

        // Removes a hint show that may still be waiting in the handler queue after the page is
        // gone.
        if (handler != null) {
            handler.removeCallbacks(hideHintRunnable);
        }

        if (hintPopup != null) {
            hintPopup.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Reports only when a resultListener was given, then always closes. For example, friendFlag
     * "1" at first load and isMyFriend "0" now gives isFriend, modified and friendChanged all
     * true.
     */
    private void finishWithResult() {

        if (resultListener != null) {

            if (StringUtils.isEqual(userInfo.isMyFriend, "0", false)) {
                resultData.isFriend = true;
            }

            if (!StringUtils.isEmpty(userInfo.userId)) {
                resultData.userId = userInfo.userId;
            }
            if (StringUtils.isEqual(friendFlag, userInfo.isMyFriend, true)) {
                resultData.friendChanged = false;
            } else {
                resultData.modified = true;
                resultData.friendChanged = true;
            }

            resultListener.onEvent(resultData);
        }

        close();
    }

    /**
     * Arguments a caller passes to open this page for a given user; resultListener receives the
     * FriendChangeEvent on back.
     */
    public static class PageParam extends BasePageParams {
        public String userId = null;
        public IOnEventListener resultListener = null;

        public PageParam(int srcPageId) {
            super(srcPageId);
        }
    }

    /**
     * Computed in initContentView as headerHeight minus the portrait's top margin; scrollListener
     * divides by it.
     */
    private int scrollRange = -1;

    private EvButton centerTitleButton = null;

    private int titleBarHeight = -1;

    private String userNickname = null;

    private ViewGroup medalButton = null;

    protected TextView medalNumView = null;

    /**
     * Switches the title bar between its transparent look and its solid look as the header scrolls
     * under it. The title's bottom edge is cached after the first positive reading; until the
     * title is laid out, scroll events are ignored.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        private int titleBottom = -1;

        private boolean titleTransparent = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int bottom = 0;
            if (titleBottom > 0) {
                bottom = titleBottom;
            } else {
                bottom = DisplayUtils.getViewRect(getTopView()).bottom;
                if (bottom > 0) {
                    titleBottom = bottom;
                } else {
                    return;
                }
            }

            // The header area must be below the screen top and still reach past the title's bottom
            // edge; otherwise the title is left as it is and the case is only logged.
            Rect headerRect = DisplayUtils.getViewRect(bgContainer);
            if (headerRect.top > 0 && headerRect.bottom > bottom) {
                // For example, scrollRange 519, header bottom 600 and title bottom 200 give
                // topInHeader 400. That is within range, so the difference is 119 and the alpha is
                // 119 / 519, about 0.23, or 58 of 255.
                int topInHeader = headerRect.bottom - bottom;
                int topAndRangeDiff = scrollRange - topInHeader;

                if (topInHeader <= scrollRange) {
                    getTopView().setBackgroundResource(R.drawable.title_bg);

                    updateTitleAlpha(topAndRangeDiff, scrollRange);

                    // titleTransparent makes the icon and title swap happen once per crossing;
                    // later scroll events only update the alpha.
                    if (titleTransparent) {
                        titleTransparent = false;

                        getTopView().getLeftButton().setIcon(getContext().getDrawable(R.drawable.title_back_icon));
                        if (isSelf()) {
                            getTopView().getRightButton().setIcon(null);
                            ((ImageView) getTopView().getCustomRightItem()).setImageResource(R.drawable.personal_info_icon_hl);
                        } else {
                            getTopView().getRightButton().setIcon(getContext().getDrawable(R.drawable.title_more_black));
                        }

                        centerTitleButton.setVisibility(View.VISIBLE);
                        centerTitleButton.setText(userNickname);
                    }
                } else {
                    // Already transparent: later scroll events below the range change nothing.
                    if (titleTransparent) {
                        return;
                    }
                    getTopView().setBackgroundResource(R.drawable.title_bg_trans);
                    updateTitleAlpha(0, 1);
                    titleTransparent = true;

                    getTopView().getLeftButton().setIcon(getContext().getDrawable(R.drawable.title_back_icon_white));
                    if (isSelf()) {
                        getTopView().getRightButton().setIcon(null);
                        ((ImageView) getTopView().getCustomRightItem()).setImageResource(R.drawable.personal_info_icon);
                    } else {
                        getTopView().getRightButton().setIcon(getContext().getDrawable(R.drawable.title_more_white));
                    }

                    centerTitleButton.setVisibility(View.INVISIBLE);

                }
            } else {
                Logger.debug("header top or bottom invalid :" + headerRect.top + "," + headerRect.bottom);
            }

        }
    };

    /**
     * Maps top / range to 0..255 after clamping to [0, 1]. A range of 0 returns at once, avoiding
     * a division by zero, and any exception from the title background is ignored.
     */
    private void updateTitleAlpha(int top, int range) {
        float alpha = 0;

        if (range == 0) {
            return;
        }

        alpha = (float) top / range;

        if (alpha < 0f) {
            alpha = 0f;
        } else if (alpha > 1f) {
            alpha = 1f;
        }

        try {
            getTopView().getBackground().setAlpha((int) (alpha * 0xFF));
        } catch (Exception e) {

        }

    }

    /**
     * Shows a loading indicator and uploads the bitmap for the logged-in user. When the upload
     * finishes, the bitmap is recycled, so the caller must not use it afterwards.
     */
    private void uploadAvatar(Bitmap avatar) {
        if (avatar == null) {
            return;
        }

        showLoading("\u66f4\u65b0\u5934\u50cf...");

        final Context context = getActivity();

        EvSDKUserAvatarUploadParam avatarparam = new EvSDKUserAvatarUploadParam();
        avatarparam.userId = EvAppState.getInstance().getProfile().getUserId();
        avatarparam.userAvatar = avatar;

        OperationObserver avatarobserver = new OperationObserver();
        avatarobserver.onFinishListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent event) {

                hideLoading();
                if (avatar != null && !avatar.isRecycled()) {
                    avatar.recycle();

                }

                // Only Success and Failed produce a toast; any other result type ends silently.
                OperationResult.ResultType resultType = event.result.resultType;
                if (resultType == OperationResult.ResultType.Success) {
                    EvToast.show(context, "\u66f4\u65b0\u5934\u50cf\u6210\u529f", Toast.LENGTH_SHORT);

                    // After a successful upload, the user's info is fetched again, and the first
                    // entry's avatar URL becomes avatarUrl for loadAvatar.
                    EvSDKUserInfoGetterParam iconparam = new EvSDKUserInfoGetterParam();
                    iconparam.userIdList.add(EvAppState.getInstance().getProfile().getUserId());

                    OperationObserver observer = new OperationObserver();
                    observer.onFinishListener = new OperationListener() {

                        @Override
                        public void onEvent(OperationEvent event) {

                            OperationResult result = event.result;
                            if (result.resultType == OperationResult.ResultType.Success) {
                                EvSDKUserInfoGetterResult iconresult = (EvSDKUserInfoGetterResult) result;
                                Logger.debug("url=" + iconresult.userInfoList.get(0).userAvatarURL);
                                avatarUrl = iconresult.userInfoList.get(0).userAvatarURL;
                                loadAvatar();
                            }
                        }
                    };
                    EvSDKUserInfoGetter.getInstance().start(iconparam, observer);
                } else if (resultType == OperationResult.ResultType.Failed) {
                    EvToast.show(context, "\u66f4\u65b0\u5934\u50cf\u5931\u8d25", Toast.LENGTH_SHORT);
                }
            }
        };
        EvSDKUserAvatarUpload.getInstance().start(avatarparam, avatarobserver);
    }

    private GenderPopupView popupMenu;

    /**
     * Builds a new menu on each open. The delete-friend item appears only when isMyFriend is "0",
     * and the report item always appears. popupMenu is reassigned, so the item listeners dismiss
     * the menu that is showing.
     */
    private void showMoreMenu() {
        GenderPopupView.GenderPopupParams menuData = new GenderPopupView.GenderPopupParams();
        menuData.showTitle = false;
        menuData.items = new ArrayList<GenderPopupView.GenderOptionParams>();

        if ("0".equals(userInfo.isMyFriend)) {
            GenderPopupView.GenderOptionParams cell = new GenderPopupView.GenderOptionParams();
            cell.text = "\u5220\u9664\u597d\u53cb";
            cell.textColor = Color.RED;
            cell.backgroundResId = R.drawable.ev_style_tableview_grouped_cell_bg_one;
            cell.clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupMenu.dismiss();
                    onFriendAction();

                }
            };
            menuData.items.add(cell);
        }

        GenderPopupView.GenderOptionParams cell = new GenderPopupView.GenderOptionParams();
        cell.text = "\u4e3e\u62a5\u6b64\u4eba";
        cell.textColor = Color.RED;
        cell.backgroundResId = R.drawable.ev_style_tableview_grouped_cell_bg_one;
        cell.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.dismiss();
                reportMember(pageParam.userId);
            }
        };
        menuData.items.add(cell);

        popupMenu = new GenderPopupView(getActivity(), menuData);
        popupMenu.show();
    }

    /**
     * Sends a report with msgtype 3 and the given user id. The id is kept for cancelRequests, and
     * reportRecvListener shows the outcome as a toast.
     */
    private void reportMember(String userId) {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D020";
        packet.retMsgId = "D021";
        packet.sendBodyAttrs.put("msgtype", String.valueOf(3));
        packet.sendBodyAttrs.put("msgid", userId);
        packet.listener = reportRecvListener;
        reportRequestId = EvNetProxy.getInstance().send(packet);
    }

    /**
     * Clears the pending id and shows a success toast for error code 0, or the server's error
     * message otherwise.
     */
    private IOnNetRecvListener reportRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            reportRequestId = -1L;

            if (packet.errorCode == 0) {
                EvToast.show(context, "\u4e3e\u62a5\u6210\u529f!");
            } else {
                EvToast.show(context, packet.errorMsg);
            }
        }
    };
    /**
     * True between onCreate and onDestroy; hideHintRunnable shows the popup only while it is set.
     */
    private boolean mActive = false;
    /**
     * Set only when onCreate gets no PageParam; loginListener then retargets the page to the
     * logged-in user.
     */
    private boolean followsLogin = false;

    /**
     * Either removes the friendship directly (operType "2") or opens the friend request page. Both
     * paths update userInfo.isMyFriend and the add button only after success, so finishWithResult
     * sees the final state.
     */
    private void handleFriendAction() {

        // "0" means already a friend: remove the friendship, otherwise open the friend request page
        if ("0".equals(userInfo.isMyFriend)) {

            FriendOperParam req = new FriendOperParam();
            req.friendId = pageParam.userId;
            req.operType = "2";

            OperationObserver observer = new OperationObserver();
            observer.onFinishListener = new OperationListener() {

                @Override
                public void onEvent(OperationEvent event) {

                    FriendOperResult result = (FriendOperResult) event.result;
                    if (result.errorCode == 0) {
                        EvToast.show(getContext(), "\u5220\u9664\u6210\u529f");
                        userInfo.isMyFriend = "1";
                        addFriendButton.setVisibility(View.VISIBLE);
                    } else {
                        EvToast.show(getContext(), result.errorMsg);
                    }

                }
            };
            // The owner lets FriendOperOperation.stop(this) in cancelRequests stop this request
            // when the page exits.
            observer.setOwner(this);
            FriendOperOperation.getInstance().start(req, observer);
        } else {
            FriendValidPage.FriendValidArgs params = new FriendValidPage.FriendValidArgs(getTabIndex());
            params.userId = pageParam.userId;
            params.resultListener = new IOnEventListener() {

                @Override
                public void onEvent(Object event) {
                    if (event == null) {
                        return;
                    }

                    // The request page's result is cast to FriendChangeEvent; only friendChanged
                    // marks the user as a friend ("0").
                    FriendEvents.FriendChangeEvent data = (FriendEvents.FriendChangeEvent) event;
                    if (data.friendChanged) {
                        userInfo.isMyFriend = "0";
                        addFriendButton.setVisibility(View.GONE);
                    }
                }
            };
            getActivity().startPage(FriendValidPage.class, params);
        }

    }

    /**
     * Created lazily by initHintPopup on the first resume that finds the album hint enabled.
     */
    private PopupWindow hintPopup = null;
    private Handler handler = new Handler();

    /**
     * showHint(true) does nothing while the hint is showing. While the hint is enabled, it builds
     * the popup once and shows it 200 ms later through the handler. showHint(false) disables the
     * hint for good. In every other case the popup is dismissed if it exists.
     */
    private void showHint(boolean value) {
        if (value) {
            if (hintPopup != null && hintPopup.isShowing()) {
                return;
            }

            if (GuideHintManager.getInstance().isAlbumHintEnabled()) {
                if (hintPopup == null) {
                    initHintPopup();
                }

                handler.postDelayed(hideHintRunnable, 200);
                return;
            }

        } else {
            GuideHintManager.getInstance().setAlbumHintEnabled(false);
        }

        if (hintPopup != null) {
            hintPopup.dismiss();
        }
    }

    /**
     * Posted by showHint and removed in onDestroy; it shows the popup only while mActive is true.
     */
    private Runnable hideHintRunnable = new Runnable() {

        @Override
        public void run() {
            if (mActive) {
                hintPopup.show();
            }
        }
    };

    /**
     * A full-screen overlay: a top image as wide as the screen and 0.98125 times as tall (1080 px
     * gives 1059), with a second view filling the rest by weight 1. A tap anywhere turns the hint
     * off and dismisses it.
     */
    private void initHintPopup() {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(0);
        layout.setOrientation(LinearLayout.VERTICAL);
        int screenWidth = ThemeUtils.getScreenWidth();
        View topHintView = new View(context);
        topHintView.setBackgroundResource(R.drawable.kme_home_album_hint);

        layout.addView(topHintView, new LinearLayout.LayoutParams(screenWidth, (int) (screenWidth * 0.98125)));

        View bottomHintView = new View(context);
        bottomHintView.setBackgroundResource(R.drawable.blank_hint);
        layout.addView(bottomHintView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (hintPopup != null) {
                    GuideHintManager.getInstance().setAlbumHintEnabled(false);

                    hintPopup.dismiss();
                }
            }
        });

        hintPopup = new PopupWindow(context);
        hintPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // -1 is the MATCH_PARENT value, so the popup covers the full height as well as the width.
        hintPopup.setHeight(-1);
        hintPopup.setFocusable(false);
        hintPopup.setTouchable(true);
        hintPopup.setBackgroundDrawable(null);
        hintPopup.setAnimationStyle(0);
        hintPopup.setContentView(layout);

    }
}
