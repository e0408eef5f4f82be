/*
 * Wraps a RefreshTableView and a PageStatusView in a FrameLayout and shows the SungSongDataModel's
 * songs through a one-section data source of RecordCell rows. The constructor registers two
 * listeners on SungSongModel. The first ends header and footer loading and chooses between the
 * list, the empty notice and the error screen. The second shows a toast with the outcome of an
 * order-again action. Pulling the footer asks the model for the next page, retry and refresh ask
 * for the newest first page, and the order-again button passes its row index to the model.
 */
package com.cynonex.duochang.phone.Stb.Song.Sung;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.cell.RecordCell;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.PageStatusView;

/**
 * The list of the songs already sung in the room, newest first; each row's button orders the
 * song again. Pulling up loads older songs.
 */
public class SungSongView {

    private final Context context;
    private final SungSongModel model;
    private final SungSongDataModel data;
    private final FrameLayout contentView;
    private final RefreshTableView listView;
    private final PageStatusView emptyView;

    private final View.OnClickListener orderAgainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row index that bindCell gave setActionButton, unboxed here as an int.
            model.onSongAction(SungSongModel.ACTION_ADD, (int) v.getTag(), null);
        }
    };

    private final ListCallbacks.ResultListener listListener = new ListCallbacks.ResultListener() {
        @Override
        public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
            // Both loading indicators are ended, whichever load produced this result.
            listView.finishHeaderLoad();
            listView.finishFooterLoad();
            if (resultCode != ListCallbacks.ResultCode.Result_Success) {
                emptyView.showErrorRes(R.string.em_network_error);
                // On failure the error screen covers the list only when no songs are loaded.
                // Otherwise the earlier rows stay visible and are not reloaded.
                emptyView.setVisibility(data.songs.isEmpty() ? View.VISIBLE : View.GONE);
                return;
            }
            // Older entries exist only while the oldest loaded page starts after position 0, so at
            // startPos 0 the footer load is turned off.
            listView.setFooterLoadEnabled(data.startPos > 0);
            if (data.songs.isEmpty()) {
                // With no songs, the status view shows the empty text in place of the list.
                emptyView.showLoading(context.getString(R.string.room_sung_empty), false);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // Rows are rebuilt after the status is set, since numberOfRows reads data.songs live.
            listView.reloadData();
        }
    };

    private final ListCallbacks.ResultListener optListener = new ListCallbacks.ResultListener() {
        @Override
        public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
            // Only results of a song operation are shown: a fixed text on success, or the
            // operation's errorMessage on failure.
            if (result instanceof StbSongOptOperation.StbSongOptOperationResult) {
                StbSongOptOperation.StbSongOptOperationResult r = (StbSongOptOperation.StbSongOptOperationResult) result;
                EvToast.show(context, resultCode == ListCallbacks.ResultCode.Result_Success
                        ? context.getString(R.string.room_order_again_done) : r.errorMessage);
            }
        }
    };

    public SungSongView(Context context, SungSongModel model, SungSongDataModel data) {
        this.context = context;
        this.model = model;
        this.data = data;
        // Both listeners are registered before any refresh can be issued, so the first results are
        // caught.
        model.setSungListener(listListener);
        model.setSongOptListener(optListener);

        contentView = new FrameLayout(context);
        contentView.setBackgroundColor(ThemeUtils.getPageBackgroundColor());
        listView = new RefreshTableView(context, EvTableView.EvTableViewType.Plain);
        listView.setDataSource(new EvTableView.DataSource() {
            @Override
            public int numberOfSections(EvTableView tableView) {
                return 1;
            }

            @Override
            public int numberOfRows(EvTableView tableView, int section) {
                // The count is read live from data.songs, so any change to that list needs
                // reloadData to show.
                return SungSongView.this.data.songs.size();
            }

            @Override
            public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
                return bindCell(tableView, row);
            }

            @Override
            public View viewForHeader(EvTableView tableView, int section) {
                return null;
            }

            @Override
            public View viewForFooter(EvTableView tableView, int section) {
                return null;
            }
        });
        listView.setFooterOnLoadListener(new RefreshView.OnLoadListener() {
            @Override
            public void onLoad(RefreshView view) {
                SungSongView.this.model.refresh(ListCallbacks.UpdateType.Update_NextPage);
            }
        });
        contentView.addView(listView, new FrameLayout.LayoutParams(-1, -1));
        emptyView = new PageStatusView(context);
        emptyView.setClickRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        contentView.addView(emptyView, new FrameLayout.LayoutParams(-1, -1));
    }

    private TableCellView bindCell(EvTableView tableView, int row) {
        // This view's hashCode serves as the reuse id, so only cells made by this view are
        // dequeued, and new cells are created under the same id.
        RecordCell cell = (RecordCell) tableView.dequeueReusableCell(hashCode());
        if (cell == null) {
            cell = new RecordCell(context, hashCode());
            cell.setHighlightable(false);
        }
        SongInfo song = data.songs.get(row);
        // A recycled cell is cleared before the new song is bound to it.
        cell.resetContent();
        // Numbers are shown 1-based, so row 0 displays "1".
        cell.setIndexView(0, 0, String.valueOf(row + 1));
        cell.updateIndexView();
        cell.setMainLabelText(song.songName);
        cell.getCenterSubLeftDraweeView().setVisibility(View.GONE);
        cell.setSubText(song.singerName, null);
        // Only the final row is marked last; the cell uses this for its last-row look.
        cell.setLastRow(row == data.songs.size() - 1);
        // The row index rides on the button as its tag for orderAgainListener.
        cell.setActionButton(true, R.drawable.stb_sung_order_again_icon, row, orderAgainListener);
        return cell;
    }

    /** Loads the newest songs again. */
    public void refresh() {
        // The full-screen loading shows only when nothing is loaded yet; otherwise the old list
        // stays visible while it reloads.
        emptyView.showLoading(context.getString(R.string.room_loading), true);
        emptyView.setVisibility(data.songs.isEmpty() ? View.VISIBLE : View.GONE);
        model.refresh(ListCallbacks.UpdateType.Update_FirstPageNewest);
    }

    public void release() {
        // Cancels the model's pending requests; the listeners set in the constructor stay
        // registered.
        model.cancelAll();
    }

    public View getView() {
        return contentView;
    }
}
