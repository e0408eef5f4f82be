package com.cynonex.CommonUI.view;

import android.content.Context;
import android.view.View;

import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;

/**
 * A list that shows one page of a longer list at a time: pulled down at its top it asks for the
 * page before, pulled up at its end for the page after (RefreshTableView's header and footer
 * loads). Its data source is handed the page's data with each call: the whole (T) and the rows of
 * the page (S).
 */
public class PageableTableView<T, S> extends RefreshTableView {

    public interface DataSource<T, S> {
        int numberOfSections(EvTableView tableView, T data);

        int numberOfRows(EvTableView tableView, T data, int section, S subData);

        TableCellView cellForRow(EvTableView tableView, T data, int section, S subData, int row);

        View viewForSectionHeader(EvTableView tableView, T data, int section);

        View viewForSectionFooter(EvTableView tableView, T data, int section);
    }

    private T data = null;
    private S subData = null;
    private DataSource<T, S> pageSource = null;

    public PageableTableView(Context context, EvTableViewType type) {
        super(context, type);
    }

    public void setDataSource(final DataSource<T, S> source) {
        pageSource = source;
        super.setDataSource(new EvTableView.DataSource() {
            @Override
            public int numberOfSections(EvTableView tableView) {
                return pageSource.numberOfSections(tableView, data);
            }

            @Override
            public int numberOfRows(EvTableView tableView, int section) {
                return pageSource.numberOfRows(tableView, data, section, subData);
            }

            @Override
            public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
                return pageSource.cellForRow(tableView, data, section, subData, row);
            }

            @Override
            public View viewForHeader(EvTableView tableView, int section) {
                return pageSource.viewForSectionHeader(tableView, data, section);
            }

            @Override
            public View viewForFooter(EvTableView tableView, int section) {
                return pageSource.viewForSectionFooter(tableView, data, section);
            }
        });
    }

    /** Shows a page in place of the one on screen. */
    public void setData(T data, S subData) {
        this.data = data;
        this.subData = subData;
        reloadData();
    }

    /** Shows the page before the one that was on screen (its rows replace them). */
    public void setDataForPrevPage(T data, S subData) {
        setData(data, subData);
    }

    /** Shows the page after the one that was on screen. */
    public void setDataForNextPage(T data, S subData) {
        setData(data, subData);
    }
}
