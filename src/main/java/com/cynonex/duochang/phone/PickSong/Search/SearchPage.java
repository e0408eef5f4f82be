/*
 * Runs a song search screen in two modes that swap visibility in the same content area. While the
 * user types, a suggestion table shows quick matches or saved history. After a search, a paged
 * result list shows singers and songs. Typing calls the model's quick search, and its refresh
 * callback reloads the suggestion table. A full search clears the shared data, starts separate
 * singer and song requests, and the model's result callback rebuilds the list once both have
 * finished. Songs can be sent to the bound room, moved to the top or collected, and the shared
 * operationBusy flag blocks new actions while a request is running.
 */
package com.cynonex.duochang.phone.PickSong.Search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.KeyboardUtils;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.EvSearchView;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.EvButton;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.PickSong.ButtonFactory;
import com.cynonex.duochang.phone.PickSong.RightTextButton;
import com.cynonex.duochang.phone.PickSong.SongRowView;
import com.cynonex.duochang.phone.PickSong.SongSelectListener;
import com.cynonex.duochang.phone.PickSong.SongListPage.SongListParams;
import com.cynonex.duochang.phone.PickSong.Singer.SingerCellView;
import com.cynonex.duochang.phone.PickSong.Singer.SingerSong.SingerSongPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.Stb.Song.Selected.SelectedSongPage;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.duochang.phone.view.EmptyStateView;
import lib.ui.anim.effect.SelectAnimationHelper;
import image.cache.file.util.ResourceUri;

import java.util.ArrayList;

/**
 * The fields below are shared by the anonymous data sources and listeners. Those callbacks only
 * read searchData and resultMode, and the model fills both before it calls back.
 */
public class SearchPage extends BasePage
{
    private static final String LOG_TAG = "SearchPage";

    /**
     * Set in initModels from getContext(). Every view built later uses it, so initModels must run
     * before initContentView.
     */
    private Context context;
    /**
     * Holds the lists that both data sources read: quickItems, history, singers and songs.
     * SearchModel fills it, and search() and the more-singers footer clear it.
     */
    private SearchData searchData;
    /**
     * Makes the quick, singer, song, history, collect and room-song requests. It reports back
     * through the refresh and result listeners that initModels registers.
     */
    private SearchModel searchModel;

    private LinearLayout emptyContainer; // 无结果时搜索页填充的空白区域
    private EmptyStateView emptyStateView; // 无结果时列表的视图
    /**
     * Despite its name, resultDataSource.viewForHeader returns it as a section header. Tapping it
     * expands the singer list.
     */
    private LinearLayout moreFooter; // 点击更多

    private EvSearchView searchView;
    private Button searchButton; // 搜索按钮
    /**
     * Built by ButtonFactory.createStbButton and cast to RightTextButton wherever its count label
     * is set. It is visible only while results are shown.
     */
    private View statusView; // 点歌状态

    private EvTableView quickResultTable; // 下拉匹配数据列表
    private RefreshTableView songListView; // 搜索结果
    private View feedbackView; // 反馈

    // 搜索关键字
    private String currentKeyword;
    // 操作禁用
    public boolean operationBusy = false;

    // 搜索模式
    public int resultMode = 0; // 0 无结果, 1 只有歌手, 2 只有歌曲, 3 有歌手和歌曲

    /**
     * Set by each new search and cleared the first time a non-failed result reloads the list. The
     * list therefore scrolls to the top once per query, and pages loaded later do not jump back.
     */
    private boolean pendingReset = false; // 延迟重置
    /**
     * Set by the more-singers footer and cleared by search(). While true, numberOfRows reports the
     * full singer count for every section and the header is hidden.
     */
    private boolean showingMore = false; // 查看更多歌手
    /**
     * Set when a song page is requested through load-more and cleared by search(). Its only use is
     * deciding whether taps on rows past 30 are logged as post-more taps.
     */
    private boolean moreLoaded = false;

    /**
     * Holds the screen rectangle of the last tapped song cell. It stays null until a song is
     * tapped, and hideAnchorPopup skips the dismiss while it is null.
     */
    private Rect anchorRect = null; // 点歌Anchor
    /**
     * Holds 20 dp converted to pixels in initModels. For example, a density of 2.0 gives 40.
     */
    private int anchorXOffset = 0;
    /**
     * Stays at -1 until resultSelectListener selects a song row. It is not reset on deselect, so
     * the expand-menu buttons act on the last selected row.
     */
    private int selectedSongIndex = -1;
    private int selectedSectionIndex = -1;

    /**
     * Set true at the end of onCreate and false in onDestroy.
     */
    private boolean attached = false; // 页面是否attached

    public boolean showCollect = true;
    public SongSelectListener songSelectListener = null;
    public int iconResId = 0; // 类型图标资源
    public boolean pickMode = true;
    /**
     * Stays null unless the page was started with SearchPageArgs. getSongClickListener reads its
     * pages list when songSelectListener is set.
     */
    private SearchPageArgs launchArgs = null;

    /**
     * Launch options that onCreate copies into the page's public fields of the same name.
     */
    public static class SearchPageArgs extends BasePage.BasePageParams
    {
        public boolean fromHistory = false;
        public boolean showCollect = true;
        public SongSelectListener songSelectListener = null;
        public int iconResId = 0; // 类型图标资源
        public boolean pickMode = true;
        /**
         * Holds the page chain passed on to songSelectListener. A copy is made with this page
         * appended, so the list itself is not changed.
         */
        public final ArrayList<PageItem> pages = new ArrayList<PageItem>();

        public SearchPageArgs(int callId)
        {
            super(callId);
        }
    }

    // 搜索推荐
    private EvTableView.DataSource quickSearchSource = new EvTableView.DataSource()
    {
        @Override
        public View viewForHeader(EvTableView widget, int section)
        {
            return null;
        }

        // Builds the suggestion cells in three sections: quick matches, history entries and a
        // single clear-history button. The section number doubles as the reuse id, so each section
        // only gets back cells of its own layout.
        @Override
        public TableCellView cellForRow2(EvTableView widget, int section, int row)
        {
            TableCellView cell;
            String name;
            SpannableString hlName;

            // Row bounds come from numberOfRows, so the get(row) calls below stay within the
            // lists.
            switch (section)
            {
                // 第一区 匹配结果
                case 0: {
                    // Accessory visibility and icon masking are set only when a cell is first
                    // created. Cells reused for section 0 keep their accessory visible.
                    cell = widget.dequeueReusableCell(section);
                    if (null == cell)
                    {
                        cell = new TableCellView(context, section);
                        cell.getAccessoryView().setVisibility(View.VISIBLE);
                        cell.setIconMaskWithRoundedRect(false);
                    }

                    QuickSearchOperation.QuickSearchItem item = searchData.quickItems.get(row);

                    // Marks the part of the name that matches the current text in the search box.
                    hlName = highlightKeyword(item.name);
                    cell.getCenterMainLabel().setText(hlName);
                    cell.setIconViewReserveSpace(true);
                    // A dataType of 1 marks a singer entry and gets the singer icon. Every other
                    // value is treated as a plain keyword.
                    if (item.dataType == 1)
                    {
                        cell.getIconView().setIcon(getDrawable(R.drawable.search_result_key_singer_icon));
                    }
                    else
                    {
                        cell.getIconView().setIcon(getDrawable(R.drawable.search_result_key_icon));
                    }
                }
                    break;
                // 第二区，搜索历史
                case 1: {
                    cell = widget.dequeueReusableCell(section);
                    if (cell == null)
                    {
                        cell = new TableCellView(context, section);
                        // 移除Accessory
                        cell.getAccessoryView().setVisibility(View.GONE);
                        cell.setIconMaskWithRoundedRect(false);
                    }

                    // This section only has rows while quickItems is empty, so history and matches
                    // never show together.
                    name = searchData.history.get(row).name;
                    cell.getCenterMainLabel().setText(name);
                    cell.setIconViewReserveSpace(true);
                    // 设置图标
                    if (searchData.history.get(row).dataType == 1)
                    {
                        cell.getIconView().setIcon(getDrawable(R.drawable.search_result_key_singer_icon));
                    }
                    else
                    {
                        cell.getIconView().setIcon(getDrawable(R.drawable.search_history_icon));
                    }
                }
                    break;
                // 第三区 清空历史
                case 2: {
                    cell = widget.dequeueReusableCell(section);
                    if (cell == null)
                    {
                        cell = new TableCellView(context, section);
                        // The button is set up only when the cell is created. A reused section-2
                        // cell keeps its button and click handler.
                        setupClearHistoryCell(cell);
                    }
                    // 隐藏IconView
                    cell.setIconViewReserveSpace(false);
                }
                    break;
                default:
                    // Reached only if the table asks for a section number above 2.
                    cell = new TableCellView(getContext());
                    break;
            }

            return cell;
        }

        @Override
        public int numberOfSections(EvTableView widget)
        {
            // Returns 3 when history exists and 2 otherwise, so the clear-history section is only
            // requested when there is something to clear. For example, with no history and no
            // matches, sections 0 and 1 both report zero rows and the table shows its empty view.
            int count = 0;
            /* 第一区为匹配数据（有跳转图标）
               第二区为搜索历史（无跳转图标）
			   第三区为清除历史的ButtonCell
			*/
            if (searchData.getHistoryCount() > 0)
            {
                count = 3;
            }
            else
            {
                count = 2;
            }
            return count;
        }

        @Override
        public int numberOfRows(EvTableView widget, int section)
        {
            int count = 0;
            switch (section)
            {
                case 0:
                    count = searchData.quickItems.size();
                    break;
                // Five quick matches give 5 rows in section 0 and zero rows in sections 1 and 2,
                // which hides history and the clear button while the user is typing.
                case 1:
                    // 如果有匹配项则不显示搜索历史
                    if (searchData.quickItems.size() > 0)
                    {
                        count = 0;
                    }
                    else
                    {
                        count = searchData.getHistoryCount();
                    }
                    break;
                case 2:
                    // The clear button gets exactly one row, and only when there are no matches.
                    // This section is only asked for when numberOfSections returned 3.
                    if (searchData.quickItems.size() > 0)
                    {
                        count = 0;
                    }
                    else
                    {
                        count = 1;
                    }
                    break;
            }
            return count;
        }

        @Override
        public View viewForFooter(EvTableView widget, int section)
        {
            return null;
        }
    };

    /**
     * Routes a tap by section. A singer entry saves history and opens that singer's songs. A
     * keyword entry runs a full search. Section 2 clears history, which is the same action the
     * clear button itself performs.
     */
    private EvTableView.OnSelectCellListener quickSearchSelectListener = new EvTableView.OnSelectCellListener()
    {
        @Override
        public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig config)
        {
            QuickSearchOperation.QuickSearchItem item;
            switch (section)
            {
                case 0: {
                    ClickEventLogger.logEvent(context, "点击候选字次数");

                    item = searchData.quickItems.get(row);
                    if (item.dataType == 1)
                    {
                        ClickEventLogger.logEvent(context, "点击歌星次数");

                        // History is saved before navigating, so the singer shows up in the
                        // history list when the user comes back.
                        searchModel.saveSearchHistory(item);

                        // 打开歌星歌曲
                        SongListParams param = new SongListParams(getTabIndex());
                        param.name = item.name;
                        param.title = param.name;
                        param.id = item.id;
                        param.fileUrl = item.lowFileUrl;
                        param.fromSearch = true;
                        param.allowSelect = false;
                        param.showCollect = showCollect;
                        param.iconResId = iconResId;
                        param.songSelectListener = songSelectListener;
                        param.pickMode = pickMode;
                        // Appends this page to the chain handed to the singer song page, together
                        // with the selection options copied from the launch args.
                        param.pages.add(SearchPage.this); // 搜索界面
                        getActivity().startPage(SingerSongPage.class, param);
                    }
                    else
                    {
                        // search() also puts the text in the box, saves it as a keyword and
                        // switches to the result list.
                        search(item.name);
                    }
                }
                break;
                case 1: {
                    // History rows follow the same singer-or-keyword split as quick matches in
                    // section 0.
                    item = searchData.history.get(row);
                    if (item.dataType == 1)
                    {
                        ClickEventLogger.logEvent(context, "点击歌星次数");

                        searchModel.saveSearchHistory(item);

                        SongListParams param = new SongListParams(getTabIndex());
                        param.name = item.name;
                        param.title = param.name;
                        param.id = item.id;
                        param.fileUrl = item.lowFileUrl;
                        param.fromSearch = true;
                        param.allowSelect = false;
                        param.showCollect = showCollect;
                        param.iconResId = iconResId;
                        param.songSelectListener = songSelectListener;
                        param.pickMode = pickMode;
                        param.pages.add(SearchPage.this); // 搜索界面

                        getActivity().startPage(SingerSongPage.class, param);
                    }
                    else
                    {
                        search(item.name);
                    }
                }
                break;
                // Tapping anywhere on the clear row clears history, as well as tapping its button.
                case 2: {
                    // 清空历史
                    searchModel.clearSearchHistory();
                }
                break;
                default:
                    Logger.logUnhandledSection();
                    break;
            }
        }
    };

    // 搜索结果
    private EvTableView.DataSource resultDataSource = new EvTableView.DataSource()
    {
        // Returns the more-singers header only if more than 3 singers are loaded, the model total
        // is above 3, and the list is not already expanded. In mode 1 it goes on every section; in
        // mode 3 only on section 0. For example, mode 3 with 5 loaded singers and a total of 12
        // puts it on section 0.
        @Override
        public View viewForHeader(EvTableView widget, int section)
        {
            if (1 == resultMode && !showingMore && (searchData.singers.size() > 3) && (searchModel.singerTotal > 3))
            {
                return moreFooter;
            }
            else if (3 == resultMode && !showingMore && (searchData.getSingerCount() > 3) && (searchModel.singerTotal > 3) && 0 == section)
            {
                return moreFooter;
            }
            else
            {
                return null;
            }
        }

        // Reuse ids are derived from this page's hashCode so singer and song cells never swap
        // layouts. A cell type other than 1 or 2 gets no bound cell and returns null.
        @Override
        public TableCellView cellForRow2(EvTableView widget, int section, int row)
        {
            boolean isSingerCell = false;

            // For example, a hashCode of 1000 gives singer cells id 1001 and song cells id 1002.
            int cellId = SearchPage.this.hashCode() + 1;
            int cellType = searchData.getCellType(section, resultMode);
            if (1 == cellType)
            {
                isSingerCell = true;
            }
            else if (2 == cellType)
            {
                cellId++;
            }

            // The dequeued cell may have been bound to a different row before, so every bind call
            // below overwrites its old contents.
            TableCellView cell = widget.dequeueReusableCell(cellId);
            if (cell == null)
            {
                if (isSingerCell)
                {
                    cell = new SingerCellView(context, cellId);
                }
                else
                {
                    cell = new SongRowView(context, cellId);
                    SongRowView songRow = (SongRowView) cell;
                    songRow.setLeftLayoutWidth(20);
                    cell.setExpandViewMargin(Margins.DEFAULT);
                }
            }
            // 移除背景色
            cell.setCellBackgroundImage(null);

            if (isSingerCell)
            {
                // Returns null instead of indexing past the singers list when the table asks for
                // more rows than are loaded.
                if (row >= searchData.singers.size())
                {
                    return null;
                }

                // 单行显示歌手,设置歌手信息
                SingerCellView singerCell = (SingerCellView) cell;
                bindSingerCell(singerCell, row);
            }
            else if (2 == cellType)
            {
                if (row >= searchData.songs.size())
                {
                    return null;
                }

                SongRowView songRow = (SongRowView) cell;
                bindSongCell(songRow, row);
            }
            else
            {
                return null;
            }

            return cell;
        }

        @Override
        public int numberOfSections(EvTableView widget)
        {
            // The section count depends on resultMode, which updateResultView sets only after both
            // searches finish.
            return searchData.getSectionCount(resultMode);
        }

        @Override
        public int numberOfRows(EvTableView widget, int section)
        {
            int count;
            // While expanded, every section reports the full singer count and ignores the per-mode
            // row layout.
            if (showingMore)
            {
                count = searchData.singers.size();
            }
            else
            {
                count = searchData.getRowCount(section, resultMode);
            }
            return count;
        }

        @Override
        public View viewForFooter(EvTableView widget, int section)
        {
            return null;
        }
    };

    /**
     * Handles the pick button on song rows when no songSelectListener is set. The button tag
     * carries the row index set in bindSongCell. The checks run in order: a valid Integer tag, not
     * busy, then logged in. Only after all three is the anchor computed and the song added.
     */
    private OnClickListener songClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            if (null == v || null == v.getTag() || !(v.getTag() instanceof Integer))
            {
                Logger.debug(LOG_TAG, "return here");
                return;
            }

            if (operationBusy)
            {
                return;
            }

            // 点歌权限
            if (!EvAppState.getInstance().getSession().isLoggedIn())
            {
                ThemeUtils.gotoLogin(context, SearchPage.this);
                return;
            }

            ClickEventLogger.logEvent(context, "点歌");

            int index = (Integer) v.getTag();
            // Songs are expected in the last section. For example, mode 3 with two sections looks
            // in section 1.
            int section = searchData.getSectionCount(resultMode) - 1;
            TableCellView cell = songListView.getCellAt(section, index);
            if (null != cell)
            {
                ClickEventLogger.logClick(context, "歌曲");

                // Narrows the cell rectangle to a 4 px strip starting anchorXOffset in, covering
                // the upper half. For example, with left 0, top 100, bottom 180 and an offset of
                // 40, the result is left 40, right 44, bottom 140.
                anchorRect = DisplayUtils.getViewRect(cell);
                anchorRect.left += anchorXOffset;
                anchorRect.right = anchorRect.left + 4;
                anchorRect.bottom = anchorRect.top + (anchorRect.bottom - anchorRect.top) / 2;
            }

            String songName = searchData.getSongName(searchData.songs, index);
            String singer = searchData.getSongSingerName(searchData.songs, index);
            addSongToStb(index, songName, singer);
        }
    };


    /**
     * tableview加载更多
     */
    private RefreshView.OnLoadListener loadMoreListener = new RefreshView.OnLoadListener()
    {
        @Override
        public void onLoad(RefreshView widget)
        {
            // Ignored while another request runs or when there are no results. Mode 1 pages
            // singers, and modes 2 and 3 page songs. operationBusy is cleared in updateResultView,
            // which returns early until the model reports both searches done.
            if (operationBusy || 0 == resultMode)
            {
                return;
            }

            operationBusy = true;
            if (1 == resultMode)
            {
                // 加载更多歌手
                searchModel.searchSinger(currentKeyword);
            }

            if (3 == resultMode || 2 == resultMode)
            {
                searchModel.searchSong(currentKeyword);
                moreLoaded = true;

                ClickEventLogger.logEvent(context, "更多歌曲");
            }
        }
    };

    // 搜索结果列表点击事件处理
    private EvTableView.OnSelectCellListener resultSelectListener = new EvTableView.OnSelectCellListener()
    {
        @Override
        public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig config)
        {
            // The table passes the current state, so inverting it toggles the row. Singer rows
            // navigate away. Song rows write the new state into config, which shows or hides the
            // expand menu from createSongMenu.
            boolean selected = !config.selected; // 反转状态
            int cellType = searchData.getCellType(section, resultMode);

            if (1 == cellType)
            {
                ClickEventLogger.logClick(context, "歌星");

                if (!showingMore)
                {
                    ClickEventLogger.logEvent(context, "点击歌星次数");
                }
                else
                {
                    ClickEventLogger.logEvent(context, "更多后点击歌星次数");
                }

                // 点击歌手
                SongListParams param = new SongListParams(getTabIndex());
                param.name = searchData.getSingerName(row);
                param.title = param.name;
                param.id = searchData.getSingerId(row);
                // The singer's file URL is looked up with the model's singerNextKey as well as the
                // row.
                param.fileUrl = searchData.getSingerFileUrl(searchModel.singerNextKey, row);
                param.fromSearch = true;
                param.allowSelect = false;
                param.showCollect = showCollect;
                param.iconResId = iconResId;
                param.songSelectListener = songSelectListener;
                param.pickMode = pickMode;
                param.pages.add(SearchPage.this); // 搜索界面
                getActivity().startPage(SingerSongPage.class, param);
            }
            else if (2 == cellType)
            {
                ClickEventLogger.logClick(context, "歌曲");

                TableCellView cell = songListView.getCellAt(section, row);
                if (null != cell)
                {
                    anchorRect = DisplayUtils.getViewRect(cell);
                    anchorRect.left += anchorXOffset;
                    anchorRect.right = anchorRect.left + 4;
                    anchorRect.bottom = anchorRect.top + (anchorRect.bottom - anchorRect.top) / 2;
                }

                if (!showingMore)
                {
                    ClickEventLogger.logEvent(context, "点击歌曲次数");
                }

                // Only counts taps on rows past the first 30, and only after a song page was
                // loaded through load-more. For example, with 45 songs loaded, tapping row 32 is
                // logged.
                if (moreLoaded && searchData.songs.size() > 30)
                {
                    if (row >= 30)
                    {
                        ClickEventLogger.logEvent(context, "更多后点击歌曲次数");
                    }
                }

                // 点击隐藏按钮
                if (selected)
                {
                    // The section and row are recorded only on selection, so the menu buttons act
                    // on the last selected row.
                    selectedSongIndex = row;
                    selectedSectionIndex = section;
                }

                // 设置自动操作
                config.selected = selected;
                // All four expand directions follow the same flag.
                config.leftExpandVisible = selected;
                config.topExpandVisible = selected;
                config.rightExpandVisible = selected;
                config.bottomExpandVisible = selected;
            }
        }
    };

    /**
     * Collapses the row by clearing every selection and expand flag, mirroring what the select
     * listener set.
     */
    private EvTableView.OnDeselectCellListener resultDeselectListener = new EvTableView.OnDeselectCellListener()
    {
        @Override
        public void onDeselectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig config)
        {
            config.selected = false;
            config.leftExpandVisible = false;
            config.topExpandVisible = false;
            config.rightExpandVisible = false;
            config.bottomExpandVisible = false;
        }
    };

    // 收藏操作完成回调
    private EvSDKRequest.OperationListener collectCallback = new EvSDKRequest.OperationListener()
    {
        // The result is cast to the collect result type to read its error message. Loading, busy
        // state and list interaction are reset before any toast. On success the message is shown
        // only if present; on failure a default text replaces a null message.
        public void onEvent(EvSDKRequest.OperationEvent event)
        {
            String prompt = null;

            CollectSongOptOperation.CollectSongOptOperationResult result;
            if (event.result != null)
            {
                result = (CollectSongOptOperation.CollectSongOptOperationResult) event.result;
                prompt = result.errorMessage;
            }

            // Hides the loading indicator and unblocks the list before anything else, whatever the
            // result was.
            resetListState();
            operationBusy = false;
            setListInteraction(true);

            // 更新UI
            if (event.result != null && event.result.resultType == EvSDKRequest.OperationResult.ResultType.Success)
            {
                if (null != prompt)
                {
                    EvToast.show(context, prompt, Toast.LENGTH_SHORT);
                }
            }
            else
            {
                // Covers both a null result and a failed result that had no message.
                if (prompt == null)
                {
                    prompt = "操作失败！";
                }
                EvToast.show(context, prompt, Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Completes a room song add or top. An empty error message is turned into null so the default
     * toast text is used instead of a blank toast.
     */
    private EvSDKRequest.OperationListener songOptCallback = new EvSDKRequest.OperationListener()
    {
        public void onEvent(EvSDKRequest.OperationEvent event)
        {
            String prompt = null;

            StbSongOptOperation.StbSongOptOperationResult result = null;
            if (event.result != null)
            {
                result = (StbSongOptOperation.StbSongOptOperationResult) event.result;
                prompt = result.errorMessage;

                if (null != prompt && 0 == prompt.length())
                {
                    prompt = null;
                }
            }

            // Released before the result is examined, including on the auto-retry path below.
            operationBusy = false;
            setListInteraction(true);

            if (event.result != null && event.result.resultType == EvSDKRequest.OperationResult.ResultType.Success)
            {
                // Only an Add increases the local selected-song count; a Top leaves it unchanged.
                resetListState();
                if (event.param instanceof StbSongOptOperation.StbSongOptOperationParam)
                {
                    StbSongOptOperation.StbSongOptOperationParam param = (StbSongOptOperation.StbSongOptOperationParam) event.param;
                    if (param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Add)
                    {
                        StbSyncUtil.increaseSelectedNum();
                    }
                }
            }
            else
            {
                // A bind-code error clears the stored room binding and opens the bind-room flow,
                // then falls through to the generic failure toast.
                if (result != null && result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR)
                {
                    resetListState();
                    EvToast.show(context, prompt == null ? "绑定码错误" : prompt, Toast.LENGTH_SHORT);

                    // 绑定码无效，清除房间绑定
                    EvAppState.getInstance().getSession().clearRoomBinding();

                    ThemeUtils.openBindRoom(getActivity());
                }
                else if (event.result != null && result.errorCode == 113
                         && EvAppState.getInstance().getSession().isAutoRetry())
                {
                    // 特殊错误码，需要自动重试
                    if (event.param != null && event.param instanceof StbSongOptOperation.StbSongOptOperationParam)
                    {
                        StbSongOptOperation.StbSongOptOperationParam param = (StbSongOptOperation.StbSongOptOperationParam) event.param;
                        // Retries once. The same param is reused with kp set to "0" and sent with
                        // a new observer that points back to this callback. If the second attempt
                        // also returns 113, kp is already "0", so the code falls through to the
                        // failure toast.
                        if (!"0".equals(param.kp))
                        {
                            // 重试修改原有的参数
                            param.kp = "0";
                            // 保持失败回调一致
                            EvSDKRequest.OperationObserver observer = new StbSongOptOperation.StbSongOptOperationObserver();
                            observer.setOwner(SearchPage.this);
                            observer.onFinishListener = songOptCallback;
                            StbSongOptOperation.getInstance().start(param, observer);

                            // Returns early, so the loading indicator stays up until the retried
                            // request calls back.
                            return;
                        }
                    }
                }

                // Common failure path: resets the list and shows either the server message or a
                // default text.
                resetListState();
                EvToast.show(context, prompt == null ? "点歌失败！" : prompt, Toast.LENGTH_SHORT);
            }
        }
    };

    // 状态变化监听
    private IOnEventListener stbSyncListener = new IOnEventListener()
    {
        @Override
        public void onEvent(Object param)
        {
            // Registered in onResume and removed in onExit. It only shows the selected count from
            // StbData, and an empty value is displayed as "0".
            if (null == param)
            {
                return;
            }
            if (param instanceof StbSyncUtil.StbData)
            {
                StbSyncUtil.StbData data = (StbSyncUtil.StbData) param;
                Logger.debug(LOG_TAG, data.selectedNum);
                if (!StringUtils.isEmpty(data.selectedNum))
                {
                    ((RightTextButton) statusView).getUpTextView().setText(data.selectedNum);
                }
                else
                {
                    ((RightTextButton) statusView).getUpTextView().setText("0");
                }
            }
        }
    };

    /**
     * Reruns the search with whatever text is currently in the box when the empty view's retry is
     * triggered.
     */
    private EmptyStateView.RefreshListener retryListener = new EmptyStateView.RefreshListener()
    {
        @Override
        public void onRefresh()
        {
            search(searchView.getSearchText());
        }
    };

    /**
     * Must run first in onCreate, because the later init steps use context and the model. It hides
     * the page's own title and bottom bars, since initContentView draws its own top bar.
     */
    private void initModels()
    {
        context = getContext();
        // For example, a density of 3.0 gives an offset of 60 px.
        anchorXOffset = (int) (DisplayUtils.getDensity() * 20);

        // 去掉title bar
        setTitleBarVisible(false);
        // 隐藏bottom bar
        setBottomBarVisible(false);

        // 添加数据与Model
        searchData = new SearchData();
        // pickMode has already been copied from the launch args by onCreate, so the data object
        // sees the caller's choice.
        searchData.pickMode = pickMode;
        searchModel = new SearchModel(searchData, getActivity());

        // The model calls this after quick-search or history changes, which redraws the suggestion
        // table from searchData.
        searchModel.setRefreshListener(new SearchModel.RefreshListener()
        {
            @Override
            public void onRefresh()
            {
                quickResultTable.reloadData();
            }
        });

        // Called after each singer or song search. updateResultView itself ignores the call until
        // both are done.
        searchModel.setResultListener(new SearchModel.ResultListener()
        {
            @Override
            public void onResult(String resultMessage)
            {
                updateResultView(resultMessage);
            }
        });
    }

    /**
     * 设置空视图
     */
    private void initEmptyView()
    {
        // Builds the container shown by the suggestion table when it has no rows. Every label in
        // the inflated layout gets the same size from getEmptyTextSize.
        emptyContainer = new LinearLayout(getContext());

        View emptyView;
        emptyView = View.inflate(context, R.layout.search_page_emptyview, null);
        emptyContainer.addView(emptyView, new LinearLayout.LayoutParams(-1, -1));

        int textSize = getEmptyTextSize();
        // 设置字号
        TextView textView = (TextView) emptyView.findViewById(R.id.notice_line1);
        textView.setTextSize(textSize);
        textView = (TextView) emptyView.findViewById(R.id.notice_line2_left);
        textView.setTextSize(textSize);
        textView = (TextView) emptyView.findViewById(R.id.notice_line2_center);
        textView.setTextSize(textSize);
        textView = (TextView) emptyView.findViewById(R.id.notice_line2_right);
        textView.setTextSize(textSize);
        textView = (TextView) emptyView.findViewById(R.id.notice_line3_left);
        textView.setTextSize(textSize);
        textView = (TextView) emptyView.findViewById(R.id.notice_line3_center);
        textView.setTextSize(textSize);
        textView = (TextView) emptyView.findViewById(R.id.notice_line3_right);
        textView.setTextSize(textSize);
    }

    /**
     * Chooses the text size from screen dpi: 14 for dpi up to 240, 16 from 241 to 319, and 18 from
     * 320. For example, a dpi of 320 gives 18.
     */
    private int getEmptyTextSize()
    {
        // 空提示文本大小
        int dpi = DisplayUtils.getDpi();
        int textSize;
        if (dpi <= 240)
        {
            textSize = 14;
        }
        else if (dpi < 320)
        {
            textSize = 16;
        }
        else
        {
            textSize = 18;
        }
        Logger.debug(LOG_TAG, "empty view text size : " + textSize + ",dpi=" + dpi);
        return textSize;
    }

    private void initContentView()
    {
        LinearLayout rootView;
        rootView = new LinearLayout(context);
        // The root is vertical: a top bar, then the suggestion table and result list, then the
        // feedback view at the bottom.
        setContentView(rootView);
        rootView.setBackgroundColor(ThemeUtils.getBackgroundColor());
        rootView.setOrientation(LinearLayout.VERTICAL);

        // 编辑框部分
        LinearLayout childContainer;
        childContainer = new LinearLayout(context);
        // The top bar holds, in this order, the back button, the search view, the search button
        // and the room status button.
        rootView.addView(childContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        childContainer.setBackgroundResource(R.drawable.title_bg);

        // 增加返回按钮
        EvButton backButton = new EvButton(context);
        backButton.setSingleLine(false);
        backButton.setBackgroundDrawable(ThemeUtils.getTransparentDrawable());
        backButton.setIcon(context.getResources().getDrawable(R.drawable.title_back_icon));
        backButton.setPadding(0, 0, 0, 0); // 去除内边距
        backButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBack();
            }
        });
        childContainer.addView(backButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        searchView = new EvSearchView(context);
        // Gives the search view a fixed id based on this class.
        searchView.setId(SearchPage.class.hashCode());
        childContainer.addView(searchView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ((LinearLayout.LayoutParams) searchView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        // 搜索按钮
        searchButton = new Button(context);
        searchButton.setText("搜索");
        searchButton.setTextColor(ThemeUtils.getTextColor());
        searchButton.setTextSize(18);
        searchButton.setBackgroundResource(0);
        searchButton.setPadding(0, 0, 0, 0); // 去除内边距
        childContainer.addView(searchButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) searchButton.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        ((LinearLayout.LayoutParams) searchButton.getLayoutParams()).rightMargin = (int) (10 * DisplayUtils.getDensity());
        searchButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Blocks a search with empty text, so an empty keyword is never saved or sent from
                // this button.
                if (StringUtils.isEmpty(searchView.getSearchText()))
                {
                    EvToast.show(context, "搜索内容不能为空");
                    return;
                }

                search(searchView.getSearchText());
            }
        });

        // Added after the search button, so it sits at the right end of the bar.
        initStbBar(childContainer);

        // 匹配数据部分
        quickResultTable = new EvTableView(context, EvTableView.EvTableViewType.Plain);
        // Both the suggestion table and the result list use weight 1, and only one of them is
        // visible at a time, so the visible one fills the space.
        rootView.addView(quickResultTable, new LinearLayout.LayoutParams(-1, 0, 1));

        initEmptyView();
        // Inflated here but attached only through viewForHeader. It gets a minimum height of 54
        // dp.
        moreFooter = (LinearLayout) View.inflate(context, R.layout.search_footer_layout, null);
        moreFooter.setMinimumHeight((int) (DisplayUtils.getDensity() * 54));

        // 搜索结果部分
        songListView = new RefreshTableView(context, EvTableView.EvTableViewType.Plain);
        emptyStateView = new EmptyStateView(context);
        // Until the first search finishes, the result list shows the default no-result message as
        // its empty view.
        emptyStateView.setVisible(true, false);
        emptyStateView.setMessage(context.getResources().getString(R.string.em_search_result_none), false);
        songListView.setEmptyView(emptyStateView.getView());
        emptyStateView.setRefreshListener(retryListener);
        rootView.addView(songListView, new LinearLayout.LayoutParams(-1, 0, 1));
        // Stays hidden until search() switches from suggestions to results.
        songListView.setVisibility(View.GONE);
        // 搜索反馈
        feedbackView = View.inflate(context, R.layout.search_page_feedback_view, null);
        TextView tvFeedback = (TextView) feedbackView.findViewById(R.id.text_view);
        SpannableString spString = new SpannableString("没有想要的歌？告诉我们");
        // The string has 11 characters: the first 7 get one color and the last 4 get another. The
        // indices must change if the text changes.
        spString.setSpan(new ForegroundColorSpan(Color.rgb(0x96, 0x96, 0x96)), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spString.setSpan(new ForegroundColorSpan(Color.rgb(0xf5, 0x14, 0x50)), 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvFeedback.setText(spString);
        feedbackView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a separate activity rather than a page of this activity.
                Intent intent = new Intent(getActivity(), SongFeedbackActivity.class);
                getActivity().startActivity(intent);
            }
        });
        feedbackView.setVisibility(View.GONE);
        rootView.addView(feedbackView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The count is filled in straight away, so the button has a value before the first sync event.
     * It starts hidden, search() shows it, and tapping the input hides it again.
     */
    private void initStbBar(LinearLayout container)
    {
        statusView = ButtonFactory.createStbButton(context);
        refreshStbStatus();
        statusView.setPadding(0, 0, 0, 0);
        statusView.setBackgroundDrawable(ThemeUtils.getTransparentDrawable());
        statusView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the selected-songs page in the same tab.
                getActivity().startPage(SelectedSongPage.class, new BasePage.BasePageParams(getTabIndex()));
            }
        });
        container.addView(statusView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        int btnMargin = (int) (10 * DisplayUtils.getDensity());
        ((LinearLayout.LayoutParams) statusView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        ((LinearLayout.LayoutParams) statusView.getLayoutParams()).rightMargin = btnMargin;
        statusView.setVisibility(View.GONE);
    }

    /**
     * Copies launch options before initModels, which reads pickMode. The order initModels,
     * initContentView, bindListeners is required, because each step uses fields set by the one
     * before.
     */
    @Override
    protected void onCreate(PageLifecycle.PageEnterParams args)
    {
        super.onCreate(args);

        if (args instanceof SearchPageArgs)
        {
            launchArgs = (SearchPageArgs) args;
            showCollect = launchArgs.showCollect;
            iconResId = launchArgs.iconResId;
            songSelectListener = launchArgs.songSelectListener;
            pickMode = launchArgs.pickMode;
        }

        initModels();
        initContentView();
        bindListeners();

        attached = true;
    }

    /**
     * Detaches the search view's text listener and cancels model requests, so no callback reaches
     * views after the page is gone.
     */
    @Override
    protected void onDestroy()
    {
        if (null != searchView)
        {
            searchView.setDataListener(null);
        }
        attached = false;
        // 取消操作
        searchModel.cancelAll();

        super.onDestroy();
    }

    /**
     * Removes the listener added in onResume.
     */
    @Override
    protected void onExit(PageLifecycle.PageExitParam args)
    {
        // 取消状态监听
        StbSyncUtil.removeDataListener(stbSyncListener);

        // The sync listener is removed before the base class exit runs.
        super.onExit(args);
    }

    @Override
    protected void onResume(PageLifecycle.PageResumeParam args)
    {
        // Runs on every return to the page: it refreshes the room count, listens for sync changes
        // and reloads history.
        super.onResume(args);
        // 如果已绑定房间，更新顶部点歌按钮显示
        if (EvAppState.getInstance().getSession().isRoomBound())
        {
            // Without a bound room the count is forced to "0" rather than read from StbSyncUtil.
            refreshStbStatus();
        }
        else
        {
            // 没绑定清零
            ((RightTextButton) statusView).getUpTextView().setText("0");
        }
        // Paired with the removal in onExit.
        StbSyncUtil.addDataListener(stbSyncListener);

        // 先移除空视图
        quickResultTable.setEmptyView(null);
        // 读取历史数据
        searchModel.loadHistory(quickResultTable, emptyContainer);

        // 调整输入框焦点
        if (null != searchButton && searchButton.getVisibility() == View.GONE)
        {
            // A hidden search button means results are showing, so the keyboard is dismissed.
            searchView.hideKeyboard();
            searchView.clearEditFocus();
        }
        else
        {
            // In suggestion mode the edit box keeps focus, but the keyboard is still hidden until
            // the user taps.
            searchView.requestEditFocus();
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    protected String getPageTitle()
    {
        return "搜索";
    }

    /**
     * Hides loading only if it is showing and always re-enables list touches. The song and collect
     * callbacks rely on it to undo showLoadingState.
     */
    private void resetListState()
    {
        if (isLoading())
        {
            hideLoading();
        }
        songListView.setAllowUserInteraction(true);
    }

    /**
     * Collects the song at selectedSongIndex. It is refused in local mode. When the user is not
     * logged in, the login page opens and the collect request is sent from its success callback,
     * without the loading state or operationBusy.
     */
    private void collectCurrentSong()
    {
        if (EvAppState.getInstance().getSession().isLocalMode())
        {
            EvToast.show(context, "当前场所不支持此功能");
            return;
        }

        // Name and id are read now, so the deferred login callback collects this song. The singer
        // name for logging is still read at callback time.
        final String songName = searchData.getSongName(searchData.songs, selectedSongIndex);
        final String songId = searchData.songs.get(selectedSongIndex).songId;
        if (!LoginChecker.isLoggedIn())
        {
            // 打开登录页面
            UserLoginPage.LoginPageParam pageParams = new UserLoginPage.LoginPageParam(getTabIndex());
            pageParams.resultListener = new UserLoginPage.OnLoginResultListener()
            {
                @Override
                public void onLoginResult(UserLoginPage.OnLoginResultListener.LoginResult lr)
                {
                    if (null != lr && lr.loginSuccess)
                    {
                        // 重新发起收藏请求
                        searchModel.requestCollectOpt(CollectSongOptOperation.CollectOptType.CollectOptType_Add, songId, collectCallback);
                        ClickEventLogger.logSongEvent(context, songName, "收藏", ButtonFactory.toSingerLogText(searchData.getSongSingerName(searchData.songs, selectedSongIndex)));
                    }
                }
            };
            getActivity().startPage(UserLoginPage.class, pageParams);
        }
        else
        {
            // While logged in, the list is locked and marked busy until collectCallback resets it.
            showLoadingState("收藏...");
            operationBusy = true;
            setListInteraction(false);

            searchModel.requestCollectOpt(CollectSongOptOperation.CollectOptType.CollectOptType_Add, songId, collectCallback);
            ClickEventLogger.logSongEvent(context, songName, "收藏", ButtonFactory.toSingerLogText(searchData.getSongSingerName(searchData.songs, selectedSongIndex)));
        }
    }

    /**
     * Sends an Add for the song at index, but only with a bound room; otherwise the bind dialog is
     * shown and nothing is sent. The row is marked selected before the request starts. The list
     * stays busy and locked until songOptCallback runs.
     */
    private void addSongToStb(int index, String name, String singer)
    {
        if (!EvAppState.getInstance().getSession().isRoomBound())
        {
            Logger.info(LOG_TAG, "没有绑定包厢");
            showBindDialog();
            return;
        }

        hideAnchorPopup();

        // The data is updated first, so the row shows as selected even while the request is in
        // flight.
        searchData.markSongSelected(index); // 发起操作前先更新数据

        // The same kp value goes to both the request and the click log.
        String kp = ButtonFactory.getKp();
        searchModel.requestStbSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Add, searchData.songs.get(index).songId, kp, searchData.songs.get(index), singer, songOptCallback);
        showLoadingState("请稍后");
        operationBusy = true;
        setListInteraction(false);
        ClickEventLogger.logSongEvent(context, name, "点播", ButtonFactory.toSingerLogText(singer), kp, "搜索");
    }

    /**
     * Same flow as addSongToStb but with the Top type. On success, songOptCallback does not raise
     * the selected count for it.
     */
    private void topSong(int index, String name, String singer)
    {
        if (!EvAppState.getInstance().getSession().isRoomBound())
        {
            Logger.info(LOG_TAG, "没有绑定包厢");
            showBindDialog();
            return;
        }

        hideAnchorPopup();

        searchData.markSongSelected(index); // 发起操作前先更新数据

        String kp = ButtonFactory.getKp();
        // Sends the Top request with the same song, kp and singer arguments as an Add.
        searchModel.requestStbSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, searchData.songs.get(index).songId, kp, searchData.songs.get(index), singer, songOptCallback);
        showLoadingState("请稍后");
        operationBusy = true;
        setListInteraction(false);
        ClickEventLogger.logSongEvent(context, name, "顶歌", ButtonFactory.toSingerLogText(singer), kp, "搜索");
    }

    private void setListInteraction(boolean valid)
    {
        songListView.setAllowUserInteraction(valid);
    }

    /**
     * Wires every listener. Text changes drive quick search. Tapping the input switches back to
     * suggestion mode. The result list gets its data source, select, deselect and footer-load
     * handlers.
     */
    private void bindListeners()
    {
        // 搜索共用一个
        searchView.setDataListener(new EvSearchView.SearchDataListener()
        {
            @Override
            public void onSearchTextChanged()
            {
                // Every text change asks the model for quick matches, passing 2 and the current
                // text. The model then calls the refresh listener.
                searchModel.searchQuick(2, searchView.getSearchText());
            }

            @Override
            public void onSearchTextCleared()
            {
            }
        });

        // 搜索按钮
        searchView.setOnClickSearchBtnListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.debug(LOG_TAG, "onClickSearchBtn");
                // 根据当前的输入框内容搜索
                search(searchView.getSearchText());
            }
        });

        // 进入编辑状态
        searchView.setOnClickInputViewEventListener(new IOnEventListener()
        {
            @Override
            public void onEvent(Object object)
            {
                // 显示搜索按钮
                statusView.setVisibility(View.GONE);
                // Tapping the input undoes what search() set: the search button and clear-all
                // button come back, and the suggestion table replaces the result list.
                searchButton.setVisibility(View.VISIBLE);
                searchView.setDelAllBtnEnable(true);

                quickResultTable.setVisibility(View.VISIBLE);
                songListView.setVisibility(View.GONE);
                feedbackView.setVisibility(View.GONE);
            }
        });

        // 匹配和搜索历史结果数据
        quickResultTable.setDataSource(quickSearchSource);
        quickResultTable.setOnSelectCellListener(quickSearchSelectListener);
        quickResultTable.setOnScrollStateChangedListener(new EvTableView.OnScrollStateChangedListener()
        {
            @Override
            public void onScrollStateChanged2(EvTableView tableView, int scrollState)
            {
                // Any scroll that is not idle hides the keyboard, so the suggestion table can be
                // read while scrolling.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    searchView.hideKeyboard();
                    searchView.clearEditFocus();
                }
            }
        });
        // onResume takes this away and passes the container to loadHistory, which receives the
        // table and container together.
        quickResultTable.setEmptyView(emptyContainer);

        // 点击歌手展开
        moreFooter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Expands the singer list by clearing both result lists and requesting singers
                // only. The reply goes through updateResultView as usual.
                showingMore = true;
                searchData.songs.clear();
                searchData.singers.clear();

                ClickEventLogger.logEvent(context, "更多歌手");

                searchModel.searchSinger(currentKeyword);
            }
        });

        // 搜索结果数据
        songListView.setDataSource(resultDataSource);
        // Pull-down refresh is off; reaching the footer triggers loadMoreListener.
        songListView.setHeaderLoadEnabled(false);
        songListView.setFooterLoadEnabled(true);
        songListView.setOnSelectCellListener(resultSelectListener);
        songListView.setOnDeselectCellListener(resultDeselectListener);
        songListView.setFooterOnLoadListener(loadMoreListener);
    }

    /**
     * 显示正在进行某项操作的状态
     */
    private void showLoadingState(String message)
    {
        // Removes the empty view so its own loading animation does not sit under the page loading
        // indicator. It also locks the list until resetListState runs.
        songListView.setEmptyView(null); // 避免loading动画重叠
        songListView.setAllowUserInteraction(false);
        showLoading(message);
    }

    /**
     * Builds the bar shown under an expanded song row. Without canTop only the collect button is
     * added. With canTop the order is top, collect, then no-score if canScore and PK if canPk.
     * Buttons are spread evenly by addMenuButton's spacers.
     */
    private View createSongMenu(boolean canTop, boolean canScore, boolean canPk)
    {
        LinearLayout container = new LinearLayout(context);

        container.setBackgroundResource(R.drawable.cell_hidden_menubar_bg);

        // 增加高度
        container.setPadding(0, StyleManager.getInstance().statusBarHeight, 0, 0);

        // 增加Top按钮
        if (canTop)
        {
            ImageButton topBtn = new ImageButton(context);
            topBtn.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
            // 设置顶歌图标
            topBtn.setImageResource(R.drawable.cell_hidden_menu_top);
            topBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same busy and login checks as the pick button. The song comes from
                    // selectedSongIndex, which the select listener recorded.
                    if (operationBusy)
                    {
                        return;
                    }

                    // 点歌权限
                    if (!EvAppState.getInstance().getSession().isLoggedIn())
                    {
                        ThemeUtils.gotoLogin(context, SearchPage.this);
                        return;
                    }

                    // The name and singer are read by index at tap time, so they match the row
                    // that was last selected.
                    String songName = searchData.getSongName(searchData.songs, selectedSongIndex);
                    String singer = searchData.getSongSingerName(searchData.songs, selectedSongIndex);
                    topSong(selectedSongIndex, songName, singer);
                    // Collapses the row after the request is sent.
                    songListView.deselectRow(selectedSectionIndex, selectedSongIndex);
                }
            });
            addMenuButton(container, topBtn, true);
        }

        // 收藏按钮
        ImageButton collectBtn = new ImageButton(context);
        collectBtn.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
        // 设置空心五角星
        collectBtn.setImageResource(R.drawable.cell_hidden_menu_collect);
        collectBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (operationBusy)
                {
                    return;
                }

                collectCurrentSong();
                songListView.deselectRow(selectedSectionIndex, selectedSongIndex);
            }
        });
        // The collect button gets the leading spacer only when no top button precedes it.
        if (canTop)
        {
            addMenuButton(container, collectBtn, false);
        }
        else
        {
            addMenuButton(container, collectBtn, true);
        }

        if (canTop)
        {
            // The no-score and PK buttons are only offered when canTop allows the full set.
            if (canScore)
            {
                // 不参与评分
                ImageButton notScoreBtn = new ImageButton(context);
                notScoreBtn.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
                notScoreBtn.setImageResource(R.drawable.cell_hidden_menu_no_pingfen);
                notScoreBtn.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (operationBusy)
                        {
                            return;
                        }

                        ClickEventLogger.logEvent(context, "不评分演唱");
                        String songName = searchData.getSongName(searchData.songs, selectedSongIndex);
                        // The song is added with the singer argument set to "0". That value is
                        // passed to requestStbSongOpt and written to the click log.
                        String singer = "0";
                        addSongToStb(selectedSongIndex, songName, singer);
                        songListView.deselectRow(selectedSectionIndex, selectedSongIndex);
                    }
                });
                addMenuButton(container, notScoreBtn, false);
            }

            if (canPk)
            {
                // 点Pk
                ImageButton pkBtn = new ImageButton(context);
                pkBtn.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
                pkBtn.setImageResource(R.drawable.cell_hidden_menu_pk);
                pkBtn.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
                addMenuButton(container, pkBtn, false);
            }
        }

        return container;
    }

    /**
     * The first button gets an extra leading spacer, and every button gets a trailing one. All
     * spacers have weight 1. For example, two buttons give spacer, button, spacer, button, spacer,
     * which is three equal gaps.
     */
    private void addMenuButton(LinearLayout container, View child, boolean highLightFirst)
    {
        // 左间距
        if (highLightFirst)
        {
            // Each spacer is 1 px high with zero width and weight 1, so it only takes up leftover
            // width.
            FrameLayout layout = new FrameLayout(getContext());
            container.addView(layout, new LinearLayout.LayoutParams(0, 1, 1));
        }

        // 增加按钮
        container.addView(child);
        ((LinearLayout.LayoutParams) child.getLayoutParams()).gravity = Gravity.CENTER;

        // 右间距
        FrameLayout layout = new FrameLayout(getContext());
        container.addView(layout, new LinearLayout.LayoutParams(0, 1, 1));
    }

    // 自定义历史纪录ButtonCell
    private void setupClearHistoryCell(TableCellView cell)
    {
        // 增加CustomContentView
        View customContentView = cell.getCustomContentView();
        // An existing Button custom view is reused as it is; any other view, or none, is replaced
        // by a new Button.
        if (null == customContentView || !(customContentView instanceof Button))
        {
            customContentView = new Button(context);

            // 设置背景
            ((Button) customContentView).setBackgroundResource(R.drawable.search_page_btn_bg);

            // 设置文本颜色列表
            ((Button) customContentView).setTextColor(ThemeUtils.createColorStateList(Color.BLACK, Color.WHITE, Color.WHITE, Color.WHITE));
            ((Button) customContentView).setTextSize(StyleManager.getInstance().buttonTextSize);

            // 设置文本
            ((Button) customContentView).setText("清除历史记录");
            ((Button) customContentView).setGravity(Gravity.CENTER);
            cell.setCustomContentView(customContentView);
        }

        // The margin is twice the status bar height on every side.
        cell.setCellMarginOverride(new Margins(StyleManager.getInstance().statusBarHeight * 2));

        customContentView.setVisibility(View.VISIBLE);
        // 移除背景色
        cell.setCellBackgroundImage(new ColorDrawable(Color.TRANSPARENT));

        // 设置点击事件
        customContentView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchModel.clearSearchHistory();
            }
        });
    }

    // 设置歌手信息
    private void bindSingerCell(SingerCellView singerCell, int row)
    {
        // Resets to the default avatar first, so a reused cell never shows the previous singer's
        // image when no URI is found.
        singerCell.setSingerIconUri(ResourceUri.fromResId(R.drawable.member_avatar_80)); // 恢复默认

		String iconUri;
		// 离线模式
		if (EvAppState.getInstance().getSession().isLocalMode())
		{
			// Local mode reads an offline icon by row. Otherwise the lookup also uses the model's
			// singerNextKey.
			iconUri = searchData.getOfflineSingerIconUri(row);
		}
		else
		{
			iconUri = searchData.getSingerIconUri(searchModel.singerNextKey, row);
		}

		// A null URI keeps the default avatar set above.
		if (iconUri != null)
		{
			singerCell.setSingerIconUri(iconUri);
		}

        // The singer name gets the keyword highlight, and singer rows stay highlightable, unlike
        // song rows.
        singerCell.setSingerName(highlightKeyword(searchData.getSingerName(row)));
        singerCell.setHighlightable(true);
    }

    private void bindSongCell(SongRowView songRow, int row)
    {
        // 移除最后行底部间隔线
        if (row == searchData.songs.size() - 1)
        {
            // Only the last loaded song drops its bottom divider. A later page load makes that row
            // a middle row again on its next bind.
            songRow.setLastRow(true);
        }
        else
        {
            songRow.setLastRow(false);
        }

        // 移除左侧Icon
        songRow.setTagIcon(0, null);
        // 清除所有各部分绑定的OnClickListener
        songRow.clearState();

        // 显示主标题
        songRow.setMainLabelText(highlightKeywordWithSuffix(searchData.getSongTitle(row), " "));
        // 显示右下
        songRow.setTrailingText(searchData.getSongFlag(row));
        // 显示左下
        String extra = searchData.getSongExtra(row);
        // The "|" separator is added only when there is extra text to follow it. For example, an
        // empty extra gives the bare highlighted singer name.
        SpannableString subTitle = highlightKeywordWithSuffix(searchData.getSongSinger(row), StringUtils.isEmpty(extra) ? null : "|");
        songRow.setSubLabels(subTitle, extra);
        // 点歌按钮
        int resId = iconResId == 0 ? R.drawable.picksong_icon : iconResId;
        // The row index is stored as the button's tag, and the click listeners read it back. An
        // iconResId of 0 falls back to the default pick icon.
        songRow.setActionButton(true, resId, row, getSongClickListener());
        songRow.setHighlightable(false);

        // 展开操作内容
        if (!showCollect)
        {
            songRow.setExpandViewBottom(null);
        }
        else
        {
            // Without a bound room every menu action is offered; with one, only songs marked
            // isExist get top, no-score and PK. No-score is also hidden when the bound room has
            // grade mode on.
            boolean enableAllFunction = (!EvAppState.getInstance().getSession().isRoomBound() || searchData.songs.get(row).isExist);
            boolean canScore = searchData.canScore(row);
            // 是否显示不评分按钮
            boolean canRealScore = canScore && !(EvAppState.getInstance().getSession().isRoomBound() && EvAppState.getInstance().getSession().isGradeModeEnabled());
            // A new menu view is built on every bind, so its buttons always match the row's
            // current flags.
            songRow.setExpandViewBottom(createSongMenu(enableAllFunction, canRealScore, searchData.canPk(row)));
        }
    }

    /**
     * Without songSelectListener the shared songClickListener is returned. Otherwise each call
     * builds a listener that checks login, tag and busy state, then hands the song info and the
     * page chain to songSelectListener instead of sending to a room.
     */
    protected OnClickListener getSongClickListener()
    {
        if (songSelectListener == null)
        {
            return songClickListener;
        }

        OnClickListener listener = new OnClickListener()
        {
            public void onClick(View v)
            {
                if (!EvAppState.getInstance().getSession().isLoggedIn())
                {
                    EvToast.show(context, "请扫描点歌台上的二维码来继续操作");
                    return;
                }

                if (null == v || null == v.getTag() || !(v.getTag() instanceof Integer))
                {
                    Logger.debug(LOG_TAG, "return here");
                    return;
                }

                if (operationBusy)
                {
                    return;
                }

                ClickEventLogger.logEvent(context, "点歌");

                int index = (Integer) v.getTag();

                // Copies the launch page list and appends this page, leaving launchArgs.pages
                // unchanged.
                ArrayList pages = new ArrayList<>(launchArgs.pages);
                pages.add(SearchPage.this); // 搜索界面
                songSelectListener.onSongSelected(searchData.getSongInfo(index), pages);
            }
        };

        return listener;
    }

    /**
     * Cancel only closes the dialog. The scan button starts a scan for a result with request code
     * 511.
     */
    private void showBindDialog()
    {
        CommonDialog dialog = new CommonDialog(context);
        dialog.setMessageText("请先绑定包厢");
        dialog.addButton("取消", new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        dialog.addButton("扫描二维码", new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ThemeUtils.startScanForResult(getActivity(), 511, null);
            }
        });
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialog.show();
    }

    private void refreshStbStatus()
    {
        // An empty value from StbSyncUtil is shown as "0".
        String status = StbSyncUtil.getSelectedNum();
        if (!StringUtils.isEmpty(status))
        {
            ((RightTextButton) statusView).getUpTextView().setText(status);
        }
        else
        {
            ((RightTextButton) statusView).getUpTextView().setText("0");
        }
    }

    // 搜索操作
    private void search(String keyword)
    {
        // 更新搜索框中的内容
        searchView.setSearchText(keyword);
        // 保存关键字为历史记录
        searchModel.saveKeyword(keyword);
        // 隐藏键盘
        searchView.hideKeyboard();
        // 取消焦点
        searchView.clearEditFocus();

        // Starts a full search. It updates the box, saves the keyword, resets paging and mode,
        // clears both result lists, switches to the result list with a loading message, and fires
        // both singer and song requests. The results come back through updateResultView.
        currentKeyword = keyword;
        // Makes the first result reload of this query scroll the list to the top.
        pendingReset = true;
        // resultMode stays 0 until updateResultView runs, so load-more is ignored meanwhile.
        moreLoaded = false;
        // 初始为无模式
        resultMode = 0;

        // 清空之前的搜索结果
        if (null != searchData.singers)
        {
            // Both lists are emptied before reloadData, so the list shows nothing from the
            // previous query.
            searchData.singers.clear();
        }

        if (null != searchData.songs)
        {
            searchData.songs.clear();
        }

        // 隐藏搜索按钮
        searchButton.setVisibility(View.GONE);
        // Result mode: the search button hides and the room status button appears, the reverse of
        // the input tap handler.
        searchView.setDelAllBtnEnable(false);
        statusView.setVisibility(View.VISIBLE);

        // 切换到搜索结果页面
        quickResultTable.setVisibility(View.GONE);
        songListView.setVisibility(View.VISIBLE);
        feedbackView.setVisibility(View.GONE);

        // Turned back on because a zero-result search turns it off.
        songListView.setFooterLoadEnabled(true);
        // Reloads with the now-empty lists to clear the previous rows.
        songListView.reloadData(); // 先清空列表

        // 显示loading提示
        emptyStateView.showLoading(true, "正在搜索...", false, true);
        // Stays set until updateResultView sees both searches done.
        operationBusy = true;

        // A new search always starts collapsed.
        showingMore = false;
        // 开始进行搜索
        searchModel.searchSinger(keyword);
        searchModel.searchSong(keyword);
    }

    /**
     * Does nothing until both searches report done. After that it shows an error if either search
     * failed, and otherwise picks resultMode from the counts: 0 none, 1 singers only, 2 songs
     * only, 3 both. The footer is then set to no-more, hidden or loading.
     */
    private void updateResultView(String resultMessage)
    {
        if (!(searchModel.singerSearchDone && searchModel.songSearchDone))
        {
            return;
        }

        // Released once, here, for both the initial search and load-more pages.
        operationBusy = false;

        emptyStateView.setVisible(false, false);
        feedbackView.setVisibility(View.VISIBLE);

        // Either search failing shows the error message in the empty view, even if the other
        // search returned data.
        if (searchModel.singerSearchFailed || searchModel.songSearchFailed)
        {
            songListView.reloadData();

            // 显示空提示
            emptyStateView.setVisible(true, false);
            // 显示错误状态
            emptyStateView.reset();
            // Builds the message from the load-failure string and the text the model passed to the
            // result listener.
            String errorMessage = StringUtils.getErrorMessage(context, R.string.load_data_failure, resultMessage);
            emptyStateView.setMessage(errorMessage, true);
            songListView.setEmptyView(emptyStateView.getView());
        }
        else
        {
            // The counts come from searchData at this moment, so they include every page loaded so
            // far.
            int singerCount = searchData.getSingerCount();
            int songCount = searchData.getSongCount();

            // 两者都没有
            if (0 == singerCount && 0 == songCount)
            {
                // With no results, footer loading is switched off here. search() switches it back
                // on for the next query.
                resultMode = 0;

                // 清空列表数据
                songListView.reloadData();
                // On a zero-result search the list still scrolls to the top once, so an old offset
                // is not kept.
                if (pendingReset)
                {
                    pendingReset = false;
                    songListView.scrollToRowWithOffset(0, 0, 0);
                }
                songListView.hideFooter();
                // A zero-result search turns off load-more until search() turns it back on.
                songListView.setFooterLoadEnabled(false);

                // 显示无结果提示
                emptyStateView.setVisible(true, false);
                emptyStateView.setMessage(context.getResources().getString(R.string.em_search_result_none), false);
                songListView.setEmptyView(emptyStateView.getView());
            }
            else if (singerCount > 0 && 0 == songCount)
            {
                // The result-total event is logged only outside the expanded singer view.
                if (!showingMore)
                {
                    ClickEventLogger.logEvent(context, "搜索结果总数");
                }

                // 只有歌手，显示更多HeaderView
                resultMode = 1;

                if (searchModel.singerSearchFailed)
                {
                    songListView.reloadData();

					if (singerCount > 0)
					{
						songListView.showFooterLoading();
					}
					else
					{
						songListView.hideFooter();
					}
                }
                else
                {
                    songListView.reloadData();
                    if (pendingReset)
                    {
                        pendingReset = false;
                        songListView.scrollToRowWithOffset(0, 0, 0);
                    }

                    // Shows no-more when the last page held fewer than 30 singers or everything is
                    // loaded. For example, a page count of 30 with 60 of 75 loaded hides the
                    // footer, so load-more can still run.
                    if (searchModel.singerPageCount < 30 || singerCount >= searchModel.singerTotal)
                    {
                        songListView.showFooterNoMore();
                    }
                    else
                    {
                        songListView.hideFooter();
                    }
                }
            }
            else if (0 == singerCount && songCount > 0)
            {
                if (!showingMore)
                {
                    ClickEventLogger.logEvent(context, "搜索结果总数");
                }

                // 只有歌曲
                resultMode = 2;

                if (searchModel.songSearchFailed)
                {
                    songListView.reloadData();

					if (songCount > 0)
					{
						songListView.showFooterLoading();
					}
					else
					{
						songListView.hideFooter();
					}
                }
                else
                {
                    songListView.reloadData();
                    if (pendingReset)
                    {
                        pendingReset = false;
                        songListView.scrollToRowWithOffset(0, 0, 0);
                    }

                    // Same paging rule applied to songs: a short last page, or a count that
                    // reached the total, ends paging.
                    if (searchModel.songPageCount < 30 || songCount >= searchModel.songTotal)
                    {
                        songListView.showFooterNoMore();
                    }
                    else
                    {
                        songListView.hideFooter();
                    }
                }
            }
            else if (singerCount > 0 && songCount > 0)
            {
                if (!showingMore)
                {
                    ClickEventLogger.logEvent(context, "搜索结果总数");
                }

                // 有歌手和歌曲
                resultMode = 3;

                // In mode 3 only the song side pages, so only its failure and totals decide the
                // footer.
                if (searchModel.songSearchFailed)
                {
                    songListView.reloadData();

					if (songCount > 0)
					{
						songListView.showFooterLoading();
					}
					else
					{
						songListView.hideFooter();
					}
                }
                else
                {
                    songListView.reloadData();
                    if (pendingReset)
                    {
                        pendingReset = false;
                        songListView.scrollToRowWithOffset(0, 0, 0);
                    }

                    // The footer is hidden first and then shown as no-more only when songs are
                    // exhausted.
                    songListView.hideFooter();
                    if (searchModel.songPageCount < 30 || songCount >= searchModel.songTotal)
                    {
                        songListView.showFooterNoMore();
                    }
                    else
                    {
                        songListView.hideFooter();
                    }
                }
            }
            else
            {
                songListView.reloadData();
            }
        }
    }

    /**
     * Only dismisses once a song has been tapped, because anchorRect stays null until then.
     */
    protected void hideAnchorPopup()
    {
        if (null != anchorRect)
        {
            SelectAnimationHelper.dismiss(getActivity(), anchorRect);
        }
    }

    private SpannableString highlightKeyword(String fullString)
    {
        return highlightKeywordWithSuffix(fullString, null);
    }

    /**
     * Highlights the first place where the current search-box text (not currentKeyword) appears.
     * The suffix is appended after the positions are taken, so the span never covers it. For
     * example, "Blue Sky" with the text "Sky" colors characters 5 to 8. When the text is not
     * found, indexOf gives -1 and no span is added.
     */
    private SpannableString highlightKeywordWithSuffix(String fullString, String suffix)
    {
        String hlString = searchView.getSearchText();
        // The match is case-sensitive and only the first occurrence is marked.
        int startPos = fullString.indexOf(hlString);
        int endPos = startPos + hlString.length();
        Logger.info(LOG_TAG, "startPos:" + startPos + ">endPos:" + endPos + ">hlString:" + hlString + ">text:" + fullString);
        // An empty or null suffix leaves the string unchanged.
        if (!StringUtils.isEmpty(suffix))
        {
            fullString += suffix;
        }
        SpannableString spanString = new SpannableString(fullString);
        // Text that does not match leaves the string plain, with the suffix still added.
        if (startPos >= 0)
        {
            ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(0xF4, 0x00, 0x00));
            spanString.setSpan(span, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spanString;
    }
}
