/*
 * Shows a row of text tabs, one per page of a bound ViewPager, above a thin strip that draws a
 * highlight bar sliding under the current tab. setViewPager makes this view the pager's
 * page-change listener and builds the tabs from the adapter's page titles. The pager's callbacks
 * then store position and offset, recolor the selected tab and redraw the strip. A tab click moves
 * the pager. An optional TabIndicatorListener hears selection and settling, and a listener set
 * through setOnPageChangeListener receives every pager callback this view gets.
 */
package com.cynonex.CommonUI.view.pagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cynonex.EvUIKit.DisplayUtils;

public class EvTabIndicator extends LinearLayout implements PageIndicator {
    private static final String tag = EvTabIndicator.class.getSimpleName();

    /**
     * onSelected fires from each onPageSelected; onSettled fires once per selection, when the
     * pager rests on that page with zero offset.
     */
    public interface TabIndicatorListener {
        public void onSelected(int position);

        public void onSettled(int position);
    }



    public EvTabIndicator(Context context) {
        super(context);
        init(context,null);
    }

    public EvTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EvTabIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Minimum height of the whole view in pixels; measureHeight adds vertical padding to it when
     * the height is not exact.
     */
    private int tabHeight ;

    private LinearLayout tabContainer;

    private LinearLayout indicatorView;

    private ViewPager viewPager;

    private ViewPager.OnPageChangeListener pageChangeListener ;

    private TabIndicatorListener tabItemListener;

    /**
     * Page at the left edge of the current scroll, as reported by onPageScrolled; together with
     * positionOffset it places the highlight bar.
     */
    private int currentPosition = 0;

    private Paint backgroundPaint;

    private Paint highlightPaint;

    private Paint bottomLinePaint;

    /**
     * Last width returned by measureWidth; the strip's onDraw divides this width among the tabs.
     */
    private int measuredWidth = 0;

    /**
     * Fraction of the way from currentPosition to the next page, from 0 up to but not including 1.
     */
    private float positionOffset;

    private int scrollState ;

    /**
     * Set by every onPageSelected and cleared by settleTab when it reports onSettled, so each
     * selection settles once.
     */
    private boolean waitingSettle ;

    private boolean scrollEnabled = true;

    private int backgroundColor;

    /**
     * Gap in pixels between adjacent tabs; spacer views are added only when tabs are built, so
     * this must be set before setViewPager.
     */
    private float tabXSpace = 0;

    /**
     * Strip height in pixels, and the bottom edge of every rect drawn in the strip.
     */
    private int indicatorHeight = 0;

    /**
     * One TextView per page; the array index equals the page position, and createTabs rebuilds the
     * array.
     */
    TextView[] tabViews = null;

    /**
     * Passed to TextView.setTextSize, so the value is in scaled pixels.
     */
    float textSize = 18;

    private static final int defaultTextNormalColor = 0xff141414;

    /**
     * Tab colors are read when tabs are built and on each highlightTab call; changing them
     * recolors nothing until the next selection.
     */
    private  int textNormalColor = 0xff141414 ;

    private static final int defaultTextHighlightColor = Color.rgb(0xe4, 0x05, 0x44);

    private  int textHighlightColor = defaultTextHighlightColor ;

    private boolean bottomEdgeLineShown = true;


    /**
     *
     * 高亮某个Tab
     * @param position
     */
    private void highlightTab(int position) {
        // Requires tabViews to be built, which happens in setViewPager.
        for(int i = 0;i<tabViews.length;i++) {
            if( i == position) {
                tabViews[i].setTextColor(textHighlightColor);
            }else {
                tabViews[i].setTextColor(textNormalColor);
            }
        }
    }

    /**
     * Returns 0 when no pager or adapter is bound, so drawing before binding sees no pages.
     */
    private int getViewPagerCount(){
        if(viewPager == null || viewPager.getAdapter() == null ){
            return 0 ;
        }
        return viewPager.getAdapter().getCount() ;
    }

    /**
     * pager滑动完成之后调用
     * @param position
     */
    private void settleTab(int position){
        // Reports only while a selection is pending and the pager sits exactly on a page; during a
        // fling to page 2, only the onPageScrolled call with offset 0 reports position 2.
        if(waitingSettle && positionOffset == 0){
            waitingSettle = false ;
            if(tabItemListener != null){
                tabItemListener.onSettled(position);
            }
        }
    }



    private void createTabs(){
        // One equal-weight tab is added per adapter page, with a fixed-width spacer before every
        // tab except the first when tabXSpace is positive; setViewPager clears the container
        // first.
        int nSize = getViewPagerCount() ;

        tabViews = new TextView[nSize];
        for(int i =0;i<nSize;i++) {
            tabViews[i] = new TextView(getContext());
            // Resource id 0 removes any background.
            tabViews[i].setBackgroundResource(0);

            tabViews[i].setTextColor(textNormalColor);
            tabViews[i].setTextSize(textSize);

            tabViews[i].setText(viewPager.getAdapter().getPageTitle(i));

            Log.i("Test",String.valueOf(viewPager.getAdapter().getPageTitle(i)));
            // The tag holds the page index that the click listener reads back.
            tabViews[i].setTag(i);
            tabViews[i].setGravity(Gravity.CENTER);
            if(i>0 && tabXSpace>0){
                View tabXSpace = new View(getContext());
                tabContainer.addView(tabXSpace, new LayoutParams((int) this.tabXSpace,LayoutParams.MATCH_PARENT)) ;
            }
            // Width 0 with weight 1 splits the remaining width equally among tabs after the
            // spacers take their fixed widths.
            tabContainer.addView(tabViews[i],new LayoutParams(0,LayoutParams.MATCH_PARENT,1.0f));
        }

        // Page 0 is highlighted on build, whatever the pager's current item, until the next
        // onPageSelected.
        highlightTab(0);
        bindTabClicks();
    }


    /**
     * 创建标记视图控件
     * @param context
     */
    private void createIndicatorView(Context context){
        // The strip is an anonymous LinearLayout that paints the tab background rects, the
        // optional bottom line and the moving bar.
        indicatorView = new LinearLayout(context){
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                int nSize = getViewPagerCount();
                // Nothing is drawn for one page or none.
                if(nSize <= 1) {
                    return ;
                }
                // If the stored position is past the last page, the pager moves to its last page
                // and nothing is drawn this frame.
                if( currentPosition >= nSize ){
                    setCurrentItem(nSize -1);
                    return ;
                }

                int spacetotal = 0;
                if(tabXSpace > 0) spacetotal = (int) (tabXSpace*(nSize-1));
                // Example: measuredWidth 1080, no padding, 3 tabs and tabXSpace 30 give spacetotal
                // 60 and tabWidth (1080 - 60) / 3 = 340.
                int tabWidth = ( measuredWidth -  getPaddingLeft() - getPaddingRight() - spacetotal) / nSize ;
                int tabLeft = getPaddingLeft();
                int tabTop = getPaddingTop();
                if(bottomEdgeLineShown){
                    canvas.drawLine(tabLeft,indicatorHeight-1,getWidth()-getPaddingRight(),indicatorHeight,bottomLinePaint);
                }
                for(int i =0;i< nSize;i++){
                    canvas.drawRect(tabLeft,tabTop,  tabLeft + tabWidth,indicatorHeight,backgroundPaint);
                    tabLeft += tabWidth+tabXSpace;
                }
                float indicatorLeft = getPaddingLeft();
                if(viewPager != null && viewPager.getWidth() != 0) {
                    // With those numbers, currentPosition 1 and offset 0.5 put the bar's left edge
                    // at 1.5 × 370 = 555. Before the pager has a width, the bar stays on the first
                    // tab.
                    indicatorLeft += (currentPosition + positionOffset) * (tabWidth+tabXSpace);
                }
                canvas.drawRect(indicatorLeft,tabTop,indicatorLeft+tabWidth,indicatorHeight,highlightPaint);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Both sizes come from the outer view's helpers, and measureWidth also records
                // measuredWidth.
                setMeasuredDimension(measureWidth(widthMeasureSpec),measureHeight(heightMeasureSpec));
            }
        };
        indicatorView.setBackgroundColor(Color.TRANSPARENT);
    }


    private void init(Context context, AttributeSet attrs){
        // Converts two density-independent pixels to pixels.
        indicatorHeight = (int)(DisplayUtils.getDensity()*2);

        //highlight
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.argb(255,245,20,80));
        //background
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha is 0, so the per-tab background rects do not show unless this paint's color
        // changes.
        backgroundPaint.setColor(Color.argb(0,255,255,255));

        //bottom line
        bottomLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomLinePaint.setColor(0);

        backgroundColor = 0xfffcfcfc;
        setBackgroundColor(backgroundColor);
        setOrientation(VERTICAL);
        tabHeight =  120;
        // The value is in raw pixels, not density units.
        setMinimumHeight(tabHeight);

        //tab container
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(HORIZONTAL);
        // Height 0 with weight 1 gives the tab row all the height left above the fixed-height
        // strip.
        addView(tabContainer,new LayoutParams(LayoutParams.MATCH_PARENT,0,1.0f));


        createIndicatorView(context);
        addView(indicatorView, new LayoutParams(LayoutParams.MATCH_PARENT,indicatorHeight));

    }

    private int measureHeight(int measureSpec){
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // We were told how big to be
        if (specMode == MeasureSpec.EXACTLY) {
        } else {
            // The content height is tabHeight plus vertical padding, capped by the spec size under
            // AT_MOST; EXACTLY keeps the given size.
            int contentSize = tabHeight + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                specSize = Math.min(contentSize, specSize);
            }else {
                specSize = contentSize;
            }
        }

        Log.i("Test","height="+specSize);
        return specSize ;
    }

    private int measureWidth(int measureSpec){
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // We were told how big to be
        if (specMode == MeasureSpec.EXACTLY) {
        } else {
            int tabCount = 0;
            if(viewPager != null) {
                tabCount = viewPager.getAdapter().getCount();
            }

            int contentSize;
            if(tabCount == 0){
                contentSize = getPaddingLeft() + getPaddingRight();
            }else {
                // Example: specSize 900, 3 tabs, tabXSpace 30 and no padding give 60 + 300 + 1 =
                // 361, which AT_MOST then caps at 900.
                contentSize = (int) (getPaddingLeft() + getPaddingRight() + (tabCount - 1) * tabXSpace + specSize / tabCount + 1);
            }

            if (specMode == MeasureSpec.AT_MOST) {
                specSize = Math.min(contentSize, specSize);
            }else {
                specSize = contentSize;
            }
        }

        // Stored for the strip's onDraw, which splits this width into tabs.
        measuredWidth = specSize ;
        return specSize ;
    }

    /**
     * 绑定tab点击的回调事件
     */
    private void bindTabClicks(){
        for(int i = 0;i<tabViews.length;i++){

            tabViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores any view whose tag is not the Integer page index set in createTabs.
                    if(v.getTag() == null || !(v.getTag() instanceof Integer)) {
                        return;
                    }
                    int position = (Integer) v.getTag();

                    // scrollEnabled chooses a smooth scroll or an instant jump; the tab is
                    // highlighted here as well as in onPageSelected.
                    viewPager.setCurrentItem(position,scrollEnabled);
                    highlightTab(position);
                    indicatorView.invalidate();
                }
            });
        }

    }

    @Override
    public void refresh() {
        // Re-measures and redraws but does not rebuild the tabs; because setViewPager with the
        // same pager returns early, a changed page count needs a different pager.
        requestLayout();
        invalidate();
    }


    @Override
    public void setCurrentItemSmoothly(int item, boolean smoothScroll) {
        if(viewPager == null){
            throw new IllegalStateException("ViewPager has not been bound.");
        }

        viewPager.setCurrentItem(item,smoothScroll);
    }

    @Override
    public void setViewPagerAndItem(ViewPager view, int item) {
        setViewPager(view);
        setCurrentItem(item);

    }

    public int getCurrentPosition() {
        return  currentPosition;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored so onPageSelected can tell whether the pager is idle.
        scrollState = state ;
        if(pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each scroll frame updates the position and offset, and the strip is redrawn so the bar
        // follows the drag.
        this.currentPosition = position;
        this.positionOffset = positionOffset;

        invalidate();
        indicatorView.invalidate();

        // Checked on every frame; only a frame with offset 0 reports the pending settle.
        settleTab(position);

        if(pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While scrolling, onPageScrolled keeps currentPosition current, so only an idle pager
        // needs it set here.
        if(scrollState == ViewPager.SCROLL_STATE_IDLE){
            currentPosition = position ;
            invalidate();
        }
        if(tabItemListener != null){
            tabItemListener.onSelected(position);
        }

        if(pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
        highlightTab(position);

        // Set before the check, so an idle, aligned pager reports onSettled at once. Otherwise
        // it waits for onPageScrolled to reach offset 0.
        waitingSettle = true ;
        if(scrollState == ViewPager.SCROLL_STATE_IDLE){
            settleTab(position);
        }

    }




    public void setBgColor(int color){
        this.backgroundColor  = color ;
        setBackgroundColor(backgroundColor);
    }
    /**
     * Read in the strip's onDraw, so the change shows at the next redraw.
     */
    public void setBottomEdgeLineShow( boolean isShown){
        this.bottomEdgeLineShown =  isShown;
    }
    @Override
    public void setCurrentItem(int item) {
        if(viewPager == null){
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // Tabs and bar update only when the pager reports the change back through this view's
        // listener methods.
        viewPager.setCurrentItem(item);

    }


    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }


    /**
     * 监听tab切换的事件
     * @param listener
     */
    public void setOnTabItemIndicatorChangeListener(TabIndicatorListener listener){
        this.tabItemListener = listener ;
    }

    public void setScrollEnable(boolean isScrollMode){
        this.scrollEnabled = isScrollMode ;
    }
    public void setTabXSpace(int xSpace){
        this.tabXSpace = xSpace ;
    }
    public void setTextHighlightColor(int color){
        textHighlightColor = color ;
    }

    public void setTextNormalColor(int color){
        textNormalColor = color ;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing, so its tabs are not rebuilt.
        if(viewPager == view){
            return ;
        }
        if(viewPager !=null){
            // Detaches this view from the old pager; the new pager must be non-null.
            viewPager.setOnPageChangeListener(null);
        }

        viewPager = view ;
        // This replaces any listener already on the pager; other code should listen through
        // setOnPageChangeListener, which gets the callbacks passed on.
        viewPager.setOnPageChangeListener(this);

        // Old tab views are removed before createTabs adds one per page of the new adapter.
        tabContainer.removeAllViews();
        createTabs();
        invalidate();

    }
}
