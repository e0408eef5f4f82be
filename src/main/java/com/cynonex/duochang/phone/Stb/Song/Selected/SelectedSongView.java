/*
 * Shows the song queue of the bound room as a pageable table, with a status overlay stacked on top
 * for loading, error and bind prompts. The constructor wires two result listeners into
 * SelectedSongModel, and the model fills the SelectedSongData this view reads. The view asks the
 * model for pages, the sung count and per-row actions, and the answers return through
 * songOperationCallback and optOperationCallback. Flags such as refreshing, pageDirection,
 * selectedRow and pendingRow carry state between the click handlers and those callbacks. When
 * isShowAllSongs holds, table row 0 is an extra entry row showing the sung count, so table rows
 * and data indexes differ by one. refreshWithLoginCheck starts the periodic refresh timer and
 * release stops it.
 */
package com.cynonex.duochang.phone.Stb.Song.Selected;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation;
import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfo;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation;
import com.cynonex.Common.innererror.InnerErrorReporter;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.report.SongActionReporter;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.PageableTableView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.innererror.InnerErrorCode;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.PickSong.ButtonFactory;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.StbUiHelper;
import com.cynonex.duochang.phone.Stb.cell.RecordCell;
import com.cynonex.duochang.phone.Stb.cell.SungEntryCell;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.RefreshTimer;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.PageStatusView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * describe:已点 页面列表View
 */
public class SelectedSongView {
    private static final String TAG = SelectedSongView.class.getSimpleName();
    /**
     * Root view returned by getView; initView adds listView and emptyView to it, both at full
     * size, so the overlay covers the list when visible.
     */
    protected FrameLayout contentView = null; // as SuperView
    /**
     * Section data is never used (showPageState always passes null), so every row comes from
     * songData.songs in the single section.
     */
    private PageableTableView<List, ArrayList<SongInfo>> listView = null; // 列表

    /**
     * Every use calls get(), which returns null once the context has been collected.
     */
    protected WeakReference<Context> contextRef = null;
    /**
     * Shared with the model: the model writes pages, startPos, sungNum and the empty flag into it,
     * and this view only reads them, apart from clear().
     */
    protected SelectedSongData songData = null; // 数据
    protected SelectedSongModel model = null;

    /**
     * Set by refresh() and cleared only when a queue page result reaches songOperationCallback;
     * while true, refresh() returns early and taps on cells are ignored.
     */
    protected boolean refreshing = false; // 正在刷新
    /**
     * Table row whose bottom menu is open, counting the entry row when shown, or -1; the menu
     * handlers subtract one to turn it into a data index.
     */
    protected int selectedRow = -1;
    /**
     * Row an action was started on; optOperationCallback passes it to reportSongAction after a
     * successful song option, and page results reset it to -1.
     */
    protected int pendingRow = -1;
    /**
     * While not 0, the header and footer load listeners drop new page requests;
     * songOperationCallback reads it to pick the setData variant and the scroll target, then sets
     * it back to 0.
     */
    protected int pageDirection = 0; // 1:上翻页，2:下翻页
    /**
     * True when the last successful page started at position 0; it is one of the three conditions
     * of isShowAllSongs, so it decides whether the entry row exists.
     */
    private boolean firstPageHeader = true; // 当前在第一页

    /**
     * Set by songOperationCallback and consumed by scrollToPendingPosition, which clears both
     * flags after scrolling.
     */
    protected boolean scrollToStartPending = false; // 滚到最前
    protected boolean scrollToEndPending = false; // 滚到最后
    /**
     * Set once a successful page is the last one; from then on getRowCount shows a single
     * placeholder row for empty data. Only reset() sets it back to false.
     */
    protected boolean noMoreData = false;
    /**
     * Created in the constructor; refreshWithLoginCheck starts it with refreshListener, and every
     * page request restarts it.
     */
    private RefreshTimer scrollTimer = null; // 定时器，到时刷新列表
    /**
     * Keeps refreshWithLoginCheck from starting the timer a second time; release() clears it so
     * the next check starts it again.
     */
    private boolean refreshRegistered = false;
    /**
     * Cleared by checkLoginState when no room is bound, which makes refresh() a no-op for timer
     * ticks and retries until a bound check sets it again.
     */
    private boolean visible = true; // 已绑定包厢时才会刷新

    /**
     * External hooks set through the setters below; every call site checks for null before firing,
     * so leaving one unset just drops that event.
     */
    private ListCallbacks.LoadingListener loadingListener = null;
    private IOnEventListener onLoginRequiredListener = null;
    private IOnEventListener onReloginListener = null;
    private IOnEventListener loginRequestListener = null;
    private IOnEventListener loginNeededListener = null;
    private IOnEventListener bindRequestListener = null;

    // 用户信息缓存
    private Map<String, UserInfo> userInfoCache = new HashMap<>();
    // 已上报的传输失败
    private Set<String> reportedTransferErrors = new HashSet<>();

    /**
     * Timer callback; refresh() itself filters out ticks that arrive while hidden or while a
     * refresh is still pending.
     */
    private IOnEventListener refreshListener = new IOnEventListener() {

        @Override
        public void onEvent(Object object) {
            refresh();
        }
    };
    /**********
     * 以下为table数据源代理和回调
     **********/
    private PageableTableView.DataSource dataSource = new PageableTableView.DataSource<List, ArrayList<SongInfo>>() {

        // Derives three reuse types from this view's hash code so cells of different kinds never
        // mix: e.g. hash 1000 gives 1000 for song rows, 1001 for the empty placeholder and 1002
        // for the entry row.
        @Override
        public TableCellView cellForRow(EvTableView tableView, List data, int section, ArrayList<SongInfo> subData, int row) {
            boolean isExtend = false;
            int viewType = SelectedSongView.this.hashCode();
            // The entry row exists only at table row 0 and only while isShowAllSongs holds.
            if (isShowAllSongs() && row == 0) {
                viewType = viewType + 2;
                isExtend = true;
            } else {
                if (songData.empty) {
                    viewType += 1;
                }
            }

            // Setup below runs only for a newly created cell; a reused cell keeps its earlier
            // configuration and is rebound further down.
            TableCellView cellView = tableView.dequeueReusableCell(viewType);

            if (cellView == null) {
                if (isExtend) {
                    SungEntryCell entryCell = new SungEntryCell(contextRef.get(), viewType);
                    cellView = entryCell;
                    // The entry cell logs a click and forwards it to loginRequestListener with a
                    // null argument.
                    entryCell.setOnClickCellListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View paramView) {
                            ClickEventLogger.logEvent(contextRef.get(), "已唱", EvAppState.getInstance().getProfile().getUserId());
                            if (loginRequestListener != null) {
                                loginRequestListener.onEvent(null);
                            }
                        }
                    });
                } else {
                    if (songData.empty) {
                        cellView = new TableCellView(contextRef.get(), viewType);
                        // empty
                        cellView.setMinimumHeight((int) (DisplayUtils.getDensity() * 70.0F));
                    } else {
                        cellView = new RecordCell(contextRef.get(), viewType);
                    }
                }
                // Side and top menus are cleared once here; the bottom menu is set on every bind
                // by bindSongCell or bindEmptyCell.
                cellView.setExpandViewLeft(null);
                cellView.setExpandViewTop(null);
                cellView.setExpandViewRight(null);
                cellView.setExpandViewMargin(Margins.ZERO);
                cellView.setIconViewReserveSpace(true);
                cellView.setIconViewAutoHide(false);
                cellView.setHighlightable(false);
            }

            //extend
            if (isExtend) {
                // The count is rebound on every request, which is why a reloadData after a sung
                // count result is enough to refresh it.
                bindSungNum((SungEntryCell) cellView);
                return cellView;
            }

            // 找到对应的歌曲
            if (songData.empty) {
                bindEmptyCell(cellView);
            } else {
                // Converts the table row to a data index: with the entry row, table row 3 reads
                // song 2 of the page.
                int realRow = row;

                if (isShowAllSongs()) {
                    realRow = row - 1;
                }

                // Rows past the page's songs yield no cell.
                if (realRow >= subData.size()) {
                    return null;
                }

                // The count includes the entry row, so it is compared with the table row: 5 songs
                // plus the entry row give 6 rows, and table row 5 is marked last.
                int count = getRowCount(subData, section);
                if (row == count - 1) {
                    ((RecordCell) cellView).setLastRow(true);
                } else {
                    ((RecordCell) cellView).setLastRow(false);
                }

                // bindSongCell receives the data index, not the table row, and hands it on to the
                // action button.
                bindSongCell((RecordCell) cellView, getSongAt(subData, realRow), realRow);
            }
            return cellView;
        }

        @Override
        public int numberOfRows(EvTableView tableView, List data, int section, ArrayList<SongInfo> subData) {
            // Same count the table uses, so cellForRow and numberOfRows agree on the entry row and
            // the placeholder.
            return getRowCount(subData, section);
        }

        @Override
        public int numberOfSections(EvTableView tableView, List data) {
            return getSectionCount();
        }

        @Override
        public View viewForSectionHeader(EvTableView tableView, List data, int section) { // Section Header 的View
            return null;
        }

        @Override
        public View viewForSectionFooter(EvTableView tableView, List data, int section) { // Section Footer 的View
            return null;
        }
    };
    private EvTableView.OnSelectCellListener selectListener = new EvTableView.OnSelectCellListener() {

        @Override
        public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig cellConfig) {
            // A refresh may reorder the rows, so taps are ignored until the page result arrives.
            if (refreshing) {
                return;
            }

            // The entry row never opens a menu.
            if (isShowAllSongs() && row == 0) {
                return;
            }

            boolean select = false;

            // Tapping the open row again closes it and clears both indexes; tapping another row
            // while one is open marks that cell selected but leaves selectedRow on the earlier row
            // until deselectListener sets it to -1.
            if (selectedRow >= 0) {
                if (selectedRow == row) {
                    select = false;
                    selectedRow = -1;
                    pendingRow = -1;
                } else {
                    select = true;
                }
            } else {
                select = true;
                selectedRow = row;
                pendingRow = row;
            }

            // The expand flags show or hide all four expand views together with the selection
            // state.
            cellConfig.selected = select;
            cellConfig.leftExpandVisible = select;
            cellConfig.topExpandVisible = select;
            cellConfig.rightExpandVisible = select;
            cellConfig.bottomExpandVisible = select;
        }

    };
    private EvTableView.OnDeselectCellListener deselectListener = new EvTableView.OnDeselectCellListener() {

        @Override
        public void onDeselectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig cellConfig) {
            // Clears only selectedRow; pendingRow keeps any action row already recorded.
            selectedRow = -1;
            cellConfig.selected = false;
            cellConfig.leftExpandVisible = false;
            cellConfig.topExpandVisible = false;
            cellConfig.rightExpandVisible = false;
            cellConfig.bottomExpandVisible = false;
        }
    };
    private RefreshView.OnLoadListener footerUpdateListener = new RefreshView.OnLoadListener() {

        @Override
        public void onLoad(RefreshView view) {
            // Another page load is still in flight, so this one is dropped and the footer stays
            // enabled for a later pull.
            if (pageDirection != 0) {
                listView.setFooterLoadEnabled(true);
                return;
            }

            // On the last page the spinner is stopped and the footer disabled instead of sending a
            // request.
            if (songData.isLastPage()) {
                listView.finishFooterLoad();
                listView.setFooterLoadEnabled(false);
                return;
            }

            // Direction 2 is read back in songOperationCallback to append the page and scroll to
            // its start.
            model.requestPage(ListCallbacks.UpdateType.Update_NextPage);
            scrollTimer.restart();
            ClickEventLogger.logEvent(contextRef.get(), "翻页", EvAppState.getInstance().getProfile().getUserId());
            pageDirection = 2;
        }
    };
    private RefreshView.OnLoadListener headerUpdateListener = new RefreshView.OnLoadListener() {

        @Override
        public void onLoad(RefreshView view) {
            // Mirrors the footer; there is no first-page check here because songOperationCallback
            // disables the header whenever startPos is 0.
            if (pageDirection != 0) {
                listView.setHeaderLoadEnabled(true);
                return;
            }
            model.requestPage(ListCallbacks.UpdateType.Update_PrevPage);
            scrollTimer.restart();
            ClickEventLogger.logEvent(contextRef.get(), "翻页", EvAppState.getInstance().getProfile().getUserId());
            pageDirection = 1;
        }
    };

    private View.OnClickListener topClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            // Without permission to move songs up, the view only fires onLoginRequiredListener.
            if (!EvAppState.getInstance().getSession().canTopSong()) {
                if (onLoginRequiredListener != null) {
                    onLoginRequiredListener.onEvent(null);
                }
                return;
            }

            // The tag is read as the row index; bindSongCell passes the data index to
            // setActionButton together with this listener, and the cast unboxes an Integer tag.
            int row = (int) paramView.getTag();
            if (row < 0) {
                Logger.warn(TAG, "row illegal!!! row=" + row);
                return;
            }
            final String songId = songData.getSongId(row);
            if (songId == null) {
                Logger.warn(TAG, "songId null!!! ");
                return;
            }
            // The loading state blocks the table until optOperationCallback calls hideLoading.
            showLoading("请稍后");
            pendingRow = row;

            // One generated id goes both to the model and to the order log event, so the two
            // records share it.
            String orderUuid = ButtonFactory.newSpid();
            model.performAction(2, row, orderUuid);

            ClickEventLogger.logSongOrderEvent(contextRef.get(), songId, "顶歌", EvAppState.getInstance().getProfile().getUserId(), orderUuid, "已点");
            ClickEventLogger.logEvent(contextRef.get(), "顶歌", EvAppState.getInstance().getProfile().getUserId());
        }
    };
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            // Retry sends action code 1 for the row without a song id check or click logging.
            int row = (int) paramView.getTag();
            if (row < 0) {
                Logger.warn(TAG, "row illegal!!! row=" + row);
                return;
            }
            showLoading("请稍候...");
            pendingRow = row;
            model.performAction(1, row, null);
        }
    };
    private View.OnClickListener deleteTransferListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            // Used for songs still transferring or waiting; it sends the same action code 3 as the
            // menu delete.
            int row = (int) paramView.getTag();
            if (row < 0) {
                Logger.warn(TAG, "row illegal!!! row=" + row);
                return;
            }
            showLoading("请稍候...");
            pendingRow = row;
            model.performAction(3, row, null);
        }
    };
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            // Converts the open menu's table row to a data index: selectedRow 3 with the entry row
            // shown deletes data row 2.
            int row = selectedRow;
            if (isShowAllSongs()) {
                row--;
            }

            // The menu is closed before the request; if the song id is missing the click ends here
            // without a loading state.
            listView.deselectRow(0, selectedRow);

            final String songId = songData.getSongId(row);
            if (songId == null) {
                return;
            }
            showLoading("请稍候...");
            pendingRow = row;
            model.performAction(3, row, null);
            ClickEventLogger.logSongEvent(contextRef.get(), songId, "删除", EvAppState.getInstance().getProfile().getUserId());
            ClickEventLogger.logEvent(contextRef.get(), "删除", EvAppState.getInstance().getProfile().getUserId());
        }
    };
    private View.OnClickListener collectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            // Same table-to-data conversion as delete.
            int row = selectedRow;
            if (isShowAllSongs()) {
                row--;
            }

            listView.deselectRow(0, selectedRow);

            // The venue limit is checked before login, so a limited venue never reaches the login
            // prompt.
            if (EvAppState.getInstance().getSession().isVenueLimited()) {
                EvToast.show(contextRef.get(), "当前场所不支持此功能");
                return;
            }

            // When logged out, the login page receives a callback that collects the row captured
            // at click time once login succeeds; a failed or cancelled login collects nothing.
            if (!LoginChecker.isLoggedIn()) {
                showToastRes(R.string.hint_login_first);
                if (loginNeededListener != null) {
                    final int savedRow = row;
                    loginNeededListener.onEvent(new UserLoginPage.OnLoginResultListener() {
                        @Override
                        public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult result) {
                            if (result != null && result.loginSuccess) {
                                collectSong(savedRow);
                            }
                        }
                    });
                }
                return;
            }

            // The loading state shown here is cleared by hideLoading in optOperationCallback when
            // the collect result arrives.
            collectSong(row);
            showLoading("请稍候...");
            listView.deselectRow(0, selectedRow);
        }
    };
    private View.OnClickListener cutSongListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Needs skip permission first; then a confirmation dialog sends action code 5 with row
            // 0 only from its second button, while the first button just closes it.
            if (!EvAppState.getInstance().getSession().canCutSong()) {
                if (onLoginRequiredListener != null) {
                    onLoginRequiredListener.onEvent(null);
                }
                return;
            }

            ClickEventLogger.logEvent(contextRef.get(), "切歌", EvAppState.getInstance().getProfile().getUserId());
            CommonDialog cutOutDialog = new CommonDialog(contextRef.get());
            cutOutDialog.setTitleText("提示");
            cutOutDialog.setMessageText("是否切换到下一首？");
            cutOutDialog.addButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                }
            });
            cutOutDialog.addButton("切歌", new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showLoading("请稍候...");
                    model.performAction(5, 0, null);
                }
            });
            cutOutDialog.showDialog();
        }
    };


    /**
     * Receives both queue page results and sung count results from the model; the overlay is
     * hidden first, whatever the outcome.
     */
    private ListCallbacks.ResultListener songOperationCallback = new ListCallbacks.ResultListener() {
        @Override
        public void onResult(ListCallbacks.ResultCode resultCode, Object modelData) {
            hideEmptyView();
            if (modelData == null) {
                return;
            }
            // 已唱回调处理
            if (modelData instanceof StbSungSongOperation.StbSungSongOperationResult) {
                StbSungSongOperation.StbSungSongOperationResult result = (StbSungSongOperation.StbSungSongOperationResult) modelData;
                if (resultCode != ListCallbacks.ResultCode.Result_Success) {
                    if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                        showToast(result.errorMessage);
                        onSessionInvalid();
                    }
                } else {
                    // the first row shows the count
                    listView.reloadData();
                }
                return;
            }

            // 已点回调处理
            StbSongOperation.StbSongOperationResult result = (StbSongOperation.StbSongOperationResult) modelData;
            if (resultCode == ListCallbacks.ResultCode.Result_Success) {
                listView.finishHeaderLoad();
                listView.finishFooterLoad();
                // The header is enabled only when the page does not start at position 0, and
                // firstPageHeader follows it, so the entry row appears only on the first page.
                if (songData.startPos == 0) {
                    listView.setHeaderLoadEnabled(false);
                    firstPageHeader = true;
                } else {
                    listView.setHeaderLoadEnabled(true);
                    firstPageHeader = false;
                }
                listView.finishFooterLoad();

                // A zero next-page count also counts as the end of the list.
                if (songData.isLastPage() || songData.getNextPageCount() == 0) {
                    noMoreData = true;
                    listView.setFooterLoadEnabled(false);
                } else {
                    listView.setFooterLoadEnabled(true);
                }

                // Passes the pending direction so the table prepends, appends or replaces the
                // page.
                showPageState(pageDirection);

                // After a next page the list scrolls to its start, after a previous page to its
                // end, so the view stays near the edge the user pulled.
                if (pageDirection == 2) {
                    scrollToStartPending = true;
                } else if (pageDirection == 1) {
                    scrollToEndPending = true;
                }
                if (pageDirection == 2) {
                    scrollToStartPending = true;
                } else if (pageDirection == 1) {
                    scrollToEndPending = true;
                }
                scrollToPendingPosition();

                // Selection indexes are cleared because the rows they pointed at may have moved.
                refreshing = false;
                pageDirection = 0;
                selectedRow = -1;
                pendingRow = -1;
            } else {
                // A bind code error resets the session and asks for a new login; it returns before
                // clearing selectedRow and pendingRow.
                if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) { // 特殊处理
                    pageDirection = 0;
                    refreshing = false;
                    showToast(result.errorMessage);
                    onSessionInvalid();
                    return;
                } else if (result.errorCode == 3) {
                    if (pageDirection == 1) {
                        listView.finishHeaderLoad();
                        listView.setHeaderLoadEnabled(true);
                    } else if (pageDirection == 2) {
                        listView.finishFooterLoad();
                        listView.setFooterLoadEnabled(true);
                    } else {
                        listView.finishHeaderLoad();
                        listView.setHeaderLoadEnabled(true);
                        showPageState(pageDirection);
                    }
                    pageDirection = 0;
                } else {
                    // Spinners are restored only when rows exist; the overlay error is shown only
                    // when no songs are loaded, since the toast alone suffices otherwise.
                    if (!songData.empty) {
                        if (pageDirection == 1) {
                            listView.finishHeaderLoad();
                            listView.setHeaderLoadEnabled(true);
                        } else if (pageDirection == 2) {
                            listView.finishFooterLoad();
                            listView.setFooterLoadEnabled(true);
                        } else {
                            listView.finishHeaderLoad();
                            listView.setHeaderLoadEnabled(true);
                        }
                    }
                    showToast(result.errorMessage);
                    if (songData.getCount() == 0) {
                        showErrorRes(R.string.em_network_error);
                    }
                }

                pageDirection = 0;
                refreshing = false;
                selectedRow = -1;
                pendingRow = -1;
            }
        }
    };

    /**
     * Handles results of single-row actions; hideLoading runs first for every result, so the table
     * is re-enabled even on failure.
     */
    private ListCallbacks.ResultListener optOperationCallback = new ListCallbacks.ResultListener() {
        @Override
        public void onResult(ListCallbacks.ResultCode resultCode, Object modelData) {
            hideLoading();
            if (modelData == null) {
                return;
            }
            // The message is always shown as a toast (showToast skips null); on success the action
            // is reported for pendingRow and the list reloaded.
            if (modelData instanceof StbSongOptOperation.StbSongOptOperationResult) {
                StbSongOptOperation.StbSongOptOperationResult result = (StbSongOptOperation.StbSongOptOperationResult) modelData;
                showToast(result.errorMessage);
                if (resultCode == ListCallbacks.ResultCode.Result_Fail) {
                    if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                        onSessionInvalid();
                    }
                } else {
                    reportSongAction(pendingRow, result.controlType);
                    refresh();
                }
            } else if (modelData instanceof InteractionOperation.InteractionOperationResult) {
                InteractionOperation.InteractionOperationResult result = (InteractionOperation.InteractionOperationResult) modelData;
                if (resultCode == ListCallbacks.ResultCode.Result_Fail) {
                    EvToast.show(contextRef.get(), result.errorMsg, Toast.LENGTH_SHORT);
                    if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                        onSessionInvalid();
                    }
                } else {
                    refresh();
                }
            } else if (modelData instanceof CollectSongOptOperation.CollectSongOptOperationResult) {
                CollectSongOptOperation.CollectSongOptOperationResult result = (CollectSongOptOperation.CollectSongOptOperationResult) modelData;
                showToast(result.errorMessage);
            }
        }
    };
    /**
     * Overlay for loading, error, empty and bind states; hidden by hideEmptyView on every list
     * result.
     */
    protected PageStatusView emptyView = null; // 数据为空的View,用于显示error，empty，进度信息等

    /**
     * Listeners are registered before the views exist, and the timer is created last; refresh()
     * checks the timer for null but refreshWithLoginCheck does not.
     */
    public SelectedSongView(Context context, SelectedSongModel songModel, SelectedSongData songData) {
        // init
        contextRef = new WeakReference<>(context);
        model = songModel;
        this.songData = songData;
        registerListeners();
        initView(context);

        scrollTimer = new RefreshTimer();
    }

    /**********
     * 以下为view层业务
     *****/
    private int getSectionCount() {
        // The table always has one section.
        Logger.debug(TAG, "section total = 1");
        return 1;
    }

    /**
     * Builds the bottom menu bar of a song cell; a button is added when its flag is true, and the
     * first added button gets true as the last argument of addMenuButton, the second false.
     */
    private View createMenuView(boolean disabled_delete, boolean disabled_collect, int row) {
        LinearLayout expandLayout = new LinearLayout(contextRef.get());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        expandLayout.setLayoutParams(params);
        expandLayout.setBackgroundResource(R.drawable.cell_hidden_menubar_bg);
        expandLayout.setPadding(0, StyleManager.getInstance().menuPaddingTop, 0, 0);
        expandLayout.setGravity(Gravity.CENTER_VERTICAL);

        // 删除
        if (disabled_delete) {
            ImageButton deleteButton = StbUiHelper.createMenuButton(contextRef.get(), R.drawable.cell_hidden_menu_delete, deleteClickListener);
            StbUiHelper.addMenuButton(contextRef.get(), expandLayout, deleteButton, true);
        }

        // 收藏
        if (disabled_collect) {
            ImageButton collectButton = StbUiHelper.createMenuButton(contextRef.get(), R.drawable.cell_hidden_menu_collect, collectClickListener);
            if (disabled_delete) {
                StbUiHelper.addMenuButton(contextRef.get(), expandLayout, collectButton, false);
            } else {
                StbUiHelper.addMenuButton(contextRef.get(), expandLayout, collectButton, true);
            }
        }

        return expandLayout;
    }

    /**
     * A null or empty count is shown as 0.
     */
    private void bindSungNum(SungEntryCell cellView) {
        if (StringUtils.isEmpty(songData.sungNum)) {
            cellView.setSungNum("0");
            return;
        }
        cellView.setSungNum(songData.sungNum);
    }

    /**
     * actualRow is the song's position in the whole queue: with startPos 20, data row 3 is
     * position 23. The mine filter uses the song's own itemIndex instead, clamped at 0.
     */
    private void bindSongCell(RecordCell realCell, SongInfo song, int row) {
        boolean showPick = true;
        int actualRow = row + songData.startPos;
        if (songData.filterType == StbUiHelper.FilterType.FILTER_MINE) {
            actualRow = song.itemIndex;
            if (actualRow < 0) {
                actualRow = 0;
            }
        }
        // Position 0 gets the playing icon and no index text; every other position gets text and
        // no icon.
        realCell.setIndexView(0, getHeaderIcon(actualRow), actualRow > 0 ? ButtonFactory.getIndexText(actualRow) : null);
        realCell.updateIndexView();

        String songName = song.songName;

        // 显示正在播放标识
        if (actualRow == 0) {
            songName = "(在播)" + songName;
        }

        realCell.setTypeMark(ButtonFactory.getTypeLabel(song.kp));
        realCell.setMainLabelText(songName);

        realCell.setSubText(song.singerName, null);
        realCell.getCenterSubLeftView().setTextColor(0xFFA6A6A6);

        // By default the right button moves the song up.
        int flagResId_song_Item = R.drawable.stb_topsong_icon;
        View.OnClickListener clickListener_song_Item = topClickListener;

        // 正在播放的歌曲显示切歌按钮
        if (actualRow == 0 && (song.isNormalKind || song.isTransferDone())) {
            flagResId_song_Item = R.drawable.stb_playing_cutsong_icon;
            clickListener_song_Item = cutSongListener;
        } else if (actualRow == 1 && (song.isNormalKind || song.isTransferDone())) {
            showPick = false;
            clickListener_song_Item = null;
            flagResId_song_Item = 0;
        }

        // Cells are reused, so any failure icon left by an earlier binding is cleared before
        // rebinding.
        realCell.getCenterSubLeftView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        realCell.getCenterSubLeftView().setCompoundDrawablePadding(0);

        // 背景色
        boolean disabled_delete = true;
        boolean disabled_collect = false;
        // Ready songs show a light background and a source avatar chosen by sr; other songs hide
        // the avatar and show transfer state instead.
        if (song.isNormalKind || song.isTransferDone()) {
            realCell.getCustomContentView().setBackgroundColor(0xFFFCFCFC);
            GenericDraweeHierarchy hierarchy = realCell.getCenterSubLeftDraweeView().getHierarchy();
            hierarchy.setPlaceholderImage(null);
            realCell.getCenterSubLeftDraweeView().setVisibility(View.VISIBLE);

            // 点歌来源
            int pickSource = song.sr;
            // Source 0 and unknown sources use one built-in image, 1 and a 2 without user id use
            // another; a 2 with user id shows the current user's own name, avatar and highlight
            // color, or loads another user's profile.
            if (pickSource == 0) {
                realCell.getCenterSubLeftDraweeView().setImageURI(Uri.parse("res:///2131231601"));
                realCell.setSourceLabel(true, "来自点歌台");
            } else if (pickSource == 1) {
                realCell.getCenterSubLeftDraweeView().setImageURI(Uri.parse("res:///2131231600"));
                realCell.setSourceLabel(true, "来自手机用户");
            } else if (pickSource == 2) {
                realCell.setSourceLabel(true, "来自手机用户");
                if (TextUtils.isEmpty(song.songUserId)) {
                    realCell.getCenterSubLeftDraweeView().setImageURI(Uri.parse("res:///2131231600"));
                    realCell.setSourceLabel(true, "来自手机用户");
                } else {
                    // The placeholder covers the avatar while bindUserAvatar loads it.
                    hierarchy.setPlaceholderImage(R.drawable.icon_pick_source_phone);
                    if (TextUtils.equals(song.songUserId, EvAppState.getInstance().getProfile().getUserId())) {
                        realCell.getCenterSubLeftView().setTextColor(0xFFF51450);
                        realCell.setSourceLabel(true, EvAppState.getInstance().getProfile().getNickname());
                        String avatarUrl = EvAppState.getInstance().getProfile().getAvatarUrl();
                        if (avatarUrl != null) {
                            realCell.getCenterSubLeftDraweeView().setImageURI(Uri.parse(avatarUrl));
                        }
                    } else {
                        bindUserAvatar(realCell, song.songUserId);
                    }
                }
            } else {
                realCell.getCenterSubLeftDraweeView().setImageURI(Uri.parse("res:///2131231601"));
                realCell.setSourceLabel(true, song.singerName);
            }
        } else {
            realCell.getCenterSubLeftDraweeView().setVisibility(View.GONE);
            realCell.getCustomContentView().setBackgroundColor(0xFFEDF2F5);

            if (actualRow == 0) {
                realCell.setIndexView(0, 0, ButtonFactory.getIndexText(0));
                realCell.updateIndexView();
                songName = song.songName;
                realCell.setMainLabelText(songName);
                realCell.setTypeMark(ButtonFactory.getTypeLabel(song.kp));
            }

            // 显示传输状态
            if (song.isTransferFailed()) {    // 传输失败
                realCell.getCenterSubLeftView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_download_error, 0, 0, 0);
                realCell.getCenterSubLeftView().setCompoundDrawablePadding(contextRef.get().getResources().
                        getDimensionPixelOffset(R.dimen.spacing_small));
                String label = contextRef.get().getString(R.string.transfer_failure);
                String errCode = null;
                int failReason = song.sch;
                if (failReason == -2) {
                    errCode = "00A2A0";
                } else if (failReason == -3) {
                    errCode = "00A2A1";
                } else if (failReason == -4) {
                    errCode = "00A2A2";
                } else if (failReason == -5) {
                    errCode = "00A2A3";
                }

                // add returns true only the first time a song id and code pair is seen, so each
                // pair is reported once per view instance; the key uses the code before the
                // network type is added.
                if (errCode != null) {
                    boolean firstReport = reportedTransferErrors.add(song.songId + errCode);
                    errCode = InnerErrorCode.addLocalErrNetworkType(errCode);
                    if (firstReport) {
                        InnerErrorReporter.report(errCode);
                    }
                    label = StringUtils.appendErrorCode(label, errCode);
                }

                realCell.setSubText(label, null);
                //传输失败(00A2A0)重新传输
                realCell.getCenterSubLeftView().setTextColor(0xFFEA4748);
                // The button and its listener switch to retry for failed transfers.
                flagResId_song_Item = R.drawable.stb_download_retry_icon;
                clickListener_song_Item = retryClickListener;
            } else if (song.isTransferring()) {  // 传输中
                realCell.setSubTextRes(R.string.online_song_is_transferring, 0);
                realCell.getCenterSubLeftView().setTextColor(0xFF7698BE);
                flagResId_song_Item = R.drawable.local_song_delete_btn;
                disabled_delete = false;
                clickListener_song_Item = deleteTransferListener;
            } else if (song.isWaitingTransfer()) {  // 等待中（排队）
                realCell.setSubTextRes(R.string.wait_transfer, 0);
                flagResId_song_Item = R.drawable.local_song_delete_btn;
                disabled_delete = false;
                clickListener_song_Item = deleteTransferListener;
            }
        }

        // 右侧图标
        realCell.setActionButton(showPick, flagResId_song_Item, row, clickListener_song_Item);

        // 处理滑出菜单
        if (actualRow == 0 && (song.isNormalKind || song.isTransferDone())) {
            // The playing ready song gets no bottom menu, so tapping it opens nothing.
            realCell.setExpandViewBottom(null);
        } else {
            // Collect is offered unless kp equals 12; a null or empty kp also enables it.
            if (StringUtils.isEmpty(song.kp) || !song.kp.equals("12")) {
                disabled_collect = true;
            }
            // Each bind builds a new menu view, since the flags depend on this song's state.
            realCell.setExpandViewBottom(createMenuView(disabled_delete, disabled_collect, actualRow));
        }
    }

    /**
     * Hides every icon, label and accessory of the cell and places a centered hint, worded by
     * filter; a new TextView is created on each bind.
     */
    private void bindEmptyCell(TableCellView cellView) {
        cellView.getIconView().setVisibility(View.GONE);
        cellView.setIconViewReserveSpace(false);
        View iconView = cellView.getCustomIconView();
        if (iconView != null) {
            iconView.setVisibility(View.GONE);
        }
        cellView.setCustomForegroundView(null);

        if (cellView.getCustomAccessoryView() != null) {
            cellView.getCustomAccessoryView().setVisibility(View.GONE);
        }
        cellView.getAccessoryView().setVisibility(View.GONE);

        // content
        TextView textView = new TextView(contextRef.get());
        textView.setTextSize(StyleManager.getInstance().textSize);
        if (songData.filterType == StbUiHelper.FilterType.FILTER_MINE) {
            textView.setText("您还没有点播歌曲");
        } else {
            textView.setText("没有歌了，赶紧点歌吧");
        }
        textView.setTextColor(Color.rgb(130, 130, 130));
        textView.setGravity(Gravity.CENTER);
        cellView.setCustomContentView(textView);

        cellView.getCenterMainLabel().setText(null);
        cellView.getCenterSubLabel().setText(null);
        if (cellView.getCustomCenterSubLabel() != null) {
            cellView.getCustomCenterSubLabel().setVisibility(View.GONE);
        }
        cellView.getCenterSubLabel().setVisibility(View.GONE);
        cellView.setExpandViewBottom(null);
    }

    /**
     * All three conditions must hold; firstPageHeader changes after each page result, so the entry
     * row and the row offset can appear or vanish between loads.
     */
    private boolean isShowAllSongs() {
        return firstPageHeader &&
                songData.filterType == StbUiHelper.FilterType.FILTER_ALL && EvAppState.getInstance().getSession().isRoomBound();
    }

    /**
     * Direction 1 prepends, 2 appends and anything else replaces the table's data with the current
     * songs.
     */
    private void showPageState(int direction) {
        if (direction == 1) {
            listView.setDataForPrevPage(null, songData.songs);
        } else if (direction == 2) {
            listView.setDataForNextPage(null, songData.songs);
        } else {
            listView.setData(null, songData.songs);
        }
    }

    /**
     * Maps the control type of a song option result to a report action id: 40 to 3, 41 to 4, 42 to
     * 5; any other type, or a row with no song, reports nothing.
     */
    private void reportSongAction(int row, int optId) {
        SongInfo pickSong = songData.getSong(row);
        if (pickSong == null) {
            Logger.warn(TAG, "index invalid:" + row);
            return;
        }
        String songId = pickSong.songId;

        String orderId = songData.getOrderId(row);
        int actionId = -1;
        switch (optId) {
            case 40:
                actionId = 3;
                break;
            case 41:
                actionId = 4;
                break;
            case 42:
                actionId = 5;
                break;
            default:
                return;
        }
        SongActionReporter.report(songId, orderId, actionId);
    }

    /**
     * 绑定用户信息
     */
    private void bindUserInfo(RecordCell cell, UserInfo info) {
        // Either argument null leaves the cell unchanged; a null avatar URL keeps the placeholder.
        if (cell == null || info == null) {
            return;
        }
        cell.setSourceLabel(true, info.name);
        if (info.headIconURL != null) {
            cell.getCenterSubLeftDraweeView().setImageURI(Uri.parse(info.headIconURL));
        }
    }

    /**
     * Shows a bind prompt whose action fires bindRequestListener.
     */
    private void showBindPrompt() {
        emptyView.showAction(0, "这里空空的，请先绑定包厢", new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                if (bindRequestListener != null) {
                    bindRequestListener.onEvent(null);
                }
            }
        });
        emptyView.setActionImage(R.drawable.stb_page_scan_icon, null, true);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Checks room binding, not login: when unbound it empties the data and table, shows the bind
     * prompt and sets visible to false, so later refreshes do nothing.
     */
    private boolean checkLoginState() {
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            songData.clear();
            showPageState(0);
            showBindPrompt();
            visible = false;
            return false;
        } else {
            hideEmptyView();
            visible = true;
            return true;
        }
    }

    /**
     * Sends action code 4 for the row and logs the song event only when the row resolves to a
     * song; the plain click event is logged either way.
     */
    private void collectSong(int row) {
        model.performAction(4, row, null);
        SongInfo pickSong = songData.getSong(row);
        if (pickSong != null) {
            String songId = pickSong.songId;
            ClickEventLogger.logSongEvent(contextRef.get(), songId, "收藏", EvAppState.getInstance().getProfile().getUserId());
        }
        ClickEventLogger.logEvent(contextRef.get(), "收藏", EvAppState.getInstance().getProfile().getUserId());
    }

    /**
     * The drawee tag holds the id of the profile request started for this cell, so a reused cell
     * cancels the previous request's observer before using the cache or starting a new one. Only
     * successful results are cached, so a failed lookup is retried on the next bind.
     */
    private void bindUserAvatar(RecordCell cell, String userId) {
        if (cell == null || TextUtils.isEmpty(userId)) {
            return;
        }
        UserInfo cacheInfo = userInfoCache.get(userId);

        if (cacheInfo != null) {    // 使用缓存的用户信息
            // The tag is stored from a long task id, so it unboxes as a Long here.
            if (cell.getCenterSubLeftDraweeView().getTag() != null) {
                UserInfoUpdateOperation.getInstance().removeObserver((long) cell.getCenterSubLeftDraweeView().getTag());
            }
            cell.getCenterSubLeftDraweeView().setTag(null); // 置空，后面判断是否停止请求用
            bindUserInfo(cell, cacheInfo);
        } else {
            long preUserId = -1;
            if (cell.getCenterSubLeftDraweeView().getTag() != null) {
                preUserId = (long) cell.getCenterSubLeftDraweeView().getTag();
            }
            if (preUserId != -1) {
                UserInfoUpdateOperation.getInstance().removeObserver(preUserId);
            }
            UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
            param.userId = userId;
            EvSDKRequest.OperationObserver ob = new EvSDKRequest.OperationObserver();
            ob.onFinishListener = new EvSDKRequest.OperationListener() {
                @Override
                public void onEvent(EvSDKRequest.OperationEvent event) {
                    EvSDKRequest.OperationResult result = event.result;
                    if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                        return;
                    }
                    UserInfo info = ((UserInfoUpdateOperation.UserInfoUpdateOperationResult) result).userInfo;
                    userInfoCache.put(userId, info);
                    bindUserInfo(cell, info);
                }
            };
            long taskId = UserInfoUpdateOperation.getInstance().start(param, ob);
            cell.getCenterSubLeftDraweeView().setTag(taskId);
        }
    }

    /**********
     * 以下辅助方法
     ********/
    private SongInfo getSongAt(ArrayList<SongInfo> subData, int i) {
        // Out-of-range indexes give null instead of throwing.
        if (i < 0 || i >= subData.size()) {
            return null;
        }
        return subData.get(i);
    }

    /**
     * Empty data with no more pages counts as one placeholder row; otherwise null data gives 0 and
     * loaded data gives songData.getCount(). The entry row adds one: 4 songs become 5 rows.
     */
    private int getRowCount(ArrayList<SongInfo> subData, int section) {
        int num;
        if (songData.empty && noMoreData) {
            num = 1;
        } else {
            if (subData == null) {
                return 0;
            }
            num = songData.getCount();
        }
        if (isShowAllSongs()) {
            return num + 1;
        }
        return num;
    }

    /******
     * 以下为业务接口
     ******/
    protected void hideLoading() {
        // Re-enables table touches disabled by showLoading and tells the listener loading ended.
        listView.setAllowUserInteraction(true);
        if (loadingListener != null) {
            loadingListener.onLoadingChanged(false, null);
        }
    }

    protected void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * The retry button only toasts when NetState reports network type 3; otherwise it shows the
     * loading overlay and refreshes.
     */
    protected void createEmptyView(Context context) {
        // 初始化数据为空的界面
        emptyView = new PageStatusView(context);
        emptyView.setClickRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {

                if (NetState.getInstance().getNetworkType() == 3) {
                    // 判断网络状态
                    EvToast.show(ContextHolder.getAppContext(), "无法连接，请检查您的网络!");
                    return;
                }
                showLoadingEmpty();
                refresh();
            }
        });
    }

    /**
     * List and overlay are added at full size (-1 is match parent), the overlay starts hidden, and
     * the table gets its data source and all four listeners.
     */
    protected void initView(Context context) {
        contentView = new FrameLayout(context);
        contentView.setBackgroundColor(ThemeUtils.getPageBackgroundColor());

        // container
        listView = new PageableTableView<>(context, EvTableView.EvTableViewType.Plain);
        listView.setFooterTextDragToLoad("查看后20条");
        listView.setHeaderTextDragToLoad("查看前20条");
        contentView.addView(listView, new FrameLayout.LayoutParams(-1, -1));
        //empty
        createEmptyView(context);
        contentView.addView(emptyView, new FrameLayout.LayoutParams(-1, -1));
        hideEmptyView();

        // 列表库
        listView.setDataSource(dataSource);
        listView.setOnSelectCellListener(selectListener);
        listView.setOnDeselectCellListener(deselectListener);
        listView.setFooterOnLoadListener(footerUpdateListener);
        listView.setHeaderOnLoadListener(headerUpdateListener);
    }

    /**
     * Clears the data and the end-of-list flag, stops both spinners, shows the empty table and
     * then reloads.
     */
    public void reset() {
        songData.clear();
        noMoreData = false;
        listView.finishFooterLoad();
        listView.finishHeaderLoad();
        showPageState(0);
        refresh();
    }

    /**
     * Stops the timer and clears refreshRegistered, so a later refreshWithLoginCheck starts it
     * again.
     */
    public void release() {
        if (scrollTimer != null) {
            scrollTimer.stop();
        }
        refreshRegistered = false;
    }

    /**
     * Resets the session before firing onReloginListener, so the listener sees the cleared
     * session.
     */
    protected void onSessionInvalid() {
        EvAppState.getInstance().getSession().resetSession();
        if (onReloginListener != null) {
            onReloginListener.onEvent(null);
        }
    }

    /**
     * Skipped while hidden or while a page result is pending; otherwise pending model requests are
     * cancelled before the page and the sung count are requested again. The loading overlay
     * appears only when no songs are loaded yet.
     */
    public void refresh() {
        if (!visible) {
            return;
        }

        if (refreshing) {
            return;
        }

        model.cancelAll();
        refreshing = true;
        if (songData.getCount() == 0) {    // 数据为空时，显示加载
            showLoadingEmpty();
        }

        model.requestPage(ListCallbacks.UpdateType.Update_RefreshCurrentPage);
        // The sung count follows the box as the queue does (a skip adds to it).
        model.requestSungCount();
        if (scrollTimer != null) {
            scrollTimer.restart();
        }
    }

    protected void resetScrollFlags() {
        scrollToEndPending = false;
        scrollToStartPending = false;
    }

    /**
     * Unlike refresh(), it neither checks nor sets refreshing; it cancels, requests the page and
     * sung count, and starts the timer only once.
     */
    public void refreshWithLoginCheck() {
        if (!checkLoginState()) {
            return;
        }

        if (songData.getCount() == 0) {
            showLoadingEmpty();
        } else {
            hideEmptyView();
        }

        model.cancelAll();
        model.requestPage(ListCallbacks.UpdateType.Update_RefreshCurrentPage);
        model.requestSungCount();

        if (refreshRegistered) {
            return;
        }
        refreshRegistered = true;
        scrollTimer.start(refreshListener);
    }

    /**
     * The end target wins when both flags are set; both are cleared either way.
     */
    protected void scrollToPendingPosition() {
        if (scrollToEndPending) {
            // to end
            scrollToRow(songData.getCount() - 1);
        } else if (scrollToStartPending) {
            // to start
            scrollToRow(0);
        }

        resetScrollFlags();
    }

    /**
     * Takes a data index and shifts it by the entry row: with the entry row shown, data row 0
     * scrolls to table row 1. Indexes outside the loaded songs are ignored.
     */
    protected void scrollToRow(int row) {

        int realRow = row;
        if (row < 0 || row >= songData.getCount()) {
            return;
        }

        if (isShowAllSongs()) {
            realRow++;
        }
        listView.scrollToRowWithOffset(0, realRow, 0);
    }

    /**
     * The model holds one list listener and one operation listener, which the constructor sets to
     * the two callbacks of this view.
     */
    protected void registerListeners() {
        model.setListListener(songOperationCallback);
        model.setOperationListener(optOperationCallback);
    }

    public void setOnReloginListener(IOnEventListener onReloginListener) {
        this.onReloginListener = onReloginListener;
    }

    /**
     * The listener receives an OnLoginResultListener as its event object, which the collect
     * handler uses to resume after login.
     */
    public void setOnLoginNeededListener(IOnEventListener loginNeededListener) {
        this.loginNeededListener = loginNeededListener;
    }

    public void setOnBindRequestListener(IOnEventListener bindRequestListener) {
        this.bindRequestListener = bindRequestListener;
    }

    public void setOnLoginRequestListener(IOnEventListener loginRequestListener) {
        this.loginRequestListener = loginRequestListener;
    }


    public void setLoadingListener(ListCallbacks.LoadingListener listener) {
        loadingListener = listener;
    }

    public void setOnLoginRequiredListener(IOnEventListener onLoginRequiredListener) {
        this.onLoginRequiredListener = onLoginRequiredListener;
    }

    /**
     * Shows an image on the overlay and makes it visible.
     */
    protected void showEmptyImage(int imgResId) {
        emptyView.setActionImage(imgResId, null, true);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows text through the overlay's loading state and makes it visible.
     */
    protected void showEmptyText(String text) {
        emptyView.showLoading(text, false);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void showErrorRes(int strResId) {
        emptyView.showErrorRes(strResId);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void showErrorText(String errorText) {
        emptyView.showError(errorText);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Blocks table touches until hideLoading; every action handler pairs this with a result in
     * optOperationCallback.
     */
    protected void showLoading(String title) {
        listView.setAllowUserInteraction(false);
        if (loadingListener != null) {
            loadingListener.onLoadingChanged(true, title);
        }
    }

    /**
     * Shows the overlay's loading message; hideEmptyView on the next list result removes it.
     */
    protected void showLoadingEmpty() {
        emptyView.showLoading("正在加载...", true);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Resource id 0 is skipped; toasts use the application context rather than the weakly held
     * one.
     */
    protected void showToastRes(int strResId) {
        if (strResId != 0) {
            EvToast.show(ContextHolder.getAppContext(), strResId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Null text is skipped, so results without a message show no toast.
     */
    protected void showToast(String text) {
        if (text != null) {
            EvToast.show(ContextHolder.getAppContext(), text, Toast.LENGTH_SHORT);
        }
    }

    public View getView() {
        return contentView;
    }

    /**
     * Only position 0, the playing song, gets a flag icon; 0 means no icon.
     */
    private int getHeaderIcon(int row) {
        if (row == 0) {
            return R.drawable.stb_flag_playing_icon;
        }
        return 0;
    }
}
