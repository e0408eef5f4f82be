/*
 * A ranked list row for one talent: the constructors inflate the row layout into this frame and
 * cache its four child views, and bindData fills them from a zero-based position and a TalentInfo.
 * A row can be reused by calling bindData again, since each call overwrites the color, texts and
 * picture.
 */
package com.cynonex.MobileKTV.Discover.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynonex.Common.data.TalentInfo;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.duochang.phone.R;

public class DiscoverTalentItem extends FrameLayout {

    private static final int TOP_RANK_COLOR = 0xFFFF6400;
    private static final int OTHER_RANK_COLOR = 0xFFBEBEBE;

    private TextView positionView;
    private EvDraweeView picView;
    private TextView nameView;
    private TextView songView;

    public DiscoverTalentItem(Context context) {
        super(context);
        initViews();
    }

    public DiscoverTalentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DiscoverTalentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.discover_talent_item, this, true);
        positionView = (TextView) rootView.findViewById(R.id.position);
        picView = (EvDraweeView) rootView.findViewById(R.id.talent_pic);
        nameView = (TextView) rootView.findViewById(R.id.talent_name);
        songView = (TextView) rootView.findViewById(R.id.song_name);
    }

    public void bindData(int position, TalentInfo talent) {
        // Positions 0 to 2 get TOP_RANK_COLOR, and the label shows position + 1, so position 0
        // displays as 1.
        if (position < 3) {
            positionView.setTextColor(TOP_RANK_COLOR);
        } else {
            positionView.setTextColor(OTHER_RANK_COLOR);
        }
        positionView.setText((position + 1) + "");
        nameView.setText(talent.name);
        // Song name, two spaces, the score, then a fixed suffix; songName A with score 95 reads A,
        // two spaces, 95 and the suffix.
        songView.setText(talent.songName + "  " + talent.score + "分");
        // The default portrait is set first, so a reused row never keeps the previous talent's
        // picture when portraitUrl is empty; a non-empty URL then replaces it.
        picView.setImageURI(com.cynonex.image.utils.ImageUriUtils.fromResId(R.drawable.portrait_default));
        if (!StringUtils.isEmpty(talent.portraitUrl)) {
            picView.setImageURI(Uri.parse(talent.portraitUrl));
        }
    }


}
