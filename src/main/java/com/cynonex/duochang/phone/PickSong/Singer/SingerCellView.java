/*
 * A reusable table row holding a singer's picture and name: the constructor installs a 44dp drawee
 * view as the cell's icon with the default avatar as placeholder, shows a right arrow accessory
 * and sets a 60dp minimum height.
 */
package com.cynonex.duochang.phone.PickSong.Singer;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.duochang.phone.R;

/**
 * A singer's row: the singer's picture and name, with the arrow that opens the singer's songs.
 */
public class SingerCellView extends TableCellView {
    private final EvDraweeView iconView;

    public SingerCellView(Context context, int reuseKey) {
        // The table matches this key when dequeuing; the pages shown pass their own class hash
        // code.
        super(context, reuseKey);
        iconView = EvDraweeView.createWithPlaceholder(context, R.drawable.member_avatar_80);
        setIconSize((int) (44 * DisplayUtils.getDensity()));
        iconView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setCustomIconView(iconView);
        getAccessoryView().setIcon(context.getResources().getDrawable(R.drawable.picksong_arrow_right));
        getAccessoryView().setVisibility(VISIBLE);
        setMinimumHeight((int) (60 * DisplayUtils.getDensity()));
    }

    /** The picture's address (a resource address for the default picture). */
    public void setSingerIconUri(String uri) {
        // The string is parsed as given, so callers pass the default avatar's resource address
        // when a singer has no picture.
        iconView.setImageURI(Uri.parse(uri));
    }

    public void setSingerName(CharSequence name) {
        getCenterMainLabel().setText(name);
    }
}
