/*
 * A row view for a ranked talent list. It inflates its own layout into itself, and bind fills in
 * the rank, name, song and score, and portrait for one entry.
 */
package com.cynonex.duochang.phone.Discover.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynonex.Common.model.TalentInfo;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.duochang.phone.R;
import com.facebook.common.util.UriUtil;

public class DiscoverTalentItem extends FrameLayout {

    private TextView  positionView;
    private EvDraweeView pictureView;
    private TextView  nameView;
    private TextView  songView;

    private static final int DEFAULT_COLOR = 0xffbebebe;
    private static final int HIGHLIGHT_COLOR = 0xffff6400;

    public DiscoverTalentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public DiscoverTalentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DiscoverTalentItem(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the returned root is this frame and the children are found
        // inside it.
        ViewGroup root = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.discover_talent_item, this, true);
        positionView = (TextView)root.findViewById(R.id.position);
        pictureView = (EvDraweeView)root.findViewById(R.id.talent_pic);
        nameView = (TextView)root.findViewById(R.id.talent_name);
        songView = (TextView)root.findViewById(R.id.song_name);
    }

    public void bind(final int position, TalentInfo talent) {
        // Positions are zero-based, and positions 0, 1 and 2 get the highlight colour. So position
        // 2 shows "3" in orange and position 3 shows "4" in grey.
        if (position < 3) {
            // 高亮显示
            positionView.setTextColor(HIGHLIGHT_COLOR);
        } else {
            positionView.setTextColor(DEFAULT_COLOR);
        }
        positionView.setText("" + (position + 1));
        nameView.setText(talent.name);
        // Example: song "Moon" with score 95 gives "Moon  95分", with two spaces.
        songView.setText(talent.songName + "  " + talent.score + "分");

        // The default portrait is set first so a reused row never keeps the previous talent's
        // image when the new one has no URL.
        Uri uri = UriUtil.getUriForResourceId(R.drawable.portrait_default);
        pictureView.setImageURI(uri);
        if (!StringUtils.isEmpty(talent.portraitUrl)) {
            pictureView.setImageURI(Uri.parse(talent.portraitUrl));
        }
    }
}
