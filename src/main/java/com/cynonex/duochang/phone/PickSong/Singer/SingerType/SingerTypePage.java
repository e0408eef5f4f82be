/*
 * Builds the singer home as a two-section table: section 0 lists data.displaySingers, section 1
 * data.singerTypes. onCreate starts three requests on a SingerTypeModel that shares the data
 * object (the categories, the followed singers and the first page of hot singers), and both model
 * listeners go to loaded, which reloads the whole table each time. Tapping a singer opens that
 * singer's songs page; tapping a category opens SingerListPage filtered to it.
 */
package com.cynonex.duochang.phone.PickSong.Singer.SingerType;

import android.view.View;
import android.widget.TextView;

import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.model.SingerItem;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.duochang.phone.PickSong.Singer.SingerCellView;
import com.cynonex.duochang.phone.PickSong.Singer.SingerListPage;
import com.cynonex.duochang.phone.PickSong.Singer.SingerSong.SingerSongPage;
import com.cynonex.duochang.phone.PickSong.SongListPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import image.cache.file.util.ResourceUri;

/**
 * The singer home: the singers the user follows and the hot singers, then the singer categories.
 * A singer opens the singer's songs, a category its singers.
 */
public class SingerTypePage extends BasePage {
    /**
     * Section indexes used by the data source and the selection handler alike.
     */
    static final int SECTION_SINGERS = 0;
    static final int SECTION_TYPES = 1;

    public static class SingerTypeParams extends BasePage.BasePageParams {
        public String title = null;
        public boolean showBack = true;

        public SingerTypeParams(int tabIndex) {
            super(tabIndex);
        }
    }

    /**
     * Used when the params carry no title.
     */
    private String title = "歌手";
    private final SingerTypeData data = new SingerTypeData();
    private SingerTypeModel model = null;
    private RefreshTableView tableView = null;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        // Params of another type, or a null title, keep the default title.
        if (params instanceof SingerTypeParams && null != ((SingerTypeParams) params).title) {
            title = ((SingerTypeParams) params).title;
        }
        model = new SingerTypeModel(data);
        // Both listeners feed the same handler, so results of either kind refresh the table the
        // same way.
        model.setLoadListener(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                loaded(resultCode);
            }
        });
        model.setResultListener(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                loaded(resultCode);
            }
        });
        tableView = new RefreshTableView(getContext(), EvTableView.EvTableViewType.Plain);
        tableView.setHeaderLoadEnabled(false);
        tableView.setFooterLoadEnabled(false);
        tableView.setDataSource(dataSource);
        tableView.setOnSelectCellListener(new EvTableView.OnSelectCellListener() {
            @Override
            public void onSelectCell(EvTableView table, int section, int row, EvTableView.CellConfig config) {
                table.deselectRow(section, row);
                // Any section other than SECTION_SINGERS is treated as the categories.
                if (section == SECTION_SINGERS) {
                    openSinger(data.displaySingers.get(row));
                } else {
                    openType(data.singerTypes.get(row));
                }
            }
        });
        setContentView(tableView);
        showLoading("正在加载...");
        // The three requests run together; each result reported hides the spinner and reloads, so
        // the first one hides it and rows fill in as the rest arrive.
        model.requestTypes();
        model.requestLoveSingers();
        model.onUpdate(ListCallbacks.UpdateType.Update_FirstPageNewest);
    }

    @Override
    protected void onDestroy() {
        // Stops the model's work before the page goes.
        model.stop();
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return title;
    }

    private void loaded(ListCallbacks.ResultCode resultCode) {
        hideLoading();
        // Reloading the whole table shows whatever the shared data holds so far.
        tableView.reloadData();
        if (resultCode != ListCallbacks.ResultCode.Result_Success) {
            // Any failed part shows the same toast; parts already loaded stay shown.
            EvToast.show(getContext(), getContext().getString(R.string.load_data_failure));
        }
    }

    private void openSinger(SingerInfo singer) {
        SongListPage.SongListParams params = new SongListPage.SongListParams(getTabIndex());
        params.id = singer.id;
        params.name = singer.name;
        params.title = singer.name;
        // The big picture address becomes the songs page's header picture.
        params.fileUrl = singer.bfId;
        getActivity().startPage(SingerSongPage.class, params);
    }

    private void openType(SingerItem type) {
        SingerListPage.SingerListParams params = new SingerListPage.SingerListParams(getTabIndex());
        // The category id becomes the singer list's type filter and its name the title.
        params.typeId = type.id;
        params.title = type.name;
        getActivity().startPage(SingerListPage.class, params);
    }

    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView table) {
            return 2;
        }

        @Override
        public int numberOfRows(EvTableView table, int section) {
            return section == SECTION_SINGERS ? data.displaySingers.size() : data.singerTypes.size();
        }

        @Override
        public TableCellView cellForRow2(EvTableView table, int section, int row) {
            // Both sections use SingerCellView with one reuse key, so a recycled cell fits either
            // kind of row.
            SingerCellView cell = (SingerCellView) table.dequeueReusableCell(SingerTypePage.class.hashCode());
            if (null == cell) {
                cell = new SingerCellView(getContext(), SingerTypePage.class.hashCode());
            }
            String name;
            String picture;
            if (section == SECTION_SINGERS) {
                SingerInfo singer = data.displaySingers.get(row);
                // Singers flagged isLoved get a heart after the name.
                name = singer.isLoved ? singer.name + " ♥" : singer.name;
                picture = singer.mfId;
            } else {
                name = data.singerTypes.get(row).name;
                // A category row shows the category's picture in the singer icon slot.
                picture = data.singerTypes.get(row).picUrl;
            }
            cell.setSingerName(name);
            // A missing picture falls back to the default avatar's resource address.
            cell.setSingerIconUri(null == picture ? ResourceUri.fromResId(R.drawable.member_avatar_80) : picture);
            return cell;
        }

        @Override
        public View viewForHeader(EvTableView table, int section) {
            TextView header = new TextView(getContext());
            int pad = (int) (8 * DisplayUtils.getDensity());
            // Left padding is doubled: 8dp above, right and below, 16dp at the left.
            header.setPadding(pad * 2, pad, pad, pad);
            header.setBackgroundColor(0xFFF2F2F2);
            header.setText(section == SECTION_SINGERS ? "热门歌手" : "歌手分类");
            return header;
        }

        @Override
        public View viewForFooter(EvTableView table, int section) {
            return null;
        }
    };
}
