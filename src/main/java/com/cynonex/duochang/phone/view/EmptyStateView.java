package com.cynonex.duochang.phone.view;

import android.content.Context;
import android.view.View;

/**
 * What a list shows in place of its rows: loading, "nothing here" with a hint, or a load error
 * that a tap retries. It holds a PageStatusView, which a list adds through getView.
 */
public class EmptyStateView {

    /** A tap on the error asks to load again. */
    public interface RefreshListener {
        void onRefresh();
    }

    private final PageStatusView statusView;

    public EmptyStateView(Context context) {
        statusView = new PageStatusView(context);
    }

    public View getView() {
        return statusView;
    }

    public void setRefreshListener(final RefreshListener listener) {
        statusView.setClickRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onRefresh();
                }
            }
        });
    }

    public void setVisible(boolean visible, boolean animated) {
        statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows the spinner with the text; visible also makes the view show. */
    public void showLoading(boolean showProgress, String text, boolean animated, boolean visible) {
        statusView.showLoading(text, showProgress);
        if (visible) {
            setVisible(true, animated);
        }
    }

    /** The text, as an error that a tap retries, or as a plain message. */
    public void setMessage(String text, boolean retry) {
        if (retry) {
            statusView.showError(text);
        } else {
            statusView.showLoading(text, false);
        }
    }

    /** The smaller line under the message. */
    public void setDetailMessage(String text) {
        statusView.setDetailText(text);
    }

    public void reset() {
        statusView.init();
    }

    /** The error look (its text comes with setMessage). */
    public void showError() {
        statusView.showError(null);
    }
}
