/*
 * Shows set-top-box recordings in two tabs, all and mine, switched by a filter bar in the title
 * bar. Each tab has its own pull-to-refresh table, song list, paging cursor and StbRecordManager.
 * The first resume, refresh, pull-down, pull-up and retry all go through loadRecords; the shared
 * recordResultCallback points filterType at the issuing tab while it updates the list, empty view
 * and touch state, then restores the active tab. Rows are bound by bindCell through getSongAt, and
 * their action buttons lead to the edit page or the MV handler, opening the login page first when
 * nobody is logged in. onDestroy drops both managers, so nothing may request records after it.
 */
package com.cynonex.duochang.phone.Record.StbRecord;

import static com.cynonex.duochang.phone.Stb.StbUiHelper.FilterType.FILTER_ALL;
import static com.cynonex.duochang.phone.Stb.StbUiHelper.FilterType.FILTER_MINE;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.Common.Operation.UserInfoOperation.UserInfo;
import com.cynonex.Common.Operation.UserInfoOperation.UserInfoUpdateOperation;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.StbUiHelper;
import com.cynonex.duochang.phone.Stb.StbUiHelper.FilterType;
import com.cynonex.duochang.phone.Stb.cell.RecordCell;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.duochang.phone.view.EmptyStateView;
import com.cynonex.duochang.phone.view.PageStatusView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StbRecordListPage extends BasePage {
	/**
	 * Page parameters carrying a separator flag; the constructor passes type straight to
	 * BasePageParams.
	 */
	public static class CellOptions extends BasePage.BasePageParams {
		public boolean hasSeparator = false;

		public CellOptions(int type) {
			super(type);
		}

	}

	private static final String TAG = StbRecordListPage.class.getSimpleName();
	/**
	 * Returned by both getPageTitle and getBackTitle.
	 */
	private static final String EMPTY_TEXT = ""; // 空标题

	private static final int LOAD_MODE_INITIAL = 0; // 首次加载(显示"正在加载中"状态)
	private static final int LOAD_MODE_REFRESH = 1; // 下拉刷新(无状态显示)

	// 视图
	private FrameLayout contentContainer = null;

	// 全部Tab
	private RefreshTableView allTable = null;

	// 我的Tab
	private RefreshTableView mineTable = null;

	// The tabs sit on the red title bar: the selected one white, with a white line under it.
	private static final int ACCENT_TEXT_COLOR = Color.WHITE;
	private static final int ACCENT_COLOR = Color.WHITE;

	/**
	 * Built in initFilterBar and set as the title bar's custom center item; its text and indicator
	 * views are recolored together by updateTabStyles.
	 */
	private LinearLayout filterBar = null;
	private TextView allTabText = null;
	private View allTabIndicator = null;
	private TextView mineTabText = null;
	private View mineTabIndicator = null;

	// 分页
	private StbUiHelper.FilterType filterType = StbUiHelper.FilterType.FILTER_ALL;

	/**
	 * -1 means the tab has no page yet: updateFilterVisibility loads a tab only while its cursor
	 * is -1, and refresh and retry reset it to -1 to start over; after a successful result it
	 * holds the server's startPos for the next loadMore.
	 */
	private int allLastId = -1; // 全部记录的获取起始位置
	private int mineLastId = -1; // 我的记录的获取起始位置

	/**
	 * Shared by both tabs, so a paging request asks for this many rows whichever tab set it last.
	 */
	private int pageSize = 15; // 上一次接口调用请求的大小，默认15

	/**
	 * Sent unchanged as userId on every request from both tabs.
	 */
	private String queryUserId = "0"; // 机顶盒查询接口传入的userId

	// 数据
	private List<SongInfo> allSongs = new ArrayList<SongInfo>();
	/**
	 * Each list holds server pages with every new page inserted at the front, and getSongAt reads
	 * it from the end, so display row 0 is the list's last element.
	 */
	private List<SongInfo> mineSongs = new ArrayList<SongInfo>();

	// 请求相关
	private boolean loading = false; // 是否有加载任务进行?

	// 记录选中的行,index
	private int selectedRow = -1;

	// 加载方式
	private int loadMode = LOAD_MODE_INITIAL; // 加载方式

	/**
	 * Lets onResume start the initial load of the all tab only once.
	 */
	private boolean firstShow = true;

	/**
	 * Written by the result callback just before updateEmptyState reads it to choose between the
	 * empty message and the error view.
	 */
	private boolean lastRequestSucceeded = false;
	private Context context = null;

	/**
	 * Keyed by user id and filled only from successful user-info lookups; it is never cleared
	 * here, so a user already fetched is bound from memory instead of a new lookup.
	 */
	private Map<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();
	
	// ------------------------------------------------------------------------------------//
	// Listeners
	// ------------------------------------------------------------------------------------//
	private final View.OnClickListener refreshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The title bar's refresh button reloads the active tab from its first page, the same
			// as a pull-down.
			refresh();
		}
	};

	private EmptyStateView.RefreshListener emptyRefreshListener = new EmptyStateView.RefreshListener() {

		@Override
		public void onRefresh() {
			// Restarts the active tab from its first page; unlike refresh it leaves loadMode and
			// pageSize as they are, so whether the list is cleared on the result depends on the
			// last mode set.
			if (filterType == FILTER_ALL) {
				allLastId = -1;
				loadRecords(allLastId);
			} else if (filterType == FILTER_MINE) {
				mineLastId = -1;
				loadRecords(mineLastId);
			}
		}
	};

	private EvTableView.DataSource allDataSource = new EvTableView.DataSource() {

		@Override
		public int numberOfSections(EvTableView tableView) {
			return 1;
		}

		@Override
		public int numberOfRows(EvTableView tableView, int section) {
			if (allSongs == null) {
				return 0;
			}
			return allSongs.size();
		}

		@Override
		public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
			// Both data sources dequeue with the same identifier derived from this page's hash
			// code, so the setup below runs only for a newly created cell and must suit both
			// tables.
			RecordCell cell = (RecordCell) tableView.dequeueReusableCell(StbRecordListPage.this.hashCode() + 1);
			if (cell == null) {
				cell = new RecordCell(getActivity(), StbRecordListPage.this.hashCode() + 1);
				cell.setExpandViewLeft(null);
				cell.setExpandViewTop(null);
				cell.setExpandViewRight(null);
				cell.setExpandViewMargin(Margins.DEFAULT);
				cell.setIconViewReserveSpace(true);
				cell.setIconViewAutoHide(false);
				cell.setHighlightable(false);
				cell.setLeftLayoutWidth(20);
			}
			// The last-row flag is recomputed on every bind because cells are reused across rows.
			if (row == allSongs.size() - 1) {
				cell.setLastRow(true);
			} else {
				cell.setLastRow(false);
			}
			// bindCell resolves the row through getSongAt, which follows filterType; this holds
			// for the all table because the result callback points filterType at the issuing tab
			// before calling reloadData.
			bindCell(cell, row);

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

	private EvTableView.DataSource mineDataSource = new EvTableView.DataSource() {

		@Override
		public int numberOfSections(EvTableView tableView) {
			return 1;
		}

		@Override
		public int numberOfRows(EvTableView tableView, int section) {
			if (mineSongs == null) {
				return 0;
			}
			return mineSongs.size();
		}

		@Override
		public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
			RecordCell cell = (RecordCell) tableView.dequeueReusableCell(StbRecordListPage.this.hashCode() + 1);
			if (cell == null) {
				cell = new RecordCell(getActivity(), StbRecordListPage.this.hashCode() + 1);
				cell.setExpandViewLeft(null);
				cell.setExpandViewTop(null);
				cell.setExpandViewRight(null);
				cell.setExpandViewMargin(Margins.DEFAULT);
				cell.setIconViewReserveSpace(true);
				cell.setIconViewAutoHide(false);
				cell.setHighlightable(false);
				cell.setLeftLayoutWidth(20);
			}
			// Same last-row handling as the all source, measured against the mine list.
			if (row == mineSongs.size() - 1) {
				cell.setLastRow(true);
			} else {
				cell.setLastRow(false);
			}
			// Relies on filterType being FILTER_MINE while the mine table binds, as the result
			// callback arranges before reloadData.
			bindCell(cell, row);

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

	private View.OnClickListener songMvClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener expects an Integer tag holding the display row, which bindCell passes
			// to setActionButton along with this listener; anything else is logged and ignored.
			if (v != null && v.getTag() != null && v.getTag() instanceof Integer) {
				Integer index = (Integer) v.getTag();
				SongInfo songInfo = getSongAt(index);
				if (null == songInfo) {
					Logger.error(TAG, "songInfo is null, return here");
					return;
				}

				// Rows without a video id have no MV to act on, so nothing happens beyond the log.
				final String mvid = songInfo.videoId;
				if (StringUtils.isEmpty(mvid)) {
					// 如果没有mvid
					Logger.error(TAG, "mvid is empty");
					return;
				}

				// Without a login the login page opens first, and the MV handling runs only if its
				// result reports success; the song is captured now so the callback uses this row's
				// song even if the list changes meanwhile.
				if (!LoginChecker.isLoggedIn()) {
					UserLoginPage.LoginPageParam param = new UserLoginPage.LoginPageParam(getTabIndex());
					final SongInfo song = songInfo;
					param.resultListener = new UserLoginPage.OnLoginResultListener() {
						@Override
						public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult result) {
							if (result != null && result.loginSuccess) {
								prepareMvDownload(mvid, song);
							}
						}
					};
					getActivity().startPage(UserLoginPage.class, param);
				} else {
					prepareMvDownload(mvid, songInfo);
				}
			} else {
				Logger.error(TAG, "return here");
			}
		}
	};

	private View.OnClickListener songDownloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != null && v.getTag() != null && v.getTag() instanceof Integer) {
				Integer index = (Integer) v.getTag();
				SongInfo songInfo = getSongAt(index);
				if (null == songInfo) {
					Logger.error(TAG, "songInfo is null, return here");
					return;
				}

				// Same login gate as the MV button; a successful login continues to openEditPage
				// with the captured song.
				if (!LoginChecker.isLoggedIn()) {
					UserLoginPage.LoginPageParam param = new UserLoginPage.LoginPageParam(getTabIndex());
					final SongInfo song = songInfo;
					param.resultListener = new UserLoginPage.OnLoginResultListener() {
						@Override
						public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult result) {
							if (result != null && result.loginSuccess) {
								openEditPage(song);
							}
						}
					};
					getActivity().startPage(UserLoginPage.class, param);
				} else {
					openEditPage(songInfo);
				}
			} else {
				Logger.error(TAG, "return here");
			}
		}
	};

	private EvTableView.OnSelectCellListener selectCellListener = new EvTableView.OnSelectCellListener() {

		@Override
		public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig config) {
			// Taps are ignored while a record request is in flight.
			if (loading) {
				return;
			}

			// With nothing selected the tapped row becomes selectedRow, and tapping that row again
			// clears it; tapping a different row marks that cell selected but leaves selectedRow
			// on the earlier one. Example: tap 2 sets 2, tap 2 again sets -1, tap 2 then 5 keeps 2
			// while cell 5 shows selected.
			boolean selected = false;
			if (selectedRow >= 0) {
				if (selectedRow == row) {
					selected = false;
					selectedRow = -1;
				} else {
					selected = true;
				}
			} else {
				selected = true;
				selectedRow = row;
			}

			// One flag drives the selection and all four expand areas of the cell together.
			config.selected = selected;

			config.leftExpandVisible = selected;
			config.topExpandVisible = selected;
			config.rightExpandVisible = selected;
			config.bottomExpandVisible = selected;
		}
	};

	private EvTableView.OnDeselectCellListener deselectCellListener = new EvTableView.OnDeselectCellListener() {

		@Override
		public void onDeselectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig config) {
			// Deselecting any row clears the recorded selection and hides every expand area.
			selectedRow = -1;

			config.selected = false;
			config.leftExpandVisible = false;
			config.topExpandVisible = false;
			config.rightExpandVisible = false;
			config.bottomExpandVisible = false;
		}
	};

	private RefreshView.OnLoadListener headerLoadListener = new RefreshView.OnLoadListener() {

		@Override
		public void onLoad(RefreshView pullRefreshView) {
			// Shared by both tables; since only the active tab's table is visible, refresh acts on
			// the tab the user pulled.
			refresh();
		}
	};

	private RefreshView.OnLoadListener footerLoadListener = new RefreshView.OnLoadListener() {

		@Override
		public void onLoad(RefreshView pullRefreshView) {
			// Pull-up paging is enabled only after a result reports more rows, so this runs only
			// past a loaded page.
			loadMore();
		}
	};

	/**
	 * Each tab sends its requests through its own manager; both deliver to the same callback
	 * below.
	 */
	private StbRecordManager allRecordManager = new StbRecordManager();
	private StbRecordManager mineRecordManager = new StbRecordManager();
	private StbRecordManager.ResultCallback recordResultCallback = new StbRecordManager.ResultCallback() {
		@Override
		public void onResult(StbRecordManager.RequestParam param, StbRecordManager.Result result) {
			// The result is applied to the tab that issued the request; the active tab is restored at the end.
			final FilterType activeType = filterType;
			// loadRecords sets type "1" only for the mine tab, so any other type routes the result
			// to the all tab.
			filterType = "1".equals(param.type) ? FILTER_MINE : FILTER_ALL;
			// On failure the list stays untouched; a toast appears only when the tab already has
			// rows, since an empty tab shows the error in its empty view through updateEmptyState.
			if (result.errorCode != 0) {
				if (filterType == FILTER_ALL) {
					if (allSongs.size() > 0) {
						showToast(result.errorMsg);
					}
				} else if (filterType == FILTER_MINE) {
					if (mineSongs.size() > 0) {
						showToast(result.errorMsg);
					}
				}
				loading = false;
				lastRequestSucceeded = false;
			} else {
                // Initial and refresh results replace the list; a loadMore result (mode 2) keeps
                // it and adds the new page.
                if((loadMode == LOAD_MODE_REFRESH || loadMode == LOAD_MODE_INITIAL)) {
                    if (filterType == FILTER_ALL) {
                        allSongs.clear();
                    } else if (filterType == FILTER_MINE) {
                        mineSongs.clear();
                    }
                }
                if (filterType == FILTER_ALL) {
					allTable.finishHeaderLoad();
					allTable.finishFooterLoad();
					// The page goes in at the front; with getSongAt reading from the end, a later
					// page appears below the rows already shown. Example: [a,b,c] then [d,e] gives
					// [d,e,a,b,c], shown as c,b,a,e,d.
					allSongs.addAll(0, result.resultList);
                    // lastId becomes the start position of the next loadMore. A non-zero server
                    // pageSize replaces the local one until refresh resets it to 15.
                    allLastId = result.startPos;
                    if (result.pageSize > 0) {
                        pageSize = result.pageSize;
                    }
                    // downable decides whether pull-up paging stays available for this tab.
                    if(result.downable){
                        allTable.setFooterLoadEnabled(true);
                    }else{
                        allTable.setFooterLoadEnabled(false);
                    }
                    allTable.reloadData();
                } else if (filterType == FILTER_MINE) {
                    mineTable.finishHeaderLoad();
                    mineTable.finishFooterLoad();
					mineSongs.addAll(0, result.resultList);
                    mineLastId = result.startPos;
                    if (result.pageSize > 0) {
                        pageSize = result.pageSize;
                    }
                    if(result.downable){
                        mineTable.setFooterLoadEnabled(true);
                    }else{
                        mineTable.setFooterLoadEnabled(false);
                    }
                    mineTable.reloadData();
				}
				loading = false;
				lastRequestSucceeded = true;
			}

			// These run while filterType still names the issuing tab, so the empty view and touch
			// re-enabling reach that tab even if the user has switched away.
			updateEmptyState(result.innerErrorCode);
			updateInteractionState();
			filterType = activeType;
		}
	};

	private PageStatusView allEmptyView = null;
	private PageStatusView mineEmptyView = null;

	/**
	 * Shows only the chosen tab's table and loads its first page while its cursor is still -1;
	 * returning to a loaded tab reuses its list without a request. Only the mine branch shows a
	 * loading empty view here.
	 */
	private void updateFilterVisibility() {
		if (filterType == FilterType.FILTER_ALL) {
			allTable.setVisibility(View.VISIBLE);
			mineTable.setVisibility(View.GONE);

			if (allLastId == -1) {
				this.loadRecords(allLastId);
			}
		} else if (filterType == FilterType.FILTER_MINE) {
			mineTable.setVisibility(View.VISIBLE);
			allTable.setVisibility(View.GONE);

			if (mineLastId == -1) {
				this.showMineEmptyLoading();
				this.loadRecords(mineLastId);
			}
		}
	}

	/**
	 * Delegates to cancelAllRequests, which stops both tabs' managers regardless of which tab is
	 * active.
	 */
	private void stopPendingRequests() {
		cancelAllRequests();
	}

	private void cancelAllRequests() {
		allRecordManager.stopRequest();
		mineRecordManager.stopRequest();
	}

	/**
	 * Fills a cell's uploader name and avatar from the cache or from a UserInfoUpdateOperation.
	 * The avatar view's tag holds the id of the lookup started for this cell, so when a reused
	 * cell is bound again the earlier observer is removed and a late reply for the old row cannot
	 * overwrite the new one.
	 */
	private void loadUserInfoAndBind(final RecordCell cell, final String userId, final String suffix) {
		// A null cell or empty user id leaves the cell as bindCell set it.
		if (cell == null || TextUtils.isEmpty(userId)) {
			return;
		}
		UserInfo cached = userInfoCache.get(userId);
		if (cached != null) {
			// A cache hit still cancels any lookup pending on this cell and clears the tag before
			// binding at once.
			Object pendingId = cell.getCenterSubLeftDraweeView().getTag();
			if (pendingId != null) {
				UserInfoUpdateOperation.getInstance().removeObserver((Long) pendingId);
			}
			cell.getCenterSubLeftDraweeView().setTag(null);
			bindUserInfo(cell, cached, suffix);
			return;
		}
		long requestId = -1;
		if (cell.getCenterSubLeftDraweeView().getTag() != null) {
			requestId = (Long) cell.getCenterSubLeftDraweeView().getTag();
		}
		if (requestId != -1) {
			UserInfoUpdateOperation.getInstance().removeObserver(requestId);
		}
		UserInfoUpdateOperation.UserInfoUpdateOperationParam param = new UserInfoUpdateOperation.UserInfoUpdateOperationParam();
		param.userId = userId;
		EvSDKRequest.OperationObserver opo = new EvSDKRequest.OperationObserver();
		opo.onFinishListener = new EvSDKRequest.OperationListener() {
			@Override
			public void onEvent(EvSDKRequest.OperationEvent event) {
				EvSDKRequest.OperationResult result = event.result;
				// A failed lookup is dropped: nothing is cached and the cell keeps its placeholder
				// and generic label, so the next bind tries again.
				if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
					return;
				}
				UserInfoUpdateOperation.UserInfoUpdateOperationResult optResult = (UserInfoUpdateOperation.UserInfoUpdateOperationResult) result;
				UserInfo userInfo = optResult.userInfo;
				userInfoCache.put(userId, userInfo);
				bindUserInfo(cell, userInfo, suffix);
			}
		};
		// The id is stored on the view so the next bind of this cell can cancel it.
		requestId = UserInfoUpdateOperation.getInstance().start(param, opo);
		cell.getCenterSubLeftDraweeView().setTag(requestId);
	}

	/**
	 * Maps a display row to the active tab's list read from the end: with 5 songs, row 0 reads
	 * index 4 and row 4 reads index 0; a negative or too large row gives null.
	 */
	private SongInfo getSongAt(int position) {
		SongInfo songInfo = null;
		if (filterType == FILTER_ALL) {
			if (position >= 0 && position < allSongs.size()) {
				songInfo = allSongs.get(allSongs.size() - position - 1);
			}
		} else if (filterType == FILTER_MINE) {
			if (position >= 0 && position < mineSongs.size()) {
				songInfo = mineSongs.get(mineSongs.size() - position - 1);
			}
		}
		return songInfo;
	}

	/**
	 * Returns the mine flag drawable only when a user is logged in and the id matches the
	 * profile's per StringUtils.isEqual; otherwise 0.
	 */
	private int getMineFlagIcon(String userId) {
		if (!EvAppState.getInstance().getProfile().isLoggedIn()) {
			return 0;
		}
		if (StringUtils.isEqual(EvAppState.getInstance().getProfile().getUserId(), userId, false)) {
			return R.drawable.stb_flag_mine_icon;
		} else {
			return 0;
		}
	}

	/**
	 * Marks a request in flight and sends it through the active tab's manager; the result arrives
	 * in recordResultCallback, which clears loading again. startId is the tab's cursor, -1 for a
	 * first page.
	 */
	private void loadRecords(int startId) {
		loading = true;

		StbRecordManager.RequestParam param = new StbRecordManager.RequestParam();
		param.startPos = startId;
		// A first page (-1) asks the default size: the other tab's last page left pageSize at 0.
		param.requestNum = startId == -1 ? 15 : pageSize;
		param.userId = queryUserId;
		if (filterType == FILTER_ALL) {
			allRecordManager.requestRecord(param, recordResultCallback);
		} else if (filterType == FILTER_MINE) {
			// This type marker is what the callback uses to route the result back to the mine tab.
			param.type = "1";
			mineRecordManager.requestRecord(param, recordResultCallback);
		}
	}

	/**
	 * Returns the row's share code rather than its song id, or null for a row getSongAt cannot
	 * resolve.
	 */
	private String getSongIdAt(int position) {
		SongInfo songInfo = getSongAt(position);
		if (songInfo == null) {
			return null;
		}
		return songInfo.shareCode;
	}

	/**
	 * Does nothing while isLoading() reports true; otherwise re-enables touch on the current
	 * filterType's table, undoing loadMore or showLoadingState, and hides the page loading
	 * indicator.
	 */
	private void updateInteractionState() {
		if (isLoading()) {
			return;
		}

		if (filterType == FILTER_ALL) {
			allTable.setAllowUserInteraction(true);
		} else {
			mineTable.setAllowUserInteraction(true);
		}

		hideLoading();
	}

	/**
	 * 初始化内容视图
	 */
	private void initContentViews() {


		// 自定义中间视图
		initFilterBar();
		// The title bar's right button becomes a refresh for the active tab.
		getTopView().getRightButton().setIcon(getActivity().getResources().getDrawable(R.drawable.title_refresh_icon));
		getTopView().getRightButton().setOnClickListener(refreshClickListener);
		// 初始化中间的筛选条
		getTopView().setCustomCenterItem(filterBar);

		// Both tables are stacked in one FrameLayout and only their visibility decides which
		// shows; initEmptyViews runs here so the status views exist before any result needs them.
		contentContainer = new FrameLayout(getActivity());

		initEmptyViews();

		allTable = new RefreshTableView(getActivity(), EvTableView.EvTableViewType.Plain);
		allTable.setBackgroundColor(ThemeUtils.getTableBackgroundColor());
		allTable.setDataSource(allDataSource);
		allTable.setHeaderLoadEnabled(true);
		// Paging starts disabled; the result callback turns it on when the server reports more
		// rows.
		allTable.setFooterLoadEnabled(false);
		allTable.setHeaderOnLoadListener(headerLoadListener);
		allTable.setFooterOnLoadListener(footerLoadListener);
		allTable.setOnSelectCellListener(selectCellListener);
		allTable.setOnDeselectCellListener(deselectCellListener);
		contentContainer.addView(allTable);

		mineTable = new RefreshTableView(getActivity(), EvTableView.EvTableViewType.Plain);
		mineTable.setBackgroundColor(ThemeUtils.getTableBackgroundColor());
		mineTable.setDataSource(mineDataSource);
		mineTable.setHeaderLoadEnabled(true);
		mineTable.setFooterLoadEnabled(false);
		mineTable.setHeaderOnLoadListener(headerLoadListener);
		mineTable.setFooterOnLoadListener(footerLoadListener);
		mineTable.setOnSelectCellListener(selectCellListener);
		mineTable.setOnDeselectCellListener(deselectCellListener);
		contentContainer.addView(mineTable);
		// The mine table starts hidden to match the initial all filter.
		mineTable.setVisibility(View.GONE);

		// 设置内容视图
		setContentView(contentContainer);
	}

	/**
	 * Builds two tab cells, each a label above a 4 dp indicator line, a fifth of the screen wide;
	 * e.g. a 1080 px screen at density 3 gives 216 px tabs with 12 px lines. updateTabStyles at
	 * the end sets the real colors for the current filterType.
	 */
	private void initFilterBar() {
		filterBar = new LinearLayout(context);
		filterBar.setOrientation(LinearLayout.HORIZONTAL);

		int barHeight = ThemeUtils.getFilterBarHeight(context);
		int lineHeight = (int) (4 * DisplayUtils.getDensity());
		int barWidth = ThemeUtils.getScreenWidth() / 5;

		{
			// 显示全部
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);

			// 文字
			allTabText = new TextView(context);
			allTabText.setTextSize(StyleManager.getInstance().textSize);
			allTabText.setTextColor(ACCENT_TEXT_COLOR);
			allTabText.setGravity(Gravity.CENTER);
			allTabText.setText("全部");
			// The top padding equals the indicator height, offsetting the line drawn below the
			// label.
			allTabText.setPadding(0, lineHeight, 0, 0);
			LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(barWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1);

			layout.addView(allTabText, textLP);

			// 分割线
			allTabIndicator = new View(context);
			allTabIndicator.setBackgroundColor(ACCENT_COLOR);
			LinearLayout.LayoutParams lineLP = new LinearLayout.LayoutParams(barWidth, lineHeight);
			layout.addView(allTabIndicator, lineLP);

			layout.setMinimumWidth(barWidth);
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the already active tab does nothing, so no reload or event log
					// happens.
					if (filterType == FILTER_ALL) {
						return;
					}

					filterType = FILTER_ALL;
					updateTabStyles();
					updateFilterVisibility();
				}
			});

			LinearLayout.LayoutParams barLP = new LinearLayout.LayoutParams(barWidth, barHeight);
			filterBar.addView(layout, barLP);
		}

		{
			// 显示我的
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			// 文字
			mineTabText = new TextView(context);
			mineTabText.setTextSize(StyleManager.getInstance().textSize);
			mineTabText.setTextColor(0xFF141414);
			mineTabText.setGravity(Gravity.CENTER);
			mineTabText.setText("我的");
			mineTabText.setPadding(0, lineHeight, 0, 0);
			LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(barWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			layout.addView(mineTabText, textLP);

			// 分割线
			mineTabIndicator = new View(context);
			mineTabIndicator.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams lineLP = new LinearLayout.LayoutParams(barWidth, lineHeight);
			layout.addView(mineTabIndicator, lineLP);

			layout.setMinimumWidth(barWidth);
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (filterType == FILTER_MINE) {
						return;
					}

					// The mine tab needs a logged-in user; otherwise the login page opens and the
					// switch happens only after a successful login result.
					if (EvAppState.getInstance().getProfile().isLoggedIn()) {
						filterType = FILTER_MINE;
						updateTabStyles();
						updateFilterVisibility();
					} else {
						// 打开登录页面
						UserLoginPage.LoginPageParam param = new UserLoginPage.LoginPageParam(getTabIndex());
						param.resultListener = new UserLoginPage.OnLoginResultListener() {

							@Override
							public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult result) {
								if (result != null && result.loginSuccess == true) {
									filterType = FILTER_MINE;
									updateTabStyles();
									updateFilterVisibility();
								}
							}
						};
						getActivity().startPage(UserLoginPage.class, param);
					}
				}
			});

			LinearLayout.LayoutParams barLP = new LinearLayout.LayoutParams(barWidth, barHeight);
			filterBar.addView(layout, barLP);
		}

		updateTabStyles();
	}

	/**
	 * Both retry handlers act on the current filterType rather than on the view they belong to, so
	 * each restarts the visible tab from its first page with its loading view shown.
	 */
	private void initEmptyViews() {
		allEmptyView = new PageStatusView(context);
		allEmptyView.setClickRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When NetState reports network type 3, only a toast is shown and no request
				// starts.
				if (NetState.getInstance().getNetworkType() == 3) {
					EvToast.show(context, "无法连接，请检查您的网络!");
				} else {
					if (filterType == FILTER_ALL) {
						allLastId = -1;
						showEmptyLoading();
						loadRecords(allLastId);
					} else if (filterType == FILTER_MINE) {
						mineLastId = -1;
						showMineEmptyLoading();
						loadRecords(mineLastId);
					}
				}
			}
		});

		mineEmptyView = new PageStatusView(context);
		mineEmptyView.setClickRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetState.getInstance().getNetworkType() == 3) {
					EvToast.show(context, "无法连接，请检查您的网络!");
				} else {
					if (filterType == FILTER_ALL) {
						allLastId = -1;
						showEmptyLoading();
						loadRecords(allLastId);
					} else if (filterType == FILTER_MINE) {
						mineLastId = -1;
						showMineEmptyLoading();
						loadRecords(mineLastId);
					}
				}
			}
		});
	}

	/**
	 * Rebinds every part of a reused cell from the row's song: title, type icon, source label,
	 * avatar and action button. The score becomes a suffix, e.g. scores "87" appends "|87分" to the
	 * source text, while an empty score adds nothing.
	 */
	private void bindCell(RecordCell cell, int row) {
		SongInfo songInfo = getSongAt(row);
		String score = songInfo.scores;
		if (!StringUtils.isEmpty(score)) {
			score = score + "分";
		}
		// Clears what the previous row left in this recycled cell before anything is set.
		cell.resetContent();

		boolean isRecord = false;
		boolean isMv = false;
		String title = songInfo.songName;
		cell.setMainLabelText(title);

		String scoreInfoTxt = "";
		if (!StringUtils.isEmpty(score)) {
			scoreInfoTxt += "|" + score;
		}

		cell.setSubText(title, null);
		// Without fileType the kind is inferred: a share code means a recording and a video id
		// means an MV, and both flags can be set. With fileType, "0" and "2" are recordings, "1"
		// and "3" are MVs, and any other value gets no icon and no action button.
		if (TextUtils.isEmpty(songInfo.fileType)) {
			isRecord = !StringUtils.isEmpty(songInfo.shareCode);
			isMv = !StringUtils.isEmpty(songInfo.videoId);
			if (isRecord) {
				cell.setLeftIcon(R.drawable.stb_flag_record_icon);
			} else if (isMv) {
				cell.setLeftIcon(R.drawable.icon_mv);
			} else {
				cell.setLeftIcon(0);
			}
		} else {
			if (TextUtils.equals("0", songInfo.fileType)) {
				isRecord = true;
				cell.setLeftIcon(R.drawable.stb_flag_record_icon);
			} else if (TextUtils.equals("1", songInfo.fileType)) {
				// MV
				isMv = true;
				cell.setLeftIcon(R.drawable.icon_mv);
			} else if (TextUtils.equals("2", songInfo.fileType)) {
				// 照片MV
				isRecord = true;
				cell.setLeftIcon(R.drawable.song_type_icon_photomv);
			} else if (TextUtils.equals("3", songInfo.fileType)) {
				// 梦工厂
				isMv = true;
				cell.setLeftIcon(R.drawable.song_type_icon_dreamworks);
			} else {
				cell.setLeftIcon(0);
			}
		}

		GenericDraweeHierarchy hierarchy = cell.getCenterSubLeftDraweeView().getHierarchy();
		// The placeholder is reset on every bind because only the sr 2 branch with a user id sets
		// one.
		hierarchy.setPlaceholderImage(null);
		cell.getCenterSubLeftDraweeView().setVisibility(View.VISIBLE);
		// sr selects the source label: 0 and 1 use fixed texts and bundled images, 2 names the
		// phone user, and any other value shows the singer name.
		if (songInfo.sr == 0) {
			// 来自点歌台
			cell.getCenterSubLeftDraweeView().setImageURI(Uri.parse("res:///2131231601"));
			cell.getCenterSubLeftView().setTextColor(0xFFA6A6A6);
			cell.setSourceLabel(true, "来自点歌台" + scoreInfoTxt);
		} else if (songInfo.sr == 1) {
			cell.getCenterSubLeftDraweeView().setImageURI(Uri.parse("res:///2131231600"));
			cell.getCenterSubLeftView().setTextColor(0xFFA6A6A6);
			cell.setSourceLabel(true, "来自手机用户" + scoreInfoTxt);
		} else if (songInfo.sr == 2) {
			cell.getCenterSubLeftView().setTextColor(0xFFA6A6A6);
			cell.setSourceLabel(true, "来自手机用户" + scoreInfoTxt);
			// Without a user id an sr 2 row keeps the generic phone-user image and label.
			if (TextUtils.isEmpty(songInfo.songUserId)) {
				cell.getCenterSubLeftDraweeView().setImageURI(Uri.parse("res:///2131231600"));
				cell.getCenterSubLeftView().setTextColor(0xFFA6A6A6);
				cell.setSourceLabel(true, "来自手机用户" + scoreInfoTxt);
			} else {
				hierarchy.setPlaceholderImage(R.drawable.icon_pick_source_phone);
				// The current user's own rows use the profile nickname and avatar directly, but
				// only when the nickname is non-empty, otherwise the generic label set above
				// stays; other users' rows go through loadUserInfoAndBind, which may fill the
				// label later.
				if (TextUtils.equals(songInfo.songUserId, EvAppState.getInstance().getProfile().getUserId())) {
					if (!StringUtils.isEmpty(EvAppState.getInstance().getProfile().getNickname())) {
						cell.getCenterSubLeftView().setTextColor(0xFFF51450);
						cell.setSourceLabelColored(true, EvAppState.getInstance().getProfile().getNickname(),
								0xFFF51450, scoreInfoTxt, 0xFFA6A6A6);
						String avatarUrl = EvAppState.getInstance().getProfile().getAvatarUrl();
						if (avatarUrl != null) {
							cell.getCenterSubLeftDraweeView().setImageURI(Uri.parse(avatarUrl));
						}
					}
				} else {
					cell.getCenterSubLeftView().setTextColor(0xFFA6A6A6);
					loadUserInfoAndBind(cell, songInfo.songUserId, scoreInfoTxt);
				}
			}
		} else {
			cell.getCenterSubLeftDraweeView().setImageURI(Uri.parse("res:///2131231601"));

			cell.setSourceLabel(true, songInfo.singerName + scoreInfoTxt);
			cell.getCenterSubLeftView().setTextColor(0xFFA6A6A6);
		}
		// When both flags are set the MV listener wins; the row is passed along so the click
		// listener can find the song again.
		if (isMv) {
			cell.setActionButton(true, R.drawable.load_save_icon_n, row, songMvClickListener);
		} else if (isRecord) {
			cell.setActionButton(true, R.drawable.load_save_icon_n, row, songDownloadClickListener);
		} else {
			cell.setActionButton(false, 0, 0, null);
		}
	}
	
    /**
     * Touch input is blocked on the active tab's table during a page-more load.
     */
    private void loadMore() {
        (filterType == FILTER_MINE ? mineTable : allTable).setAllowUserInteraction(false);
        // Mode 2 is neither initial nor refresh, so the result callback keeps the current list and
        // adds the new page instead of clearing it.
        loadMode = LOAD_MODE_INITIAL + 2;

        if (filterType == FILTER_ALL) {
            loadRecords(allLastId);
        } else if (filterType == FILTER_MINE) {
            loadRecords(mineLastId);
        }
    }

	/**
	 * Restores the default page size of 15, marks the load as a refresh so the result replaces the
	 * list, and restarts the active tab from -1.
	 */
	private void refresh() {
		pageSize = 15;
		loadMode = LOAD_MODE_REFRESH;

		if (filterType == FILTER_ALL) {
			allLastId = -1;
			loadRecords(allLastId);
		} else if (filterType == FILTER_MINE) {
			mineLastId = -1;
			loadRecords(mineLastId);
		}
	}

	/**
	 * Chooses the empty view for the tab named by filterType: on success with no rows a hint, on
	 * success with rows none; on failure an error built from detail, with pull-down and pull-up
	 * both switched off until a later success turns pull-down back on.
	 */
	private void updateEmptyState(String detail) {
		if (filterType == FILTER_ALL) {
			if (lastRequestSucceeded == true) {
				allTable.setHeaderLoadEnabled(true);
				if (allSongs.size() == 0) {
					showEmptyMessage("还没有任何作品产生，快去唱几首");
				} else {
					allTable.setEmptyView(null);
				}
			} else {
				showEmptyError(StringUtils.getErrorMessage(context, R.string.load_data_failure, detail));
				allTable.setHeaderLoadEnabled(false);
                allTable.setFooterLoadEnabled(false);
			}
		} else if (filterType == FILTER_MINE) {
			if (lastRequestSucceeded == true) {
				mineTable.setHeaderLoadEnabled(true);
				if (mineSongs.size() == 0) {
					showMineEmptyMessage("还没有任何作品产生，快去唱几首");
				} else {
					mineTable.setEmptyView(null);
				}
			} else {
				showMineEmptyError(StringUtils.getErrorMessage(context, R.string.load_data_failure, detail));
				mineTable.setHeaderLoadEnabled(false);
                mineTable.setFooterLoadEnabled(false);
			}
		}
	}

	/**
	 * Overwrites the source label with the fetched name plus the score suffix, and sets the avatar
	 * only when a URL is present, leaving the placeholder otherwise.
	 */
	private void bindUserInfo(RecordCell cell, final UserInfo userInfo, final String suffix) {
		if (cell == null || userInfo == null) {
			return;
		}
		cell.setSourceLabel(true, userInfo.name + suffix);
		if (userInfo.headIconURL != null) {
			cell.getCenterSubLeftDraweeView().setImageURI(Uri.parse(userInfo.headIconURL));
		}
	}

	/**
	 * Each showEmpty helper fills the all tab's status view and attaches it as that table's empty
	 * view; the showMineEmpty helpers below do the same for the mine tab.
	 */
	private void showEmptyStatus(int type) {
		allEmptyView.showStatusRes(type);
		allTable.setEmptyView(allEmptyView);
	}

	private void showEmptyMessage(String message) {
		allEmptyView.showStatus(message);
		allTable.setEmptyView(allEmptyView);
	}

	private void showEmptyImage(int imgResid) {
		allEmptyView.setActionImage(imgResid, null, true);
		allTable.setEmptyView(allEmptyView);
	}

	private void showEmptyError(String error) {
		allEmptyView.showError(error);
		allTable.setEmptyView(allEmptyView);
	}

	private void showEmptyLoading() {
		allEmptyView.showLoading("正在加载...", true);
		allTable.setEmptyView(allEmptyView);
	}

	/**
	 * Acts only while the page is active: blocks touch on the current tab's table and shows the
	 * page loading prompt; updateInteractionState reverses both.
	 */
	private void showLoadingState(String prompt) {
		if (isActive()) {
			if (filterType == FILTER_ALL) {
				allTable.setAllowUserInteraction(false);
			} else {
				mineTable.setAllowUserInteraction(false);
			}
			showLoading(prompt);
		}
	}

	private void showMineEmptyStatus(int type) {
		mineEmptyView.showStatusRes(type);
		mineTable.setEmptyView(mineEmptyView);
	}

	private void showMineEmptyMessage(String message) {
		mineEmptyView.showStatus(message);
		mineTable.setEmptyView(mineEmptyView);
	}

	private void showMineEmptyImage(int imgResid) {
		mineEmptyView.setActionImage(imgResid, null, true);
		mineTable.setEmptyView(mineEmptyView);
	}

	private void showMineEmptyError(String error) {
		mineEmptyView.showError(error);
		mineTable.setEmptyView(mineEmptyView);
	}

	private void showMineEmptyLoading() {
		mineEmptyView.showLoading("正在加载...", true);
		mineTable.setEmptyView(mineEmptyView);
	}

	/**
	 * Null messages are skipped, so a failed result without errorMsg shows no toast.
	 */
	private void showToast(String message) {
		if (message != null) {
			EvToast.show(getActivity(), message, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Hands the song's fields to StbRecordEditPage; the share code falls back to vShareCode when
	 * shareCode is null, and the source is the session's company name.
	 */
	private void openEditPage(SongInfo songInfo) {
		StbRecordEditPage.EditParam param = new StbRecordEditPage.EditParam(getTabIndex());
		param.songId = songInfo.songId;
		param.shareCode = songInfo.shareCode == null ? songInfo.vShareCode : songInfo.shareCode;
		param.recordType = songInfo.type;
		param.source = EvAppState.getInstance().getSession().getCompanyName();
		param.score = songInfo.scores;
		param.fileType = songInfo.fileType;
		getActivity().startPage(StbRecordEditPage.class, param);
	}

	private void prepareMvDownload(String mvid, SongInfo songInfo) {

	}

	/**
	 * Stops and drops both managers, so it must run last, in onDestroy; nothing may request
	 * records after it.
	 */
	private void releaseManagers() {
		allRecordManager.stopRequest();
		mineRecordManager.stopRequest();
		allRecordManager = null;
		mineRecordManager = null;
	}

	/**
	 * Gives the active tab's label and indicator the accent color and the other tab a fixed
	 * unselected text color with a transparent line, and logs a display event with the user id on
	 * every call, including the first one from initFilterBar.
	 */
	private void updateTabStyles() {
		if (filterType == FILTER_MINE) {
			ClickEventLogger
					.logEvent(context, "我的显示次数", EvAppState.getInstance().getProfile().getUserId());
			allTabText.setTextColor(0xFF141414);
			allTabIndicator.setBackgroundColor(Color.TRANSPARENT);
			mineTabText.setTextColor(ACCENT_TEXT_COLOR);
			mineTabIndicator.setBackgroundColor(ACCENT_COLOR);
		} else {
			ClickEventLogger
					.logEvent(context, "全部显示次数", EvAppState.getInstance().getProfile().getUserId());
			allTabText.setTextColor(ACCENT_TEXT_COLOR);
			allTabIndicator.setBackgroundColor(ACCENT_COLOR);
			mineTabText.setTextColor(0xFF141414);
			mineTabIndicator.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	protected String getPageTitle() {
		return EMPTY_TEXT;
	}

	/**
	 * Stops both tabs' pending requests before returning true to the base page.
	 */
	@Override
	protected boolean onBackPressed() {
		stopPendingRequests();
		return true;
	}

	protected String getBackTitle() {
		return EMPTY_TEXT;
	}

	@Override
	protected void onCreate(PageLifecycle.PageEnterParams params) {
		super.onCreate(params);
		// context is captured before initContentViews, which builds the filter bar and status
		// views with it.
		context = getContext();
		initContentViews();
	}

	@Override
	protected void onDestroy() {
		// The managers are stopped and released before the base page tears down.
		releaseManagers();

		super.onDestroy();
	}

	@Override
	protected void onExit(PageLifecycle.PageExitParam param) {
		super.onExit(param);
	}

	@Override
	protected void onResume(PageLifecycle.PageResumeParam params) {
		super.onResume(params);
		// Only the first resume loads anything: the all tab, shown by default, gets its loading
		// view and first page, and later resumes keep the lists as they are.
		if (firstShow == true) {
			showEmptyLoading();
			loadRecords(allLastId);
			firstShow = false;
		}
	}
}
