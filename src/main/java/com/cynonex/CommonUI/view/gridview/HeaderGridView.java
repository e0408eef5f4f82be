package com.cynonex.CommonUI.view.gridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A GridView with header views above its items, each header a whole row wide. In the grid's
 * positions a header takes a full row (numColumns cells), so item positions come after
 * numColumns × header count.
 */
public class HeaderGridView extends GridView {

    private final List<View> headers = new ArrayList<View>();
    private final Map<View, FrameLayout> holders = new HashMap<View, FrameLayout>();
    private ListAdapter realAdapter = null;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View header) {
        headers.add(header);
        if (null != realAdapter) {
            setAdapter(realAdapter);
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    /** The number of columns, at least 1 (before the first layout, when it is auto). */
    public int getNumColumnsCompat() {
        return Math.max(1, getNumColumns());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old instanceof HeaderAdapter) {
            ((HeaderAdapter) old).release();
        }
        realAdapter = adapter;
        super.setAdapter(headers.isEmpty() || null == adapter ? adapter : new HeaderAdapter(adapter));
    }

    /** A cell as wide as the grid's content, holding a header. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** The other cells of a header row: as tall as the header, showing nothing. */
    private static class RowFiller extends View {
        private final View header;

        RowFiller(Context context, View header) {
            super(context);
            this.header = header;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private final DataSetObserver observer;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        private int headerCells() {
            return headers.size() * getNumColumnsCompat();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            View header = headers.get(position / getNumColumnsCompat());
            if (position % getNumColumnsCompat() != 0) {
                return new RowFiller(getContext(), header);
            }
            FrameLayout holder = holders.get(header);
            if (holder == null) {
                holder = new FullWidthLayout(getContext());
                holder.addView(header);
                holders.put(header, holder);
            }
            // Each header has one holder. While it is shown, a measuring pass that asks for the
            // first cell gets a filler of its size, so the header is not taken off the screen.
            return holder.getParent() == null ? holder : new RowFiller(getContext(), header);
        }
    }
}
