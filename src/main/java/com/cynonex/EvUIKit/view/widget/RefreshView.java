/*
 * Shows one of four states as a small spinner plus a label in a padded horizontal bar. A tap in
 * the ready or failed state calls load, which switches to loading and then calls the listener; the
 * owner later reports the outcome with setState. Every state change goes through setState, which
 * sets the spinner and the label together.
 */
package com.cynonex.EvUIKit.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;

/**
 * A bar at one end of a list that shows how loading there goes: ready (tap to load), loading,
 * no more data, or failed (tap to try again).
 */
public class RefreshView extends LinearLayout {

    public interface OnLoadListener {
        void onLoad(RefreshView refreshView);
    }

    public enum State {
        Normal, Loading, NoMore, Failed
    }

    private final ProgressBar progress;
    private final TextView label;
    private State state = State.Normal;
    private OnLoadListener onLoadListener = null;

    public RefreshView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 12 dp of padding; the label gets half of it on its left as a gap after the spinner.
        int pad = (int) (12 * DisplayUtils.getDensity());
        setPadding(pad, pad, pad, pad);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progress);
        label = new TextView(context);
        label.setTextColor(Color.GRAY);
        label.setPadding(pad / 2, 0, 0, 0);
        addView(label);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while loading or with no more data do nothing, so one tap cannot start a
                // second load.
                if (state == State.Normal || state == State.Failed) {
                    load();
                }
            }
        });
        // Sets the first label text and hides the spinner; the field default alone would show
        // nothing.
        setState(State.Normal);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.onLoadListener = listener;
    }

    public State getState() {
        return state;
    }

    public CharSequence getText() {
        return label.getText();
    }

    /** Shows the loading state and tells the listener to load. */
    public void load() {
        // Set before calling the listener, so a listener that reports its result at once through
        // setState is not overwritten. Direct calls skip the tap guard and call the listener in
        // any state.
        setState(State.Loading);
        if (null != onLoadListener) {
            onLoadListener.onLoad(this);
        }
    }

    public void setState(State state) {
        this.state = state;
        // The spinner shows only while loading; the switch picks a fixed label, with Normal as the
        // default case.
        progress.setVisibility(state == State.Loading ? VISIBLE : GONE);
        switch (state) {
            case Loading:
                label.setText("正在加载...");
                break;
            case NoMore:
                label.setText("没有更多了");
                break;
            case Failed:
                label.setText("加载失败，点击重试");
                break;
            default:
                label.setText("点击加载更多");
                break;
        }
    }
}
