/*
 * Shows one child per adapter item side by side, shifted left by a scroll offset that a gesture
 * detector changes. Any adapter change rebuilds every child; layout records the total content
 * width that scrolling is clamped against. The down event reaches the detector from
 * onInterceptTouchEvent and later events from onTouchEvent, so children still get taps while a
 * sideways drag is taken from them.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out left to right that scrolls sideways with the finger. Every item of the adapter
 * gets a child view (the lists it serves are short: tabs); a tap on one calls the item click
 * listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter = null;
    /**
     * Pixels the content is shifted left; kept between 0 and content width minus view width.
     */
    private int scrollOffset = 0;
    /**
     * Summed child widths as of the last layout; 0 before the first one, which blocks scrolling
     * until then.
     */
    private int contentWidth = 0;
    private final GestureDetector gestures;
    private float downX = 0;
    /**
     * Set when onInterceptTouchEvent has fed a down to the detector, so onTouchEvent does not feed
     * it twice.
     */
    private boolean downFed = false;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The detector's distance is previous x minus current x, so dragging left raises
                // the offset and moves content left.
                scrollBy((int) dx);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Child edges already include the scroll shift, so they compare directly with the
                // tap's x; the child index is the adapter position since every item has one child.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (null != this.adapter) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (null != adapter) {
            adapter.registerDataSetObserver(observer);
        }
        scrollOffset = 0;
        rebuild();
    }

    private void rebuild() {
        removeAllViewsInLayout();
        if (null != adapter) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                if (null == lp) {
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, lp, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            // A child's left is measured after the shift, so adding it to the offset brings that
            // child to the left edge: offset 100 and left 50 give 150, clamped to the maximum.
            scrollBy(getChildAt(position).getLeft());
        }
    }

    private void scrollBy(int dx) {
        // Content 900px wide in a 400px view gives max 500, so offset 450 moved by 80 stops at
        // 500; content narrower than the view gives max 0.
        int max = Math.max(0, contentWidth - getWidth());
        scrollOffset = Math.max(0, Math.min(max, scrollOffset + dx));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            total += getChildAt(i).getMeasuredWidth();
        }
        // Re-clamps to the current total so removed items or a wider view leave no gap at the
        // right; a total narrower than the view gives 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, total - (right - left)));
        int x = -scrollOffset;
        int h = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), Math.max(h, child.getMeasuredHeight()));
            x += child.getMeasuredWidth();
        }
        contentWidth = x + scrollOffset;
    }

    /** Takes the touch from the children once the finger moves sideways past the touch slop. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Fed here because a child that takes the down keeps it from onTouchEvent; returning false
        // lets the child receive it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            gestures.onTouchEvent(ev);
            downFed = true;
            return false;
        }
        // Past the sideways slop, returning true cancels the child's gesture and sends the rest to
        // onTouchEvent, where the detector already holds the down.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When no child took the down it arrives here too; already fed, it is only claimed to keep
        // receiving the gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && downFed) {
            downFed = false;
            return true;
        }
        downFed = false;
        return gestures.onTouchEvent(event);
    }
}
