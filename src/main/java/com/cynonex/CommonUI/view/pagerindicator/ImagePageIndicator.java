/*
 * Draws a row of page markers for a bound ViewPager: one inactive bitmap per page, with the active
 * bitmap drawn on top and slid between the slots as the pager scrolls. Both bitmaps start as small
 * solid blocks and can be replaced through XML attributes or setters, and spacing sets the gap
 * between slots. setViewPager makes this view the pager's page-change listener, so the position
 * and offset stored by onPageScrolled drive onDraw, and each callback is passed on to an optional
 * listener.
 */
package com.cynonex.CommonUI.view.pagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cynonex.Common.R;

/**
 * @Description: 指示器实现类，展示多个图片指示当前页的状态
 */
public class ImagePageIndicator extends View implements PageIndicator {

    /**
     * Size in pixels of the fallback solid bitmaps.
     */
    private static final int bitmapWidth = 16;
    private static final int bitmapHeight = 4;
    /**
     * Spacing in pixels used when the XML attribute is absent; the field default of 4 applies only
     * when there are no attributes.
     */
    private static final int defaultSpacing = 6;

    private Bitmap inactiveBitmap;
    private Bitmap activeBitmap;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Page at the left of the current scroll; together with positionOffset it places the active
     * bitmap.
     */
    private int currentPosition;
    private float positionOffset;
    /**
     * Last pager scroll state; onPageSelected sets currentPosition only while the pager is idle.
     */
    private int scrollState;

    private float spacing = 4f;
    private Paint paint;

    public ImagePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initAttributes(context, attrs);
    }

    public ImagePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initAttributes(context, attrs);
    }

    public ImagePageIndicator(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initAttributes(context, null);
    }


    private Bitmap createSolidBitmap(int color) {
        // Fills a 16 × 4 pixel array with a single color.
        int[] colors = new int[bitmapWidth * bitmapHeight];
        for (int i = 0, size = colors.length; i < size; i++) {
            colors[i] = color;
        }
        return Bitmap.createBitmap(colors, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    }
    /**
     *
     * @Description: 防止xml引用资源文件，将初始状态设为绿色和红色
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // Defaults are set before the attrs check, so a view built in code still has both bitmaps.
        inactiveBitmap = createSolidBitmap(Color.GREEN);
        activeBitmap = createSolidBitmap(Color.RED);

        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImagePageIndicator);

        // -1 marks an absent attribute, so only ids that are present replace the solid defaults.
        int inactiveImageId = a.getResourceId(R.styleable.ImagePageIndicator_inactiveImage, -1);
        int activeImageId = a.getResourceId(R.styleable.ImagePageIndicator_activeImage, -1);
        spacing = a.getDimensionPixelOffset(R.styleable.ImagePageIndicator_imageSpacing, defaultSpacing);

        if (inactiveImageId != -1) {
            inactiveBitmap = BitmapFactory.decodeResource(context.getResources(), inactiveImageId);
        }

        if (activeImageId != -1) {
            activeBitmap = BitmapFactory.decodeResource(context.getResources(), activeImageId);
        }

        // The TypedArray is recycled once all its values have been read.
        a.recycle();
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // The content height is the taller bitmap plus vertical padding plus 1.
            int contentSize = Math.max(inactiveBitmap.getHeight(), activeBitmap.getHeight())
                    + getPaddingTop() + getPaddingBottom() + 1;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(contentSize, specSize);
            } else {
                result = contentSize;
            }
        }

        return result;
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            int count = 0;
            if (viewPager != null && viewPager.getAdapter() != null) {
                count = viewPager.getAdapter().getCount();
            }
            if (count == 0) {
                result = getPaddingLeft() + getPaddingRight();
            } else {
                int imageWidth = Math.max(inactiveBitmap.getWidth(), activeBitmap.getWidth());
                // Example: 5 pages, 16-pixel images, spacing 6 and no padding give 4 × 6 + 5 × 16
                // + 1 = 105.
                result = (int) (getPaddingLeft() + getPaddingRight() + (count - 1) * spacing + (count) * (imageWidth) + 1);
            }
            if (specMode == MeasureSpec.AT_MOST) {
                // Only AT_MOST caps the content width; UNSPECIFIED keeps it as computed.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int getViewPagerCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    /**
     * @Description: 刷新点的个数
     */
    @Override
    public void refresh() {
        // Width depends on the adapter count read at measure time, so remeasuring resizes the row.
        requestLayout();
        invalidate();
    }

    @Override
    public void setCurrentItemSmoothly(int item, boolean smoothScroll) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setViewPagerAndItem(ViewPager view, int item) {
        setViewPager(view);
        setCurrentItem(item);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getViewPagerCount();
        // Nothing is drawn for one page or none.
        if (count <= 1) {
            return;
        }

        // A position past the last page moves the pager to its last page instead of drawing this
        // frame.
        if (currentPosition >= count) {
            setCurrentItem(count - 1);
            return;
        }

        int imageHeight = Math.max(inactiveBitmap.getHeight(), activeBitmap.getHeight());
        int imageWidth = Math.max(inactiveBitmap.getWidth(), activeBitmap.getWidth());
        int inactiveImageWidth = inactiveBitmap.getWidth();
        int inactiveImageHeight = inactiveBitmap.getHeight();

        int left = getPaddingLeft();
        // Each slot is imageWidth wide, and a narrower inactive bitmap is centered in it; with a
        // 20-pixel slot and a 16-pixel bitmap, drawing starts 2 pixels in.
        left += (imageWidth - inactiveImageWidth) / 2;

        /*左右留间隙*/
        for (int i = 0; i < count; i++) {
            int y = getPaddingTop() + (imageHeight - inactiveImageHeight) / 2;
            canvas.drawBitmap(inactiveBitmap,left,y,paint);
            // The int cast drops any fractional spacing at each step, so slots advance by whole
            // pixels.
            left = (int)(left + imageWidth + spacing);
        }

        float activeLeft = getPaddingLeft();
        activeLeft += (imageWidth - activeBitmap.getWidth()) / 2;
        // The offset is (position + offset) × slot pitch; page 2 halfway to page 3 with a pitch of
        // 22 gives 2.5 × 22 = 55. Before the pager has a width, the active bitmap stays on the
        // first slot.
        activeLeft += viewPager != null && viewPager.getWidth() != 0
                ? (currentPosition + positionOffset) * (imageWidth + spacing) : 0;
        canvas.drawBitmap(activeBitmap, activeLeft,
                getPaddingTop() + (imageHeight - activeBitmap.getHeight()) / 2,
                paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        this.positionOffset = positionOffset;
        // Redraws on each scroll frame so the active bitmap follows the drag.
        invalidate();

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {

        // During a scroll, onPageScrolled already tracks the position; an idle selection is
        // applied here.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPosition = position;
            invalidate();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    public void setActiveImageRes(int redId) {
        // A new bitmap can change the size, so the view is measured again as well as redrawn.
        activeBitmap = BitmapFactory.decodeResource(getResources(), redId);
        requestLayout();
        invalidate();
    }


    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
    }

    /**
     * @Description: 切换view时设置非选中状态时要显示的图片
     * @param inActiveColor  未选中时要显示的图片资源
     */
    public void setInActiveImageRes(int inActiveColor){
        inactiveBitmap = BitmapFactory.decodeResource(getResources(), inActiveColor);
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        requestLayout();
        invalidate();
    }


    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Stops the old pager from calling this view before the new one is bound; the new
            // pager must be non-null.
            viewPager.setOnPageChangeListener(null);
        }
        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        // Width depends on the page count, so a new pager triggers a remeasure.
        requestLayout();
        invalidate();
    }

}
