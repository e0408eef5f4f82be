/*
 * Shows a vertical panel with a ViewPager of emoji grids above an image page indicator. Each page
 * is a 3 by 7 FixedGridView built on demand. Its first 20 cells show entries from
 * EmojiSpanManager's list, starting at page times 20, and its last cell is a delete button. Clicks
 * go to the EmojiItemListener set with setOnItemClickListener. The listener is looked up at click
 * time, so it can be set after the pages are built. setCurrentPage and setPageWithAnimation move
 * the pager.
 */
package com.cynonex.duochang.phone.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.cynonex.CommonUI.view.FixedGridView;
import com.cynonex.CommonUI.view.ViewPagerAdapter;
import com.cynonex.CommonUI.view.pagerindicator.ImagePageIndicator;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.EmojiSpanManager;

public class EmojiView extends LinearLayout {
    private static final int INDICATOR_PADDING_DP = 2;
    private static final int INDICATOR_SPACING_DP = 4;

    /**
     * 3 rows by 7 columns gives 21 cells: 20 emojis plus the delete button.
     */
    private static final int GRID_ROWS = 3;
    private static final int GRID_COLUMNS = 7;
    private static final int EMOJI_PER_PAGE = 20;

    private ViewPager pager;
    private EmojiItemListener itemClickListener;

    public EmojiView(Context context) {
        super(context);
        initView(context);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Builds the grid for one pager position. The page number is captured by the adapter to
     * compute list offsets.
     */
    private FixedGridView createPage(final int page) {
        FixedGridView gridView = new FixedGridView(getContext());

        FixedGridView.GridOption gridOption = new FixedGridView.GridOption();
        gridOption.columns = GRID_COLUMNS;
        gridOption.rows = GRID_ROWS;
        gridOption.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // One extra cell is reserved for the delete button at position 20.
                return EMOJI_PER_PAGE + 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // 每页最后一格为删除按钮
                if (position == EMOJI_PER_PAGE) {
                    // A new button is created on every getView call, and convertView is never
                    // reused.
                    ImageButton deleteView = new ImageButton(getContext());
                    deleteView.setBackgroundResource(R.drawable.emoji_item_bg);
                    deleteView.setImageResource(R.drawable.del_btn);
                    deleteView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onDelete();
                            }
                        }
                    });
                    return deleteView;
                }

                // For example, page 2 at position 5 shows list entry 45.
                int index = page * EMOJI_PER_PAGE + position;
                // On the last page, cells past the end of the list get null instead of a button.
                if (index < EmojiSpanManager.getInstance().getEmojiList().size()) {
                    ImageButton emojiBtn = new ImageButton(getContext());
                    // Declared final so the click handler reports the emoji of this cell.
                    final EmojiSpanManager.EmojiItem emojiItem = (EmojiSpanManager.EmojiItem) EmojiSpanManager.getInstance().getEmojiList()
                            .get(index);
                    emojiBtn.setImageResource(emojiItem.getIconRes());
                    emojiBtn.setBackgroundResource(R.drawable.emoji_item_bg);
                    emojiBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onEmojiSelected(emojiItem);
                            }
                        }
                    });

                    return emojiBtn;
                }

                return null;
            }
        };

        gridView.setOption(gridOption);
        return gridView;
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.rgb(252, 252, 252));

        pager = new ViewPager(context);
        // A height of 0 with weight 1 lets the pager fill all the height the indicator does not
        // use.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        ImagePageIndicator pageIndicator = new ImagePageIndicator(getContext());
        pageIndicator.setActiveImageRes(R.drawable.indicator_hl);
        pageIndicator.setInActiveImageRes(R.drawable.indicator_n);
        // Converts dp to px. At a density of 2.0, the 4 dp spacing becomes 8 px.
        pageIndicator.setSpacing((int) (INDICATOR_SPACING_DP * getContext().getResources()
                .getDisplayMetrics().density));

        int verticalPaddingPx = (int) (INDICATOR_PADDING_DP * context
                .getResources().getDisplayMetrics().density);
        pageIndicator.setPadding(0, verticalPaddingPx, 0, verticalPaddingPx);
        addView(pageIndicator, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Binds the indicator to the pager so it can follow page changes.
        pageIndicator.setViewPager(pager);

        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter() {
            @Override
            public View instantiateView(ViewGroup container, int position) {
                return createPage(position);
            }

            @Override
            public void destroyView(ViewGroup container, int position, View view) {
            }

            @Override
            public int getCount() {
                // Ceiling division by 20: 45 emojis give (45 + 19) / 20 = 3 pages, 40 give 2, and
                // an empty list gives 0.
                return (EmojiSpanManager.getInstance().getEmojiList().size() + EMOJI_PER_PAGE - 1)
                        / EMOJI_PER_PAGE;
            }
        };

        pager.setAdapter(pagerAdapter);
    }

    /**
     * The second argument decides whether the pager scrolls smoothly or jumps.
     */
    public void setPageWithAnimation(int page, boolean animation) {
        pager.setCurrentItem(page, animation);
    }

    public void setCurrentPage(int page) {
        setPageWithAnimation(page, false);
    }

    public void setOnItemClickListener(EmojiItemListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * onEmojiSelected receives the clicked cell's entry. onDelete comes from the last cell of any
     * page.
     */
    public interface EmojiItemListener {
        void onEmojiSelected(EmojiSpanManager.EmojiItem emojiItem);

        void onDelete();
    }
}
