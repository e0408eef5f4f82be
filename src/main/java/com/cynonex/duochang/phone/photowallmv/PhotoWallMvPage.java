/*
 * The model pages songs into a PhotoProvider that this page shares, and the table's data source
 * reads rows straight from that provider. onCreate wires the result listener, builds the table,
 * shows the spinner and asks for the first page. Every result hides the spinner, reloads the
 * table, ends the footer load and keeps footer loading on only while the model reports more pages;
 * a failure also marks the footer failed and shows a toast. A footer pull asks for the next page,
 * and onDestroy cancels whatever request is pending.
 */
package com.cynonex.duochang.phone.photowallmv;

import android.content.Intent;
import android.view.View;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ListCallbacks;

/**
 * 照片MV: the songs recommended for a photo MV, page after page. A song opens the photo MV maker
 * (PhotomvActivity, started by name until it builds) with the song.
 */
public class PhotoWallMvPage extends BasePage {
    static final String PHOTO_MV_ACTIVITY = "com.cynonex.duochang.phone.activity.PhotomvActivity";

    /**
     * Row numbers index this provider's items directly, both in cellForRow2 and in the tap
     * handler.
     */
    private final PhotoProvider provider = new PhotoProvider();
    private PhotoMVModel model = null;
    private RefreshTableView tableView = null;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        model = new PhotoMVModel(provider);
        // Set before the first request so that the first reply goes through it too; the tableView
        // it uses is assigned below, before that request is made.
        model.setListener(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                hideLoading();
                tableView.reloadData();
                tableView.finishFooterLoad();
                // Once the model reports no more pages, footer loading is turned off and next-page
                // requests stop.
                tableView.setFooterLoadEnabled(model.isHasMore());
                if (resultCode != ListCallbacks.ResultCode.Result_Success) {
                    tableView.showFooterFailed();
                    EvToast.show(getContext(), getContext().getString(R.string.load_data_failure));
                }
            }
        });
        tableView = new RefreshTableView(getContext(), EvTableView.EvTableViewType.Plain);
        // Only the footer loads more; there is no pull-to-refresh header.
        tableView.setHeaderLoadEnabled(false);
        tableView.setFooterLoadEnabled(true);
        tableView.setDataSource(dataSource);
        tableView.setFooterOnLoadListener(new RefreshView.OnLoadListener() {
            @Override
            public void onLoad(RefreshView view) {
                model.requestUpdate(ListCallbacks.UpdateType.Update_NextPage, false);
            }
        });
        tableView.setOnSelectCellListener(new EvTableView.OnSelectCellListener() {
            @Override
            public void onSelectCell(EvTableView table, int section, int row, EvTableView.CellConfig config) {
                // Deselecting first keeps the row from staying highlighted after returning from
                // the maker.
                table.deselectRow(section, row);
                // The section is ignored because there is only one.
                SongInfo song = provider.getItems().get(row);
                Intent intent = new Intent();
                // Naming the class as a string means this page has no compile-time reference to
                // it.
                intent.setClassName(getActivity(), PHOTO_MV_ACTIVITY);
                intent.putExtra("songname", song.songName);
                intent.putExtra("singername", song.singerName);
                getActivity().startActivity(intent);
            }
        });
        setContentView(tableView);
        showLoading("正在加载...");
        model.requestUpdate(ListCallbacks.UpdateType.Update_FirstRequest, true);
    }

    @Override
    protected void onDestroy() {
        model.cancelRequest();
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return "照片MV";
    }

    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView table) {
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView table, int section) {
            return provider.getItems().size();
        }

        @Override
        public TableCellView cellForRow2(EvTableView table, int section, int row) {
            // Cells are reused under one id, the page class's hash code; a new cell gets its
            // visible sub label and a 60 dp minimum height (180 px at density 3) once, and after
            // that only the text is rebound.
            TableCellView cell = table.dequeueReusableCell(PhotoWallMvPage.class.hashCode());
            if (null == cell) {
                cell = new TableCellView(getContext(), PhotoWallMvPage.class.hashCode());
                cell.getCenterSubLabel().setVisibility(View.VISIBLE);
                cell.setMinimumHeight((int) (60 * DisplayUtils.getDensity()));
            }
            SongInfo song = provider.getItems().get(row);
            cell.getCenterMainLabel().setText(song.songName);
            // For example, singer "A" with description "Live" shows "A · Live", while a null
            // description shows just "A".
            cell.getCenterSubLabel().setText(song.singerName + (null == song.description ? "" : " · " + song.description));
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
