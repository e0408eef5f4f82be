/*
 * Shows one song list that loads page by page. onCreate builds the data from the params and asks
 * the subclass for a model over that data. It wires the model's load and operation listeners, lays
 * out an optional header above a RefreshTableView, and sends the first request. Pulling the footer
 * asks for the next page, and each load result reloads the table and sets the footer state.
 * Tapping a row toggles its bottom menu and records selectedRow, which the menu buttons read to
 * top, collect or uncollect that song; the row's own button orders it.
 */
package com.cynonex.duochang.phone.PickSong;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;

import java.util.ArrayList;

import lib.ui.anim.effect.SelectAnimationHelper;

/**
 * The base of the online song lists (hot songs, a topic's songs, a singer's songs, a ranking, the
 * collection): the songs its model loads, page by page as the list's end is pulled, each with an
 * order button; a tap on a row opens its menu (top, collect, or delete from the collection).
 * Orders go to the bound room's box.
 */
public abstract class SongListPage extends BasePage {

    /** What a song list is opened with. */
    public static class SongListParams extends BasePage.BasePageParams {
        /**
         * getPageTitle returns this as is, so null gives this page no title of its own.
         */
        public String title = null;
        /** The list asked for: a topic, a collection ("0": the user's own), a ranking's kind. */
        public String listId = null;
        /** The item of the list asked for: a singer, a topic's sub-topic. */
        public String id = null;
        public String name = null;
        public String fileUrl = null;
        public boolean showBack = true;
        /**
         * When true the row menu offers delete from the collection in place of collect, whatever
         * showCollect says.
         */
        public boolean editable = false;
        public boolean showSearch = false;
        public boolean needLogin = false;
        public boolean localMode = false;
        public boolean fromSearch = false;
        public boolean allowSelect = false;
        /**
         * Only read when editable is false.
         */
        public boolean showCollect = true;
        public boolean pickMode = true;
        /**
         * The order button's icon; 0 falls back to picksong_icon.
         */
        public int iconResId = 0;
        /**
         * When set, orderSong hands the song to it instead of calling the model, for topping as
         * well as ordering.
         */
        public SongSelectListener songSelectListener = null;
        /** The pages opened on the way here. */
        public final ArrayList<PageItem> pages = new ArrayList<PageItem>();

        public SongListParams(int tabIndex) {
            super(tabIndex);
        }
    }

    /**
     * All four are set in onCreate in this order and stay null before it.
     */
    protected SongListParams params = null;
    protected HotSongData data = null;
    protected CommonSongModel model = null;
    protected RefreshTableView tableView = null;
    /** The row whose menu was opened last. */
    protected int selectedRow = -1;

    /**
     * Called once in onCreate with the object createData returned; the table reads its rows only
     * from data, so loads show only through that object.
     */
    protected abstract CommonSongModel createModel(HotSongData data);

    /** The list's songs and what they are asked for. */
    protected HotSongData createData(SongListParams params) {
        return new HotSongData();
    }

    /** A view above the list (none). */
    protected View createHeaderView() {
        return null;
    }

    @Override
    protected void onCreate(PageEnterParams p) {
        super.onCreate(p);
        // Params of another type, or null, are replaced by defaults for the current tab, so later
        // code never sees null params.
        params = p instanceof SongListParams ? (SongListParams) p : new SongListParams(getTabIndex());
        data = createData(params);
        model = createModel(data);
        // Only Result_Success counts as success; every other code reaches onLoaded as a failure.
        model.setLoadListener(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                onLoaded(resultCode == ListCallbacks.ResultCode.Result_Success);
            }
        });
        // The result is cast to SongOptInfo, so a result of any other non-null type would throw
        // ClassCastException here.
        model.setResultListener(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                onOptResult(resultCode == ListCallbacks.ResultCode.Result_Success, (CommonSongModel.SongOptInfo) result);
            }
        });

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        View header = createHeaderView();
        if (null != header) {
            root.addView(header);
        }
        tableView = new RefreshTableView(getContext(), EvTableView.EvTableViewType.Plain);
        tableView.setDataSource(dataSource);
        // Only pull-up loading: no pull-to-refresh, and the list grows from the bottom.
        tableView.setHeaderLoadEnabled(false);
        tableView.setFooterLoadEnabled(true);
        tableView.setFooterOnLoadListener(new RefreshView.OnLoadListener() {
            @Override
            public void onLoad(RefreshView view) {
                // No request goes out once data marks the last page or when the model refuses the
                // next page; either way the footer shows no-more. When a request does start,
                // onLoaded later finishes the footer.
                if (data.isLastPage || !model.requestUpdate(ListCallbacks.UpdateType.Update_NextPage)) {
                    tableView.showFooterNoMore();
                }
            }
        });
        tableView.setOnSelectCellListener(new EvTableView.OnSelectCellListener() {
            @Override
            public void onSelectCell(EvTableView table, int section, int row, EvTableView.CellConfig config) {
                // A tap toggles the row: an open row closes, a closed one opens and becomes the
                // menu's target. selectedRow is not cleared on close, so it keeps the last opened
                // row.
                boolean open = !config.selected;
                if (open) {
                    selectedRow = row;
                }
                config.selected = open;
                config.bottomExpandVisible = open;
            }
        });
        tableView.setOnDeselectCellListener(new EvTableView.OnDeselectCellListener() {
            @Override
            public void onDeselectCell(EvTableView table, int section, int row, EvTableView.CellConfig config) {
                config.selected = false;
                config.bottomExpandVisible = false;
            }
        });
        // Height 0 with weight 1 lets the table take all the height left under the header.
        root.addView(tableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The overlay stays until the first onLoaded hides it.
        showLoading("正在加载...");
        model.requestUpdate(ListCallbacks.UpdateType.Update_FirstRequest);
    }

    @Override
    protected void onDestroy() {
        // Stops the model's pending work before the base page is torn down.
        model.stopAll();
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return params == null ? null : params.title;
    }

    /** A page of songs came, or the load failed. */
    protected void onLoaded(boolean success) {
        // Runs for every load: the table is reloaded even on failure, and finishFooterLoad ends
        // the pull-up spinner before the footer is marked failed or no-more.
        hideLoading();
        tableView.reloadData();
        tableView.finishFooterLoad();
        if (!success) {
            tableView.showFooterFailed();
            EvToast.show(getContext(), getContext().getString(R.string.load_data_failure));
        } else if (data.isLastPage) {
            tableView.showFooterNoMore();
        }
    }

    /** An order, top or collection change ended. */
    protected void onOptResult(boolean success, CommonSongModel.SongOptInfo info) {
        hideLoading();
        // A successful add, top or collect-add gets fixed text. Any other success, and any
        // failure, uses info.message, falling back to a generic text when that is null. For
        // example, a failed Opt_TopSong with a null message shows 操作失败！.
        String message = null == info ? null : info.message;
        if (success && null != info) {
            switch (info.optType) {
                case Opt_AddSong:
                    message = "点歌成功";
                    break;
                case Opt_TopSong:
                    message = "顶歌成功";
                    break;
                case Opt_CollectSong_Add:
                    message = "收藏成功";
                    break;
                default:
                    break;
            }
        }
        EvToast.show(getContext(), null == message ? (success ? "操作成功！" : "操作失败！") : message);
    }

    /** Orders the song (or tops it); an unbound phone is asked to bind first. */
    protected void orderSong(int row, CommonSongModel.SongOptType type) {
        // Both ordering and topping need a bound room; an unbound user is sent to bind and nothing
        // is ordered.
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            EvToast.show(getContext(), "请先绑定包厢");
            ThemeUtils.openBindRoom(getActivity());
            return;
        }
        // The caller gets the song plus the pages opened so far with this one appended; the copy
        // leaves params.pages unchanged, and type is ignored.
        if (null != params.songSelectListener) {
            ArrayList<PageItem> pages = new ArrayList<PageItem>(params.pages);
            pages.add(this);
            params.songSelectListener.onSongSelected(data.getSong(row), pages);
            return;
        }
        // Section 0 is the only section; if no cell is returned the animation is skipped, but the
        // order is still sent.
        TableCellView cell = tableView.getCellAt(0, row);
        if (null != cell) {
            Rect rect = DisplayUtils.getViewRect(cell);
            SelectAnimationHelper.play(getActivity(), rect);
        }
        // Unlike collectSong this shows no loading overlay; the outcome arrives in onOptResult.
        model.performOpt(type, row, null);
    }

    /** Collects the song, or takes it out of the collection; a user who is not logged in logs in first. */
    protected void collectSong(int row, CommonSongModel.SongOptType type) {
        // The login page is given this page.
        if (!LoginChecker.isLoggedIn()) {
            ThemeUtils.gotoLogin(getContext(), this);
            return;
        }
        showLoading();
        model.performOpt(type, row, null);
    }

    /** The menu under an opened row. */
    protected View createMenu() {
        // Built anew for each bound row. The top button is always there, followed by at most one
        // of delete (editable lists) or collect (showCollect).
        LinearLayout menu = new LinearLayout(getContext());
        menu.setBackgroundResource(R.drawable.cell_hidden_menubar_bg);
        menu.setGravity(Gravity.CENTER_VERTICAL);
        addMenuButton(menu, R.drawable.cell_hidden_menu_top, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeMenu only deselects, so selectedRow still names the row when the action
                // reads it.
                closeMenu();
                orderSong(selectedRow, CommonSongModel.SongOptType.Opt_TopSong);
            }
        });
        if (params.editable) {
            addMenuButton(menu, R.drawable.cell_hidden_menu_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMenu();
                    collectSong(selectedRow, CommonSongModel.SongOptType.Opt_CollectSong_Del);
                }
            });
        } else if (params.showCollect) {
            addMenuButton(menu, R.drawable.cell_hidden_menu_collect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMenu();
                    collectSong(selectedRow, CommonSongModel.SongOptType.Opt_CollectSong_Add);
                }
            });
        }
        return menu;
    }

    private void addMenuButton(LinearLayout menu, int iconRes, View.OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundResource(R.drawable.cell_hidden_menu_bg);
        button.setImageResource(iconRes);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 shares the bar equally, so one button fills it and two take half
        // each; the height is 44 dp.
        menu.addView(button, new LinearLayout.LayoutParams(0, (int) (44 * DisplayUtils.getDensity()), 1));
    }

    protected void closeMenu() {
        // Section 0 is the list's only section.
        tableView.deselectRow(0, selectedRow);
    }

    /** The text in the row's index column (none). */
    protected String getIndexText(int row) {
        // Subclasses override this to label rows; null leaves the index column blank.
        return null;
    }

    private final View.OnClickListener orderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row index set in cellForRow2; a view without an Integer tag, such as
            // a reset cell, is ignored.
            if (v.getTag() instanceof Integer) {
                orderSong((Integer) v.getTag(), CommonSongModel.SongOptType.Opt_AddSong);
            }
        }
    };

    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView table) {
            // One section holding every loaded song.
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView table, int section) {
            return data.getSongCount();
        }

        @Override
        public TableCellView cellForRow2(EvTableView table, int section, int row) {
            // Every song row shares one reuse key, the class hash, so any recycled cell can be
            // rebound; the cast assumes only SongRowView cells are queued under it.
            SongRowView cell = (SongRowView) table.dequeueReusableCell(SongListPage.class.hashCode());
            if (null == cell) {
                cell = new SongRowView(getContext(), SongListPage.class.hashCode());
                // Set only when the cell is created, not on each rebind.
                cell.setHighlightable(false);
            }
            SongInfo song = data.getSong(row);
            // The last loaded row hides its divider; with 20 songs, that is row 19.
            cell.setLastRow(row == data.getSongCount() - 1);
            cell.setIndexText(0, getIndexText(row));
            cell.setMainLabelText(song.songName);
            cell.setSubLabelText(song.singerName);
            // The trailing text is the label ButtonFactory gives for the song's kp value.
            cell.setTrailingText(ButtonFactory.getTypeLabel(song.kp));
            // The button's tag carries the row index for orderListener to read back.
            cell.setActionButton(true, params.iconResId == 0 ? R.drawable.picksong_icon : params.iconResId, row, orderListener);
            // A fresh menu on each bind, reflecting editable and showCollect at that moment.
            cell.setExpandViewBottom(createMenu());
            return cell;
        }

        @Override
        public View viewForHeader(EvTableView table, int section) {
            return null;
        }

        @Override
        public View viewForFooter(EvTableView table, int section) {
            return null;
        }
    };
}
