/*
 * A fixed table cell labelled 我的收藏 that shows the collect icon, a right arrow and a minimum height
 * of 54 dp. Its click setter adapts a plain View.OnClickListener to the table's own cell-click
 * callback.
 */
package com.cynonex.duochang.phone.PickSong;

import android.content.Context;
import android.view.View;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.duochang.phone.R;

/**
 * The row above a song list that opens the user's collection.
 */
public class SongCellView extends TableCellView {

    public SongCellView(Context context, int reuseKey) {
        super(context, reuseKey);
        getIconView().setIcon(context.getResources().getDrawable(R.drawable.cell_hidden_menu_collect));
        getCenterMainLabel().setText("我的收藏");
        getAccessoryView().setIcon(context.getResources().getDrawable(R.drawable.picksong_arrow_right));
        getAccessoryView().setVisibility(VISIBLE);
        // 54 dp times the screen density, truncated by the int cast; at density 2.0 that is 108
        // pixels.
        setMinimumHeight((int) (54 * DisplayUtils.getDensity()));
    }

    public void setOnClickCellListener(View.OnClickListener listener) {
        // A null listener clears the cell's callback rather than wrapping null; section and row
        // are dropped and only the cell is passed on.
        setOnCellClickListener(null == listener ? null : new OnCellClickListener() {
            @Override
            public void onCellClick(TableCellView cell, int section, int row) {
                listener.onClick(cell);
            }
        });
    }
}
