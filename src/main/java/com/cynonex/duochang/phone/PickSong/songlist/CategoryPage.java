/*
 * Shows category sections in one plain table. onCreate builds the table, lets the subclass
 * register sections through addSection, then gives each section's model a load listener and starts
 * its first request. Each section pairs a header title with the TypeListState its model fills, and
 * the data source reads rows straight from those states. Every load result, success or not, first
 * reaches onSectionLoaded, then hides the overlay and reloads the whole table. A tap deselects the
 * row and hands its item to openItem.
 */
package com.cynonex.duochang.phone.PickSong.songlist;

import android.view.View;
import android.widget.TextView;

import com.cynonex.Common.model.ListItem;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.duochang.phone.PickSong.SongListPage;
import com.cynonex.duochang.phone.PickSong.TypeList.TypeListModel;
import com.cynonex.duochang.phone.PickSong.TypeList.TypeListState;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the pages that list song categories: one section per category list, each loaded by
 * its model; a category opens its songs (openItem).
 */
public abstract class CategoryPage extends BasePage {

    /** What a category page is opened with: its title. */
    public static class SingerParams extends SongListPage.SongListParams {
        /**
         * Adds nothing to SongListParams.
         */
        public SingerParams(int tabIndex) {
            super(tabIndex);
        }
    }

    /**
     * One category list: its header title, the state its model fills and that model.
     */
    private static class Section {
        String title;
        TypeListState state;
        TypeListModel model;
    }

    /**
     * Filled by addSection in call order; a section's index here is its table section number.
     */
    private final List<Section> sections = new ArrayList<Section>();
    protected SongListPage.SongListParams params = null;
    protected RefreshTableView tableView = null;

    /** Adds the sections (addSection) before they load. */
    protected abstract void createSections();

    protected abstract void openItem(int section, ListItem item);

    /** A section's list came (result: what its model answered). */
    protected void onSectionLoaded(int section, Object result) {
    }

    /**
     * Sections added after createSections returns get no load listener and no request.
     */
    protected void addSection(String title, TypeListState state, TypeListModel model) {
        Section s = new Section();
        s.title = title;
        s.state = state;
        s.model = model;
        sections.add(s);
    }

    @Override
    protected void onCreate(PageEnterParams p) {
        super.onCreate(p);
        params = p instanceof SongListPage.SongListParams ? (SongListPage.SongListParams) p
                : new SongListPage.SongListParams(getTabIndex());
        tableView = new RefreshTableView(getContext(), EvTableView.EvTableViewType.Plain);
        tableView.setHeaderLoadEnabled(false);
        // Neither pull direction loads; each section is sent only its first request here.
        tableView.setFooterLoadEnabled(false);
        tableView.setDataSource(dataSource);
        tableView.setOnSelectCellListener(new EvTableView.OnSelectCellListener() {
            @Override
            public void onSelectCell(EvTableView table, int section, int row, EvTableView.CellConfig config) {
                // The row is deselected at once, and the item is looked up in that section's state
                // by row.
                table.deselectRow(section, row);
                openItem(section, sections.get(section).state.typeList.get(row));
            }
        });
        setContentView(tableView);
        // The overlay goes on the first answer from any section, even while others are still
        // loading.
        createSections();
        showLoading("正在加载...");
        for (int i = 0; i < sections.size(); i++) {
            // A final copy of i, so each listener keeps its own section number.
            final int index = i;
            Section s = sections.get(i);
            s.model.setLoadListener(new ListCallbacks.ResultListener() {
                @Override
                public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                    // Runs before the reload, so a subclass can update what the rows depend on
                    // first.
                    onSectionLoaded(index, result);
                    hideLoading();
                    tableView.reloadData();
                    // A failure still hides the overlay and reloads; it only adds the toast.
                    if (resultCode != ListCallbacks.ResultCode.Result_Success) {
                        EvToast.show(getContext(), getContext().getString(R.string.load_data_failure));
                    }
                }
            });
            s.model.requestUpdate(ListCallbacks.UpdateType.Update_FirstRequest);
        }
    }

    @Override
    protected void onDestroy() {
        for (Section s : sections) {
            s.model.stopRequest();
        }
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return null == params ? null : params.title;
    }

    /** A category's name (a sub-topic's is its group name). */
    protected String getItemName(ListItem item) {
        // Falls back to groupName when name is null, as for a sub-topic item.
        return null != item.name ? item.name : item.groupName;
    }

    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView table) {
            return sections.size();
        }

        @Override
        public int numberOfRows(EvTableView table, int section) {
            return sections.get(section).state.typeList.size();
        }

        @Override
        public TableCellView cellForRow2(EvTableView table, int section, int row) {
            // All category cells share one reuse key; the arrow and 54 dp minimum height are set
            // only on a new cell, and reused cells keep them.
            TableCellView cell = table.dequeueReusableCell(CategoryPage.class.hashCode());
            if (null == cell) {
                cell = new TableCellView(getContext(), CategoryPage.class.hashCode());
                cell.getAccessoryView().setIcon(getContext().getResources().getDrawable(R.drawable.picksong_arrow_right));
                cell.getAccessoryView().setVisibility(View.VISIBLE);
                cell.setMinimumHeight((int) (54 * DisplayUtils.getDensity()));
            }
            ListItem item = sections.get(section).state.typeList.get(row);
            cell.getCenterMainLabel().setText(getItemName(item));
            cell.getCenterSubLabel().setText(item.description);
            // A null description hides the sub label; an empty string still shows it, blank.
            cell.getCenterSubLabel().setVisibility(null == item.description ? View.GONE : View.VISIBLE);
            return cell;
        }

        @Override
        public View viewForHeader(EvTableView table, int section) {
            TextView header = new TextView(getContext());
            // 8 dp padding, doubled on the left; at density 2 that is 32 pixels left and 16 on the
            // other sides.
            int pad = (int) (8 * DisplayUtils.getDensity());
            header.setPadding(pad * 2, pad, pad, pad);
            header.setBackgroundColor(0xFFF2F2F2);
            header.setText(sections.get(section).title);
            return header;
        }

        @Override
        public View viewForFooter(EvTableView table, int section) {
            return null;
        }
    };
}
