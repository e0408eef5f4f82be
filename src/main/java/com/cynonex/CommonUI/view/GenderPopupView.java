package com.cynonex.CommonUI.view;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of options (an action sheet) over the activity: a column of text rows, each running its
 * click listener. It opens at the bottom of the window, or under an anchor view.
 */
public class GenderPopupView extends PopupWindow {

    /** How the popup looks and where it goes. */
    public static class GenderPopupParams {
        public boolean reuse = true;
        public boolean showTitle = false;
        public String title = null;
        public boolean showShadow = true;
        public boolean fullWidth = true;
        public boolean anchorToView = false;
        public int offset = 0;
        public List<GenderOptionParams> items = new ArrayList<GenderOptionParams>();
        /** A cancel row under the items, itemSpacing below them, in backgroundRes and the text colours. */
        public boolean showCancel = false;
        public int itemSpacing = 0;
        public int backgroundRes = 0;
        public int textColor = -1;
        public int highlightTextColor = 0;
        /** Told (with the popup) when the cancel row is tapped. */
        public IOnEventListener eventListener = null;
        /** The sheet has no header or footer space. */
        public boolean showHeader = false;
        public boolean showFooter = false;
    }

    /** One row. A textColor of -1 means the default colour (or textColorList when given). */
    public static class GenderOptionParams {
        public boolean showTopDivider = true;
        public boolean showBottomDivider = true;
        public boolean showIcon = false;
        public String text = null;
        public int textColor = -1;
        public ColorStateList textColorList = null;
        public int backgroundResId = 0;
        public View.OnClickListener clickListener = null;
        /** The text colour while pressed (0: none); rows show no arrow. */
        public int highlightTextColor = 0;
        public boolean showArrow = false;
    }

    private final Activity activity;
    private final GenderPopupParams params;

    public GenderPopupView(Activity activity, GenderPopupParams params) {
        super(activity);
        this.activity = activity;
        this.params = null == params ? new GenderPopupParams() : params;
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(this.params.showShadow ? 0x66000000 : Color.TRANSPARENT));
        setWidth(this.params.fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(buildContent());
    }

    private View buildContent() {
        int pad = (int) (14 * DisplayUtils.getDensity());
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        if (params.showTitle && null != params.title) {
            TextView title = new TextView(activity);
            title.setText(params.title);
            title.setGravity(Gravity.CENTER);
            title.setPadding(pad, pad, pad, pad);
            title.setTextColor(Color.GRAY);
            column.addView(title);
        }
        for (GenderOptionParams item : params.items) {
            TextView row = new TextView(activity);
            row.setText(item.text);
            row.setGravity(Gravity.CENTER);
            row.setTextSize(16);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            if (item.textColor != -1) {
                row.setTextColor(item.textColor);
            } else if (null != item.textColorList) {
                row.setTextColor(item.textColorList);
            } else {
                setTextColor(row, -1, item.highlightTextColor);
            }
            if (item.backgroundResId != 0) {
                row.setBackgroundResource(item.backgroundResId);
            }
            row.setOnClickListener(item.clickListener);
            column.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (params.showCancel) {
            TextView cancel = new TextView(activity);
            cancel.setText("取消");
            cancel.setGravity(Gravity.CENTER);
            cancel.setTextSize(16);
            cancel.setPadding(pad * 2, pad, pad * 2, pad);
            setTextColor(cancel, params.textColor, params.highlightTextColor);
            if (params.backgroundRes != 0) {
                cancel.setBackgroundResource(params.backgroundRes);
            }
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (null != params.eventListener) {
                        params.eventListener.onEvent(GenderPopupView.this);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = params.itemSpacing;
            column.addView(cancel, lp);
        }
        return column;
    }

    /** The colour (-1: the default) and, when given, the colour while pressed. */
    private static void setTextColor(TextView view, int color, int pressed) {
        int normal = color == -1 ? 0xFF333333 : color;
        view.setTextColor(pressed == 0 ? ColorStateList.valueOf(normal) : new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressed, normal}));
    }

    /** Opens at the bottom of the activity's window. */
    public void show() {
        View root = activity.getWindow().getDecorView();
        showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, params.offset);
    }

    /** Opens under the view when anchorToView is set, else at the bottom. */
    public void show(View anchor) {
        if (params.anchorToView && null != anchor) {
            showAsDropDown(anchor, 0, params.offset);
        } else {
            show();
        }
    }
}
