/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * A view of type T that can be pulled past its start (top) or end (bottom) edge. A pull that
 * reaches the loading layout's height and is released starts refreshing and calls the listener;
 * onRefreshComplete puts the view back.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library's Mode also has MANUAL_REFRESH_ONLY, which this stub lacks.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        public boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        public boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum AnimationStyle {
        ROTATE, FLIP
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * The library's State also has MANUAL_REFRESHING and OVERSCROLLING, which this stub lacks.
     */
    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** A pull moves the layout by half the finger's travel. */
    private static final float FRICTION = 2.0f;

    private Mode mode;
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private final int touchSlop;
    private float initialY;
    private float lastY;
    private boolean beingDragged = false;

    public PullToRefreshBase(Context context) {
        this(context, null, Mode.PULL_FROM_START, AnimationStyle.ROTATE);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.PULL_FROM_START, AnimationStyle.ROTATE);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, null, mode, AnimationStyle.ROTATE);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle style) {
        this(context, null, mode, style);
    }

    private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode, AnimationStyle style) {
        super(context, attrs);
        setOrientation(VERTICAL);
        this.mode = mode;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerLayout = createLoadingLayout(context, Mode.PULL_FROM_START, null);
        footerLayout = createLoadingLayout(context, Mode.PULL_FROM_END, null);
        refreshableView = createRefreshableView(context, attrs);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(wrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public abstract Orientation getPullToRefreshScrollDirection();

    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        return new LoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    /**
     * This only stores the mode, while the library also rebuilds its loading layouts when the mode
     * changes.
     */
    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getCurrentMode() {
        return currentMode;
    }

    public final State getState() {
        return state;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.onRefreshListener2 = listener;
    }

    /** The header's (start) and/or the footer's (end) texts. */
    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final LoadingLayout start = includeStart ? headerLayout : null;
        final LoadingLayout end = includeEnd ? footerLayout : null;
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence text) {
                if (start != null) start.setPullLabel(text);
                if (end != null) end.setPullLabel(text);
            }

            @Override
            public void setReleaseLabel(CharSequence text) {
                if (start != null) start.setReleaseLabel(text);
                if (end != null) end.setReleaseLabel(text);
            }

            @Override
            public void setRefreshingLabel(CharSequence text) {
                if (start != null) start.setRefreshingLabel(text);
                if (end != null) end.setRefreshingLabel(text);
            }
        };
    }

    /** Starts refreshing from the edge the mode allows (start first) and calls the listener. */
    public final void setRefreshing(boolean doScroll) {
        if (isRefreshing() || mode == Mode.DISABLED) {
            return;
        }
        // doScroll is ignored and the layout opens at once, whereas the library scrolls the header
        // or footer into view smoothly when doScroll is true.
        currentMode = mode.permitsPullFromStart() ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
        setState(State.REFRESHING);
    }

    public final void setRefreshing() {
        setRefreshing(true);
    }

    /** Ends the refresh: the loading layout is hidden again. */
    public final void onRefreshComplete() {
        // This also resets a pull that is still in progress, whereas the library resets only while
        // it is refreshing.
        if (state != State.RESET) {
            setState(State.RESET);
        }
    }

    private LoadingLayout currentLayout() {
        return currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
    }

    private void setPull(int distance) {
        LoadingLayout layout = currentLayout();
        LayoutParams p = (LayoutParams) layout.getLayoutParams();
        // A pull is shown here by resizing the loading layout's height without animation, whereas
        // the library scrolls the whole view to reveal its layouts and animates back.
        p.height = Math.max(0, distance);
        layout.setLayoutParams(p);
    }

    private void setState(State newState) {
        state = newState;
        LoadingLayout layout = currentLayout();
        switch (newState) {
            case RESET:
                headerLayout.reset();
                footerLayout.reset();
                setPull(0);
                currentMode = Mode.PULL_FROM_START;
                break;
            case PULL_TO_REFRESH:
                layout.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                layout.releaseToRefresh();
                break;
            case REFRESHING:
                layout.refreshing();
                setPull(layout.getContentSize());
                callRefreshListener();
                break;
        }
    }

    private void callRefreshListener() {
        if (null != onRefreshListener) {
            onRefreshListener.onRefresh(this);
        } else if (null != onRefreshListener2) {
            if (currentMode == Mode.PULL_FROM_START) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /** The view was over-scrolled by amount (negative past the start) outside a touch: show it. */
    void onOverScrolled(int amount) {
        if (state != State.RESET || amount == 0) {
            return;
        }
        if ((amount < 0 && mode.permitsPullFromStart()) || (amount > 0 && mode.permitsPullFromEnd())) {
            currentMode = amount < 0 ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
            setPull(Math.min(Math.abs(amount), currentLayout().getContentSize()));
            post(new Runnable() {
                @Override
                public void run() {
                    if (state == State.RESET) {
                        setPull(0);
                    }
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the Y axis is read, even for a horizontal scroll direction, which the
                // library tracks along X.
                float dy = event.getY() - initialY;
                if (Math.abs(dy) > touchSlop) {
                    if (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
                        currentMode = Mode.PULL_FROM_START;
                        beingDragged = true;
                    } else if (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                        currentMode = Mode.PULL_FROM_END;
                        beingDragged = true;
                    }
                }
                break;
            default:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    onInterceptTouchEvent(event);
                }
                if (beingDragged) {
                    lastY = event.getY();
                    int distance = (int) (Math.abs(lastY - initialY) / FRICTION);
                    setPull(distance);
                    setState(distance >= currentLayout().getContentSize()
                            ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (state == State.RELEASE_TO_REFRESH) {
                        setState(State.REFRESHING);
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                return false;
        }
        return false;
    }
}
