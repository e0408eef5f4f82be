package com.cynonex.duochang.phone.Stb.cell;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.view.TableCellView;

/**
 * The first row of the queue: the way to the songs already sung in the room, with their count.
 */
public class SungEntryCell extends TableCellView {

    private final TextView countView;

    public SungEntryCell(Context context, int reuseKey) {
        super(context, reuseKey);
        float dp = DisplayUtils.getDensity();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight((int) (48 * dp));
        row.setPadding((int) (12 * dp), 0, (int) (12 * dp), 0);
        row.setBackgroundColor(0xFFF7F7F7);
        TextView title = new TextView(context);
        title.setText("已唱歌曲");
        title.setTextSize(16);
        title.setTextColor(0xFF333333);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        countView = new TextView(context);
        countView.setTextSize(14);
        countView.setTextColor(0xFF999999);
        row.addView(countView);
        setCustomContentView(row);
    }

    public void setSungNum(String num) {
        countView.setText(num + " 首 >");
    }

    /** A tap on the row opens the sung list. */
    public void setOnClickCellListener(View.OnClickListener listener) {
        getCustomContentView().setOnClickListener(listener);
    }
}
