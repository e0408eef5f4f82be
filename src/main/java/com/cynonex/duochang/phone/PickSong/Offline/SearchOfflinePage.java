/*
 * Runs an offline song search page: a keyword from the page params or the search bar first fetches
 * matching singers, and the singer callback then pages in songs 20 at a time when songs are shown.
 * One table shows up to three sections: singers, songs and a "show all" button. The sections are
 * derived afresh on each call from the singers and songs lists and the showSingers, showSongs and
 * showAllResults flags, so getSectionCount, getSectionType and getRowCountInSection must stay in
 * agreement. Song rows can be queued to the bound room, topped or collected; each runs as an
 * asynchronous operation whose callback clears the shared loading flag and re-enables the search
 * bar. onCreate builds the views and marks a reload, onResume runs the first search and subscribes
 * to room status, and onExit and onDestroy stop the pending operations this page owns.
 */
package com.cynonex.duochang.phone.PickSong.Offline;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.Common.Operation.SearchOperation.SongSearchOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationObserver;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.db.SongHistoryDao;
import com.cynonex.Common.model.RequestParams.HistorySong;
import com.cynonex.Common.model.RequestParams.SingerQueryParam;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.stat.StatEvent;
import com.cynonex.Common.stat.StatTracker;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.ImageUrls;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.CommonUI.view.SearchFilterView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationParam;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.PickSong.ButtonFactory;
import com.cynonex.duochang.phone.PickSong.RightTextButton;
import com.cynonex.duochang.phone.PickSong.SongRowView;
import com.cynonex.duochang.phone.PickSong.Singer.SingerCellView;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Song.Selected.SelectedSongPage;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.duochang.phone.view.EmptyStateView;
import lib.ui.anim.effect.SelectAnimationHelper;
import image.cache.file.util.ResourceUri;

import java.util.ArrayList;

/**
 * 本地搜索
 */
public class SearchOfflinePage extends BasePage {
    /**
     * Log tag used by every Logger call in this page.
     */
    private static String TAG = "SearchOfflinePage";

    // 本地参数
    private Context context = null;
    /**
     * Holds the activity; stbOptCallback passes it to ThemeUtils.onRoomUnbound when the room
     * binding is rejected.
     */
    private ActivityResultHelper ownerPage = null;
    /**
     * Custom right item of the top bar; its upper text shows the room's selected-song count and is
     * set by refreshStbStatus, stbEventListener and onResume.
     */
    private RightTextButton stbStatusBar = null;

    // 本地控件
    private SearchFilterView searchView = null;
    private RefreshTableView songTable = null;

    // 本地数据
    private int selectedRow = -1;
    private int selectedSection = -1;

    /**
     * Compared against songs.size() to choose between allowing another footer load and showing "no
     * more", and to decide whether showAllResults turns footer loading on.
     */
    private int totalSongCount = 0; // 当前搜索的所有歌曲总数
    /**
     * Set while a search or song operation is in flight; click handlers and the footer loader
     * return early while it is true, and each callback resets it.
     */
    private boolean loading = false; // true表示当前正在加载数据

    /**
     * False between onExit and the next onResume; showLoading does nothing while it is false.
     */
    private boolean visible = true; // 页面生命周期

    /**
     * singers is replaced wholesale by each singer result, while songs grows page by page as
     * results are appended.
     */
    private ArrayList<SingerInfo> singers = new ArrayList<SingerInfo>();
    private ArrayList<SongInfo> songs = new ArrayList<SongInfo>();

    /**
     * Filter flags written by applySearchFilter: type 1 shows both, 2 only singers, 3 only songs;
     * any other type keeps the current values, which start as both true.
     */
    private boolean showSingers = true;
    private boolean showSongs = true;

    /**
     * Section type codes returned by getSectionType; 0 stands for no section or an out-of-range
     * index.
     */
    private static final int SECTION_SINGER = 1;
    private static final int SECTION_SONG = 2;
    private static final int SECTION_SHOW_ALL = 3;

    /**
     * While false, only the first MAX_SINGER_PREVIEW singers are listed and a trailing show-all
     * section is added; restartSearch resets it to false.
     */
    private boolean showAllResults = false;
    /**
     * For example, with 5 matching singers the collapsed view lists 3 of them.
     */
    private static final int MAX_SINGER_PREVIEW = 3;

    /**
     * Taken from the page params and updated when the search button is pressed; footer paging and
     * the reload in onResume search with it.
     */
    private String searchKeyword = null;

    private static final int DEFAULT_AVATAR_RES = R.drawable.member_avatar_80;

    private static final int SEARCH_BAR_HEIGHT_DP = 40;

    /**
     * Set in onCreate so that the first onResume runs a full restartSearch, while later resumes
     * only reload the table.
     */
    private boolean needsReload = false;
    private boolean showTitleBar = true; // 切将多窗格后指定是否显示标题栏

    /**
     * Screen rectangle of the tapped song cell, cut to 4 pixels wide; showTipAtSelection plays its
     * animation from it.
     */
    protected Rect selectionRect = null;

    private EmptyStateView emptyView;

    /**
     * 搜索请求参数定义
     */
    public static class SearchOfflineParam extends BasePage.BasePageParams {
        /**
         * selectionMode feeds both applySearchFilter and the filter view's initial search type;
         * showTitleBar is applied on create and on each resume.
         */
        public String searchKeyword = null;
        public int selectionMode = 0;
        public boolean showTitleBar = true;

        public SearchOfflineParam(int pageId) {
            super(pageId);
        }

        public SearchOfflineParam(int pageId, String keyword, int selectionMode, boolean showTitleBar) {
            super(pageId);
            this.searchKeyword = keyword;
            this.selectionMode = selectionMode;
            this.showTitleBar = showTitleBar;
        }
    }

    // 请求结果回调
    private OperationListener songSearchCallback = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {

            // Completion handler for a song page request; it appends results and updates the
            // footer state.
            SongSearchOperation.SongSearchOperationResult searchResult =
                    (SongSearchOperation.SongSearchOperationResult) event.result;
            // On failure the songs already loaded are kept; with no songs the table scrolls to the
            // top and the footer simply finishes, otherwise the footer shows its failed state.
            if(searchResult.resultType != OperationResult.ResultType.Success) {
                showEmptyView();
                loading = false;
                setSearchEnabled(true);
                songTable.reloadData();
                if (songs==null || songs.size()==0) {
                    songTable.scrollToRowWithOffset(0, 0, 0);
                    songTable.finishFooterLoad();
                } else {
                    songTable.showFooterFailed();
                }
                
                // A toast appears only when the server reported a nonzero error code.
                if (searchResult.errorCode!=0) {
                    EvToast.show(context, searchResult.errorMsg, Toast.LENGTH_SHORT);
                }
                return;
            }

            ArrayList<SongInfo> value = searchResult.songs;
            // The total is overwritten by every page, so the latest server count decides whether
            // more pages remain.
            totalSongCount = searchResult.totalCount;
            if (null == songs) {
                songs = new ArrayList<SongInfo>();
            }

            // noData is taken before appending, so only the first page scrolls the table to the
            // top and later pages keep the scroll position.
            boolean noData = false;
            if (null == songs || 0 == songs.size()) {
                noData = true;
            }

            // 填入数据
            for (int i = 0; i < value.size(); i++) {
                songs.add(value.get(i));
            }

            Logger.info(TAG, "cur=" + songs.size() + ",total=" + totalSongCount);

            // showEmptyView also hides the loading spinner and reattaches the empty view that
            // showLoading detached.
            showEmptyView();
            loading = false;

            setSearchEnabled(true);

            // if no data before, scroll to top
            if (noData) {
                songTable.reloadData();
                songTable.scrollToRowWithOffset(0, 0, 0);
            } else {
                songTable.reloadData();
            }

            // For example, with 20 of 45 songs loaded the footer is left ready for another load;
            // once 45 of 45 are loaded it shows "no more".
            if (songs.size() < totalSongCount) {
                songTable.finishFooterLoad();
            } else {
                songTable.showFooterNoMore();
            }
        }
    };

    private OperationListener collectCallback = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {

            // Completion handler for collecting a song; it only ends the loading state and reports
            // the outcome as a toast.
            String resultMessage = null;
            CollectSongOptOperation.CollectSongOptOperationResult collectResult = null;
            if (null != event.result) {
                collectResult = (CollectSongOptOperation.CollectSongOptOperationResult) event.result;
                resultMessage = collectResult.errorMessage;
            }

            showEmptyView();
            loading = false;
            setSearchEnabled(true);
            if (event.result.resultType != OperationResult.ResultType.Success) {
                // Failures always toast, falling back to a default text when the server sent none;
                // success toasts only when a message came back.
                if (resultMessage == null) {
                    resultMessage = "操作失败！";
                }
                EvToast.show(context, resultMessage, Toast.LENGTH_SHORT);
            } else {
                if (resultMessage != null) {
                    EvToast.show(context, resultMessage, Toast.LENGTH_SHORT);
                }
            }
        }
    };

    private OperationListener stbOptCallback = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {

            // Completion handler for room song operations; an empty server message counts as
            // absent so the default failure text is used.
            String resultMessage = null;
            StbSongOptOperation.StbSongOptOperationResult stbOptResult = null;
            if (null != event.result) {
                stbOptResult = (StbSongOptOperation.StbSongOptOperationResult) event.result;
                resultMessage = stbOptResult.errorMessage;

                if (null != resultMessage) {
                    if (resultMessage.length() == 0) {
                        resultMessage = null;
                    }
                }
            }

            showEmptyView();
            loading = false;
            setSearchEnabled(true);

            if (event.result.resultType != OperationResult.ResultType.Success) {
                if (resultMessage == null) {
                    resultMessage = "点歌失败！";
                }
                EvToast.show(context, resultMessage, Toast.LENGTH_SHORT);
                // Result code 199 unbinds the room and hands the owner page to
                // ThemeUtils.onRoomUnbound.
                if (stbOptResult.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                    EvAppState.getInstance().getSession().clearRoomBinding();
                    ThemeUtils.onRoomUnbound(ownerPage);
                }
            } else {
                // 更新包厢歌曲数量
                OperationParam param = event.param;
                if (param != null) {
                    if (param instanceof StbSongOptOperation.StbSongOptOperationParam) {
                        if (((StbSongOptOperation.StbSongOptOperationParam) param).optType
                                == StbSongOptOperation.StbSongOptType.StbSongOptType_Add) {
                            StbSyncUtil.poll();
                        }
                    }
                }
            }
        }
    };

    private View.OnClickListener cellMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be the Integer row index that bindSongCell attaches through
            // setActionButton; any other tag is ignored.
            if (null == v || v.getTag() == null || !(v.getTag() instanceof Integer)) {
                Logger.info(TAG, "return here");
                return;
            }

            if (loading) {
                return;
            }

            // The songs section always comes after the singers section and before the show-all
            // section, so its index is the visible section count minus one; with singers and songs
            // both shown the count is 2 and songs sit in section 1.
            int sectionCount = getVisibleSectionCount();
            int section = sectionCount - 1;

            int row = (Integer) v.getTag();
            TableCellView musicCell = songTable.getCellAt(section, row);
            if (musicCell != null) {
                // The animation origin is narrowed to a 4-pixel strip at the cell's left edge.
                selectionRect = DisplayUtils.getViewRect(musicCell);
                selectionRect.right = selectionRect.left + 4;
            }

            String songId = getSongCode(songs, row);
            String kp = getSongFlag(songs, row);

            // The tagged row doubles as the index into songs, because the songs section lists
            // every loaded song in order.
            addSongToStbQueue(row, songId, kp);
        }
    };

    /**
     * Builds a room song request for the current customer; the observer is owned by this page so
     * cancelOperations can stop it through stop(this).
     */
    private void sendStbSongOpt(StbSongOptOperation.StbSongOptType opt, String songId, String kp,
            OperationListener callback) {
        StbSongOptOperation.StbSongOptOperationParam param = new StbSongOptOperation.StbSongOptOperationParam();
        param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
        param.optType = opt;
        param.songId = songId;
        param.kp = kp;

        OperationObserver observer = new StbSongOptOperation.StbSongOptOperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = callback;

        StbSongOptOperation.getInstance().start(param, observer);
    }

    /**
     * Acts on selectedRow, the row whose cell menu was opened, and asks the room to move that song
     * up.
     */
    private void addSongToTop() {
        String songId = getSongCode(songs, selectedRow);

        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            Logger.warn(TAG, "没有绑定包厢");

            showBindPackagePrompt();
            return;
        }

        showTipAtSelection();

        String kp = getSongFlag(songs, selectedRow);
        // The play is recorded in history before the request is sent, so it is saved whatever the
        // request's outcome.
        recordSongPlay(selectedRow);

        sendStbSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, songId, kp, stbOptCallback);
        showLoading("请稍后");
        loading = true;
        setSearchEnabled(false);

        // Logged as a click event with the song id, an action label and a source label.
        ClickEventLogger.logSongEvent(context, songId, "顶歌", "其他");
    }

    /**
     * Without a bound room nothing is sent, and the user is prompted to bind one. The song's row is
     * recorded among the often-sung songs.
     */
    private void addSongToStbQueue(int row, String songId, String kp) {
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            Logger.warn(TAG, "没有绑定包厢");
            showBindPackagePrompt();
            return;
        }

        showTipAtSelection();

        recordSongPlay(row);

        sendStbSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Add, songId, kp, stbOptCallback);
        showLoading("请稍后");
        loading = true;
        setSearchEnabled(false);

        ClickEventLogger.logSongEvent(context, songId, "点播", "其他");
    }

    /**
     * Stops every operation type this page starts; onExit and onDestroy both call it so no
     * callback arrives after the page leaves.
     */
    private void cancelOperations() {
        SongSearchOperation.getInstance().stop(this);
        CollectSongOptOperation.getInstance().stop(this);
        StbSongOptOperation.getInstance().stop(this);
        SingerOperation.getInstance().stop(this);
    }

    /**
     * Maps a filter index to the two visibility flags; an unknown index returns without changing
     * them.
     */
    private void applySearchFilter(int selectionType) {
        if (selectionType == 1) {
            showSingers = true;
            showSongs = true;
            return;
        }

        if (selectionType == 2) {
            showSingers = true;
            showSongs = false;
            return;
        }

        if (selectionType == 3) {
            showSingers = false;
            showSongs = true;
            return;
        }
    }

    /**
     * Collects the selected song; local mode is refused with a toast, and a logged-out user is
     * sent to the login page first.
     */
    private void collectSong() {
        if (EvAppState.getInstance().getSession().isLocalMode()) {
            EvToast.show(context, "当前场所不支持此功能");
            return;
        }

        // The id is captured as final before login so the login callback collects the same song
        // even if the selection changes meanwhile.
        final String songId = getSongCode(songs, selectedRow);

        if (LoginChecker.isLoggedIn() == false) {
            if (isDebugEnabled()) {
                Logger.warn(TAG, "没有登录");
            }

            UserLoginPage.LoginPageParam loginParam = new UserLoginPage.LoginPageParam(getTabIndex());
            // The collect request and click log happen only after a successful login; a failed or
            // null result does nothing.
            loginParam.resultListener = new UserLoginPage.OnLoginResultListener() {
                @Override
                public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult result) {
                    if (result != null && result.loginSuccess) {
                        sendCollectOpt(CollectSongOptOperation.CollectOptType.CollectOptType_Add, songId,
                                collectCallback);
                        ClickEventLogger.logSongEvent(context, songId, "收藏", "其他");
                    }
                }
            };

            getActivity().startPage(UserLoginPage.class, loginParam);

        } else {
            showLoading("收藏...");
            loading = true;
            setSearchEnabled(false);
            sendCollectOpt(CollectSongOptOperation.CollectOptType.CollectOptType_Add, songId, collectCallback);

            ClickEventLogger.logSongEvent(context, songId, "收藏", "其他");
        }
    }

    /**
     * Adds weight-1 spacer frames around the button: with left true it adds spacer, button,
     * spacer; otherwise button, spacer. Two calls therefore give spacer, top, spacer, collect,
     * spacer, spacing the buttons evenly.
     */
    private void addButtonToLayout(LinearLayout layout, View button, boolean left) {
        if (left) {
            FrameLayout frame = new FrameLayout(getContext());
            LayoutParams lp1 = new LayoutParams(0, 1, 1.0f);
            layout.addView(frame, lp1);
        }

        layout.addView(button);
        // The cast relies on addView having assigned LinearLayout layout params to the button.
        LayoutParams lp = (LayoutParams) button.getLayoutParams();
        lp.gravity = Gravity.CENTER;

        FrameLayout frame = new FrameLayout(getContext());
        LayoutParams lp2 = new LayoutParams(0, 1, 1.0f);
        layout.addView(frame, lp2);
    }

    /**
     * Clears both result lists and the total, empties the table, disables footer paging until
     * show-all is pressed, then starts with the singer search; the song search follows in its
     * callback.
     */
    private void restartSearch(String keyword) {
        showAllResults = false;

        if (null != singers) {
            singers.clear();
        }
        if (null != songs) {
            songs.clear();
        }
        totalSongCount = 0;
        songTable.reloadData();

        songTable.setFooterLoadEnabled(false);
        showLoading("正在搜索...");
        searchSingers(keyword);
    }

    /**
     * Returns the smaller of the singer count and MAX_SINGER_PREVIEW, or 0 when the list is null.
     */
    private int getSingerPreviewCount() {
        if (null == singers) {
            return 0;
        }

        if (singers.size() >= MAX_SINGER_PREVIEW) {
            return MAX_SINGER_PREVIEW;
        } else {
            return singers.size();
        }
    }

    /**
     * Builds the bottom expand view shown under a selected song row, holding the top and collect
     * buttons; bindSongCell builds a new one on each bind.
     */
    private View createCellMenu() {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.drawable.cell_hidden_menubar_bg);
        layout.setPadding(0, StyleManager.getInstance().cellPadding, 0, 0);

        ImageButton button = new ImageButton(context);
        button.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
        button.setImageResource(R.drawable.cell_hidden_menu_top);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loading) {
                    return;
                }

                addSongToTop();
                // Collapsing the row after the action hides the menu again.
                songTable.deselectRow(selectedSection, selectedRow);
            }
        });
        addButtonToLayout(layout, button, true);

        button = new ImageButton(context);
        button.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
        button.setImageResource(R.drawable.cell_hidden_menu_collect);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loading) {
                    return;
                }
                collectSong();
                songTable.deselectRow(selectedSection, selectedRow);
            }
        });
        addButtonToLayout(layout, button, false);

        return layout;
    }

    /**
     * Counts a singers section and a songs section when they have rows and are shown, plus one
     * show-all section while results exist and are collapsed. For example, singers and songs
     * collapsed give 3, expanded give 2, and no results give 0.
     */
    private int getSectionCount() {
        int singerSectionCount = 0;
        int songSectionCount = 0;
        int showAllSectionCount = 0;

        if (null != singers && singers.size() > 0) {
            if (showSingers) {
                singerSectionCount = 1;
            }
        }

        if (null != songs && songs.size() > 0) {
            if (showSongs) {
                songSectionCount = 1;
            }
        }

        int sectionCount = singerSectionCount + songSectionCount;

        // 有搜索结果且未展开全部时，追加“显示全部”按钮所在的分区
        if (sectionCount > 0 && !showAllResults) {
            showAllSectionCount = 1;
        }

        return sectionCount + showAllSectionCount;
    }

    /**
     * Returns the row's kp only in local mode when it is "8", otherwise "0", and null for a null
     * list or a row past the end; this value is sent with room requests and drives the hot flag.
     */
    private String getSongFlag(ArrayList<SongInfo> songs, int row) {
        if (songs == null) {
            return null;
        }

        if (row >= songs.size()) {
            return null;
        }

        if (EvAppState.getInstance().getSession().isLocalMode()) {
            String kp = songs.get(row).kp;
            if (kp.equals("8")) {
                return kp;
            }
        }

        return "0";
    }

    private void searchSingers(String keyword) {
        requestSingerList(keyword);
    }

    /**
     * Singers show all rows or the preview count depending on showAllResults, songs always show
     * every loaded row, and the show-all section has one row only while collapsed.
     */
    private int getRowCountInSection(int section) {
        int count = 0;
        int type = getSectionType(section);
        if (type == SECTION_SINGER) {
            if (showAllResults) {
                count = singers.size();
            } else {
                count = getSingerPreviewCount();
            }
        } else if (type == SECTION_SONG) {
            count = songs.size();
        } else if (type == SECTION_SHOW_ALL) {
            if (!showAllResults) {
                // 未展开全部结果时，才显示按钮
                count = 1;
            } else {
                count = 0;
            }
        }

        return count;
    }

    /**
     * Maps a section index to its type by the same rules getSectionCount uses. With only songs and
     * results collapsed the count is 2, so section 0 is SECTION_SONG and section 1 is
     * SECTION_SHOW_ALL; with both lists collapsed, sections 0, 1 and 2 are singer, song and
     * show-all.
     */
    private int getSectionType(int section) {
        int sectionCount = getSectionCount();

        // 防错处理
        if (section >= sectionCount) {
            return 0;
        }

        // 对搜索一种类型的处理
        if (sectionCount == 1) {
            if (null != singers && singers.size() > 0) {
                if (showSingers) {
                    return SECTION_SINGER;
                }
            }

            if (null != songs && songs.size() > 0) {
                if (showSongs) {
                    return SECTION_SONG;
                }
            }
        }

        // 处理搜索两种类型的情况
        if (sectionCount == 2) {
            if (showAllResults) {
                if (section == 0) {
                    return SECTION_SINGER;
                } else if (section == 1) {
                    return SECTION_SONG;
                } else {
                    return 0;
                }
            }

            if (null != singers && singers.size() > 0) {
                if (showSingers) {
                    if (section == 0) {
                        return SECTION_SINGER;
                    } else {
                        return SECTION_SHOW_ALL;
                    }
                }
            }

            if (null != songs && songs.size() > 0) {
                if (showSongs) {
                    if (section == 0) {
                        return SECTION_SONG;
                    } else {
                        return SECTION_SHOW_ALL;
                    }

                }
            }

        } else if (sectionCount == 3) {
            if (section == 0) {
                return SECTION_SINGER;
            } else if (section == 1) {
                return SECTION_SONG;
            } else {
                return SECTION_SHOW_ALL;
            }
        }

        return 0;
    }

    /**
     * Returns the singerId field of the song at that row, logging a warning for a null list or a
     * row past the end.
     */
    private String getSongId(ArrayList<SongInfo> songs, int row) {
        if (songs == null) {
            Logger.warn(TAG, "index invalid !!!");
            return null;
        }

        if (row >= songs.size()) {
            Logger.warn(TAG, "index invalid !!!");
            return null;
        }

        return songs.get(row).singerId;
    }

    /**
     * In local mode the icon is looked up by singer name, otherwise by singer id through
     * ImageUrls; a missing key or out-of-range row yields null.
     */
    private String getSingerIconUri(int row) {
        if (0 <= row && row < singers.size()) {
            String singerCode = singers.get(row).id;
            String singerName = singers.get(row).name;
            if (EvAppState.getInstance().getSession().isLocalMode()) {
                if (singerName == null) {
                    Logger.warn(TAG, "singerName is null!!!");
                    return null;
                }
                return ImageUrls.getSingerImageUrlByName(singerName);
            } else {
                if (singerCode == null) {
                    Logger.warn(TAG, "singerId is null!!!");
                    return null;
                }
                return ImageUrls.getImageUrl("picsongster", "s", singerCode);
            }

        }

        Logger.warn(TAG, "index invalid!!!");
        return null;
    }

    /**
     * Returns the song's singer name, which bindSongCell shows as the row's sub label.
     */
    private String getSongExtra(ArrayList<SongInfo> songs, int row) {
        if (songs == null) {
            return null;
        }
        if (row >= songs.size()) {
            return null;
        }

        return songs.get(row).singerName;
    }

    private String getSongCode(ArrayList<SongInfo> songs, int row) {
        if (songs == null) {
            return null;
        }

        if (row >= songs.size()) {
            return null;
        }

        return songs.get(row).songId;
    }

    private String getSongName(ArrayList<SongInfo> songs, int row) {
        if (songs == null) {
            return null;
        }

        if (row >= songs.size()) {
            return null;
        }

        return songs.get(row).songName;
    }

    /**
     * Requests the next page of 20 songs starting after those already loaded; with 40 songs loaded
     * the offset is 40.
     */
    private void searchSongs(String keyword) {

        SongSearchOperation.SongSearchOperationParam param = new SongSearchOperation.SongSearchOperationParam();
        param.searchKey = keyword;
        // 从已加载的歌曲数量之后继续获取
        if (songs == null) {
            param.offset = 0;
        } else {
            param.offset = songs.size();
        }
        param.pageSize = 20;
        OperationObserver observer = new OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = songSearchCallback;

        SongSearchOperation.getInstance().start(param, observer);
    }

    /**
     * Counts only the singer and song sections, leaving out show-all, which is why
     * cellMenuClickListener can use it to find the songs section.
     */
    private int getVisibleSectionCount() {
        int sectionCount = 0;
        if (null != singers && singers.size() > 0) {
            if (showSingers) {
                sectionCount = 1;
            }
        }

        if (null != songs && songs.size() > 0) {
            if (showSongs) {
                sectionCount++;
            }
        }

        return sectionCount;
    }

    private int getHotFlag(int row) {
        return isHotSongAt(row) ? 1 : 0;
    }

    /**
     * Fetches singers whose name matches the keyword; the callback then decides whether songs are
     * fetched or the table is finished.
     */
    private void requestSingerList(String keyword) {
        SingerQueryParam searchParam = new SingerQueryParam();
        // The type id is passed as a fixed value with every singer query.
        searchParam.songsterTypeId = "5";
        searchParam.songsterName = keyword;

        SingerOperationParam param = new SingerOperationParam(searchParam);
        OperationObserver observer = new SingerOperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = new OperationListener() {
            @Override
            public void onEvent(OperationEvent event) {

                SingerOperationResult singerResult = null;
                // A failed request or a null list leaves singers empty, so a failed singer search
                // still continues with the song search.
                if (null != event.result && event.result.resultType == OperationResult.ResultType.Success) {
                    singerResult = (SingerOperationResult) event.result;
                    if (null != singerResult.songs) {
                        singers = singerResult.songs;
                    } else {
                        singers.clear();
                    }
                } else {
                    Logger.warn(TAG, "get singer list fail!!!");
                    singers.clear();
                }

                // 必须先检查歌曲已选和keyword不为空
                if (showSongs && keyword != null && keyword.length() > 0) {
                    searchSongs(keyword);
                    loading = true;
                    setSearchEnabled(false);
                } else if (searchView.getSearchType() == 3 && keyword == null) {
                    searchSongs("");
                    loading = true;
                    setSearchEnabled(false);
                } else {
                    // In singers-only mode the results are expanded directly, so every singer is
                    // listed and no show-all row appears.
                    if (!showSongs && showSingers) {
                        showAllResults = true;
                    }

                    showEmptyView();

                    songTable.reloadData();
                    songTable.scrollToRowWithOffset(0, 0, 0);
                }

                if (isDebugEnabled()) {
                    Logger.warn(TAG, "SIZE=" + singers.size());
                }
            }
        };
        SingerOperation.getInstance().start(param, observer);

    }

    /**
     * Hides the spinner unless the page is finished, then reattaches the "no results" empty view
     * to the table.
     */
    private void showEmptyView() {
        if (!isFinished()) {
            hideLoading();
        }
        emptyView.setVisible(true, false);
        emptyView.setMessage(context.getResources().getString(R.string.em_search_result_none), false);
        songTable.setEmptyView(emptyView.getView());
    }

    /**
     * Builds a vertical layout of the filter/search bar above the refreshable table; header and
     * footer loading start disabled.
     */
    private void initViews(int selectionType) {

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(ThemeUtils.getBackgroundColor());
        setContentView(l);

        // search input bar
        searchView = new SearchFilterView(context);
        searchView.setSearchType(selectionType);
        searchView.setSearchText(searchKeyword);
        // The bar height is 40 dp scaled by screen density; at density 2.0 it is 80 pixels.
        LayoutParams lp0 = new LayoutParams(-1, (int) (DisplayUtils.getDensity() * SEARCH_BAR_HEIGHT_DP));
        l.addView(searchView, lp0);

        // song list
        songTable = new RefreshTableView(context, EvTableView.EvTableViewType.Plain);
        l.addView(songTable, new LinearLayout.LayoutParams(-1, -1, 1.0f));

        emptyView = new EmptyStateView(context);
        emptyView.setVisible(true, false);
        emptyView.setMessage(context.getResources().getString(R.string.em_search_result_none), false);
        songTable.setEmptyView(emptyView.getView());
        songTable.setFooterLoadEnabled(false);
        songTable.setHeaderLoadEnabled(false);

        initStbBar();
    }

    /**
     * Styles a reused cell as the show-all button with a full-width centred label whose tap
     * expands the results.
     */
    private void configureShowAllCell(TableCellView cell) {
        cell.setCellBackgroundImage(getDrawable(R.drawable.btn_show_all));

        TextView showAllLabel = new TextView(context);
        showAllLabel.setBackgroundResource(0);
        showAllLabel.setText("显示全部搜索结果");
        showAllLabel.setTextColor(0xff000000);
        showAllLabel.setGravity(Gravity.CENTER);
        cell.setCustomCenterMainLabel(showAllLabel);

        cell.getCenterMainLabel().setText(null);
        showAllLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllResults();
            }
        });

        showAllLabel.getLayoutParams().width = -1;

        cell.getCenterSubLabel().setText(null);
        cell.setExpandViewBottom(null);

    }

    /**
     * Sets the default avatar before the real icon URI; the URI may be null when getSingerIconUri
     * finds no usable key.
     */
    private void bindSingerCell(SingerCellView singerCell, int row) {
        singerCell.setSingerIconUri(ResourceUri.fromResId(DEFAULT_AVATAR_RES));

        String iconUrl = getSingerIconUri(row);

        singerCell.setSingerIconUri(iconUrl);
        singerCell.setSingerName(singers.get(row).name);

    }

    /**
     * Resets the last-row flag and icons on each bind because cells are reused across rows.
     */
    private void bindSongCell(SongRowView songCell, int row) {
        if (row == songs.size() - 1) {
            songCell.setLastRow(true);
        } else {
            songCell.setLastRow(false);
        }

        songCell.setTagIcon(0, null);
        songCell.clearTypeIcons();

        if (isHotSongAt(row)) {
            songCell.addTypeIcon(R.drawable.song_type_icon_pingfen);
        }

        songCell.setMainLabelText(getSongName(songs, row));
        songCell.setSubLabelText(getSongExtra(songs, row));

        // The row index is stored as the button's tag so cellMenuClickListener can find the song.
        songCell.setActionButton(true, R.drawable.picksong_icon, Integer.valueOf(row), cellMenuClickListener);
        songCell.setExpandViewBottom(createCellMenu());
    }

    /**
     * A row counts as hot when its flag from getSongFlag is "10" or "8"; a null flag counts as not
     * hot.
     */
    private boolean isHotSongAt(int row) {
        final String kp = getSongFlag(songs, row);
        if (kp == null) {
            return false;
        }
        return (kp.equals("10") || kp.equals("8"));
    }

    /**
     * Restarts with a null keyword, which requestSingerList handles by not searching songs unless
     * the filter is songs-only.
     */
    private void resetSearch() {
        restartSearch(null);
    }

    /**
     * Saves a history record and a pick statistic, but only while a room is bound and the index
     * lies inside songs.
     */
    private void recordSongPlay(int realIndex) {
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            return;
        }

        // record to histroy
        if (realIndex < 0 || realIndex >= songs.size()) {
            Logger.warn(TAG, "index invalid:" + realIndex);
            return;
        }

        String songId = getSongCode(songs, realIndex);
        String songName = getSongName(songs, realIndex);
        String singerId = getSongId(songs, realIndex);
        String singerName = getSongExtra(songs, realIndex);

        // The hot flag is stored as 1 or 0 in the record's type.
        int hotFlag = getHotFlag(realIndex);
        long clickTime = System.currentTimeMillis();

        HistorySong record = new HistorySong();
        record.id = songId;
        record.name = songName;
        record.singer = singerName;

        record.type = hotFlag;
        record.orderTime = clickTime;

        // 添加到历史记录
        SongHistoryDao.getInstance().save(record);

        // do stat operation
        StatTracker.track(StatEvent.Type.SongPick);
    }

    /**
     * Enabling or disabling the bar stops new searches from being started while an operation is in
     * flight.
     */
    private void setSearchEnabled(boolean enabled) {
        searchView.setEnabled(enabled);
    }

    /**
     * Wires the search bar and table; must run after initViews, which creates both views.
     */
    private void bindListeners() {
        searchView.setOnClickSearchBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchKeyword = searchView.getSearchText();
                restartSearch(searchKeyword);
            }
        });

        searchView.setDataListener(new EvSearchView.SearchDataListener() {
            @Override
            public void onSearchTextCleared() {
                resetSearch();
            }

            @Override
            public void onSearchTextChanged() {
                // do nothing
            }
        });

        searchView.setOnSelectChangeListener(new SearchFilterView.OnSelectChangeListener() {
            @Override
            public void onSelectChange(int selectedIndex) {
                // Changing the filter reruns the search with whatever text is currently in the
                // bar.
                applySearchFilter(selectedIndex);
                restartSearch(searchView.getSearchText());
            }
        });

        songTable.setDataSource(tableDataSource);
        songTable.setOnSelectCellListener(selectCellListener);
        songTable.setOnDeselectCellListener(deselectCellListener);
        songTable.setFooterOnLoadListener(footerLoadListener);
    }

    /**
     * Expands all results; footer paging is switched on only here, and only while fewer songs are
     * loaded than the total, for example 20 of 45.
     */
    private void showAllResults() {
        showAllResults = true;

        songTable.reloadData();

        // if there is more, enable footer loading
        if (null != songs && songs.size() < this.totalSongCount) {
            if (isDebugEnabled()) {
                Logger.debug(TAG, "set drag view bottom to idle");
            }

            songTable.setFooterLoadEnabled(true);
        }
    }

    /**
     * Detaches the empty view so the "no results" message does not appear under the spinner;
     * ignored while the page is not visible.
     */
    public void showLoading(String msg) {
        if (!visible) {
            return;
        }

        songTable.setEmptyView(null);
        super.showLoading(msg);
    }

    /**
     * Builds a collect request for the current customer, owned by this page so cancelOperations
     * can stop it.
     */
    private void sendCollectOpt(CollectSongOptOperation.CollectOptType opt, String songId,
            OperationListener callback) {
        CollectSongOptOperation.CollectSongOptOperationParam param =
                new CollectSongOptOperation.CollectSongOptOperationParam();
        param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
        param.optType = opt;
        param.songId = songId;

        OperationObserver observer = new CollectSongOptOperation.CollectSongOptOperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = callback;

        CollectSongOptOperation.getInstance().start(param, observer);
    }

    /**
     * Without SearchOfflineParam the keyword stays null and mode 0 leaves both filter flags at
     * their defaults.
     */
    @Override
    protected void onCreate(PageLifecycle.PageEnterParams params) {
        super.onCreate(params);

        searchKeyword = null;
        int selectionMode = 0;
        if (params instanceof SearchOfflineParam) {
            SearchOfflineParam searchParam = (SearchOfflineParam) params;
            searchKeyword = searchParam.searchKeyword;

            selectionMode = searchParam.selectionMode;

            showTitleBar = searchParam.showTitleBar;
        }
        applySearchFilter(selectionMode);

        // context must be set before initViews, which uses it to create every view.
        context = getActivity();
        ownerPage = getActivity();
        initViews(selectionMode);
        bindListeners();

        // The search itself is deferred to onResume by this flag.
        needsReload = true;

        setTitleBarVisible(showTitleBar);

        refreshTitle();
    }

    /**
     * Stops pending operations and detaches the text listener before the base teardown.
     */
    @Override
    protected void onDestroy() {
        cancelOperations();

        if (searchView != null) {
            searchView.setDataListener(null);
        }

        super.onDestroy();
    }

    /**
     * Hides the keyboard and spinner, marks the page hidden, unsubscribes from room updates and
     * stops pending operations.
     */
    @Override
    protected void onExit(PageLifecycle.PageExitParam retParams) {
        if (searchView != null) {
            searchView.hideKeyboard();
        }

        showEmptyView();
        visible = false;
        StbSyncUtil.removeDataListener(stbEventListener);

        cancelOperations();

        super.onExit(retParams);
    }

    /**
     * Refreshes the room count (0 without a bound room), subscribes to room updates, and either
     * runs the deferred first search or just redraws the table.
     */
    @Override
    protected void onResume(PageLifecycle.PageResumeParam params) {
        super.onResume(params);

        if (EvAppState.getInstance().getSession().isRoomBound()) {
            refreshStbStatus();
        } else {
            stbStatusBar.getUpTextView().setText("0");
        }

        StbSyncUtil.addDataListener(stbEventListener);

        visible = true;

        setTitleBarVisible(showTitleBar);
        if (needsReload) {
            needsReload = false;
            restartSearch(searchKeyword);
        } else {
            songTable.reloadData();
        }
    }

    // 显示包厢点歌状态信息
    protected void initStbBar() {
        stbStatusBar = ButtonFactory.createStbButton(context);
        stbStatusBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePage.BasePageParams params = new BasePage.BasePageParams(getTabIndex());
                getActivity().startPage(SelectedSongPage.class, params);
            }
        });

        getTopView().getRightButton().setVisibility(View.GONE);
        getTopView().setCustomRightItem(stbStatusBar);

        refreshStbStatus();
    }

    /**
     * Offers to cancel or to scan a code to bind a room; the scan is started for a result with a
     * fixed request code.
     */
    protected void showBindPackagePrompt() {
        // 创建一个Dialog：
        CommonDialog commonDialog = new CommonDialog(context);
        commonDialog.setTitleText("请先绑定包厢");
        commonDialog.addButton("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });

        commonDialog.addButton("扫描二维码", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ThemeUtils.startScanForResult(getActivity(), 511, null);

            }

        });
        commonDialog.setOnCancelListener(null);

        commonDialog.setOnDismissListener(null);

        commonDialog.show();
    }

    /**
     * Plays the selection animation at the rectangle saved from the last tapped song cell.
     */
    protected void showTipAtSelection() {
        SelectAnimationHelper.play(getActivity(), selectionRect);
    }

    // 包厢状态管理
    protected IOnEventListener stbEventListener = new IOnEventListener() {

        @Override
        public void onEvent(Object object) {
            if (object != null) {
                if (object instanceof StbSyncUtil.StbData) {
                    StbSyncUtil.StbData tmpStbData = (StbSyncUtil.StbData) object;
                    Logger.info(TAG, tmpStbData.selectedNum);

                    if (!StringUtils.isEmpty(tmpStbData.selectedNum)) {
                        stbStatusBar.getUpTextView().setText(tmpStbData.selectedNum);
                    } else {
                        stbStatusBar.getUpTextView().setText("0");
                    }
                }
            }
        }
    };

    /**
     * Reads the cached selected count from StbSyncUtil, showing "0" when it is empty.
     */
    protected void refreshStbStatus() {
        // 更新包厢歌曲状态
        String nSongCnt = StbSyncUtil.getSelectedNum();
        if (!StringUtils.isEmpty(nSongCnt)) {
            stbStatusBar.getUpTextView().setText(nSongCnt);
        } else {
            stbStatusBar.getUpTextView().setText("0");
        }
    }

    /**
     * Feeds the table from the section helpers; no section has a header or footer view.
     */
    private EvTableView.DataSource tableDataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView evTableView) {
            return getSectionCount();
        }

        @Override
        public int numberOfRows(EvTableView evTableView, int section) {
            return getRowCountInSection(section);
        }

        @Override
        public TableCellView cellForRow2(EvTableView evTableView, int section, int row) {
            // 每种分区类型使用不同的复用标识
            int identifier = SearchOfflinePage.this.hashCode();
            int nSectionType = getSectionType(section);
            boolean isSingerCell = false;
            boolean isMusicCell = false;
            boolean isCheckAll = false;
            if(nSectionType == SECTION_SINGER) {
                isSingerCell = true;
            }else if(nSectionType == SECTION_SONG) {
                identifier ++;
                isMusicCell = true;
            } else if(nSectionType == SECTION_SHOW_ALL) {
                identifier = identifier + 2;
                isCheckAll = true;
            }

            TableCellView cell = evTableView.dequeueReusableCell(identifier);
            if(null == cell) {
                if(isMusicCell) {
                    
                    cell = new SongRowView(context, identifier);
                    ((SongRowView)cell).setLeftLayoutWidth(4);
                } else if(isSingerCell) {
                    cell = new SingerCellView(context, identifier);
                } else {
                    // Show-all cells are plain cells with no expand views, icon or accessory, and
                    // no highlight.
                    cell = new TableCellView(getContext(), identifier);
                    
                    cell.setExpandViewLeft(null);
                    cell.setExpandViewTop(null);
                    cell.setExpandViewRight(null);
                    cell.setExpandViewBottom(null);
                    cell.setExpandViewMargin(Margins.DEFAULT);
                    
                    cell.setHighlightable(false);
                    
                    cell.getCenterMainLabel().setSingleLine(true);
                    cell.getCenterSubLabel().setSingleLine(true);
                    
                    cell.getIconView().setClickable(false);
                    cell.getAccessoryView().setClickable(false);
                    
                    cell.setIconViewReserveSpace(false);
                    cell.getIconView().setBackgroundResource(0);
                    cell.getIconView().setVisibility(View.GONE);
                    cell.getAccessoryView().setVisibility(View.GONE);
                }
            }
            
            
            // The background is cleared first because configureShowAllCell sets one and cells are
            // reused.
            cell.setCellBackgroundImage(null);
            if(isSingerCell){
                // The size checks skip binding for rows past the end of the current list.
                if (row < singers.size()) {
                    bindSingerCell((SingerCellView) cell, row);
                }
            }else if (isMusicCell){
                if (row < songs.size()) {
                    bindSongCell((SongRowView) cell, row);
                }
            }else if (isCheckAll){

                configureShowAllCell(cell);
            }
            
            return cell;
        }

        @Override
        public View viewForHeader(EvTableView evTableView, int section) {
            return null;
        }

        @Override
        public View viewForFooter(EvTableView evTableView, int section) {
            return null;
        }
    };
    
    /**
     * A singer row opens that singer's song list; a song row toggles its expanded menu and records
     * the tap position.
     */
    private EvTableView.OnSelectCellListener selectCellListener = new EvTableView.OnSelectCellListener() {
        @Override
        public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig data) {
            // toggle selection
            boolean selected = !data.selected;
            int nSectionType = getSectionType(section);
            if (nSectionType == SECTION_SINGER) {
                String singerCode = singers.get(row).id;
                String singerName = singers.get(row).name;

                searchView.hideKeyboard();
                getActivity().startPage(SongListPage.class,
                        SongListPage.SongListRequest.createSingerRequest(getTabIndex(), singerCode, singerName,
                                showTitleBar));
            } else if (nSectionType == SECTION_SONG){
                TableCellView cell = songTable.getCellAt(section, row);
                if(cell != null) {
                    selectionRect = DisplayUtils.getViewRect(cell);
                    // The animation rectangle starts just after the icon view and is 4 pixels
                    // wide.
                    selectionRect.left += cell.getIconView(). getWidth();
                    selectionRect.right = selectionRect.left + 4;
                }

                // Only a newly selected row updates selectedRow and selectedSection; collapsing
                // leaves them as they were.
                if(selected) {
                    selectedRow = row;
                    selectedSection = section;
                }

                data.selected = selected;
                data.leftExpandVisible = selected;
                data.topExpandVisible = selected;
                data.rightExpandVisible = selected;
                data.bottomExpandVisible = selected;
            }
        }
    };
    
    /**
     * Clears the selection and hides all four expand views of the row.
     */
    private EvTableView.OnDeselectCellListener deselectCellListener = new EvTableView.OnDeselectCellListener() {
        @Override
        public void onDeselectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig data) {
            data.selected = false;

            data.leftExpandVisible = false;
            data.topExpandVisible = false;
            data.rightExpandVisible = false;
            data.bottomExpandVisible = false;
        }
    };

    /**
     * Loads the next song page with the current keyword when scrolled to the footer, unless
     * another load is running.
     */
    private RefreshView.OnLoadListener footerLoadListener = new RefreshView.OnLoadListener() {
        @Override
        public void onLoad(RefreshView footerLoadView) {
            if (loading) {
                return;
            }

            searchSongs(searchKeyword);
            loading = true;
        }
    };

    /**
     * Always false, so the debug-only log lines stay off.
     */
    private boolean isDebugEnabled() {
        return false;
    }

    /**
     * Name reported for this page.
     */
    @Override
    protected String getPageName() {
        return "点歌搜索";
    }

    /**
     * Title shown in the top bar.
     */
    @Override
    protected String getPageTitle() {
        return "搜索";
    }
}
