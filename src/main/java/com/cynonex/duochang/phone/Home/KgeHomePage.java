/*
 * Serves as the home tab of the karaoke app and shows one of three layouts, chosen from the
 * session's room-binding state. With no room bound it shows the pick-song home with a bind entry.
 * With a room bound it shows the same home with room info. In local mode it shows a two-tab pager
 * holding a LAN pick-song view and a remote-control panel. `refreshPage` is the single entry
 * point: `onResume`, room-bind results, room-closed events, login notices and app messages all
 * lead to it. It picks the mode through `switchPageMode`, which builds the new view tree before
 * releasing the old one, and then loads hot songs, song lists and banners into `PickSongHomeView`.
 * Listener events are posted to `messageHandler`, so the refreshes, the guide-scroll tasks and
 * `onDestroy` all go through one queue and can be cancelled together.
 */
package com.cynonex.duochang.phone.Home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationObserver;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.Operation.SpecialOperation.SpecialTypeOperation;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.model.BannerInfo;
import com.cynonex.Common.model.CompanyAdInfo;
import com.cynonex.Common.model.ListItem;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.Common.room.bind.RoomBindContract;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.Common.utils.UserSession;
import com.cynonex.CommonUI.view.AppTopView;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.BaseTabActivity;
import com.cynonex.CommonUI.view.BottomBar;
import com.cynonex.CommonUI.view.ScrollObserverHost;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.PickSong.OrderedHistoryPage;
import com.cynonex.duochang.phone.PickSong.PickSongHome.PickSongHomeView;
import com.cynonex.duochang.phone.PickSong.PickSongHome.PickSongLanView;
import com.cynonex.duochang.phone.PickSong.PickSongHome.songtype.SongTypeView;
import com.cynonex.duochang.phone.PickSong.Search.SearchPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionView;
import com.cynonex.duochang.phone.kmbox.PreferenceStore;
import com.cynonex.duochang.phone.utils.MessageCenter;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.view.KTVAppTopView;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.duochang.phone.view.bottomview.BottomTabView2;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.PickSong.SongListPage;
import com.cynonex.duochang.phone.PickSong.songlist.CategoryPage;
import com.cynonex.duochang.phone.PickSong.songlist.SpecialSongData;
import com.cynonex.duochang.phone.PickSong.Rank.RankSong.RankSongPage;
import com.cynonex.duochang.phone.PickSong.Special.SpecialPage;
import com.cynonex.duochang.phone.PickSong.Special.SpecialSong.SpecialSongPage;
import com.cynonex.duochang.phone.PickSong.Singer.SingerType.SingerTypePage;
import com.cynonex.duochang.phone.PickSong.Hot.SongHotPage;
import com.cynonex.duochang.phone.PickSong.LocalSong.LocalSongPage;
import com.cynonex.duochang.phone.PickSong.Private.PrivateSongPage;
import com.cynonex.duochang.phone.Stb.MicrophonePage;
import com.cynonex.duochang.phone.photowallmv.PhotoWallMvPage;

import lib.core.data.remote.api.banner.BannerRepository;
import lib.core.data.task.AsyncLoadTask;
import ev.image.loader.core.PlayerManager;
import lib.core.widget.TabPagerView;
import lib.ui.anim.effect.SelectAnimationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Only one mode's views are alive at a time: the pick-song fields (`contentLayout`,
 * `pickSongTabView`, `pickSongHomeView`, `topView`) are nulled on entering KTV mode, and the KTV
 * fields (`remoteTabView`, `interactionView`, `pickSongLanView`) are nulled on leaving it, so any
 * code touching them must null-check or know the current `pageMode`.
 */
public class KgeHomePage extends BasePage {
    private static final String LOG_TAG = "KgeHomePage";

    /**
     * Set in `onCreate` and used to build every view and toast, so no view may be created before
     * `onCreate` has run.
     */
    private Context context = null;

    /**
     * `MODE_NONE` is the unbound home, `MODE_PICKSONG` the bound home without tabs, and `MODE_KTV`
     * the local-mode pager with LAN pick-song and remote tabs; `refreshPage` maps session state
     * onto these three.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_PICKSONG = 1;
    private static final int MODE_KTV = 2;


    /**
     * Starts at -1, matching no mode, so the first `switchPageMode(MODE_NONE)` from `onResume` is
     * not taken as a repeat and actually builds the layout; the "from" switch then falls to its
     * default and tears nothing down.
     */
    private int pageMode = -1;


    private ProgressBar progressBar = null;
    private FrameLayout contentLayout = null;

    private TabPagerView pickSongTabView = null;
    private static final int TAB_PICKSONG = 0;
    /**
     * Stays -1 until `showPickSongMode` or `showPickSongNoTabs` sets it to `TAB_PICKSONG`; the
     * tab-change listener compares against it to skip repeated selections of the same tab.
     */
    private int pickSongTabIndex = -1;
    private PickSongHomeView pickSongHomeView = null;

    /**
     * Exists only while in `MODE_KTV`; `initRemoteTab` creates it and `switchPageMode` or
     * `onDestroy` drop it.
     */
    private TabPagerView remoteTabView = null;
    private static final int TAB_REMOTE = 1;
    /**
     * Tracks which of the two KTV tabs is visible (`TAB_PICKSONG` = 0 or `TAB_REMOTE` = 1), so
     * pause, resume and tab changes reach only the visible view.
     */
    private int remoteTabIndex = -1;
    private PickSongLanView pickSongLanView = null;

    private InteractionView interactionView = null;


    /**
     * Company code the loaded data belongs to: the session's code while a room is bound, null
     * otherwise; `loadDataIfNeeded` clears and reloads everything when it changes.
     */
    private String companyCode = null;


    private AppTopView topView = null;
    /**
     * One third of the screen height, set in `onCreate`: the scroll distance over which the title
     * bar fades from transparent to opaque.
     */
    private int maxScrollHeight = 0;
    private ScrollObserverHost.ScrollChangedListener scrollChangedListener = new ScrollObserverHost.ScrollChangedListener() {

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Offsets outside 0..`maxScrollHeight` leave the last colour in place. Example: with a
            // 1920-pixel screen, max is 640; t = 320 gives 320*255/640 = 127.5, cast to alpha 127,
            // about half opaque. Before `onCreate`, max is 0, and t = 0 yields 0.0/0 = NaN, which
            // the int cast turns into 0.
            if (t >= 0 && t <= maxScrollHeight) {
                double alpha = t * 255 * 1.0 / maxScrollHeight;
                int start = 32;
                // RGB 32, 29, 37 is the same colour as 0xFF201D25 in `applyRoomTheme`, so the
                // title bar fades toward that dark tone as the list scrolls.
                int opacity = Color.argb((int) alpha,start,29,37);

                if (topView != null) {
                    topView.setBackgroundColor(opacity);
                }
            }
        }
    };

    /**
     * Lets only the first `onResume` force `MODE_NONE`; later resumes rely on `refreshPage` alone.
     */
    private boolean firstResume = true;

    private View.OnClickListener reloadDataListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Safe to call repeatedly: each request inside skips data already loaded and banners
            // skip a load already running.
            requestAllData();
        }
    };

    /**
     * A one-shot guide: it removes itself first so later scrolls don't restart it. It then scrolls
     * so the bind view's bottom sits just under the title bar and chains `scrollTask` after 1000
     * ms, which chains `refreshTask` 800 ms later. Both tasks go through `messageHandler`, so
     * `showKtvMode` and `onDestroy` can cancel them.
     */
    private PickSongHomeView.FirstScrollListener firstScrollListener = new PickSongHomeView.FirstScrollListener() {

        @Override
        public void onFirstScrollEnd() {
            pickSongHomeView.setOnFirstScrollListener(null);
            pickSongHomeView.scrollTo(0, pickSongHomeView.getBindViewHeight()
                            - ThemeUtils.getTitleBarHeight(getContext()));
            messageHandler.postDelayed(scrollTask, 1000);
        }
    };

    private PickSongScrollTask scrollTask = new PickSongScrollTask();

    private class PickSongScrollTask implements Runnable {
        @Override
        public void run() {
            // `pickSongHomeView` is nulled when switching to KTV mode or on destroy, so a task
            // still queued must not touch it.
            if (pickSongHomeView != null) {
                pickSongHomeView.startGuideScroll();
                messageHandler.postDelayed(refreshTask, 800);
            }
        }
    }

    private PickSongRefreshTask refreshTask = new PickSongRefreshTask();

    private class PickSongRefreshTask implements Runnable {
        @Override
        public void run() {
            if (pickSongHomeView != null) {
                pickSongHomeView.finishGuideScroll();
            }
        }
    }

    /**
     * Registered in `onResume` and removed in `onExit`. Any bind result hides the title-bar
     * spinner. The page is refreshed only when the result is success and the session also reports
     * the room as bound, so a success reported before the session updates does nothing.
     */
    private RoomBindContract.RoomBindListener roomBindObserver = new RoomBindContract.RoomBindListener() {

        @Override
        public void onBindResult(RoomBindContract.RoomBindResult result, Object bindRoomInfo) {
            hideProgress();
            Logger.log(LOG_TAG, "room bind success -- " + result);

            if (result == RoomBindContract.RoomBindResult.RESULT_SUCCESS
                            && EvAppState.getInstance().getSession().isRoomBound() == true) {
                Logger.log(LOG_TAG, "room bind success");
                refreshPage();
            }
        }
    };

    private ListCallbacks.ActionListener appEventListener = new ListCallbacks.ActionListener() {

        @Override
        public void onAction(String key, int reason) {
            // `MessageCenter` delivers to listeners by key; `refreshPage` registers this listener
            // under `LOG_TAG`, so messages meant for other pages are dropped here.
            if (!StringUtils.isEqual(key, LOG_TAG, false)) {
                return;
            }

            // Only this one reason code refreshes the page; every other reason is ignored.
            if (reason == 240) {
                refreshPage();
            }
        }
    };


    /**
     * Routes clicks on the pick-song home's entry views to their pages. Each page gets
     * `getTabIndex()` so it opens inside this bottom tab. Most entries also log a click event
     * under a fixed label.
     */
    private final HomeViewEvents.ViewClickListener viewClickListener = new HomeViewEvents.ViewClickListener() {

        @Override
        public void onViewClick(HomeViewEvents.HomeViewAction action) {

            switch (action) {
                case View_Bind:
                    // network type 1 is Wi-Fi
                    if (NetState.getInstance().getNetworkType() != 1) {
                        EvToast.show(getContext(), R.string.connect_wifi_first);
                    } else {
                        // Opens the room-binding flow; its result comes back through
                        // `roomBindObserver`.
                        ThemeUtils.openBindRoom(getActivity());
                    }
                    break;
                case View_Search:
                    ClickEventLogger.logClick(getContext(), "搜索");
                    Logger.log(LOG_TAG, "click picksong_searchbar");
                    // Same steps as `openSearchPage`, which the title-bar search box uses.
                    SearchPage.SearchPageArgs searchArgs = new SearchPage.SearchPageArgs(getTabIndex());
                    searchArgs.fromHistory = false;
                    getActivity().startPage(SearchPage.class, searchArgs);
                    break;

                case View_Singer:
                    ClickEventLogger.logClick(getContext(), "歌手");
                    SingerTypePage.SingerTypeParams singerTypeParams = new SingerTypePage.SingerTypeParams(getTabIndex());
                    singerTypeParams.title = "歌手";
                    singerTypeParams.showBack = true;
                    getActivity().startPage(
                                    SingerTypePage.class, singerTypeParams);
                    break;
                case View_Rank:
                    ClickEventLogger.logClick(getContext(), "排行榜");
                    CategoryPage.SingerParams singerParams = new CategoryPage.SingerParams(getTabIndex());
                    singerParams.title = "排行榜";
                    singerParams.showBack = true;
                    getActivity().startPage(RankSongPage.class, singerParams);
                    break;
                case View_Special:
                    ClickEventLogger.logClick(getContext(), "更多歌单");
                    CategoryPage.SingerParams singerParams2 = new CategoryPage.SingerParams(getTabIndex());
                    singerParams2.title = getContext().getString(R.string.recommend_songmenu);
                    singerParams2.showBack = true;
                    getActivity().startPage(SpecialPage.class, singerParams2);
                    break;
                case View_History:
                    ClickEventLogger.logClick(getContext(), "常唱歌曲");
                    OrderedHistoryPage.PageParam pageParam = new OrderedHistoryPage.PageParam(getTabIndex());
                    getActivity().startPage(OrderedHistoryPage.class, pageParam);
                    break;

                case View_LocalSong:
                    ClickEventLogger.logClick(getContext(), "手机传歌");
                    LocalSongPage.LocalSongParams localParams = new LocalSongPage.LocalSongParams(getTabIndex());
                    getActivity().startPage(LocalSongPage.class, localParams);
                    break;
                case View_Collect:
                    // Favourites need a login. Without one, the login page is opened with a
                    // callback that opens favourites only when the result is non-null and reports
                    // success; a cancelled or failed login leaves the user where they are.
                    if (LoginChecker.isLoggedIn()) {
                        openCollectPage();
                    } else {
                        openLoginPage(new UserLoginPage.OnLoginResultListener() {

                            @Override
                            public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult result) {
                                if (result != null && result.loginSuccess) {
                                    openCollectPage();
                                }
                            }
                        });
                    }

                    break;
                case View_Photo_Mv:
                    ClickEventLogger.logClick(getContext(), "照片MV");
                    getActivity().startPage(PhotoWallMvPage.class, new BasePage.BasePageParams(getTabIndex()));

                    break;
                case View_Microphone:
                    ClickEventLogger.logClick(getContext(), "麦克风");
                    getActivity().startPage(MicrophonePage.class, new BasePage.BasePageParams(getTabIndex()));
                    break;
                case View_Hot_Song:
                    ClickEventLogger.logClick(getContext(), "更多最新热歌");
                    SongListPage.SongListParams songListParams = new SongListPage.SongListParams(getTabIndex());
                    songListParams.title = getContext().getString(R.string.latest_hot_songs);
                    getActivity().startPage(SongHotPage.class, songListParams);
                    break;
                default:
                    break;
            }
        }
    };

    private SongTypeView.SongTypeClickListener songTypeClickListener = new SongTypeView.SongTypeClickListener() {
        @Override
        public void onSongTypeClick(ListItem item) {
            // The click is logged before the null check, so a null item still counts as a click
            // but opens nothing.
            ClickEventLogger.logClick(getContext(), "歌单");
            if (item == null) {
                return;
            }
            // The item's id becomes the list id of the song-list page and its name becomes the
            // title.
            SongListPage.SongListParams songListParams = new SongListPage.SongListParams(getTabIndex());
            songListParams.listId = item.id;
            songListParams.title = item.name;
            getActivity().startPage(SpecialSongPage.class, songListParams);
        }
    };

    private PickSongHomeView.ActivityItemClickListener activityClickListener = new PickSongHomeView.ActivityItemClickListener() {

        @Override
        public void onActivityItemClick(BannerInfo bannerInfo) {
            ClickEventLogger.logClick(getContext(), "banner");
            // Every banner tap shows its title as a toast; only type 4 also opens a page.
            EvToast.show(getContext(), bannerInfo.title);
            if (bannerInfo.type == 4) {
                SongListPage.SongListParams songListParams = new SongListPage.SongListParams(getTabIndex());
                // Appending "" turns the banner's id into the string `listId` expects.
                songListParams.listId = bannerInfo.id + "";
                songListParams.title = bannerInfo.title;
                getActivity()
                                .startPage(SpecialSongPage.class,
                                                songListParams);
            }
            else{
                return;
            }
        }
    };


    /**
     * `progressBar` comes from `topView` in `initTabLayout`, so it is null until the pick-song
     * layout has been built once.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private IOnEventListener showSelectAnimationListener = new IOnEventListener() {

        @Override
        public void onEvent(Object object) {
            // `PickSongHomeView` reports the selected item's bounds as a `Rect`; the selection
            // animation is played over that area of the activity, and other payloads are ignored.
            if (object != null && object instanceof Rect) {
                SelectAnimationHelper.play(getActivity(), (Rect) object);
            }
        }
    };

    /**
     * Given to `InteractionView`; asking for `MODE_NONE` from KTV mode rebuilds the unbound home
     * and releases the LAN and remote views.
     */
    private IOnEventListener tabResetListener = new IOnEventListener() {

        @Override
        public void onEvent(Object object) {
            switchPageMode(MODE_NONE);
        }
    };

    private UserSession.RoomStateListener roomClosedListener = new UserSession.RoomStateListener() {


        @Override
        public void onRoomStateChanged(boolean roomOpen, boolean roomConnected, Object reason) {
            // Acts only when the room is both closed and disconnected; half-closed states are
            // ignored.
            if (roomOpen == false && roomConnected == false) {
                Logger.log(LOG_TAG, "room closed");
                // The reason travels as the message object so the handler can show it as a toast
                // when it is a string. Posting keeps the refresh on the handler's looper instead
                // of the caller's thread.
                Message msg = messageHandler.obtainMessage(MSG_ROOM_CLOSED, reason);
                messageHandler.sendMessage(msg);
            }
        }
    };


    /**
     * Message codes for `messageHandler`; all three end in `refreshPage`, and the first two first
     * show a string toast.
     */
    private static final int MSG_ROOM_CLOSED = 1010;
    private static final int MSG_SHOW_NOTICE = 1011;
    private static final int MSG_REFRESH_ALL = 1012;

    /**
     * Registered in `onCreate` and removed in `onDestroy`. Session state events are ignored while
     * no room is bound, while a rebind is in progress, or when the payload is not a `String`.
     */
    private IOnEventListener loginStateListener = new IOnEventListener() {

        @Override
        public void onEvent(Object object) {
            if (EvAppState.getInstance().getSession().isRoomBound() == false) {
                return;
            }

            if (RoomBindManager.getInstance().isRebinding()) {
                return;
            }

            if (object == null) {
                return;
            }

            if (!(object instanceof String)) {
                return;
            }

            String notice = (String) object;
            String cloudNotice = EvAppState.getInstance().getSession().getCloudNotice();
            // For a cloud room the session's cloud notice replaces the event's text. Example:
            // event "A" and cloud notice "B" show "B"; with an empty cloud notice the page only
            // refreshes, even though "A" was non-empty.
            if (EvAppState.getInstance().getSession().isCloudRoom()) {
                if (!StringUtils.isEmpty(cloudNotice)) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(MSG_SHOW_NOTICE, cloudNotice));
                } else {
                    messageHandler.sendEmptyMessage(MSG_REFRESH_ALL);
                }
                return;
            }

            // A non-empty notice is toasted and then the page refreshes; an empty one only
            // refreshes.
            if (!StringUtils.isEmpty(notice)) {
                messageHandler.sendMessage(messageHandler.obtainMessage(MSG_SHOW_NOTICE,
                                notice));
            } else {
                messageHandler.sendEmptyMessage(MSG_REFRESH_ALL);
            }
        }
    };

    /**
     * Created during field initialisation, so it runs on the looper of the thread that built the
     * page. Every case ends in `refreshPage`; unknown codes are consumed without action.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ROOM_CLOSED:
                    if (msg.obj != null && msg.obj instanceof String) {
                        EvToast.show(context, (String) msg.obj,0);
                    }
                    refreshPage();
                    break;
                case MSG_SHOW_NOTICE:
                    if (msg.obj != null && msg.obj instanceof String) {
                        EvToast.show(context, (String) msg.obj,0);
                    }
                    refreshPage();
                    break;
                case MSG_REFRESH_ALL:
                    refreshPage();
                    break;
            }

            return true;
        }
    });


    /**
     * Created by `requestHotSong` before the operation starts, because `hotSongFinishListener`
     * appends into it. `clearData` empties its list without replacing the object.
     */
    private HotSongData hotSongData = null;

    private final EvSDKRequest.OperationListener hotSongFinishListener = new EvSDKRequest.OperationListener() {

        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            // The observer is a `CommonSongOperationObserver`, so the result is cast to the common
            // song result without a check.
            CommonSongOperationResult result = (CommonSongOperationResult) event.result;

            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success
                            && result.songList != null) {
                hotSongData.pkMatchHeaderUrl = result.pkMatchHeaderUrl;

                Logger.log(LOG_TAG,
                                "size=" + result.songList.size() + ",total=" + result.total);
                ArrayList<SongInfo> dataList = result.songList;
                // Songs are appended rather than replacing the list; `requestHotSong` only starts
                // a request when the list is empty, so the list does not fill up twice.
                hotSongData.songList.addAll(dataList);

                // The request asks for 6 songs, so fewer means no more pages. Example: 4 returned
                // gives `isLastPage` true; 6 returned gives false.
                if (result.songList.size() < 6) {
                    hotSongData.isLastPage = true;
                } else {
                    hotSongData.isLastPage = false;
                }

                if (pickSongHomeView != null) {
                    pickSongHomeView.setHotSongData(hotSongData, false);
                }
            }
            else {
                // On failure, or when the song list is null, the view still receives the current
                // data, so it is updated either way.
                if (pickSongHomeView != null) {
                    pickSongHomeView.setHotSongData(hotSongData, false);
                }
            }
        }
    };

    /**
     * One task instance is reused, so `loadBanners` can tell whether a load is already in flight.
     */
    private BannerLoadTask bannerLoadTask;

    /**
     * Read by `isDataReady` and emptied by `clearData`; loaded banners go straight to the view
     * through `BannerLoadTask`.
     */
    private List<BannerInfo> bannerList = null;

    private boolean bannerLoading = false;


    private class BannerLoadTask extends AsyncLoadTask<List<BannerInfo>> {

        @Override
        protected void onError(Exception e, Object... mParam) {
            // A failed load gives the view an empty list, so it shows no banners and does not keep
            // stale ones.
            Logger.error("banner", e);
            if (pickSongHomeView != null) {
                List<BannerInfo> banners = Collections.emptyList();
                pickSongHomeView.setBannerData(banners, false);
            }

            bannerLoading = false;
        }

        @Override
        protected List<BannerInfo> doInBackground(Object... mParam) throws Exception {
            // The repository's list is filtered into a new list, so the repository's own list is
            // left unchanged.
            List<BannerInfo> pickSongBanners = BannerRepository.getInstance().getBanners();
            List<BannerInfo> banners = new ArrayList<BannerInfo>();

            // banners of these types are not shown on this page
            for (BannerInfo info : pickSongBanners) {
                if (info.type == 6
                                || info.type == 3
                                || info.type == 5
                                || info.type == 7) {
                    continue;
                }
                banners.add(info);
            }
            return banners;
        }

        @Override
        protected void onSuccess(List<BannerInfo> result, Object... mParam) {
            // Skipped when the home view has been released, for example after a switch to KTV mode
            // during the load.
            if (pickSongHomeView != null) {
                pickSongHomeView.setBannerData(result, false);
            }

            bannerLoading = false;
        }

    }

    /**
     * Calls while a load is running are dropped, so repeated `requestAllData` calls do not stack
     * banner loads.
     */
    private void loadBanners() {
        if (bannerLoadTask == null) {
            bannerLoadTask = new BannerLoadTask();
        }

        if (!bannerLoadTask.isRunning()) {
            bannerLoadTask.execute();
        }
    }


    /**
     * Skips the request when ads are already held or a request is in flight; `companyAdLoading` is
     * set before sending and cleared by `companyAdRecvListener`.
     */
    private void requestCompanyAd() {
        Logger.log(LOG_TAG, "requestCompanyAd");

        if (companyAdList != null && companyAdList.size() > 0) {
            Logger.log(LOG_TAG, "requestCompanyAd has data return -- " + companyAdList.size());
            return;
        }

        if (companyAdLoading) {
            return;
        }
        companyAdLoading = true;

        if (companyAdList == null) {
            companyAdList = new ArrayList<CompanyAdInfo>();
        }

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D326";
        packet.retMsgId = "D327";

        // The company code is attached only for a bound room; otherwise the request goes out
        // without one.
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            packet.sendBodyAttrs.put("companycode", EvAppState.getInstance().getSession()
                            .getCompanyCode());
        }

        // Only a filtered subset of the session's device info is sent, named "stbinfo", as an
        // extra body block.
        JSONObject stbInfo = EvAppState.getInstance().getSession().getStbInfo();
        if (stbInfo != null) {
            JsonParams params = buildCompanyParams(stbInfo);
            params.setName("stbinfo");
            packet.sendOtherBodyDatas.add(params);
        }

        packet.listener = companyAdRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    /**
     * Copies only three known keys as strings. Example: {"photomv": 1, "other": "x"} gives
     * {"photomv": "1"}. A key whose value `getString` rejects is logged and left out, and a null
     * input gives null.
     */
    private JsonParams buildCompanyParams(JSONObject jstbInfo) {
        if (jstbInfo == null) {
            return null;
        }

        JsonParams params = new JsonParams();
        Iterator kit = jstbInfo.keys();
        while (kit.hasNext()) {
            String key = (String) kit.next();

            if (StringUtils.isEqual(key, "imitationshow", false)
                            || StringUtils.isEqual(key, "photomv", false) ||
                            StringUtils.isEqual(key, "cloudroommatch", false)) {
                try {
                    params.put(key, jstbInfo.getString(key));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return params;
    }


    private static final int COMPANY_AD_PAGE_SIZE = 6;

    private List<CompanyAdInfo> companyAdList = null;

    private boolean companyAdLoading = false;

    /**
     * Runs when the reply arrives. A non-zero error code clears the loading flag and keeps the ads
     * already held.
     */
    private IOnNetRecvListener companyAdRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            if (packet.errorCode != 0) {
                companyAdLoading = false;
                return;
            }

            if (packet.recvRecords == null || packet.recvRecords.size() <= 0) {
            } else {
                // Picture URLs are built from this header, so a reply without one is dropped
                // whole.
                String header = packet.recvBodyAttrs.get("picurlhead");
                if (StringUtils.isEmpty(header)) {
                    companyAdLoading = false;
                    return;
                }

                Logger.log(LOG_TAG, "add company ad data");


                for (JsonParams params : packet.recvRecords) {
                    CompanyAdInfo adInfo = new CompanyAdInfo();

                    String id = params.get("id");
                    adInfo.id = id;

                    // The "s" field is stored as the ad's index string without conversion.
                    String strIndex = params.get("s");
                    adInfo.index = strIndex;

                    String sType = params.get("type");

                    try {
                        // A missing or non-numeric type leaves the new ad's type as it was created
                        // and does not stop the loop.
                        adInfo.type = Integer.valueOf(sType);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    String tid = params.get("tid");
                    adInfo.targetId = tid;

                    String url = params.get("url");
                    adInfo.url = url;

                    adInfo.fileId = params.get("fid");
                    // Example: header H and file id 12 give the picture URL "H?fileid=12".
                    adInfo.picUrl = header + "?fileid=" + adInfo.fileId;

                    companyAdList.add(adInfo);
                }

                Logger.log(LOG_TAG, "companyAdData size = " + companyAdList.size());

                companyAdLoading = false;
            }
        }
    };


    /**
     * Created by `requestSpecialSong` before the operation starts; `processSpecialSongData` fills
     * it in place.
     */
    private SpecialSongData specialSongData = null;

    /**
     * Called for both the cache match and the network result, so it can run twice per request. A
     * successful but empty result is ignored, so an empty reply never wipes a list already shown.
     * A failed result still reaches the view with the current data.
     */
    private void handleSpecialSongResult(EvSDKRequest.OperationEvent event) {
        SpecialTypeOperation.SpecialTypeOperationResult result = (SpecialTypeOperation.SpecialTypeOperationResult) event.result;
        if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success
                        && result.items.size() == 0) {
            return;
        }
        specialSongData = processSpecialSongData(result);
        if (pickSongHomeView != null)
            pickSongHomeView.setSpecialSongData(specialSongData, false);
    }

    /**
     * Keeps the same object and replaces its items wholesale, so the view's reference stays valid.
     * On failure or an empty list the current object is returned unchanged. It must not be given a
     * successful result while `specialSongData` is null.
     */
    private SpecialSongData processSpecialSongData(SpecialTypeOperation.SpecialTypeOperationResult result) {
        if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
            return specialSongData;
        }
        ArrayList<ListItem> itemList = result.items;
        if (itemList.size() == 0) {
            return specialSongData;
        }
        specialSongData.topicId = result.topicId;
        specialSongData.picId = result.picId;
        specialSongData.picUrlHead = result.picUrlHead;
        specialSongData.items.clear();
        specialSongData.items.addAll(itemList);
        Logger.info("processSpecialSongData size is: " + specialSongData.items.size());
        return specialSongData;
    }

    /**
     * True only when hot songs, song lists and banners are all present and non-empty; any one
     * empty makes `loadDataIfNeeded` call `requestAllData`, which then only fetches the missing
     * parts.
     */
    private boolean isDataReady() {
        return hotSongData != null && specialSongData != null && bannerList != null
                        && hotSongData.getSongCount() != 0
                        && specialSongData.getCount() != 0
                        && bannerList.size() != 0;
    }

    private void requestHotSong() {

        Logger.log(LOG_TAG, "requestHotSong");

        // Any songs already held count as loaded, so returning to the page does not refetch them.
        if (hotSongData != null && hotSongData.getSongCount() > 0) {
            Logger.log(LOG_TAG, "requestHotSong has data return -- " + hotSongData.getSongCount());
            return;
        }

        if (hotSongData == null) {
            hotSongData = new HotSongData();
        }
        startHotSongOperation();
    }

    private void requestSpecialSong() {

        Logger.log(LOG_TAG, "requestSpecialSong");

        // The song-list request follows the same rule: any items already held stop a new request.
        if (specialSongData != null && specialSongData.getCount() > 0) {
            Logger.log(LOG_TAG, "requestSpecialSong  has data return -- "
                            + specialSongData.getCount());
            return;
        }

        if (specialSongData == null) {
            specialSongData = new SpecialSongData();
        }
        startSpecialSongOperation();
    }

    /**
     * The three loads are independent and run in parallel; each pushes its own result into
     * `PickSongHomeView` when it arrives.
     */
    private void requestAllData() {
        requestHotSong();
        requestSpecialSong();
        loadBanners();
    }


    private void showKtvMode() {
        // The guide tasks touch `pickSongHomeView`, which `switchPageMode` releases right after
        // this, so they are cancelled first.
        messageHandler.removeCallbacks(scrollTask);
        messageHandler.removeCallbacks(refreshTask);
        initRemoteTab();
        if (topView != null) {
            topView.setVisibility(View.GONE);
        }
    }


    /**
     * Builds the pick-song layout once; it returns early while `contentLayout` exists. Because
     * entering KTV mode nulls `contentLayout`, coming back rebuilds everything. The pager holds a
     * single tab, the home view, with its bar, indicator and sliding off. The transparent
     * `topView` is added after it at title-bar height with top gravity, so it draws over the
     * scrolling content.
     */
    private void initTabLayout() {
        if (contentLayout != null) {
            return;
        }

        contentLayout = new FrameLayout(context);
        setContentView(contentLayout);

        TabPagerView.TabViewConfig config = new TabPagerView.TabViewConfig();
        config.selectedTextColor = 0xffff6400;
        config.textColor = Color.WHITE;
        config.backgroundResId = R.drawable.picksong_home_title_bg;
        config.height = ThemeUtils.getTitleBarHeight(context);
        pickSongTabView = new TabPagerView(context, config);
        pickSongTabView.setItemButtonTextSize(StyleManager.getInstance().tabTextSize);
        pickSongTabView.setBackgroundResource(0);
        pickSongTabView.setTabBarVisible(false);
        pickSongTabView.setIndicatorVisible(false);
        pickSongTabView.setSlideEnable(false);
        // `onDestroy` and entering KTV mode null the home view, and a rebuild needs a fresh one
        // before the adapter hands it out.
        if (pickSongHomeView == null) {
            this.createPickSongHome();
        }
        pickSongTabView.setAdapter(new TabPagerView.TabAdapter() {
            @Override
            public View getTabView(int position) {
                View tabView = null;
                switch (position) {
                    case TAB_PICKSONG:
                        tabView = pickSongHomeView;
                        break;
                    default:
                        break;
                }
                return tabView;
            }

            @Override
            public String getTabTitle(int position) {
                String tabTitle = null;
                switch (position) {
                    case TAB_PICKSONG:
                        tabTitle = "点歌";
                        break;
                    default:
                        break;
                }

                return tabTitle;
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
        pickSongTabView.setOnTabItemChangeListener(new TabPagerView.TabChangeListener() {
            @Override
            public void onTabSelected(int nFrom) {
                Logger.log(LOG_TAG, "onTabSelected");
            }

            @Override
            public void onTabSelectedComplete(int nTo) {
                Logger.log(LOG_TAG, "onTabSelectedComplete");
                // Reselecting the current tab does nothing; a real change calls `onShow` before
                // the index is stored.
                if (pickSongTabIndex == nTo) {
                    return;
                }
                pickSongHomeView.onShow();
                pickSongTabIndex = nTo;
            }
        });
        // -1 is `MATCH_PARENT`, so the pager fills the whole content frame.
        FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(-1, -1);
        contentLayout.addView(pickSongTabView, lay);


        topView = new KTVAppTopView(context);
        initSearchTitle();
        // The spinner lives in the title bar, so it is only reachable once `topView` exists.
        progressBar = topView.getProgressBar();
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(
                        R.drawable.km_box_progress));
        topView.setCenterButtonAutoUpdate(false);
        // Starts fully transparent; `scrollChangedListener` raises its alpha as the list scrolls.
        topView.setBackgroundColor(0);
        FrameLayout.LayoutParams layTop = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        ThemeUtils.getTitleBarHeight(getContext()));
        layTop.gravity = Gravity.TOP;
        contentLayout.addView(topView, layTop);
    }

    /**
     * Weights 0, 1, 0 give the whole title-bar width to the search view in the centre; tapping its
     * search area opens the search page.
     */
    private void initSearchTitle(){
        View view_search = View.inflate(getContext(),R.layout.custom_search_title,null);
        topView.setWeights(0, 1, 0);
        topView.setCustomCenterItem2(view_search,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        view_search.findViewById(R.id.search_lay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearchPage();
            }
        });
    }


    /**
     * Forwarded only when the pick-song home exists; in KTV mode the count is dropped.
     */
    public void setDeviceCount(int nCount) {
        if (pickSongHomeView != null) {
            pickSongHomeView.setDeviceNum(nCount);
        }
    }



    private void pauseCurrentPage() {
        switch (pageMode) {
            case MODE_PICKSONG:
                int index = pickSongTabIndex;
                break;
            case MODE_KTV:
                // In KTV mode only the visible tab is paused: the LAN pick-song view on tab 0,
                // otherwise the remote panel.
                if (remoteTabIndex == TAB_PICKSONG) {
                    pickSongLanView.onPause();
                } else {
                    interactionView.onPause();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows again whichever view matches `pageMode` and the current tab index; `switchPageMode`
     * calls it when the requested mode is already active.
     */
    private void resumeCurrentPage() {
        switch (pageMode) {
            case MODE_PICKSONG:
                if (pickSongTabIndex == TAB_PICKSONG) {
                    pickSongHomeView.onShow();
                }
                break;
            case MODE_KTV:
                if (remoteTabIndex == TAB_PICKSONG) {
                    pickSongLanView.onResume(false);
                } else if (remoteTabIndex == TAB_REMOTE) {
                    interactionView.showPage(false);
                }
                break;
            case MODE_NONE:
                pickSongHomeView.onShow();
            default:
                break;
        }
    }

    /**
     * Order matters. First `pageMode` is set. Then the new mode's theme and views are built. Only
     * after that is the old mode's tree released, and then the new pager is refreshed. Example,
     * `MODE_NONE` to `MODE_KTV`: `initRemoteTab` sets the remote pager as content, and then the
     * home view, pager, title bar and frame are released and nulled. `MODE_NONE` and
     * `MODE_PICKSONG` share the same views and only reconfigure them.
     */
    private void switchPageMode(int mode) {
        if (mode == pageMode) {
            resumeCurrentPage();
            return;
        }
        int from = pageMode;
        pageMode = mode;
        switch (mode) {
            case MODE_NONE:
                applyDefaultTheme();
                showPickSongMode();
                break;
            case MODE_PICKSONG:
                applyDefaultTheme();
                showPickSongNoTabs();
                break;
            case MODE_KTV:
                applyRoomTheme();
                showKtvMode();
                break;
            default:
                return;
        }

        switch (from) {
            case MODE_NONE:
            case MODE_PICKSONG: {
                // Moving between the two pick-song modes keeps the home views; only entering KTV
                // mode releases them.
                if (mode == MODE_KTV) {
                    pickSongHomeView.release();
                    pickSongHomeView.removeAllViews();
                    pickSongHomeView = null;
                    if (pickSongTabView != null) {
                        pickSongTabView.removeAllViews();
                        pickSongTabView = null;
                    }
                    if (topView != null) {
                        topView.removeAllViews();
                        topView = null;
                    }
                    if (contentLayout != null) {
                        contentLayout.removeAllViews();
                        contentLayout = null;
                    }
                }

                break;
            }
            // Leaving KTV mode always releases the remote panel, the LAN view and their pager,
            // because both pick-song modes rebuild `contentLayout` instead.
            case MODE_KTV:
                if (interactionView != null) {
                    interactionView.release();
                    interactionView = null;
                }

                if (pickSongLanView != null) {
                    pickSongLanView.destroy();
                    pickSongLanView = null;
                }

                if (remoteTabView != null) {
                    remoteTabView.removeAllViews();
                    remoteTabView = null;
                }
                break;
            default:
                break;
        }

        // Exactly one of the two pagers exists at this point, chosen by `pageMode`.
        if (pageMode == MODE_KTV) {
            remoteTabView.refresh();
        } else {
            pickSongTabView.refresh();
        }
    }




    /**
     * Wires all click, banner, song-list and animation callbacks, so a newly created home view
     * behaves like the one it replaces.
     */
    private void createPickSongHome() {
        pickSongHomeView = new PickSongHomeView(context);
        pickSongHomeView.setAppPage(this);

        pickSongHomeView.setOnClickViewListener(viewClickListener);
        pickSongHomeView.setOnActivityItemClickListener(activityClickListener);
        pickSongHomeView.setOnSongTypeItemClickListener(songTypeClickListener);
        pickSongHomeView.setShowSelectAnimationListener(showSelectAnimationListener);
    }

    /**
     * Unbound layout: the bind entry is shown and the room info hidden. It is the only mode that
     * installs the first-scroll guide. The tab index is set before `onShow`, so a later
     * tab-complete callback for tab 0 is treated as a repeat.
     */
    private void showPickSongMode() {
        initTabLayout();
        pickSongHomeView.setRoomBound(false);
        pickSongHomeView.setRoomInfoVisible(false);
        pickSongHomeView.setBindViewVisible(true);
        pickSongHomeView.refreshEntries();
        pickSongHomeView.refreshLayout();

        pickSongHomeView.setReloadDataListener(reloadDataListener);
        pickSongHomeView.setOnFirstScrollListener(firstScrollListener);
        pickSongHomeView.setOnScrollChangedListener(scrollChangedListener);

        pickSongTabView.setTabBarVisible(false);
        topView.setVisibility(View.VISIBLE);
        pickSongTabView.setCurrentItem(TAB_PICKSONG);
        pickSongTabIndex = TAB_PICKSONG;
        pickSongHomeView.onShow();
    }

    /**
     * Bound, non-local layout: room info is shown, the bind entry hidden, and the list scrolls
     * back to the top. No first-scroll guide is installed here.
     */
    private void showPickSongNoTabs() {
        initTabLayout();
        pickSongHomeView.setRoomBound(true);
        pickSongHomeView.showRoomInfo();
        pickSongHomeView.setBindViewVisible(false);
        pickSongHomeView.refreshEntries();
        pickSongHomeView.refreshLayout();


        pickSongHomeView.setReloadDataListener(reloadDataListener);
        pickSongHomeView.setOnScrollChangedListener(scrollChangedListener);
        pickSongHomeView.scrollTo(0, 0);
        pickSongTabView.setTabBarVisible(false);
        pickSongTabView.setIndicatorVisible(false);
        topView.setVisibility(View.VISIBLE);
        pickSongTabView.setCurrentItem(TAB_PICKSONG);
        pickSongTabIndex = TAB_PICKSONG;
        pickSongHomeView.onShow();
    }



    /**
     * Builds the KTV pager and sets it as the page content, replacing the pick-song frame. Tab 0
     * holds the LAN pick-song view and tab 1 the remote panel. While the remote panel shows its
     * overlay, the bottom bar is hidden and swiping is disabled, so a swipe cannot leave a
     * half-open panel.
     */
    private void initRemoteTab() {
        remoteTabView = new TabPagerView(context);
        remoteTabView.setItemButtonTextSize(StyleManager.getInstance().tabTextSize);
        remoteTabView.setBackgroundColor(Color.BLUE);
        remoteTabView.setTabBarVisible(true);
        setContentView(remoteTabView);

        interactionView = new InteractionView(this);
        interactionView.setPanelListener(new InteractionView.PanelVisibilityListener() {
            @Override
            public void onPanelVisibilityChanged(boolean isShow) {
                setBottomBarVisible(!isShow);
                if (remoteTabView != null) {
                    remoteTabView.setSlideEnable(!isShow);
                }
            }
        });

        interactionView.setPaddingProvider(new ListCallbacks.PaddingProvider() {

            @Override
            public Object getPadding() {
                // Lets the remote panel keep clear of the bottom bar: its measured height, or 0
                // when there is no bar.
                if (getBottomView() != null) {
                    return getBottomView().getMeasuredHeight();
                } else {
                    return 0;
                }
            }
        });

        interactionView.setEventListener(tabResetListener);

        pickSongLanView = new PickSongLanView(this);

        remoteTabView.setAdapter(new TabPagerView.TabAdapter() {

            @Override
            public View getTabView(int position) {
                View contentView = null;
                switch (position) {
                    case TAB_PICKSONG:
                        contentView = pickSongLanView.getView();
                        break;
                    case TAB_REMOTE:
                        contentView = interactionView.getView();
                        break;
                    default:
                        break;
                }

                return contentView;
            }

            @Override
            public String getTabTitle(int position) {
                String name = null;
                switch (position) {
                    case TAB_PICKSONG:
                        name = "点歌";
                        break;
                    case TAB_REMOTE:
                        name = "遥控";
                        break;
                    default:
                        break;
                }
                return name;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        remoteTabView.setCurrentItem(TAB_PICKSONG);
        remoteTabIndex = TAB_PICKSONG;
        // `true` marks the first resume after creation; tab switches pass `false`.
        pickSongLanView.onResume(true);
        remoteTabView.setOnTabItemChangeListener(new TabPagerView.TabChangeListener() {

            @Override
            public void onTabSelected(int nFrom) {
                Logger.log(LOG_TAG, "onTabSelected");
            }

            @Override
            public void onTabSelectedComplete(int nTo) {
                Logger.log(LOG_TAG, "onTabSelectedComplete");

                if (remoteTabIndex == nTo) {
                    return;
                }

                // The outgoing tab is paused before the incoming one is shown. Leaving the remote
                // tab also restores the bottom bar, which the panel may have hidden.
                if (nTo == TAB_REMOTE) {
                    pickSongLanView.onPause();
                    interactionView.showPage(false);
                } else {
                    setBottomBarVisible(true);
                    interactionView.onPause();
                    pickSongLanView.onResume(false);
                }
                remoteTabIndex = nTo;
            }
        });
    }


    /**
     * The cache key is the company code of the bound room, or null when unbound. For the same
     * code, data is only fetched when something is still missing. For a new code, for example
     * after binding to another company's room, all cached lists are emptied before refetching, so
     * the old company's songs are never shown.
     */
    private void loadDataIfNeeded() {
        String currentCode = null;
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            currentCode = EvAppState.getInstance().getSession().getCompanyCode();
        }

        if (StringUtils.isEqual(companyCode, currentCode, true)) {
            if (!isDataReady()) {
                requestAllData();
            }
        } else {
            companyCode = currentCode;
            clearData();
            requestAllData();
        }
    }

    /**
     * Empties every list in place and keeps the holder objects, so the request methods see empty
     * data and refetch. The views get the empty data with the `true` flag.
     */
    private void clearData() {
        Logger.log(LOG_TAG, "reInitData");

        if (hotSongData != null) {
            hotSongData.songList.clear();
        }

        if (companyAdList != null) {
            companyAdList.clear();
        }

        if (bannerList != null) {
            bannerList.clear();
        }

        if (specialSongData != null) {
            specialSongData.items.clear();
        }

        if (pickSongHomeView != null) {
            pickSongHomeView.setHotSongData(hotSongData, true);
        }

        if (pickSongHomeView != null) {
            pickSongHomeView.setBannerData(bannerList, true);
        }

        if (pickSongHomeView != null) {
            pickSongHomeView.setSpecialSongData(specialSongData, true);
        }
    }

    private void registerRoomBindListener() {
        RoomBindManager.getInstance().addListener(roomBindObserver);
    }

    private void unregisterRoomBindListener() {
        RoomBindManager.getInstance().removeListener(roomBindObserver);
    }

    /**
     * Called from resume, bind results, room closure, login notices and app messages. The player
     * is stopped while a pick-song mode is still active, before any switch. Unbound selects
     * `MODE_NONE`, bound local mode selects `MODE_KTV`, and any other bound state selects
     * `MODE_PICKSONG`. Listeners, the spinner and data loading are then updated for the chosen
     * mode.
     */
    private void refreshPage() {
        if (pageMode == MODE_PICKSONG || pageMode == MODE_NONE) {
            if (PlayerManager.getInstance() != null) {
                PlayerManager.getInstance().stop();
            }
        }

        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            switchPageMode(MODE_NONE);
        } else if (EvAppState.getInstance().getSession().isLocalMode()) {
            switchPageMode(MODE_KTV);
        } else {
            switchPageMode(MODE_PICKSONG);
        }

        EvAppState.getInstance().getSession().addRoomStateListener(roomClosedListener);

        // Registered on every refresh because `onExit` unregisters this key and refreshes can
        // arrive after it.
        MessageCenter.getInstance().register(LOG_TAG, appEventListener);

        updateProgressState();

        loadDataIfNeeded();

    }

    private void openSearchPage() {
        ClickEventLogger.logClick(getContext(), "搜索");
        Logger.log(LOG_TAG, "click picksong_searchbar");
        SearchPage.SearchPageArgs searchArgs = new SearchPage.SearchPageArgs(getTabIndex());
        searchArgs.fromHistory = false;
        getActivity().startPage(SearchPage.class, searchArgs);
    }

    /**
     * The spinner is shown only while a rebind is in progress, binding is active and the room is
     * not yet bound; every other state hides it.
     */
    private void updateProgressState() {
        if (RoomBindManager.getInstance().isRebinding() == true) {
            if (EvAppState.getInstance().getSession().isRoomBound() == true) {
                hideProgress();
            } else if (RoomBindManager.getInstance().isBinding() == true) {
                showProgress();
            } else {
                hideProgress();
            }

            String id = PreferenceStore.getSavedBox(getContext().getApplicationContext()).get("name");
            if (id == null || id.isEmpty() == true) {
            } else {
            }
        } else {
            hideProgress();
        }
    }

    /** The home screen's tab bar. */
    private BottomBar getBottomView() {
        // Casts the activity, so this page must be hosted by a `BaseTabActivity`.
        return ((BaseTabActivity) getActivity()).getBottomBar();
    }

    /** The pick-song home's light page. */
    private void applyDefaultTheme() {
        // Used by both pick-song modes; KTV mode uses the dark colour of `applyRoomTheme` instead.
        getView().setBackgroundColor(ThemeUtils.getPageBackgroundColor());
    }

    /** The room's dark page, behind the LAN panel and the remote control. */
    private void applyRoomTheme() {
        getView().setBackgroundColor(0xFF201D25);
    }

    /**
     * Opens the read-only private song list with list id "0" and a back button;
     * `viewClickListener` calls it only once a login is confirmed.
     */
    private void openCollectPage() {
        SongListPage.SongListParams songListParams = new SongListPage.SongListParams(getTabIndex());
        songListParams.listId = "0";
        songListParams.editable = false;
        songListParams.showBack = true;
        songListParams.title = "收藏";
        getActivity().startPage(PrivateSongPage.class, songListParams);

    }

    /**
     * The listener is carried to the login page inside its parameters and is called there with the
     * login result.
     */
    private void openLoginPage(UserLoginPage.OnLoginResultListener listener) {
        UserLoginPage.LoginPageParam loginParam = new UserLoginPage.LoginPageParam(getTabIndex());
        loginParam.resultListener = listener;
        getActivity().startPage(UserLoginPage.class, loginParam);
    }


    @Override
    protected void onCreate(PageLifecycle.PageEnterParams params) {
        super.onCreate(params);
        Logger.log(LOG_TAG, "onCreate");
        Logger.trace("!!!===" + System.currentTimeMillis());
        // `context` and `maxScrollHeight` must be ready here, because `onResume` builds the views
        // and the scroll fade divides by `maxScrollHeight`.
        context = getContext();
        maxScrollHeight =DisplayUtils.getScreenRect().height() / 3;
        setBottomBarVisible(true);


        setTitleBarVisible(false);

        // Added once per page lifetime here and removed in `onDestroy`, so login notices still
        // reach the page between `onExit` and a later resume.
        EvAppState.getInstance().getSession().addStateListener(loginStateListener);

        ((BottomTabView2)getBottomView()).setCheckedTab(5);

    }



    @Override
    protected void onExit(PageLifecycle.PageExitParam params) {
        Logger.log(LOG_TAG, "onPause");
        // Pauses only the visible view; the room-state and login listeners stay registered until
        // `onDestroy`.
        pauseCurrentPage();
        // Paired with `registerRoomBindListener` in `onResume`, so bind results reach the page
        // only while it is in front.
        unregisterRoomBindListener();
        MessageCenter.getInstance().unregister(LOG_TAG);

        super.onExit(params);
    }

    @Override
    protected void onResume(PageLifecycle.PageResumeParam params) {
        super.onResume(params);
        Logger.log(LOG_TAG, "onResume");
        Logger.trace("!!!===" + System.currentTimeMillis());
        // The first resume builds the unbound home unconditionally, so the views exist before
        // `refreshPage` picks the real mode, which may switch again at once.
        if (firstResume) {
            firstResume = false;
            switchPageMode(MODE_NONE);
        }
        registerRoomBindListener();
        refreshPage();
    }

    /**
     * Removes the state listeners that the page added and releases the views of both modes.
     */
    @Override
    protected void onDestroy() {
        Logger.log(LOG_TAG, "onDestroy");

        EvAppState.getInstance().getSession().removeStateListener(loginStateListener);
        EvAppState.getInstance().getSession().removeRoomStateListener(roomClosedListener);
        // refreshPage registers it again when a room or login event refreshes the page after onExit.
        MessageCenter.getInstance().unregister(LOG_TAG);

        // Drops queued guide-scroll tasks and pending room or notice messages, so none of them
        // calls `refreshPage` on views being released below.
        messageHandler.removeCallbacksAndMessages(null);

        if (pickSongHomeView != null) {
            pickSongHomeView.release();
            pickSongHomeView.removeAllViews();
            pickSongHomeView = null;
        }

        if (contentLayout != null) {
            contentLayout.removeAllViews();
            contentLayout = null;
        }

        if (pickSongTabView != null) {
            pickSongTabView.removeAllViews();
            pickSongTabView = null;
        }

        if (interactionView != null) {
            interactionView.release();
            interactionView = null;
        }

        if (pickSongLanView != null) {
            pickSongLanView.destroy();
            pickSongLanView = null;
        }

        if (remoteTabView != null) {
            remoteTabView.removeAllViews();
            remoteTabView = null;
        }

        super.onDestroy();
    }

    protected void startHotSongOperation() {
        // Cancels any hot-song request this page still has running, so two requests cannot both
        // append into `hotSongData`.
        CommonSongOperation.getInstance().stop(LOG_TAG);

        CommonSongOperationParam param = new CommonSongOperationParam();
        RequestParams.HotSongRequestParams query = new RequestParams.HotSongRequestParams();
        query.cacheEnable = true;
        query.cacheDuration = 86400;
        // The company code is read even when no room is bound and is sent as the session gives it.
        query.companyCode = EvAppState.getInstance().getSession().getCompanyCode();
        query.startPos = 0;
        // Asks for 6 songs from position 0; `hotSongFinishListener` uses the same 6 to decide
        // whether this is the last page.
        query.requestNum = 6;
        param.songQuery = query;
        param.requestType = CommonSongOperationParam.RequestType.SongRequestType_D366;

        EvSDKRequest.OperationObserver observer = new CommonSongOperationObserver();
        observer.setOwner(LOG_TAG);
        observer.onFinishListener = hotSongFinishListener;
        param.needCache = true;
        CommonSongOperation.getInstance().start(param, observer);
    }

    /**
     * Cancels this page's previous song-list request first. Both the cache match and the network
     * result go to `handleSpecialSongResult`, so a cached list can show at once and is then
     * replaced when the network reply arrives.
     */
    protected void startSpecialSongOperation() {
        SpecialTypeOperation.getInstance().stop(LOG_TAG);

        SpecialTypeOperation.SpecialTypeOperationParam params = new SpecialTypeOperation.SpecialTypeOperationParam();
        params.startPos = 1;
        params.requestNum = 9;
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(LOG_TAG);
        observer.onFinishListener =  new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                handleSpecialSongResult(event);
            }
        };
        observer.onCacheMatchedListener =  new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                handleSpecialSongResult(event);
            }
        };
        SpecialTypeOperation.getInstance().start(params, observer);
    }

    /**
     * Stops both song operations this page owns, matched by the `LOG_TAG` owner set on their
     * observers.
     */
    public void stopSongOperations() {
        CommonSongOperation.getInstance().stop(LOG_TAG);
        SpecialTypeOperation.getInstance().stop(LOG_TAG);
    }

    private Toast exitToast = null;
    private long lastBackPressTime = -1;

    /**
     * Exit needs two presses within 2000 ms. Example: a press at 0 ms shows the toast; a press at
     * 1500 ms cancels it and exits; a press at 2500 ms instead finds the window expired, resets,
     * and shows the toast again. It always returns true, so the back press never goes further.
     */
    @Override
    protected boolean onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if (lastBackPressTime > 0) {
            long deltTime = currentTime - lastBackPressTime;
            if (deltTime > 2000) {
                lastBackPressTime = -1;
            }
        }

        if (lastBackPressTime == -1) {
            lastBackPressTime = currentTime;
            exitToast = Toast.makeText(context, getContext().getString(R.string.exit_app_tip), Toast.LENGTH_SHORT);
            exitToast.show();
        } else {
            if (exitToast != null) {
                exitToast.cancel();
            }

            ThemeUtils.exitApp(getActivity());
        }
        return true;
    }

    @Override
    protected String getPageTitle() {
        // Title reported to the page framework; the visible title bar is hidden in `onCreate` and
        // replaced by `topView`.
        return "K歌首页";
    }
}
