/*
 * Lays out song lists as rows of three tiles, each a 90dp picture above a one-line name, rebuilt
 * from scratch on every setData. Null or empty data leaves the view empty. A short last row is
 * filled with empty weighted views so its tiles keep a third of the width, and a tile tap passes
 * its ListItem to the listener when one is set.
 */
package com.cynonex.duochang.phone.PickSong.PickSongHome.songtype;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.model.ListItem;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.PickSong.songlist.SpecialSongData;
import com.cynonex.duochang.phone.R;

/**
 * The song lists (topics) of the pick-song home, three to a row, each its picture over its name;
 * a tap hands the list to the click listener.
 */
public class SongTypeView extends LinearLayout {

    public interface SongTypeClickListener {
        void onSongTypeClick(ListItem item);
    }

    /**
     * Tiles per row; the fill loop at the end assumes the same count.
     */
    private static final int COLUMNS = 3;
    private SongTypeClickListener clickListener = null;

    public SongTypeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnSongTypeClickListener(SongTypeClickListener listener) {
        clickListener = listener;
    }

    public void setData(SpecialSongData data) {
        removeAllViews();
        float density = DisplayUtils.getDensity();
        LinearLayout row = null;
        for (int i = 0; data != null && i < data.getCount(); i++) {
            // A new row starts at every third item, so the first item always creates one and row
            // is never null when a tile is added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final ListItem item = data.items.get(i);
            LinearLayout tile = new LinearLayout(getContext());
            tile.setOrientation(VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
            EvDraweeView picture = EvDraweeView.createWithPlaceholder(getContext(), R.drawable.default_song_type_pic);
            // Without a URL head or file id the placeholder picture stays; otherwise the picture
            // is fetched by its file id appended to the head.
            if (data.picUrlHead != null && item.fid != null) {
                picture.setImageURI(Uri.parse(data.picUrlHead + "?fileid=" + item.fid));
            }
            tile.addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (90 * density)));
            TextView name = new TextView(getContext());
            name.setText(item.name);
            name.setSingleLine(true);
            name.setTextColor(0xFF333333);
            name.setGravity(Gravity.CENTER);
            tile.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onSongTypeClick(item);
                    }
                }
            });
            // Zero width with weight 1 gives each tile an equal share of its row.
            row.addView(tile, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        if (row != null) {
            // Fills the last row: seven items leave one tile, so blanks are added at 1 and 2;
            // eight leave two, so one blank; a multiple of three gives 0 and the loop does not
            // run.
            for (int i = data.getCount() % COLUMNS; i > 0 && i < COLUMNS; i++) {
                row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
            }
        }
    }
}
