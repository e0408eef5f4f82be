/*
 * Pages through the singers of one category, optionally filtered by initial letter. onCreate
 * builds a refreshing table with a 24dp letter strip over its right edge, hands the page itself to
 * a SingerListModel and asks for the first page; the model's single result callback reloads the
 * table and sets the footer to failed or no-more. Choosing a letter restarts loading with a new
 * filter key, and choosing a singer opens that singer's songs page. The table rows come straight
 * from singerList.
 */
package com.cynonex.duochang.phone.PickSong.Singer;

import android.view.View;
import android.widget.FrameLayout;

import com.cynonex.Common.model.SingerInfo;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.duochang.phone.PickSong.Singer.SingerSong.SingerSongPage;
import com.cynonex.duochang.phone.PickSong.SongListPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.view.LetterIndexView;

import java.util.ArrayList;

import image.cache.file.util.ResourceUri;

/**
 * The singers of a category (typeId), by their names' initials: the letter strip at the right
 * shows the singers of one letter ("#": all). A singer opens the singer's songs.
 */
public class SingerListPage extends BasePage {
    /**
     * The strip's first entry; choosing it means no letter filter.
     */
    static final String ALL = "#";
    static final String[] LETTERS = {ALL, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public static class SingerListParams extends BasePage.BasePageParams {
        public String typeId = null;
        public String title = null;

        public SingerListParams(int tabIndex) {
            super(tabIndex);
        }
    }

    /** The singers loaded, page after page. */
    public final ArrayList<SingerInfo> singerList = new ArrayList<SingerInfo>();
    /** The last page was short. */
    public boolean reachedEnd = false;
    private SingerListParams params = null;
    /**
     * null means every letter; set only by showLetter.
     */
    private String letter = null;
    private SingerListModel model = null;
    private RefreshTableView tableView = null;

    @Override
    protected void onCreate(PageEnterParams p) {
        super.onCreate(p);
        // Opened without SingerListParams the page still works, with a null category and title.
        params = p instanceof SingerListParams ? (SingerListParams) p : new SingerListParams(getTabIndex());
        model = new SingerListModel(this);
        model.setCallback(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                // One callback serves every request: it hides the first-load spinner, reloads the
                // rows and ends the footer's loading state before showing failure or the end.
                hideLoading();
                tableView.reloadData();
                tableView.finishFooterLoad();
                if (resultCode != ListCallbacks.ResultCode.Result_Success) {
                    tableView.showFooterFailed();
                    EvToast.show(getContext(), getContext().getString(R.string.load_data_failure));
                } else if (reachedEnd) {
                    tableView.showFooterNoMore();
                }
            }
        });

        FrameLayout root = new FrameLayout(getContext());
        tableView = new RefreshTableView(getContext(), EvTableView.EvTableViewType.Plain);
        tableView.setHeaderLoadEnabled(false);
        tableView.setFooterLoadEnabled(true);
        tableView.setDataSource(dataSource);
        tableView.setFooterOnLoadListener(new RefreshView.OnLoadListener() {
            @Override
            public void onLoad(RefreshView view) {
                // No request is made once reachedEnd is set; a false return from requestUpdate
                // also ends paging with the no-more footer.
                if (reachedEnd || !model.requestUpdate(ListCallbacks.UpdateType.Update_NextPage)) {
                    tableView.showFooterNoMore();
                }
            }
        });
        tableView.setOnSelectCellListener(new EvTableView.OnSelectCellListener() {
            @Override
            public void onSelectCell(EvTableView table, int section, int row, EvTableView.CellConfig config) {
                table.deselectRow(section, row);
                // The row indexes singerList directly, as the table has a single section.
                SingerInfo singer = singerList.get(row);
                SongListPage.SongListParams songParams = new SongListPage.SongListParams(getTabIndex());
                songParams.id = singer.id;
                songParams.name = singer.name;
                songParams.title = singer.name;
                // The singer's big picture becomes the songs page's header picture.
                songParams.fileUrl = singer.bfId;
                getActivity().startPage(SingerSongPage.class, songParams);
            }
        });
        root.addView(tableView);
        LetterIndexView letters = new LetterIndexView(getContext());
        letters.setDataSrc(LETTERS);
        letters.setOnTouchingLetterChangedListener(new LetterIndexView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                showLetter(s);
            }

            @Override
            public void onTouch(android.view.MotionEvent event) {
            }
        });
        // The strip is 24dp wide, full height and laid over the table's right side rather than
        // beside it.
        root.addView(letters, new FrameLayout.LayoutParams((int) (24 * DisplayUtils.getDensity()),
                FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.RIGHT));
        setContentView(root);
        showLoading("正在加载...");
        // The spinner started above is hidden by the result callback, on success or failure.
        model.requestUpdate(ListCallbacks.UpdateType.Update_FirstRequest);
    }

    @Override
    protected void onDestroy() {
        // Cancels the model's pending request before the page is torn down.
        model.cancelRequest();
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return null == params ? null : params.title;
    }

    /** The singers of the letter (ALL: every singer), loaded anew. */
    public void showLetter(String s) {
        // e.g. "A" sets the filter key to "A", while "#" sets it to null.
        letter = ALL.equals(s) ? null : s;
        // Clearing reachedEnd lets footer loading work again for the new letter.
        reachedEnd = false;
        model.requestUpdate(ListCallbacks.UpdateType.Update_FirstPageNewest);
    }

    public String getFilterType() {
        return params.typeId;
    }

    public String getFilterKey() {
        return letter;
    }

    /**
     * e.g. with 40 singers loaded the next page starts at 40.
     */
    public int getNextPageStart() {
        return singerList.size();
    }

    /** The address the singers' pictures are under (the model's list gives them whole). */
    public void setPicUrlHead(String picUrlHead) {
    }

    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView table) {
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView table, int section) {
            return singerList.size();
        }

        @Override
        public TableCellView cellForRow2(EvTableView table, int section, int row) {
            // The same key is used to dequeue and to create cells, so any cell handed back is a
            // SingerCellView.
            SingerCellView cell = (SingerCellView) table.dequeueReusableCell(SingerListPage.class.hashCode());
            if (null == cell) {
                cell = new SingerCellView(getContext(), SingerListPage.class.hashCode());
            }
            SingerInfo singer = singerList.get(row);
            cell.setSingerName(singer.name);
            // A singer without a picture gets the default avatar's resource address.
            cell.setSingerIconUri(null == singer.mfId ? ResourceUri.fromResId(R.drawable.member_avatar_80) : singer.mfId);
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
