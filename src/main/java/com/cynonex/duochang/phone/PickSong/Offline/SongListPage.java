/*
 * Shows a paged list of songs for a singer or a song type, lets the user search within it, and
 * sends picked songs to the room's set-top box. onCreate builds the views and hooks, onResume
 * starts loadSongs, and loadCallback appends each 20-song page to the shared songs list, which the
 * table's data source reads. Row taps and the expanded operation bar go through requestSong,
 * topSong or collectSong, which lock input with busy until optCallback, collectCallback or the
 * local-mode timeout releases it. A search swaps in searchParam and reuses the same load path and
 * callback.
 */
package com.cynonex.duochang.phone.PickSong.Offline;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cynonex.Common.Operation.SongOperation.CollectSong.CollectSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationObserver;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation.CollectOptType;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation.CollectSongOptOperationObserver;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation.CollectSongOptOperationParam;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation.CollectSongOptOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptOperationObserver;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptOperationParam;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.model.RequestParams.HotSongRequestParams;
import com.cynonex.Common.model.RequestParams.HistorySong;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.db.SongHistoryDao;
import com.cynonex.Common.stat.StatEvent;
import com.cynonex.Common.stat.StatTracker;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage.BasePageParams;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle.PageEnterParams;
import com.cynonex.EvUIKit.page.PageLifecycle.PageExitParam;
import com.cynonex.EvUIKit.page.PageLifecycle.PageResumeParam;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.EvTableView.CellConfig;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage.LoginPageParam;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage.OnLoginResultListener;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage.OnLoginResultListener.LoginResult;
import com.cynonex.duochang.phone.PickSong.ButtonFactory;
import com.cynonex.duochang.phone.PickSong.RightTextButton;
import com.cynonex.duochang.phone.PickSong.SongRowView;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Song.Selected.SelectedSongPage;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.Stb.StbSyncUtil.StbData;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.duochang.phone.view.EmptyStateView;
import lib.ui.anim.effect.SelectAnimationHelper;

import java.util.ArrayList;

/**
 * A page whose state lives in fields shared by anonymous listeners, so the order in which
 * callbacks clear busy, searching and needsRefresh decides what the next load does.
 */
public class SongListPage extends BasePage {
    private LinearLayout container = null;
    /**
     * Used twice: as the search bar's height in dp, and as the offset in dp added to a tapped
     * row's left edge to place the pick animation.
     */
    private static final int HEADER_HEIGHT_DP = 40;

    private RightTextButton stbEntryButton = null;

    private EvSearchView searchView = null;

    private RefreshTableView songTable = null;

    /**
     * The single backing list for the table, with rows in load order; loadCallback appends to it,
     * searchSongs and resetSearch clear it, and its size is the start position of the next page
     * request.
     */
    private ArrayList<SongInfo> songs = null;

    /**
     * Chooses which query loadSongs and searchSongs build; TYPE_SONG_NAME and TYPE_NONE fall to
     * the default branch and add no singer or type filter.
     */
    private enum SongListType {
        TYPE_SINGER,
        TYPE_SONG_TYPE,
        TYPE_SONG_NAME,
        TYPE_NONE
    }

    /**
     * Page parameters passed to onCreate; the static factories fill in the fields that a singer
     * list or a type list needs.
     */
    public static class SongListRequest
            extends BasePageParams {
        public SongListRequest(int masterId) {
            super(masterId);
        }
        public String title = "";
        public boolean showSearch = false;
        public String subtitle = "";
        public String category = "";
        public String subCategory = "";
        public String keyword = "";
        public String sortKey = "";
        public String singerName = "";
        public String typeId = "";
        public String typeCode = null;
        public String shareUrl = "";
        public String imageUrl = "";
        public String sourceTag = "";
        public String extraInfo = "";

        /**
         * Defaults to TYPE_SONG_NAME, so a request built without a factory loads with no filter
         * and request type None.
         */
        public SongListType songKind = SongListType.TYPE_SONG_NAME;

        public boolean showActionBar = true;
        public boolean stbFlag = false;
        public String remark = "";

        /**
         * When true, isContestMode is true no matter what typeCode holds.
         */
        public boolean talentMode = false;

        /**
         * Builds a singer list with search always on; the singer name is later sent as the query's
         * songsterId.
         */
        static public SongListRequest createSingerRequest (int masterId, String singer,
                                                           String title, boolean showBar) {
            SongListRequest p = new SongListRequest(masterId);
            p.tabIndex = masterId;
            p.singerName = singer;
            p.title = title;
            p.songKind = SongListType.TYPE_SINGER;
            p.showActionBar = showBar;
            p.showSearch = true;
            return p;
        }

        /**
         * Same as createTypeRequestWithStb with stbFlag false, so getSongType does not take its
         * stbMode branch.
         */
        static public SongListRequest createTypeRequest (int masterId, String typeId, String title,
                                                         boolean showSearch, boolean showBar) {
            return createTypeRequestWithStb(masterId, typeId, title, showSearch, showBar, false);
        }

        /**
         * Builds a type list; stbFlag is copied to stbMode in onCreate, where it makes getSongType
         * return "8" for plain songs outside contest and local mode.
         */
        static public SongListRequest createTypeRequestWithStb(
            int masterId, String typeId, String title, boolean showSearch,
            boolean showBar, boolean stbFlag
        ) {
            SongListRequest p = new SongListRequest(masterId);
            p.tabIndex = masterId;
            p.typeId = typeId;
            p.title = title;
            p.showSearch = showSearch;
            p.songKind = SongListType.TYPE_SONG_TYPE;
            p.showActionBar = showBar;
            p.stbFlag = stbFlag;
            return p;
        }

    }

    /**
     * Both context and host are set to the page's activity in onCreate.
     */
    private Context context = null;
    private ActivityResultHelper host = null;

    /**
     * When true, the next loadSongs shows the loading spinner and locks input; it is cleared there
     * and set again by the status view's refresh and by resetSearch.
     */
    private boolean firstLoad = true;

    /**
     * Query and request type of the current search; loadSongs reuses them while searching, so
     * paging through results keeps the search filter.
     */
    private HotSongRequestParams searchParam = null;
    private CommonSongOperationParam.RequestType searchType = CommonSongOperationParam.RequestType.SongRequestType_None;

    /**
     * searching marks that the list holds search results; searchPending stays true from sending a
     * search until a result that is not Canceled arrives.
     */
    private boolean searching = false;
    private boolean searchPending = false;
    /**
     * needsRefresh is true until the first successful non-search load, so onResume loads only when
     * nothing has loaded yet.
     */
    private boolean needsRefresh = true;
    /**
     * Set while a pick, top, collect or first load is in flight; click handlers return early while
     * it is set.
     */
    private boolean busy = false;
    private String selectedSong = null;
    /**
     * Row index chosen by selectListener, -1 before any row is selected; the operation bar buttons
     * read it.
     */
    private int selectedIndex = -1;

    private boolean stbMode = false;
    private boolean showSearch = false;

    /**
     * When set, loadCallback empties the list before appending the new page.
     */
    private boolean clearOnLoad = false;

    // Maps the song's own type code to the one sent with a request.
    private String getSongType(int pos) {
        // Worked cases: kp "13" or "14" is kept; otherwise contest mode gives "10"; in local mode
        // kp "8" stays "8" and request typeCode "20" gives "8"; else stbMode gives "8"; anything
        // left gives "0". Local mode is checked before stbMode, so stbMode has no effect there.
        String oriType = songs.get(pos).kp;
        String type = "0";
        if ("13".equals(oriType) || "14".equals(oriType)) {
            type = oriType;
        } else if (isContestMode()) {
            type = "10";
        } else if (EvAppState.getInstance().getSession().isLocalMode()) {
            Logger.debug(TAG, "typecode=" + request.typeCode);
            if (oriType.equals("8")) {
                type = oriType;
            } else if ("20".equals(request.typeCode)) {
                type = "8";
            }
        } else if (stbMode) {
            type = "8";
        }
        return type;
    }

    /**
     * The pending local-mode timeout task; timeoutRunning tells cancelTimeoutWatch whether there
     * is one to cancel.
     */
    private AsyncTaskCompat<Object, Object, Object> timeoutTask = null;
    private boolean timeoutRunning = false;
    private static final long UDP_TIMEOUT_MS = 5000;

    /**
     * Screen rectangle of the tapped row, narrowed to 4 px wide, that showHighlightGuide passes to
     * the pick animation.
     */
    protected Rect selectedRect = null;

    /**
     * Retry hook of the empty or error view; it loads again whenever the page is in search mode or
     * still needs its first load, and the restored firstLoad makes that load show the spinner.
     */
    private final EmptyStateView.RefreshListener statusListener =
            new EmptyStateView.RefreshListener() {
                @Override
                public void onRefresh() {
                    firstLoad = true;
                    if (needsRefresh && !searching) {
                        loadSongs(request);
                    } else if (searching) {
                        loadSongs(request);
                    }
                }
            };

    /**
     * Result handler for every list page and search page, run once per finished
     * CommonSongOperation.
     */
    private final OperationListener loadCallback = new OperationListener() {

        @Override
        public void onEvent(OperationEvent p_event) {
            // Input is released before the result is read, so a failed load still leaves the page
            // usable.
            showEmptyState();
            busy = false;
            setInteractive(true);

            CommonSongOperationResult result = (CommonSongOperationResult) p_event.result;
            // A search stopped by leaving the page stays pending, so onResume sends it again.
            if (result.resultType != ResultType.Canceled) {
                searchPending = false;
            }
            if (result.resultType == ResultType.Success && result.songList != null) {
                // Only a non-search success clears needsRefresh; search results never mark the
                // base list as loaded.
                if (needsRefresh && !searching) {
                    needsRefresh = false;
                }
                if (clearOnLoad) {
                    clearOnLoad = false;
                    songs.clear();
                }

                Logger.debug(TAG, "size=" + result.songList.size() + ",total=" + result.total);
                // This local songs is the new page; the field is reached through SongListPage.this
                // and grows by page size each call.
                ArrayList<SongInfo> songs = result.songList;
                for (int i = 0;i < songs.size();i++) {
                    SongInfo s = songs.get(i);
                    SongListPage.this.songs.add(s);
                }
                int total = result.total;
                statusView.setVisible(true, false);
                statusView.setMessage("", false);
                statusView.setMessage(getEmptyText(), false);
                Logger.debug(TAG, "to reload tableview...");
                songTable.reloadData();
                // Example: total 45 with 40 rows shown leaves the footer able to load more; after
                // the next page of 5, 45 <= 45 and the footer shows no more.
                if (total <= getSongCount()) {
                    // 所有数据都读取完毕，不再允许获取更多
                    songTable.showFooterNoMore();
                } else {
                    songTable.finishFooterLoad();
                }
            } else {
                // With no rows the error goes into the status view with a retry; with rows already
                // shown only the footer shows the failure, so loaded rows stay on screen.
                if (getSongCount() <= 0) {
                    statusView.setVisible(true, false);
                    statusView.showError();
                    statusView.setMessage(StringUtils.getErrorMessage(context, R.string.load_data_failure,
                            result.innerErrorCode), true);
                    songTable.finishFooterLoad();
                } else {
                    songTable.showFooterFailed();
                }
            }
        }
    };

    /**
     * Handles the collect result; on success with pendingAction 1 it also removes the selected row
     * from the list.
     */
    private final OperationListener collectCallback = new OperationListener() {

        @Override
        public void onEvent(OperationEvent p_event) {
            String msg = null;
            if (p_event.result != null) {
                CollectSongOptOperationResult result = (CollectSongOptOperationResult) p_event.result;
                msg = result.errorMessage;
            }
            showEmptyState();
            busy = false;
            setInteractive(true);

            if (p_event.result != null && p_event.result.resultType == ResultType.Success) {
                if (pendingAction == 1) {
                    pendingAction = 0;
                    int idx = getSelectedIndex();
                    // The bounds check keeps a stale or -1 selection from removing anything.
                    if (idx >= 0 && idx < songs.size()) {
                        songs.remove(idx);
                    }
                    statusView.setVisible(true, false);
                    statusView.setMessage("", true);
                    statusView.setMessage(getEmptyText(), false);
                    songTable.reloadData();
                }
                if (msg != null) {
                    EvToast.show(context, msg, 0);
                }
            } else {
                // Shows the server's message when there is one, otherwise a fixed failure text.
                if (msg == null) {
                    msg = "操作失败！";
                }
                EvToast.show(context, msg, 0);
            }
        }
    };

    /**
     * Handles the result of adding or topping a song on the set-top box.
     */
    private final OperationListener optCallback = new OperationListener() {

        @Override
        public void onEvent(OperationEvent p_event) {
            // Stops the local-mode timeout first, so its toast cannot follow a real answer.
            cancelTimeoutWatch();
            String msg = null;
            StbSongOptOperationResult result = null;
            if (p_event.result != null) {
                result = (StbSongOptOperationResult) p_event.result;
                msg = result.errorMessage;
                // An empty message counts as none, so the failure branch shows its fixed text
                // instead of an empty toast.
                if (msg != null && msg.length() == 0) {
                    msg = null;
                }
            }
            Logger.info(TAG, "stb song opt result...msg=" + msg);
            showEmptyState();
            busy = false;
            setInteractive(true);

            if (p_event.result != null && p_event.result.resultType == ResultType.Success) {
                if (isContestMode()) {

                    StatTracker.track(StatEvent.Type.TalentJoin);
                }
                // On success only the local selected-song counter is raised; the entry button's
                // number changes through the sync listener.
                StbSyncUtil.increaseSelectedNum();
            } else {
                if (msg == null) {
                    msg = "点歌失败！";
                }
                EvToast.show(context, msg, 0);

                // Error code 199: the room binding is no longer valid.
                if (result != null && result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                    EvAppState.getInstance().getSession().clearRoomBinding();
                    ThemeUtils.onRoomUnbound(host);
                }
            }
        }
    };

    /**
     * Handler of each row's pick button; the view's tag is the row index given to setActionButton
     * in cellForRow2.
     */
    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only views tagged with an Integer row index count as picks.
            if (v == null || v.getTag() == null
                    || (v.getTag() instanceof Integer) == false) {

                Logger.debug(TAG, "return here");

                return;
            }

            if (busy) {
                return;
            }

            int pos = (Integer) v.getTag();
            TableCellView tv = songTable.getCellAt(0, pos);
            if (tv != null) {
                selectedRect = DisplayUtils.getViewRect(tv);
                // Example: at density 3.0 the animation anchor moves 3.0 * 40 = 120 px right of
                // the row's left edge.
                selectedRect.left += (int) (DisplayUtils.getDensity() * HEADER_HEIGHT_DP);
                selectedRect.right = selectedRect.left + 4;
            }

            String name = getSongName(pos);
            String type = getSongType(pos);

            requestSong(pos, name, type);
        }
    };

    /**
     * Feeds the table from songs: one section, one row per song, no header or footer views.
     */
    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {

        @Override
        public int numberOfSections(EvTableView table) {
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView table, int section) {

            Logger.warn(TAG, "size = " + songs.size());

            return getSongCount();
        }

        @Override
        public View viewForHeader(EvTableView table, int section) {
            return null;
        }

        @Override
        public View viewForFooter(EvTableView table, int section) {
            return null;
        }

        @Override
        public TableCellView cellForRow2(EvTableView table, int sect, int row) {
            TableCellView cell = null;
            // Cells are reused under a key derived from this class, so a new SongRowView is built
            // and given its fixed settings only when none can be reused.
            cell = table.dequeueReusableCell(SongListPage.class.hashCode());

            if (cell == null) {
                cell = new SongRowView(context, SongListPage.class.hashCode());
                cell.setExpandViewLeft(null);
                cell.setExpandViewTop(null);
                cell.setExpandViewRight(null);
                cell.setExpandViewMargin(Margins.DEFAULT);
                cell.setHighlightable(false);
            }
            SongRowView view = (SongRowView) cell;

            // Only the final row gets the last-row flag; a reused cell needs it set to false too.
            if (row == (getSongCount() - 1)) {
                view.setLastRow(true);
            } else {
                view.setLastRow(false);
            }

            // Index labels count from 1, so row 0 shows the text for 1.
            view.setIndexText(0,
                    ButtonFactory.getIndexText(row + 1));
            // Icons are cleared first because a reused cell still holds the previous row's icons.
            view.clearTypeIcons();

            if (hasTypeIcon(row)) {
                view.addTypeIcon(R.drawable.song_type_icon_pingfen);
            }

            view.setMainLabelText(getSongTitle(row));
            view.setSubLabelText(getSongSubtitle(row));

            // The row number given here becomes the button's tag that itemClickListener reads.
            view.setActionButton(true, R.drawable.picksong_icon,
                    row, itemClickListener);
            // Contest rows get no operation bar, so selecting them opens only the confirm dialog.
            if (isContestMode()) {
                cell.setExpandViewBottom(null);
            } else {
                cell.setExpandViewBottom(buildOperationBar());
            }
            return cell;
        }
    };

    /**
     * Tapping a row records it as the selection; in contest mode it asks for confirmation before
     * picking, otherwise it toggles the row's expanded views, including the operation bar.
     */
    private EvTableView.OnSelectCellListener selectListener = new EvTableView.OnSelectCellListener() {

        @Override
        public void onSelectCell(EvTableView tableView, int section,
                                 int row, CellConfig cellConfig) {
            final String name = getSongName(row);
            TableCellView cell = songTable.getCellAt(section, row);
            if (cell != null) {
                selectedRect = DisplayUtils.getViewRect(cell);
                // The animation anchor here is placed just past the cell's icon, unlike the pick
                // button's fixed 40 dp offset.
                selectedRect.left += cell.getIconView().getWidth();
                selectedRect.right = selectedRect.left + 4;
            }
            boolean select;
            // An unselected row becomes selected and its name and index are stored; a selected row
            // only collapses, leaving the stored selection as it was.
            if (cellConfig.selected != true) {
                select = true;
                setSelection(name, row);
            } else {
                select = false;
            }

            // The cell config is not changed in contest mode, so the row stays collapsed while the
            // dialog is open.
            if (isContestMode()) {
                final String type = getSongType(row);
                CommonDialog dlg = new CommonDialog(context);
                dlg.setTitleText("想马上开始演唱吗？");
                dlg.setMessageText("想马上开始演唱吗？\n参与K米达人榜比赛，大屏幕将马上切歌并播放您点播的《" + getSongTitle(row) + "》");
                // The cancel button has an empty handler.
                dlg.addButton("取消", new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
                dlg.addButton("参加",
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                StatTracker.track(StatEvent.Type.SongPick);
                                requestSong(row, name, type);
                            }
                        });

                dlg.show();
            } else {
                cellConfig.selected = select;
                cellConfig.leftExpandVisible = select;
                cellConfig.topExpandVisible = select;
                cellConfig.rightExpandVisible = select;
                cellConfig.bottomExpandVisible = select;
            }
        }

    };

    /**
     * Sends an add request for the song; requires a bound room, otherwise it shows the bind prompt
     * and sends nothing.
     */
    private void requestSong(int pos, String name, String type) {
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            if (isDebugEnabled()) {
                Logger.warn(TAG, "没有绑定包厢");
            }
            showBindPrompt();
            return;
        }
        showHighlightGuide();

        // The pick is saved to history before the request is sent, whatever its result.
        recordPlay(pos);
        stbOperation(StbSongOptType.StbSongOptType_Add, name, type, optCallback);
        showLoading("请稍后");
        // busy and the input lock stay until optCallback runs or, in local mode, the timeout
        // fires.
        busy = true;
        setInteractive(false);

        ClickEventLogger.logSongEvent(context, name, "点播", ButtonFactory.getTypeLabel(type));
    }

    /**
     * Collapses a deselected row by clearing all four expand flags and the selected flag.
     */
    private EvTableView.OnDeselectCellListener deselectListener = new
            EvTableView.OnDeselectCellListener() {

                @Override
                public void onDeselectCell(EvTableView tableView, int section,
                                           int row, CellConfig cellConfig) {
                    cellConfig.selected = false;
                    cellConfig.leftExpandVisible = false;
                    cellConfig.topExpandVisible = false;
                    cellConfig.rightExpandVisible = false;
                    cellConfig.bottomExpandVisible = false;
                }
            };

    /**
     * Pulling the table footer asks for the next page.
     */
    private RefreshView.OnLoadListener footerLoadListener =
            new RefreshView.OnLoadListener() {

                @Override
                public void onLoad(
                        RefreshView p_rtv) {
                    loadMore();
                }
            };

    private SongListRequest request = null;
    /**
     * Checked by collectCallback: only value 1 removes the selected row after a successful
     * collect, and it is then reset to 0.
     */
    private int pendingAction = 0;

    /**
     * Stops each of the four song operations for this page as owner; called from both onExit and
     * onDestroy.
     */
    private void stopOperations() {
        CommonSongOperation.getInstance().stop(this);
        CollectSongOptOperation.getInstance().stop(this);
        CollectSongOperation.getInstance().stop(this);
        StbSongOptOperation.getInstance().stop(this);
    }

    /**
     * Starts a collect operation for the current customer, with this page as owner and the given
     * listener as its finish callback.
     */
    private void collectOperation(CollectOptType type,
                                  String songId, OperationListener callback) {
        CollectSongOptOperationParam param =
                new CollectSongOptOperationParam();
        param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
        param.optType = type;
        param.songId = songId;
        CollectSongOptOperationObserver observer =
                new CollectSongOptOperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = callback;
        CollectSongOptOperation.getInstance().start(param, observer);
    }

    /**
     * Starts a set-top box song operation for the session's room; kp carries the type from
     * getSongType.
     */
    private void stbOperation(StbSongOptType type,
                              String songId, String kp, OperationListener listener) {
        StbSongOptOperationParam param = new StbSongOptOperationParam();
        param.roomCode = EvAppState.getInstance()
                .getSession().getRoomId();
        param.optType = type;
        param.songId = songId;
        param.kp = kp;
        StbSongOptOperationObserver observer =
                new StbSongOptOperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = listener;
        StbSongOptOperation.getInstance().start(param, observer);

        // Only local mode starts the 5000 ms timeout, so in other modes busy is released only by
        // optCallback.
        if (EvAppState.getInstance().getSession().isLocalMode()) {
            startTimeoutWatch(timeoutListener);
        }
    }

    private static String TAG = "SongListPage";

    /**
     * Puts the status view back as the table's empty view and hides any spinner; called when
     * loads, picks or collects finish and on exit.
     */
    private void showEmptyState() {
        statusView.setVisible(true, false);
        statusView.setMessage("", false);
        songTable.setEmptyView(statusView.getView());
        if (isLoading()) {
            hideLoading();
        }
    }

    /**
     * Lays out a vertical column: the search bar, fixed at 40 dp and GONE when search is off so it
     * takes no space, then the table with weight 1 filling the rest.
     */
    private void buildLayout() {
        Context c = context;

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(ThemeUtils.getBackgroundColor());

        searchView = new EvSearchView(c);
        if (!showSearch) {
            searchView.setVisibility(View.GONE);
        }
        container.addView(searchView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (DisplayUtils.getDensity() * HEADER_HEIGHT_DP)
                ));

        songTable =
                new RefreshTableView(context, EvTableView.EvTableViewType.Plain);
        container.addView(songTable,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f));

        // Footer loading drives paging through footerLoadListener; header pull is turned off in
        // bindSearchListeners.
        songTable.setFooterLoadEnabled(true);

        // Created here but attached to the table only by showEmptyState.
        statusView = new EmptyStateView(context);
        statusView.setRefreshListener(statusListener);

        initStbButton();
    }

    private EmptyStateView statusView = null;

    /**
     * Puts a counter button in place of the title bar's right button; it opens the selected-songs
     * page and shows the selected count.
     */
    private void initStbButton() {
        stbEntryButton = ButtonFactory.createStbButton(context);
        stbEntryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                BasePageParams params =
                        new BasePageParams(getTabIndex());
                getActivity().startPage(
                        SelectedSongPage.class,
                        params);
            }
        });
        getTopView().getRightButton().setVisibility(View.GONE);
        getTopView().setCustomRightItem(stbEntryButton);
        refreshSyncStatus();
    }

    @Override
    protected String getPageTitle() {
        // Without a request the title is a fixed search text.
        return (request == null) ? "搜索歌曲" : request.title;
    }

    /**
     * Dialog asking to bind a room; its second button starts a scan for a result with request code
     * 511.
     */
    protected void showBindPrompt() {
        CommonDialog dialog = new CommonDialog(context);
        dialog.setMessageText("请先绑定包厢");
        dialog.addButton("取消", new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        dialog.addButton("扫描二维码", new OnClickListener() {

            @Override
            public void onClick(View v) {
                ThemeUtils.startScanForResult(getActivity(), 511, null);
            }
        });
        dialog.setOnDismissListener(null);
        dialog.setOnCancelListener(null);

        dialog.show();
    }

    /**
     * Plays the pick animation at selectedRect, which the last row tap or pick button tap set.
     */
    protected void showHighlightGuide() {

        SelectAnimationHelper.play(getActivity(), selectedRect);
    }

    /**
     * Returns false, so the warnings and info logs it guards are not written.
     */
    private boolean isDebugEnabled() {

        return false;
    }

    /**
     * Expects a SongListRequest: request, stbMode and showSearch come from it, and the title bar
     * choice reads request.showActionBar.
     */
    @Override
    protected void onCreate(PageEnterParams p_params) {
        super.onCreate(p_params);

        if (p_params instanceof SongListRequest) {
            request = (SongListRequest) p_params;
            stbMode = request.stbFlag;
            showSearch = request.showSearch;
        }
        context = getActivity();
        host = getActivity();
        songs = new ArrayList<SongInfo>();

        // buildLayout must run before bindSearchListeners, which attaches listeners to the views
        // it creates.
        buildLayout();
        bindSearchListeners();
        setContentView(container);
        // Makes the following onResume load the first page.
        needsRefresh = true;
        if (!searching) {
            if (request.showActionBar) {
                setTitleBarVisible(true);
            } else {
                setTitleBarVisible(false);
            }
        }
        refreshTitle();
    }

    /**
     * Contest mode is on when the request sets talentMode or its typeCode is "21"; with no request
     * it is off.
     */
    private boolean isContestMode() {
        if (request == null) {
            return false;
        }
        boolean talent = request.talentMode;
        if (talent) {
            return true;
        }
        return "21".equals(request.typeCode) ? true : false;
    }

    /**
     * True for the types "10" and "8", which get the extra type icon in the list.
     */
    private boolean hasTypeIcon(int pos) {
        String ttype = getSongType(pos);
        if (ttype == null) {
            return false;
        }
        return
                ttype.equals("10") || ttype.equals("8") ? true : false;
    }

    /**
     * Detaches the data source and search listener before stopping operations.
     */
    @Override
    protected void onDestroy() {
        songTable.setDataSource(null);
        if (searchView != null) {
            searchView.setDataListener(null);
        }
        stopOperations();
        super.onDestroy();
    }

    /**
     * Counts zero before onCreate creates the list.
     */
    private int getSongCount() {
        return (songs == null) ? 0 : songs.size();
    }

    /**
     * Undoes what onResume set up: the sync listener is removed and running operations are
     * stopped, and the spinner is hidden.
     */
    @Override
    protected void onExit(PageExitParam p_param) {
        if (searchView != null) {
            searchView.hideKeyboard();
        }
        showEmptyState();
        StbSyncUtil.removeDataListener(stbSyncListener);
        stopOperations();
        super.onExit(p_param);
    }

    /**
     * Refreshes the selected-song counter (zero when no room is bound) and registers for sync
     * updates, which onExit removes.
     */
    @Override
    protected void onResume(PageResumeParam p_params) {
        super.onResume(p_params);

        if (EvAppState.getInstance().getSession().isRoomBound()) {
            refreshSyncStatus();
        } else {
            stbEntryButton.getUpTextView().setText("0");
        }
        StbSyncUtil.addDataListener(stbSyncListener);

        // Loads only when nothing has loaded yet outside a search; a stopped search is resent
        // instead, and a loaded list is kept as is.
        if (needsRefresh && !searching) {
            loadSongs(request);
            if (request.showActionBar) {
                setTitleBarVisible(true);
            } else {
                setTitleBarVisible(false);
            }
        } else if (searching && searchPending) {
            // A search stopped when the page was left is sent again.
            loadSongs(request);
        }
    }

    /**
     * Builds the expanded bar under a selected row, with a top button and a collect button, both
     * acting on the stored selection.
     */
    private View buildOperationBar() {
        LinearLayout column = new LinearLayout(context);
        column.setBackgroundResource(R.drawable.cell_hidden_menubar_bg);
        column.setPadding(0, StyleManager.getInstance().cellPadding, 0, 0);
        ImageButton button = new ImageButton(context);
        button.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
        button.setImageResource(R.drawable.cell_hidden_menu_top);
        button.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (busy) {
                    return;
                }
                int pos = getSelectedIndex();
                String name = getSelectedSongName();

                topSong(pos, name);
                // After the action the row is collapsed, using the index stored at selection time.
                songTable.deselectRow(0, getSelectedIndex());
            }
        });
        // With the spacers that addBarButton adds, the bar ends up as spacer, top, spacer,
        // collect, spacer, so the two buttons sit evenly spaced.
        addBarButton(column, button, true);

        button = new ImageButton(context);
        button.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
        button.setImageResource(R.drawable.cell_hidden_menu_collect);
        button.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (busy) {
                    return;
                }
                final String name = getSelectedSongName();

                collectSong(name);
                songTable.deselectRow(0, getSelectedIndex());
            }
        });
        addBarButton(column, button, false);

        return column;
    }

    private int getSelectedIndex() {
        return selectedIndex;
    }

    private String getSelectedSongName() {
        return selectedSong;
    }

    /**
     * Collects a song by id; not offered in local mode, and without login it opens the login page
     * and collects only after a successful login.
     */
    private void collectSong(final String name) {
        if (EvAppState.getInstance().getSession()
                .isLocalMode()) {
            EvToast.show(context, "当前场所不支持此功能");
            return;
        }
        if (!LoginChecker.isLoggedIn()) {
            if (isDebugEnabled()) {
                Logger.warn(TAG, "没有登录");
            }
            LoginPageParam p = new LoginPageParam(
                    getTabIndex());
            p.resultListener =
                    new OnLoginResultListener() {

                        @Override
                        public void onLoginResult(
                                LoginResult result) {
                            if (result != null
                                    && result.loginSuccess) {
                                // This path starts the collect without the spinner or the busy
                                // lock.
                                collectOperation(CollectOptType.CollectOptType_Add, name, collectCallback);
                                ClickEventLogger.logSongEvent(context, name, "收藏", ButtonFactory.getTypeLabel(getSongType(getSelectedIndex())));
                            }
                        }
                    };
            getActivity().startPage(UserLoginPage.class, p);
        } else {

            showLoading("收藏...");
            busy = true;
            setInteractive(false);

            collectOperation(CollectOptType.CollectOptType_Add, name, collectCallback);

            ClickEventLogger.logSongEvent(context, name, "收藏", ButtonFactory.getTypeLabel(getSongType(getSelectedIndex())));
        }
    }

    /**
     * Like requestSong but sends a top request; it also needs a bound room and locks input until
     * the result or timeout.
     */
    private void topSong(int pos, String name) {
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            if (isDebugEnabled()) {
                Logger.warn(TAG, "没有绑定包厢");
            }
            showBindPrompt();
            return;
        }
        showHighlightGuide();
        String type = getSongType(pos);

        recordPlay(pos);

        stbOperation(StbSongOptType.StbSongOptType_Top, name, type, optCallback);
        showLoading("请稍后");
        busy = true;
        setInteractive(false);

        ClickEventLogger.logSongEvent(context, name, "点播", ButtonFactory.getTypeLabel(type));
    }

    /**
     * Returns the row's singerId field; null for an index past the end.
     */
    private String getSongId(int pos) {
        if (pos >= songs.size()) {
            Logger.warn(TAG, "index invalid !!!");
            return null;
        }
        return songs.get(pos).singerId;
    }

    /**
     * Each of these getters checks only the upper bound and returns null past the end.
     */
    private String getSongSubtitle(int pos) {
        if (pos >= songs.size()) {
            Logger.warn(TAG, "index invalid !!!");
            return null;
        }
        return songs.get(pos).singerName;
    }

    /**
     * Returns the row's songId field, which requestSong and topSong send as the song id.
     */
    private String getSongName(int pos) {
        if (pos >= songs.size()) {
            Logger.warn(TAG, "index invalid !!!");
            return null;
        }
        return songs.get(pos).songId;
    }

    private String getSongTitle(int pos) {
        if (pos >= songs.size()) {
            Logger.warn(TAG, "index invalid !!!");
            return null;
        }
        return songs.get(pos).songName;
    }

    /**
     * Badge code saved with history: type "13" gives 2, "14" gives 3, "10" or "8" gives 1, any
     * other gives 0.
     */
    private int getSongBadgeType(int pos) {
        if ("13".equals(getSongType(pos))) {
            return 2;
        }
        if ("14".equals(getSongType(pos))) {
            return 3;
        }
        return hasTypeIcon(pos) ? 1 : 0;
    }

    /**
     * Adds the button between weight-1 spacers of zero width; with isLast true a spacer is added
     * before it as well.
     */
    private void addBarButton(LinearLayout bar,
                              View button, boolean isLast) {
        if (isLast) {
            bar.addView(new FrameLayout(getContext()),
                    new LinearLayout.LayoutParams(
                            0, 1, 1));
        }
        bar.addView(button);
        ((LinearLayout.LayoutParams) button
                .getLayoutParams()).gravity = Gravity.CENTER;
        bar.addView(new FrameLayout(getContext()),
                new LinearLayout.LayoutParams(
                        0, 1, 1));
    }

    /**
     * The next page uses the same path as the first, and starts after the rows already loaded.
     */
    private void loadMore() {
        loadSongs(request);
    }

    private String getEmptyText() {
        if (searching) {
            return context.getResources().getString(R.string.em_result_none_song_search);
        } else {
            return context.getResources().getString(R.string.em_result_none_song);
        }
    }

    /**
     * Sends one page request of 20 songs starting at the current row count, using the stored
     * search query while searching or a new query built from the request kind.
     */
    private void loadSongs(PageEnterParams p_params) {

        CommonSongOperationParam.RequestType type = CommonSongOperationParam.RequestType.SongRequestType_None;

        SongListRequest param = (SongListRequest) p_params;

        int index = getSongCount();
        HotSongRequestParams qp;
        if (searching) {
            qp = searchParam;
            type = searchType;
        } else {
            Logger.debug(TAG, "param.typeId=" + param.typeId);
            qp = new HotSongRequestParams();
            // Singer and type lists use the same request type D544; the kind only changes which
            // filter is set.
            switch (param.songKind) {
                case TYPE_SONG_TYPE: {
                    type = CommonSongOperationParam.RequestType.SongRequestType_D544;

                    qp.companyCode = EvAppState
                            .getInstance().getSession()
                            .getCompanyCode();
                    qp.songTypeId = param.typeId;
                    qp.typeCode = param.typeCode;
                }
                break;
                case TYPE_SINGER: {
                    qp.companyCode = EvAppState
                            .getInstance().getSession()
                            .getCompanyCode();
                    type = CommonSongOperationParam.RequestType.SongRequestType_D544;
                    qp.songsterId = param.singerName;
                }
                break;
                // Other kinds leave the request type None and the query with no filter.
                default:
                    break;
            }
        }
        // Example: with 40 rows loaded the request asks for rows 40 to 59.
        qp.startPos = index;
        qp.requestNum = 20;
        CommonSongOperationParam u = new CommonSongOperationParam();
        u.requestType = type;
        u.songQuery = qp;
        CommonSongOperationObserver observer = new CommonSongOperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = loadCallback;
        CommonSongOperation.getInstance().start(u, observer);

        if (isDebugEnabled()) {
            Logger.info(TAG, "get result ...");
        }
        // Only the first load shows the spinner and locks input; later pages show progress in the
        // footer.
        if (firstLoad) {
            firstLoad = false;
            showLoading("加载中...");

            busy = true;
            setInteractive(false);
        }
    }

    /**
     * Runs when the search text is cleared: drops the results, leaves search mode and loads the
     * base list again from row 0 with the spinner.
     */
    private void resetSearch() {
        songs.clear();
        songTable.reloadData();
        firstLoad = true;
        needsRefresh = true;
        searching = false;
        searchParam = null;
        loadSongs(request);
    }

    /**
     * Saves a picked song to local history with the current time and tracks a pick; skipped when
     * no room is bound or the index is out of range.
     */
    private void recordPlay(int pos) {
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            return;
        }
        if (pos < 0 || pos >= songs.size()) {
            Logger.warn(TAG, "index invalid:" + pos);
            return;
        }

        HistorySong song = new HistorySong();
        song.id = getSongName(pos);
        song.name = getSongTitle(pos);
        song.singer = getSongSubtitle(pos);
        song.type = getSongBadgeType(pos);
        song.orderTime = System.currentTimeMillis();
        SongHistoryDao.getInstance().save(song);

        StatTracker.track(StatEvent.Type.SongPick);
    }

    /**
     * Locks or unlocks the table and the search bar together.
     */
    private void setInteractive(boolean enable) {
        songTable.setAllowUserInteraction(enable);
        searchView.setEnabled(enable);
    }

    private void setSelection(String name, int index) {
        Logger.info(TAG, "set select :" + name);
        selectedSong = name;
        selectedIndex = index;
    }

    /**
     * Search listeners are hooked only when search is on; the table's data source, select,
     * deselect and footer hooks are always set.
     */
    private void bindSearchListeners() {
        if (showSearch) {
            searchView.setOnClickSearchBtnListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String keyword = searchView.getSearchText();
                    searchSongs(keyword);
                }
            });
            searchView.setDataListener(new EvSearchView.SearchDataListener() {

                @Override
                public void onSearchTextChanged() {

                }

                @Override
                public void onSearchTextCleared() {
                    resetSearch();
                }
            });
        }
        songTable.setDataSource(dataSource);
        songTable.setOnSelectCellListener(selectListener);
        songTable.setOnDeselectCellListener(deselectListener);
        songTable.setHeaderLoadEnabled(false);
        songTable.setFooterOnLoadListener(footerLoadListener);
    }

    /**
     * Runs only while the page is active; the empty view is removed so the status view does not
     * show under the spinner.
     */
    public void showLoading(String msg) {
        if (!isActive()) {
            return;
        }

        songTable.setEmptyView(null);

        super.showLoading(msg);
    }

    /**
     * Starts a new search: clears the rows, builds searchParam from the request kind and sends the
     * first page, which loadCallback fills like a normal load.
     */
    private void searchSongs(final String keyword) {
        Logger.debug(TAG, "search '" + keyword + "'");

        SongListRequest reqParam = request;

        searchParam = new HotSongRequestParams();

        songs.clear();
        songTable.reloadData();

        searchParam.companyCode = EvAppState
                .getInstance().getSession()
                .getCompanyCode();

        // For other kinds searchType is left unchanged and the keyword is not added to the query.
        switch (reqParam.songKind) {
            case TYPE_SONG_TYPE: {
                searchType = CommonSongOperationParam.RequestType.SongRequestType_D544;

                searchParam.keyword = keyword;
                searchParam.songName = keyword;
                searchParam.songTypeId = reqParam.typeId;
                searchParam.typeCode = reqParam.typeCode;
            }
            break;
            case TYPE_SINGER: {
                searchType = CommonSongOperationParam.RequestType.SongRequestType_D544;

                searchParam.keyword = keyword;
                searchParam.songName = keyword;
                searchParam.songsterId = reqParam.singerName;
            }
            break;
            default:
                break;
        }
        // The list was just cleared, so this is 0.
        searchParam.startPos = getSongCount();
        searchParam.requestNum = 20;
        CommonSongOperationParam u = new CommonSongOperationParam();
        u.requestType = searchType;
        u.songQuery = searchParam;

        CommonSongOperationObserver observer = new CommonSongOperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = loadCallback;
        // Set before the request starts, so a search stopped when the page is left is still
        // pending and onResume sends it again.
        searchPending = true;
        CommonSongOperation.getInstance().start(u, observer);

        if (isDebugEnabled()) {
            Logger.info(TAG, "search ...");
        }
        // searching is set after the start call; loadSongs and later pages read it to reuse
        // searchParam.
        searching = true;
        showLoading("正在搜索");
        busy = true;
        setInteractive(false);
    }

    /**
     * Updates the entry button's counter when set-top box sync data arrives, showing "0" when the
     * count is empty.
     */
    protected IOnEventListener stbSyncListener =
            new IOnEventListener() {

                @Override
                public void onEvent(Object p_obj) {
                    if (p_obj != null) {
                        if (p_obj instanceof StbData) {
                            StbData data = (StbData) p_obj;
                            Logger.debug(TAG, data.selectedNum);
                            if (!StringUtils.isEmpty(data.selectedNum)) {
                                stbEntryButton.getUpTextView().setText(data.selectedNum);
                            } else {
                                stbEntryButton.getUpTextView().setText("0");
                            }
                        }
                    }
                }
            };

    /**
     * Reads the current selected count without waiting for a sync event.
     */
    private void refreshSyncStatus() {
        String syncNum = StbSyncUtil.getSelectedNum();

        if (!StringUtils.isEmpty(syncNum)) {
            stbEntryButton.getUpTextView().setText(syncNum);
        } else {
            stbEntryButton.getUpTextView().setText("0");
        }
    }

    // Reports a timeout when no answer arrives within UDP_TIMEOUT_MS.
    private void startTimeoutWatch(final TimeoutListener listener) {
        // The background step sleeps for the full timeout; onPostExecute then reports it only if
        // the task was not cancelled.
        timeoutTask = new AsyncTaskCompat<Object, Object, Object>() {

            boolean active = true;

            @Override
            protected Object doInBackground(Object... p_params) {
                try {
                    Thread.sleep(UDP_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                // Clearing active keeps a cancelled task from calling onTimeout.
                active = false;
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Object p_result) {
                if (active && listener != null) {
                    listener.onTimeout();
                }
                super.onPostExecute(p_result);
            }
        }.executeParallely();
        timeoutRunning = true;
    }

    /**
     * Cancels the running timeout, interrupting its sleep, and always clears the running flag.
     */
    private void cancelTimeoutWatch() {
        if (timeoutTask != null && timeoutRunning) {
            Logger.debug(TAG, "cancel udp timeout detector.");
            timeoutTask.cancel(true);
        }
        timeoutRunning = false;
    }

    private interface TimeoutListener {
        void onTimeout();
    }

    /**
     * On timeout the page is released the same way as after a result, then a timeout toast is
     * shown.
     */
    private final TimeoutListener timeoutListener =
            new TimeoutListener() {

                @Override
                public void onTimeout() {
                    showEmptyState();
                    busy = false;
                    setInteractive(true);
                    EvToast.show(context, "通信超时！", 0);
                }
            };

    @Override
    protected String getPageName() {
        return "歌曲页面";
    }
}
