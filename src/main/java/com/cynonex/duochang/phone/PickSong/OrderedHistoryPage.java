/*
 * Shows the user's song-order history as a table and lets the user act on each song. An optional
 * header row opens the collected-songs page. Each song row can be ordered, collected, deleted and,
 * unless its type is 2 or 3, moved to the top. onResume starts a background task that reads
 * history from SongHistoryDao; its onPostExecute swaps the result into songs on the UI thread, and
 * dataSource renders from there. Ordering and topping go through StbSongOptOperation into
 * stbCallback. On success, the song's order time is saved and the list reloads. In local mode, a
 * 5-second timer reports a timeout if no reply comes first. The busy flag and table interaction
 * are switched off and on around each pending operation. The set-top counter in the title bar is
 * filled on resume and kept current by a StbSyncUtil listener that is added in onResume and
 * removed in onExit.
 */
package com.cynonex.duochang.phone.PickSong;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.config.DefaultValues;
import com.cynonex.Common.db.SongHistoryDao;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.BasePage.BasePageParams;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.page.PageLifecycle.PageEnterParams;
import com.cynonex.EvUIKit.page.PageLifecycle.PageExitParam;
import com.cynonex.EvUIKit.page.PageLifecycle.PageResumeParam;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage.LoginPageParam;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage.OnLoginResultListener;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage.OnLoginResultListener.LoginResult;
import com.cynonex.duochang.phone.PickSong.Private.PrivateSongPage;
import com.cynonex.duochang.phone.PickSong.SongListPage.SongListParams;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Song.Selected.SelectedSongPage;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.duochang.phone.view.PageStatusView;
import lib.ui.anim.effect.SelectAnimationHelper;

import java.util.ArrayList;
import java.util.List;

public class OrderedHistoryPage extends BasePage {
    private static final String TAG = "OrderedHistoryPage";

    /**
     * With a header, section 0 holds the single header row and section 1 holds the songs. Without
     * one, the songs sit in section 0; songSection() picks the right index.
     */
    private static final int SECTION_HEADER = 0;
    private static final int SECTION_SONGS = 1;

    /**
     * startTimeout's worker sleeps this long before onTimeout may fire, and that timer is only
     * started in local mode.
     */
    private static final long TIMEOUT_MS = 5000L;

    private RightTextButton stbButton = null;
    private RefreshTableView tableView = null;

    private Context context = null;
    private ActivityResultHelper activity = null;

    /**
     * Replaced wholesale on the UI thread after each load and read there by the data source.
     */
    private List<RequestParams.HistorySong> songs = new ArrayList<RequestParams.HistorySong>();
    /**
     * Filled by loadHistory on the worker thread and handed to songs in onPostExecute.
     */
    private volatile List<RequestParams.HistorySong> loadedSongs = null;
    /**
     * True while a loading overlay or a song operation is pending. showLoading, setLoadingVisible
     * and the operation callbacks set it, and the collect and top menu buttons ignore taps while
     * it is set.
     */
    private boolean busy = false;

    /**
     * selectedId and selectedIndex describe the row that is currently expanded. setSelection sets
     * them on select and resets them to null and -1 on deselect or after an operation.
     */
    private String selectedId = null;
    private int selectedIndex = -1;

    /**
     * timeoutTask is only created in local mode, and timeoutRunning lets cancelTimeout act only on
     * a timer that was started. loadTask is kept so onDestroy can cancel a pending load.
     */
    private AsyncTaskCompat<Object, Object, Object> timeoutTask = null;
    private AsyncTaskCompat<Object, Object, Object> loadTask = null;
    private boolean timeoutRunning = false;

    /**
     * The song of the pending order or top request, which updateOrderTime reads after a success.
     * setSelection only overwrites it for a valid index, so clearing the selection with -1 keeps
     * it, and the failure and timeout paths null it themselves.
     */
    private RequestParams.HistorySong selectedSong = null;

    /**
     * Defaults used unless PageParam supplies a non-null listId or a listType of 0 or more. An
     * empty listId makes loadHistory read all history instead of one list.
     */
    private String listId = DefaultValues.DEFAULT_LIST_ID;
    private int listType = -5;

    private PageParam pageParam = null;
    /**
     * The screen rectangle that the selection animation starts from. It is narrowed to a 4-pixel
     * strip 40dp in from the row's left edge and cut to the row's upper half.
     */
    protected Rect anchorRect = null;
    /**
     * emptyView overlays the table for both the loading and the empty state. topPadding must be
     * computed before initEmptyView reads it.
     */
    private PageStatusView emptyView = null;
    private int topPadding = 0;
    private boolean hasHeader = true;

    /**
     * Handles the per-row action button. Its tag is the row index passed to setActionButton in
     * cellForRow2. The login check comes first, then the tag check, then the animation anchor,
     * then addToStb.
     */
    protected View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!EvAppState.getInstance().getSession().isLoggedIn()) {
                ThemeUtils.gotoLogin(context, OrderedHistoryPage.this);
                return;
            }
            // The row index can only come from an Integer tag, so any other view is ignored.
            if (view == null || view.getTag() == null || !(view.getTag() instanceof Integer)) {
                Logger.debug(TAG, "return here");
                return;
            }

            int index = (Integer) view.getTag();
            // If the cell is not currently laid out (null), anchorRect keeps whatever value it had
            // from an earlier tap.
            TableCellView cell = tableView.getCellAt(songSection(), index);
            if (cell != null) {
                anchorRect = DisplayUtils.getViewRect(cell);

                // Example with density 2 and a cell from top 100 to bottom 200 at left 0: left
                // becomes 80, right 84 and bottom 150.
                anchorRect.left += (int) (DisplayUtils.getDensity() * 40.0F);
                anchorRect.right = anchorRect.left + 4;
                anchorRect.bottom = anchorRect.top + (anchorRect.bottom - anchorRect.top) / 2;

            }

            // getSongAt returns null for an index that is now out of range, for instance after a
            // reload shortened the list.
            RequestParams.HistorySong song = getSongAt(index);
            if (song != null) {
                selectedSong = song;
                addToStb(song);
            } else {
                Logger.debug(TAG, "index error:" + index);
            }
        }
    };

    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView tableView) {
            // Two sections when the header is shown, otherwise only the song section.
            if (hasHeader) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public int numberOfRows(EvTableView tableView, int section) {
            // The header section always has exactly one row. The song section has one row per
            // entry in songs, or 0 if songs is null.
            if (section == SECTION_HEADER && hasHeader) {
                return 1;
            } else {
                return (songs != null) ? songs.size() : 0;
            }
        }

        @Override
        public View viewForHeader(EvTableView tableView, int section) {
            return null;
        }

        @Override
        public View viewForFooter(EvTableView tableView, int section) {
            return null;
        }

        @Override
        public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
            // Header cells use hashCode+1 and song rows use hashCode as their reuse key, so the
            // two cell classes never come back from the same pool.
            int cellType = OrderedHistoryPage.this.hashCode();
            if (section == SECTION_HEADER && hasHeader) {
                cellType++;
                SongCellView cell = (SongCellView) tableView.dequeueReusableCell(cellType);
                if (cell == null) {
                    cell = new SongCellView(getContext(), cellType);
                }
                bindCellClick(cell);
                return cell;
            }

            SongRowView cell = (SongRowView) tableView.dequeueReusableCell(cellType);
            // The expand views, margin and highlight are only set up when a row is created; reused
            // rows keep these settings.
            if (cell == null) {
                cell = new SongRowView(getContext(), cellType);
                cell.setExpandViewLeft(null);
                cell.setExpandViewTop(null);
                cell.setExpandViewRight(null);
                cell.setExpandViewBottom(null);
                cell.setExpandViewMargin(Margins.ZERO);
                cell.setHighlightable(false);
            }
            // A row outside songs is returned as it came, without binding any song data.
            if (songs == null || row < 0 || row >= songs.size()) {
                if (isDebug()) {
                    Logger.warn(TAG, "out of range");
                }
                return cell;
            }

            // The last-row flag is set both ways because a reused cell may carry it from its
            // previous row.
            if (row == songs.size() - 1) {
                cell.setLastRow(true);
            } else {
                cell.setLastRow(false);
            }

            RequestParams.HistorySong song = songs.get(row);
            // Numbering is 1-based, so row 0 shows index 1.
            cell.setIndexText(0, ButtonFactory.getIndexText(row + 1));
            int songTypeImageRes = 0;

            // Type 1 always gets its icon. Types 2 and 3 get the online icon only while a room is
            // bound. Every other case leaves the resource at 0.
            if (song.type == 1) {
                songTypeImageRes = R.drawable.song_type_icon_pingfen;
            } else if (EvAppState.getInstance().getSession().isRoomBound()) {
                if (song.type == 2 || song.type == 3) {
                    songTypeImageRes = R.drawable.song_type_icon_online;
                }
            }

            // reset() runs before the labels are set so that nothing from the cell's previous song
            // is left over.
            cell.reset();
            cell.setMainLabelText(song.name);
            cell.setTypeIcon(songTypeImageRes);
            cell.setSubLabelText(song.singer);
            // The row passed here becomes the button's tag, which cellClickListener reads back as
            // its index.
            cell.setActionButton(true, R.drawable.picksong_icon, row, cellClickListener);

            // Each bind builds a fresh menu from this song, so whether the top button appears
            // follows the song's type.
            cell.setExpandViewBottom(createMenu(song));
            return cell;
        }
    };

    private final EvTableView.OnSelectCellListener selectListener = new EvTableView.OnSelectCellListener() {
        @Override
        public void onSelectCell(EvTableView tableView, int section, int row,
                                 EvTableView.CellConfig cellConfig) {
            // Header taps never select; the header's own click listener handles them.
            if (section == SECTION_HEADER && hasHeader) {
                return;
            }
            String songId = getIdAt(row);
            getSelectedId();
            if (isDebug()) {
                Logger.debug(TAG, "click row=" + row + ",id=" + songId);
            }
            // Records the id and row. For a valid row, setSelection also sets selectedSong, which
            // updateOrderTime later saves.
            setSelection(songId, row);

            // Computes the same anchor as cellClickListener, so a later top request animates from
            // this row.
            TableCellView cell = OrderedHistoryPage.this.tableView.getCellAt(songSection(), row);
            if (cell != null) {
                anchorRect = DisplayUtils.getViewRect(cell);

                anchorRect.left += (int) (DisplayUtils.getDensity() * 40.0F);
                anchorRect.right = anchorRect.left + 4;
                anchorRect.bottom = anchorRect.top + (anchorRect.bottom - anchorRect.top) / 2;

            }

            // Expanding every side reveals the bottom menu that createMenu attached to the cell.
            cellConfig.selected = true;
            cellConfig.leftExpandVisible = true;
            cellConfig.topExpandVisible = true;
            cellConfig.rightExpandVisible = true;
            cellConfig.bottomExpandVisible = true;
        }
    };

    private final EvTableView.OnDeselectCellListener deselectListener =
            new EvTableView.OnDeselectCellListener() {

                @Override
                public void onDeselectCell(EvTableView tableView, int section, int row,
                                           EvTableView.CellConfig cellConfig) {
                    if (section == SECTION_HEADER && hasHeader) {
                        return;
                    }
                    // Clears the id and index; selectedSong stays, because setSelection ignores
                    // index -1.
                    setSelection(null, -1);
                    cellConfig.selected = false;
                    cellConfig.leftExpandVisible = false;
                    cellConfig.topExpandVisible = false;
                    cellConfig.rightExpandVisible = false;
                    cellConfig.bottomExpandVisible = false;
                }
            };

    /**
     * Runs when a collect request finishes. It removes the overlay and busy state, and it always
     * clears the selection.
     */
    private final EvSDKRequest.OperationListener collectCallback =
            new EvSDKRequest.OperationListener() {

                @Override
                public void onEvent(EvSDKRequest.OperationEvent event) {
                    String msg = null;
                    // A null result counts as failure below, and errorMessage is only read when a
                    // result exists.
                    if (event.result != null) {
                        msg = ((CollectSongOptOperation.CollectSongOptOperationResult) event.result).errorMessage;
                    }

                    setLoadingVisible(false);
                    busy = false;
                    setInteractive(true);

                    if (event.result == null || event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                        setSelection(null, -1);
                        // The fixed failure text is used only when the server gave no message. On
                        // success, a message is shown only if one came back.
                        if (msg == null) {
                            msg = "\u64cd\u4f5c\u5931\u8d25\uff01";
                        }
                        EvToast.show(context, msg, 0);
                        return;
                    } else {
                        setSelection(null, -1);
                        if (msg != null) {
                            EvToast.show(context, msg, 0);
                        }
                    }
                }
            };

    private final EvSDKRequest.OperationListener stbCallback =
            new EvSDKRequest.OperationListener() {

                @Override
                public void onEvent(EvSDKRequest.OperationEvent event) {
                    // The local timer is stopped first so that onTimeout does not also run after
                    // this reply.
                    cancelTimeout();
                    String msg = null;
                    StbSongOptOperation.StbSongOptOperationResult info = null;
                    if (event.result != null) {
                        info = (StbSongOptOperation.StbSongOptOperationResult) event.result;
                        msg = info.errorMessage;
                        // An empty message is treated like a missing one, so the fallback text
                        // shows on failure and no toast appears on success.
                        if (msg != null && msg.length() == 0) {
                            msg = null;
                        }
                    }
                    Logger.info(TAG, "stb song opt result...msg=" + msg);

                    setLoadingVisible(false);
                    busy = false;
                    setInteractive(true);

                    if (event.result == null || event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                        setSelection(null, -1);
                        if (msg == null) {
                            msg = "\u70b9\u6b4c\u5931\u8d25\uff01";
                        }
                        EvToast.show(context, msg, 0);
                        // A bind-code error clears the room binding and hands the activity to
                        // ThemeUtils.onRoomUnbound.
                        if ((info != null) && (info.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR)) {
                            EvAppState.getInstance().getSession().clearRoomBinding();
                            ThemeUtils.onRoomUnbound(activity);
                        }
                        selectedSong = null;
                        return;
                    }
                    // This must run before selectedSong is cleared, because it saves the song
                    // picked by setSelection or the order button. It must also run before reload() so the reloaded
                    // history shows the new order time.
                    updateOrderTime();
                    selectedSong = null;

                    setSelection(null, -1);
                    reload();

                    // Only Add requests raise the selected-song counter; Top requests leave it as
                    // it is.
                    if (event.param != null
                            && (event.param instanceof StbSongOptOperation.StbSongOptOperationParam)) {
                        StbSongOptOperation.StbSongOptOperationParam param
                                = ((StbSongOptOperation.StbSongOptOperationParam) event.param);
                        if (param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Add) {
                            StbSyncUtil.increaseSelectedNum();
                        }
                    }
                }
            };

    /**
     * Fired by the local timer when no reply came in time. It resets the same UI state as a failed
     * reply and drops the pending song.
     */
    private final TimeoutListener timeoutCallback = new TimeoutListener() {
        @Override
        public void onTimeout() {
            setLoadingVisible(false);
            busy = false;
            setInteractive(true);
            setSelection(null, -1);
            selectedSong = null;
            EvToast.show(context, "\u901a\u4fe1\u8d85\u65f6\uff01", 0);
        }
    };

    /**
     * Receives StbSyncUtil data while the page is registered and writes its selected count onto
     * the counter. Anything other than StbData is ignored, and an empty count shows "0".
     */
    private IOnEventListener eventListener = new IOnEventListener() {

        @Override
        public void onEvent(Object param) {
            if (param == null || !(param instanceof StbSyncUtil.StbData)) {
                return;
            }
            StbSyncUtil.StbData data = (StbSyncUtil.StbData) param;
            Logger.debug(TAG, data.selectedNum);
            if (!StringUtils.isEmpty(data.selectedNum)) {
                stbButton.getUpTextView().setText(data.selectedNum);
            } else {
                stbButton.getUpTextView().setText("0");
            }
        }
    };

    private void addToStb(RequestParams.HistorySong song) {
        // Without a bound room, the bind dialog is shown instead and nothing is sent.
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            if (isDebug()) {
                Logger.warn(TAG, "没有绑定包厢");
            }
            showBindDialog();
            return;
        }

        if (song == null) {
            return;
        }

        // 点歌动画
        if (anchorRect != null) {
            SelectAnimationHelper.play(getActivity(), anchorRect);
        }

        // The same spid goes into the request and the click log, so both refer to one order.
        String spid = ButtonFactory.newSpid();
        startStbOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Add, song.id,
                songTypeCode(song), song.name, song.singer, spid, stbCallback);
        // The loading overlay and disabled interaction last until stbCallback or the timer resets
        // them.
        showLoading("\u8bf7\u7a0d\u540e", true);

        busy = true;
        setInteractive(false);

        ClickEventLogger.logSongEvent(context, song.id, "点播", songSourceName(song.type), spid, "\u5e38\u5531\u6b4c\u66f2");
    }

    /**
     * Collects the currently selected song. In local mode it refuses with a toast before reading
     * any selection.
     */
    private void collectSong() {
        if (EvAppState.getInstance().getSession().isLocalMode()) {
            EvToast.show(context, "当前场所不支持此功能");
            return;
        }

        // songId is final so that the login callback collects the song chosen at tap time.
        final String songId = getSelectedId();
        int songIndex = getSelectedIndex();
        int songType = 0;
        // The type used for the log label falls back to 0 when the index is invalid, which gives
        // the third label in songSourceName.
        if (songIndex >= 0 && songIndex < songs.size()) {
            songType = songs.get(songIndex).type;
        }
        String songSourceName = songSourceName(songType);

        if (!LoginChecker.isLoggedIn()) {
            // 显示登录页面
            if (isDebug()) {
                Logger.warn(TAG, "没有登录");
            }
            // When logged out, the login page opens first. After a successful login the request
            // starts without the loading overlay or busy flag.
            LoginPageParam pageParam = new LoginPageParam(getTabIndex());
            pageParam.resultListener = new UserLoginPage.OnLoginResultListener() {
                @Override
                public void onLoginResult(LoginResult result) {
                    if (result != null && result.loginSuccess) {
                        startCollectOpt(CollectSongOptOperation.CollectOptType.CollectOptType_Add, songId,
                                collectCallback);
                        ClickEventLogger.logSongEvent(context, songId, "收藏", songSourceName);
                    }
                }
            };
            getActivity().startPage(UserLoginPage.class, pageParam);
            return;
        }

        showLoading("\u8bf7\u7a0d\u540e", true);
        busy = true;
        setInteractive(false);

        startCollectOpt(CollectSongOptOperation.CollectOptType.CollectOptType_Add, songId,
                collectCallback);

        ClickEventLogger.logSongEvent(context, songId, "收藏", songSourceName);
    }

    /**
     * Deletes synchronously through the DAO and reloads the whole list only if the delete reports
     * success.
     */
    private void deleteSong(String songId) {
        Logger.debug(TAG, "delete " + songId);
        if (SongHistoryDao.getInstance().delete(songId)) {
            reload();
        } else {
            EvToast.show(context, "删除失败");
            Logger.debug(TAG, "delete fail");
        }
    }

    /**
     * This runs from doInBackground. It stores the list returned by the DAO in loadedSongs, and
     * onPostExecute hands it to songs. An empty listId loads all history; otherwise history is
     * filtered by listId and listType.
     */
    private void loadHistory() {
        List<RequestParams.HistorySong> loaded;
        if (StringUtils.isEmpty(listId)) {
            loaded = SongHistoryDao.getInstance().getAll();
            if (isDebug()) {
                Logger.debug(TAG, "here, " + loaded.size());
            }
        } else {
            loaded = SongHistoryDao.getInstance().getByList(listId, listType);
        }

        if (loaded == null) {
            loaded = new ArrayList<RequestParams.HistorySong>();
        }
        loadedSongs = loaded;
    }

    /**
     * Builds the hidden bottom menu for one row. Together with addMenuButton, n buttons end up
     * between n+1 equal-weight spacers, so they are spread evenly.
     */
    private View createMenu(RequestParams.HistorySong song) {
        LinearLayout menuBar = new LinearLayout(context);
        menuBar.setBackgroundResource(R.drawable.cell_hidden_menubar_bg);
        menuBar.setPadding(0, StyleManager.getInstance().menuPaddingTop, 0, 0);

        ImageButton collectButton = new ImageButton(context);
        collectButton.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
        collectButton.setImageResource(R.drawable.cell_hidden_menu_collect);
        collectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }

                // collectSong reads the current selection, so it runs before the row is
                // deselected.
                collectSong();
                tableView.deselectRow(songSection(), getSelectedIndex());
            }
        });
        addMenuButton(menuBar, collectButton, true);

        // The top button is left out for songs of type 2 or 3; a null song still gets it.
        if (song == null || (song.type != 2 && song.type != 3)) {
            ImageButton topButton = new ImageButton(context);
            topButton.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
            topButton.setImageResource(R.drawable.cell_hidden_menu_top);
            topButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (busy) {
                        return;
                    }
                    if (!EvAppState.getInstance().getSession().isLoggedIn()) {
                        ThemeUtils.gotoLogin(context, OrderedHistoryPage.this);
                        return;
                    }
                    // Works from the stored selection rather than the song this menu was built
                    // for.
                    int selectedIndex = getSelectedIndex();
                    RequestParams.HistorySong song = getSongAt(selectedIndex);
                    if (song != null) {

                        topSong(song);
                    } else {
                        Logger.log("index error:" + selectedIndex);
                    }
                    tableView.deselectRow(songSection(), getSelectedIndex());
                }
            });
            addMenuButton(menuBar, topButton, false);
        }

        ImageButton deleteButton = new ImageButton(context);
        deleteButton.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
        deleteButton.setImageResource(R.drawable.cell_hidden_menu_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index and id are read before deselectRow so that the delete still targets
                // the tapped song.
                int selectedIndex = getSelectedIndex();
                String selectedId = getSelectedId();
                tableView.deselectRow(songSection(), selectedIndex);
                deleteSong(selectedId);
            }
        });
        addMenuButton(menuBar, deleteButton, false);

        return menuBar;
    }

    private void reloadList() {
        // onPreExecute shows the overlay. doInBackground fills loadedSongs, and onPostExecute
        // publishes it as songs on the UI thread before the table reloads.
        loadTask = new AsyncTaskCompat<Object, Object, Object>() {
            boolean active = true;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("\u6b63\u5728\u52a0\u8f7d...", true);
            }

            @Override
            protected Object doInBackground(Object... params) {
                loadHistory();
                return loadedSongs;
            }

            @Override
            protected void onCancelled() {
                active = false;
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // The result is never null, because loadHistory turns a null DAO result into an
                // empty list.
                songs = (List<RequestParams.HistorySong>) result;
                setLoadingVisible(false);
                if (songs.size() == 0) {
                    // Sizes the empty-state view from the screen. For example, a 1000-pixel-wide
                    // screen gives a width of 800 and a height of (int)(800 × 0.87037…) = 696.
                    final int emptyWidth = ThemeUtils.getScreenWidth() * 4 / 5;
                    final int emptyHeight = (int) ((float) emptyWidth * 0.8703703703703703);
                    emptyView.setMinimumWidth(emptyWidth);
                    emptyView.setMinimumHeight(emptyHeight);
                    emptyView.showStatusRes(R.string.em_result_none_song_ordered_history);
                    // Keeps the overlay visible, with busy set, to show the empty message. The
                    // next line turns table interaction back on afterwards.
                    setLoadingVisible(true);
                }
                tableView.setAllowUserInteraction(true);
                tableView.reloadData();
            }
        };
        loadTask.executeParallely();
    }

    private interface TimeoutListener {
        void onTimeout();
    }

    /**
     * Source label for click logs: types 2 and 3 get their own labels, and every other value gets
     * the third.
     */
    private String songSourceName(int songSource) {
        if (songSource == 2) {
            return "在线MP3";
        } else if (songSource == 3) {
            return "在线MTV";
        } else {
            return "其他";
        }
    }

    /**
     * Request code sent as kp. For example, type 2 gives "13", type 3 "14", type 1 "8", and
     * anything else or null gives "0". startStbOpt attaches the song name and singer only for "13"
     * and "14".
     */
    private String songTypeCode(RequestParams.HistorySong song) {
        if (song == null) {
            return "0";
        }
        if (song.type == 2)
            return "13";
        else if (song.type == 3)
            return "14";
        else if (song.type == 1)
            return "8";
        else
            return "0";
    }

    @Override
    protected String getPageName() {
        return "\u5e38\u5531\u6b4c\u66f2";
    }

    /**
     * Always false, so the logging branches guarded by it do not run.
     */
    private boolean isDebug() {
        return false;
    }

    @Override
    protected void onCreate(PageEnterParams pageEnterParams) {
        super.onCreate(pageEnterParams);
        context = getActivity();
        activity = getActivity();

        // Parameters are applied only when they are a PageParam; a null listId or a negative
        // listType keeps the field defaults.
        if (pageEnterParams instanceof PageParam) {
            pageParam = (PageParam) pageEnterParams;
            if (pageParam.listId != null) {
                listId = pageParam.listId;
            }
            if (pageParam.listType >= 0) {
                listType = pageParam.listType;
            }
        }

        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setBackgroundColor(ThemeUtils.getBackgroundColor());
        setContentView(contentView);
        // The counter button is put in the title bar before the table and empty view are built.
        initStbButton();

        tableView = new RefreshTableView(context, EvTableView.EvTableViewType.Plain);
        contentView.addView(tableView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        topPadding = (int) (DisplayUtils.getDensity() * 100.0f);
        initEmptyView();
        // emptyView is added after the table, so the RelativeLayout draws it above the table as an
        // overlay.
        contentView.addView(emptyView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        tableView.setDataSource(dataSource);
        tableView.setOnSelectCellListener(selectListener);
        tableView.setOnDeselectCellListener(deselectListener);
        // Pull-to-load at both ends and refresh are turned off; the list reloads only through
        // reloadList.
        tableView.setFooterLoadEnabled(false);
        tableView.setHeaderLoadEnabled(false);
        setSwipeBackEnabled(true);
        setRefreshEnabled(false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending timer and load so neither callback runs against a destroyed page.
        if (timeoutTask != null) {
            timeoutTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onExit(PageExitParam pageUnuseParam) {
        setLoadingVisible(false);
        // Pairs with addDataListener in onResume, so the listener is registered only while the
        // page is in use.
        StbSyncUtil.removeDataListener(eventListener);
        super.onExit(pageUnuseParam);
    }

    @Override
    protected void onResume(PageResumeParam pageResumeParam) {
        super.onResume(pageResumeParam);
        // The counter was hidden in initStbButton and is shown from the first resume on. It shows
        // "0" when no room is bound.
        stbButton.setVisibility(View.VISIBLE);
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            refreshStbCount();
        } else {
            stbButton.getUpTextView().setText("0");
        }

        StbSyncUtil.addDataListener(eventListener);
        // Each resume reloads the history, so changes made on other pages appear when the user
        // returns.
        reloadList();
    }

    /**
     * Creates the counter button, which opens the selected-songs page, and swaps it into the title
     * bar in place of the default right button.
     */
    protected void initStbButton() {
        stbButton = ButtonFactory.createStbButton(context);

        stbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().startPage(SelectedSongPage.class, new BasePageParams(getTabIndex()));
            }
        });

        getTopView().getRightButton().setVisibility(View.GONE);
        getTopView().setCustomRightItem(stbButton);

        stbButton.setVisibility(View.INVISIBLE);
        refreshStbCount();
    }

    /**
     * Asks the user to bind a room. The first button has an empty handler; the second starts a
     * scan with request code 511 on the activity.
     */
    protected void showBindDialog() {
        final CommonDialog dialog = new CommonDialog(context);
        dialog.setMessageText("请先绑定包厢");
        dialog.addButton("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        dialog.addButton("扫描二维码", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ThemeUtils.startScanForResult(getActivity(), 511, null);
            }
        });
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialog.show();
    }

    /**
     * Shows the count StbSyncUtil holds now, or "0" if it is empty.
     */
    protected void refreshStbCount() {
        String stbCount = StbSyncUtil.getSelectedNum();
        if (!StringUtils.isEmpty(stbCount)) {
            stbButton.getUpTextView().setText(stbCount);
        } else {
            stbButton.getUpTextView().setText("0");
        }
    }

    protected void initEmptyView() {
        emptyView = new PageStatusView(context);
        emptyView.setPadding(0, topPadding, 0, 0);
    }

    /**
     * Opens PrivateSongPage as the collected-songs list, with search off and login required.
     */
    private void openCollectPage() {
        SongListParams pageParam = new SongListParams(getTabIndex());
        pageParam.listId = "0";
        pageParam.showSearch = false;
        pageParam.needLogin = true;
        pageParam.title = "收藏";
        getActivity().startPage(PrivateSongPage.class, pageParam);
    }

    /**
     * Clicking the header row opens the collected-songs page, after a login first when the user is
     * logged out. Nothing opens if the login fails.
     */
    private void bindCellClick(SongCellView cell) {
        cell.setOnClickCellListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!LoginChecker.isLoggedIn()) {
                    showLogin(new OnLoginResultListener() {
                        @Override
                        public void onLoginResult(LoginResult result) {
                            if (result != null && result.loginSuccess) {
                                openCollectPage();
                            }
                        }
                    });
                } else {
                    openCollectPage();
                }
            }
        });
    }

    /**
     * Entry parameters. Their defaults match the page fields, and onCreate copies listType only
     * when it is 0 or more.
     */
    public static class PageParam extends BasePageParams {
        public String listId = DefaultValues.DEFAULT_LIST_ID;
        public int listType = -5;

        public PageParam(int prevPageCode) {
            super(prevPageCode);
        }
    }

    /**
     * Returns null and logs a warning for any index outside songs.
     */
    private String getIdAt(int index) {
        if ((index >= 0) && (index < songs.size())) {
            return songs.get(index).id;
        } else {
            Logger.warn(TAG, "index invalid !!!");
        }
        return null;
    }

    private RequestParams.HistorySong getSongAt(int index) {
        if ((index >= 0) && (index < songs.size())) {
            return songs.get(index);
        } else {
            Logger.warn(TAG, "index invalid !!!");
        }
        return null;
    }

    /**
     * The leading spacer is added only for the first button. Every button is centred and followed
     * by a weight-1 spacer of zero width.
     */
    private void addMenuButton(LinearLayout menuBar, View button, boolean isFirst) {
        if (isFirst) {
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(0, 1, 1.0f);
            FrameLayout frameLayout = new FrameLayout(getContext());
            menuBar.addView(frameLayout, lParam);
        }

        menuBar.addView(button);
        LinearLayout.LayoutParams buttonParam = (LinearLayout.LayoutParams) button.getLayoutParams();
        buttonParam.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(0, 1, 1.0f);
        FrameLayout frameLayout = new FrameLayout(getContext());
        menuBar.addView(frameLayout, lParam);
    }

    private void reload() {
        reloadList();
    }

    /**
     * Saves a copy of selectedSong, stamped with the current time, through the DAO. The entry in
     * songs changes only on the next reload, and a null selectedSong saves nothing.
     */
    private void updateOrderTime() {
        if (selectedSong != null) {
            RequestParams.HistorySong newSong = new RequestParams.HistorySong(selectedSong);
            newSong.orderTime = System.currentTimeMillis();
            SongHistoryDao.getInstance().save(newSong);
        }
    }

    private void setInteractive(boolean flag) {
        tableView.setAllowUserInteraction(flag);
    }

    private int getSelectedIndex() {
        return selectedIndex;
    }

    private String getSelectedId() {
        return selectedId;
    }

    private int songSection() {
        return hasHeader ? SECTION_SONGS : 0;
    }

    /**
     * selectedSong changes only for an index inside songs. Calls with -1 leave it as it was.
     */
    private void setSelection(String songId, int index) {
        if (isDebug()) {
            Logger.info(TAG, "set select :" + songId);
        }
        selectedId = songId;
        selectedIndex = index;
        if ((index >= 0) && (index < songs.size())) {
            selectedSong = songs.get(index);
        }
    }

    /**
     * Same as setLoadingVisible except that it also sets the overlay's loading message when
     * showing it.
     */
    private void showLoading(String msg, boolean visible) {
        if (visible) {
            emptyView.showLoading(msg, true);
            emptyView.setVisibility(View.VISIBLE);
            tableView.setAllowUserInteraction(false);
            busy = true;
        } else {
            emptyView.setVisibility(View.GONE);
            tableView.setAllowUserInteraction(true);
            busy = false;
        }
    }

    private void setLoadingVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            tableView.setAllowUserInteraction(false);
            busy = true;
        } else {
            emptyView.setVisibility(View.GONE);
            tableView.setAllowUserInteraction(true);
            busy = false;
        }
    }

    /**
     * Sends a collect request for the profile's user id. The listener gets the result through the
     * observer owned by this page.
     */
    private void startCollectOpt(CollectSongOptOperation.CollectOptType optType, String songId,
                                 EvSDKRequest.OperationListener listener) {
        CollectSongOptOperation.CollectSongOptOperationParam opParam =
                new CollectSongOptOperation.CollectSongOptOperationParam();
        opParam.customerId = EvAppState.getInstance().getProfile().getUserId();
        opParam.optType = optType;
        opParam.songId = songId;

        EvSDKRequest.OperationObserver observer =
                new CollectSongOptOperation.CollectSongOptOperationObserver();

        observer.setOwner(this);
        observer.onFinishListener = listener;

        CollectSongOptOperation.getInstance().start(opParam, observer);
    }

    /**
     * Builds a set-top request for the bound room. customerId is filled only for Top requests from
     * a logged-in profile, and songInfo only for the online codes "13" and "14".
     */
    private void startStbOpt(StbSongOptOperation.StbSongOptType optType, String songId, String songType,
                             String songName, String singer, String spid,
                             EvSDKRequest.OperationListener listener) {
        StbSongOptOperation.StbSongOptOperationParam opParam =
                new StbSongOptOperation.StbSongOptOperationParam();
        opParam.roomCode = EvAppState.getInstance().getSession().getRoomId();
        opParam.optType = optType;
        opParam.songId = songId;
        opParam.kp = songType;

        if ((optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Top) &&
                (EvAppState.getInstance().getProfile().isLoggedIn())) {
            opParam.customerId = EvAppState.getInstance().getProfile().getUserId();
        }
        if ("13".equals(songType) || "14".equals(songType)) {
            opParam.songInfo = new SongInfo();
            opParam.songInfo.songName = songName;
            opParam.songInfo.singerName = singer;
        }

        opParam.psid = spid;
        EvSDKRequest.OperationObserver observer =
                new StbSongOptOperation.StbSongOptOperationObserver();

        observer.setOwner(this);
        observer.onFinishListener = listener;

        StbSongOptOperation.getInstance().start(opParam, observer);

        // without the public mode, a missing reply is detected by a local timeout
        if (EvAppState.getInstance().getSession().isLocalMode()) {
            startTimeout(timeoutCallback);
        }
    }

    /**
     * Replaces timeoutTask with a task that sleeps TIMEOUT_MS and then calls the listener, unless
     * the task was cancelled. An interrupted sleep is caught, so the task still completes; the
     * active flag set in onCancelled is what keeps a cancelled timer from firing.
     */
    private void startTimeout(final TimeoutListener listener) {
        timeoutTask = new AsyncTaskCompat<Object, Object, Object>() {
            boolean active = true;

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Thread.sleep(TIMEOUT_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                active = false;
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Object result) {
                if (active) {
                    if (listener != null) {
                        listener.onTimeout();
                    }
                }
                super.onPostExecute(result);
            }
        }.executeParallely();
        timeoutRunning = true;
    }

    /**
     * Cancels only a timer that startTimeout started, and always resets timeoutRunning so a second
     * call does nothing.
     */
    private void cancelTimeout() {
        if (timeoutTask != null && timeoutRunning) {
            Logger.debug(TAG, "cancel udp timeout detector.");
            timeoutTask.cancel(true);
        }
        timeoutRunning = false;
    }

    /**
     * Opens the login page and hands it the listener that receives the login result.
     */
    private void showLogin(OnLoginResultListener listener) {
        LoginPageParam param = new LoginPageParam(getTabIndex());
        param.resultListener = listener;
        getActivity().startPage(UserLoginPage.class, param);
    }

    /**
     * Sends a Top request for the song, with the same animation, spid logging and loading overlay
     * as addToStb. showLoading sets busy here. Without a bound room, only the bind dialog is
     * shown.
     */
    private void topSong(RequestParams.HistorySong song) {
        String spid = ButtonFactory.newSpid();
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            if (song == null) {
                return;
            }

            // 点歌动画
            if (anchorRect != null) {
                SelectAnimationHelper.play(getActivity(), anchorRect);
            }
            startStbOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, song.id, songTypeCode(song), song.name, song.singer,
                    spid, stbCallback);
            showLoading("\u8bf7\u7a0d\u540e", true);

            ClickEventLogger.logSongEvent(context, song.id, "顶歌", songSourceName(song.type), spid, "\u5e38\u5531\u6b4c\u66f2");
        } else {

            if (isDebug()) {
                Logger.warn(TAG, "没有登录，也没有绑定包厢");
            }
            showBindDialog();
        }
    }
}
