/*
 * A vertical panel of emoji grids: a ViewPager fills the space above an ImagePageIndicator, and
 * each page is a FixedGridView built by createGridPage. The page count and each cell's emoji are
 * read from the EmojiManager singleton, twenty emojis per page with a delete button in the last
 * cell. Taps go to the listener set through setOnItemClickListener, which is read at click time,
 * so it may be set after the pages exist.
 */
package com.cynonex.MobileKTV.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cynonex.CommonUI.view.FixedGridView;
import com.cynonex.CommonUI.view.ViewPagerAdapter;
import com.cynonex.CommonUI.view.pagerindicator.ImagePageIndicator;
import com.cynonex.MobileKTV.utils.EmojiManager;
import com.cynonex.duochang.phone.R;

public class EmojiView extends LinearLayout {
    private static final int INDICATOR_PADDING_DP = 2;
    private static final int INDICATOR_SPACING_DP = 4;
    private ViewPager pager;
    private OnEmojiClickListener listener;

    private static final int EMOJIS_PER_PAGE = 20;

    private static final int GRID_COLUMNS = 7;
    private static final int GRID_ROWS = 3;

    public interface OnEmojiClickListener {
        void onEmojiClick(EmojiManager.Emoji emoji);

        void onDeleteClick();
    }

    public EmojiView(Context context) {
        super(context);
        initView(context);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.rgb(252, 252, 252));
        pager = new ViewPager(context);
        // Zero height with weight 1 lets the pager take all the height left after the indicator.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        addView(pager, lp);

        ImagePageIndicator indicator = new ImagePageIndicator(getContext());
        indicator.setActiveImageRes(R.drawable.indicator_hl);
        indicator.setInActiveImageRes(R.drawable.indicator_n);

        // The dp constants become pixels by display density; at density 3 the spacing is 12 px and
        // the padding is 6 px above and below.
        indicator.setSpacing((int) (INDICATOR_SPACING_DP * context.getResources().getDisplayMetrics().density));
        indicator.setPadding(0, (int) (INDICATOR_PADDING_DP * context.getResources().getDisplayMetrics().density), 0,
                             (int) (INDICATOR_PADDING_DP * context.getResources().getDisplayMetrics().density));

        addView(indicator, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicator.setViewPager(pager);

        pager.setAdapter(new ViewPagerAdapter() {

            @Override
            public void destroyView(ViewGroup container, int position, View object) {

            }

            @Override
            public int getCount() {
                // Ceiling division: 45 emojis give (45 + 19) / 20 = 3 pages, and an empty list
                // gives 0.
                return (EmojiManager.getInstance().getEmojis().size() + EMOJIS_PER_PAGE - 1) / EMOJIS_PER_PAGE;
            }

            @Override
            public View createView(ViewGroup container, int position) {
                return createGridPage(position);
            }

        });
    }

    public void moveToPage(int page, boolean smoothScroll) {
        pager.setCurrentItem(page, smoothScroll);
    }

    public void setOnItemClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    /**
     * Always jumps without animation.
     */
    public void setCurrentPage(int page) {
        moveToPage(page, false);
    }

    private FixedGridView createGridPage(final int page) {
        FixedGridView grid = new FixedGridView(getContext());

        FixedGridView.Option option = new FixedGridView.Option();
        // Seven columns by three rows make 21 cells, matching getCount's 20 emojis plus the delete
        // button.
        option.columnCount = GRID_COLUMNS;
        option.rowCount = GRID_ROWS;

        option.adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Position 20 is the last of the 21 cells, so every page, including a partly
                // filled last one, ends with the delete button.
                if (position == EMOJIS_PER_PAGE) {
                    ImageButton deleteView = new ImageButton(getContext());
                    deleteView.setBackgroundResource(R.drawable.emoji_item_bg);
                    deleteView.setImageResource(R.drawable.del_btn);
                    deleteView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onDeleteClick();
                            }
                        }
                    });

                    return deleteView;
                }

                // With 45 emojis, page 2 position 4 maps to index 44, the last emoji; position 5
                // maps to 45 and falls through to return null.
                int emojiPosition = page * EMOJIS_PER_PAGE + position;

                if (emojiPosition < EmojiManager.getInstance().getEmojis().size()) {
                    ImageButton view = new ImageButton(getContext());
                    // Held in a final local, so the click reports the emoji this cell was built
                    // with.
                    final EmojiManager.Emoji emoji = EmojiManager.getInstance().getEmojis().get(emojiPosition);
                    view.setImageResource(emoji.getIconResId());
                    view.setBackgroundResource(R.drawable.emoji_item_bg);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onEmojiClick(emoji);
                            }
                        }
                    });

                    return view;
                }

                // Reached only on the last page, for cells past the end of the emoji list.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // The same for every page, whatever number of emojis remains.
                return EMOJIS_PER_PAGE + 1;
            }
        };

        grid.setOption(option);

        return grid;
    }
}
