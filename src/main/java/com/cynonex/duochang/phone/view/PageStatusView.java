package com.cynonex.duochang.phone.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;

/**
 * A page's status layer over its content: loading (a spinner and a text), an error (an icon and a
 * text; a tap retries), or a plain status text.
 */
public class PageStatusView extends LinearLayout {

    private final ImageView iconView;
    private final ProgressBar progressBar;
    private final TextView messageView;
    private final TextView detailView;
    private View.OnClickListener retryListener = null;
    private boolean retryable = false;
    private View.OnClickListener actionListener = null;

    public PageStatusView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * DisplayUtils.getDensity());
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.status_error_icon);
        addView(iconView);
        progressBar = new ProgressBar(context);
        addView(progressBar);
        messageView = new TextView(context);
        messageView.setTextColor(getResources().getColor(R.color.emptyview_textcolor));
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(pad, pad, pad, 0);
        addView(messageView);
        detailView = new TextView(context);
        detailView.setTextColor(getResources().getColor(R.color.text_color_light_gray));
        detailView.setGravity(Gravity.CENTER);
        addView(detailView);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryable && null != retryListener) {
                    retryListener.onClick(v);
                } else if (null != actionListener) {
                    actionListener.onClick(v);
                }
            }
        });
        init();
    }

    /** Back to the blank state: no icon, spinner or text. */
    public void init() {
        show(false, false, null);
        setDetailText(null);
    }

    public void setClickRetryListener(View.OnClickListener listener) {
        this.retryListener = listener;
    }

    public void showLoading(String text, boolean showProgress) {
        show(false, showProgress, text);
        retryable = false;
    }

    /** An error that a tap retries. */
    public void showError(String text) {
        iconView.setImageResource(R.drawable.status_error_icon);
        show(true, false, text);
        retryable = true;
    }

    public void showErrorRes(int resId) {
        showError(getResources().getString(resId));
    }

    /** A status text; a tap does nothing. */
    public void showStatusRes(int resId) {
        showStatus(getResources().getString(resId));
    }

    public void showStatus(String text) {
        show(false, false, text);
        retryable = false;
    }

    /** A smaller second line under the text. */
    public void setDetailText(String text) {
        detailView.setText(text);
        detailView.setVisibility(null == text ? GONE : VISIBLE);
    }

    /** A status whose tap runs the action (the bind prompt); the icon is set by setActionImage. */
    public void showAction(int iconResId, String text, View.OnClickListener action) {
        show(iconResId != 0, false, text);
        retryable = false;
        actionListener = action;
    }

    /** The picture over the status text (its description is not shown). */
    public void setActionImage(int resId, String description, boolean visible) {
        iconView.setImageResource(resId);
        iconView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void show(boolean icon, boolean progress, String text) {
        actionListener = null;
        iconView.setVisibility(icon ? VISIBLE : GONE);
        progressBar.setVisibility(progress ? VISIBLE : GONE);
        messageView.setText(text);
        messageView.setVisibility(null == text ? GONE : VISIBLE);
    }
}
