/*
 * Vertical LinearLayout that fills a fixed grid of rows and columns of equally weighted cells with
 * adapter views, in row-major order. Every rebuild removes all children and hands each old adapter
 * view to the recycle listener before it asks the adapter for new views. The grid is rebuilt by
 * setOption, refresh, adapter change notifications and reattachment. The data observer is
 * registered only while attached, and only on the current adapter.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.LinkedList;

/**
 * 这是一个固定大小的网格视图,格子数量由GridOption定义
 * 此视图会自动观察Adapter的数据变动以更新图层内容
 */
public class FixedGridView extends LinearLayout {
	public interface ViewRecycleListener {
		public void onViewRecycled(View view);
	}

	public static class GridOption {
		// 行数
		public int rows;
		// 列数
		public int columns;
		// 水平间距
		public int horizontalSpacing;
		// 垂直间距
		public int verticalSpacing;

		public BaseAdapter adapter;
	}

	private GridOption option;
	private LinkedList<View> childViews = new LinkedList<View>();
	private ViewRecycleListener recycleListener;
	/**
	 * onChanged rebuilds the whole grid; onInvalidated does no more than the base class.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			buildGrid();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
		}
	};
	private BaseAdapter observedAdapter;
	private boolean observerRegistered;

	private void setObserverRegistered(boolean register) {
		// The guard makes repeated calls no-ops, so the observer is never registered twice on one
		// adapter or unregistered when it was never registered.
		if (observedAdapter == null || observerRegistered == register) {
			return;
		}
		if (register) {
			observedAdapter.registerDataSetObserver(dataObserver);
		} else {
			observedAdapter.unregisterDataSetObserver(dataObserver);
		}
		observerRegistered = register;
	}

	public FixedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FixedGridView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * setOption must come first, because option is dereferenced here. With positive rows and
	 * columns, the adapter must also be non-null.
	 */
	private void buildGrid() {

		recycleChildren();

		for (int i = 0; i < option.rows; ++i) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
			// Spacing goes only between rows, never after the last one; with a single row there is
			// none.
			if (option.rows > 1 && i < option.rows - 1) {
				lp.setMargins(0, 0, 0, option.verticalSpacing);
			}
			addView(row, lp);

			for (int j = 0; j < option.columns; ++j) {
				LinearLayout cell = new LinearLayout(getContext());
				cell.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams lp2 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
				if (option.columns > 1 && j < option.columns - 1) {
					lp2.setMargins(0, 0, option.horizontalSpacing, 0);
				}
				row.addView(cell, lp2);

				// Cells are filled row-major: with 2 rows, 3 columns and 4 items, positions 0 to 3
				// fill the first row and the first cell of the second, and cells 4 and 5 stay
				// empty.
				int pos = i * option.columns + j;
				if (pos < option.adapter.getCount()) {
					// convertView is always null, so every rebuild creates new views.
					View child = option.adapter.getView(pos, null, cell);
					if (child != null) {
						childViews.add(child);
						cell.addView(child, new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
					}
				}
			}
		}
	}

	/**
	 * Only views that came from the adapter are passed to the listener; the row and cell
	 * containers are just removed.
	 */
	public void recycleChildren() {
		removeAllViews();
		while (childViews.isEmpty() == false) {
			View child = childViews.remove();
			recycleView(child);
		}
	}

	protected void recycleView(final View v) {
		if (v == null) {
			return;
		}

		if (recycleListener != null) {
			recycleListener.onViewRecycled(v);
		}
	}

	public void refresh() {
		buildGrid();
	}

	public void setOnViewRecycleListener(ViewRecycleListener l) {
		recycleListener = l;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Changes made while detached were not observed, so reattaching registers again and
		// rebuilds.
		if (observedAdapter != null && !observerRegistered) {
			setObserverRegistered(true);
			buildGrid();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		setObserverRegistered(false);
		super.onDetachedFromWindow();
	}

	public void setOption(GridOption option) {
		// Unregistering comes before the fields change, because observedAdapter still points to
		// the previous adapter here.
		setObserverRegistered(false);
		this.option = option;

		// One observer is kept on the current adapter. Every data change rebuilds the whole grid.
		observedAdapter = option.adapter;
		setObserverRegistered(true);

		buildGrid();
	}
}
