/*
 * A single-line label that shows text and can put two optional rows on the same line after it: one
 * row of icons and one row of caller-supplied accessory views. Icons are pooled: addIcon fills
 * hidden icon views in order before it creates new ones, and clearContent hides them and resets
 * the count instead of removing them. onMeasure shrinks the text to the width left over when the
 * text and the visible rows do not fit, so the text ellipsizes while the rows keep their natural
 * width. onLayout then places the text, icons and accessories left to right, each centred
 * vertically.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;

import java.util.ArrayList;

public class CustomTextLabel extends FrameLayout {
	private final static String TAG = CustomTextLabel.class.getSimpleName();
		
	/**
	 * Computed once, when the class loads, from the screen density; a density of 3.0 gives 6 px.
	 * It is the left padding of both rows and the right margin of every icon and accessory, so two
	 * icons take 6 + w + 6 + w + 6 px.
	 */
	private static int iconSpacing = (int) (2 * DisplayUtils.getDensity());	// 图标间的水平间距
			
	private TextView textView = null;
	private LinearLayout iconContainer = null;
	private LinearLayout accessoryContainer = null;
	/**
	 * Holds every icon view ever created and never shrinks; iconCount says how many of them are in
	 * use and is also the index of the next one to reuse.
	 */
	private ArrayList<EvImageView> iconViews = null;
	private int iconCount = 0;
	
	public CustomTextLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public CustomTextLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomTextLabel(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		textView = new TextView(context);
		textView.setCompoundDrawablePadding(0);
		textView.setPadding(0, 0, 0, 0);
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);
		addView(textView);
		
		iconContainer = new LinearLayout(context);
		iconContainer.setPadding(iconSpacing, 0, 0, 0);
		iconContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(iconContainer);
		// Both rows start GONE, so measuring and layout ignore them until addIcon or
		// addAccessoryView makes them visible.
		iconContainer.setVisibility(View.GONE);
		
		accessoryContainer = new LinearLayout(context);
		accessoryContainer.setPadding(iconSpacing, 0, 0, 0);
		accessoryContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(accessoryContainer);
		accessoryContainer.setVisibility(View.GONE);
		
		iconViews = new ArrayList<EvImageView>();
	}

	/**
	 * Adds an icon for display
	 */
	public void addIcon(int iconRes) {
		// A resource id of 0 is ignored, so the icon count and row visibility stay unchanged.
		if ( iconRes == 0 ) {
			return;
		}

		synchronized ( TAG ) {
			// Reuse case: after three icons and a clearContent, iconViews.size() is 3 and
			// iconCount is 0, so the next three calls refill views 0, 1 and 2 without creating new
			// ones.
			if ( iconCount < iconViews.size() ) {
				EvImageView icon = iconViews.get(iconCount);
				icon.setImageResource(iconRes);
				icon.setVisibility(View.VISIBLE);
			}
			else {
				EvImageView icon = new EvImageView(getContext());
				icon.setImageResource(iconRes);
				icon.setAdjustViewBounds(true);
				iconContainer.addView(icon);
				iconViews.add(icon);

				// The layout params exist only after addView has given the icon LinearLayout
				// params, so the margin can be set only after that call.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)icon.getLayoutParams();
				lp.rightMargin = iconSpacing;
			}
			++iconCount;	// 图标数量++

			iconContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Adds a view as accessory, e.g. a button.
	 */
	public void addAccessoryView(View view) {
		synchronized ( TAG ) {
			accessoryContainer.addView(view);
			
			// Accessory views are not pooled: each call adds a new child, and clearContent removes
			// them all. The view's params must be LinearLayout params after addView for this cast
			// to hold.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
			lp.rightMargin = iconSpacing;
			accessoryContainer.setVisibility(View.VISIBLE);
		}
	}

	public void clearContent() {
		textView.setText(null);
		
		synchronized ( TAG ) {
			// The icon views stay in the container, hidden and without an image, so that later
			// addIcon calls can reuse them.
			iconCount = 0;	// 清空图标数量
			int count = iconViews.size();
			// If no icon view was ever created, this empties and hides the accessory row, then returns.
			if ( count == 0 ) {
				accessoryContainer.removeAllViews();
				accessoryContainer.setVisibility(View.GONE);
				return;
			}
			for ( int i = 0; i < count; ++i ) {
				EvImageView icon = iconViews.get(i);
				icon.setImageResource(0);
				icon.setVisibility(View.GONE);
			}
			iconContainer.setVisibility(View.GONE);
			accessoryContainer.removeAllViews();
			accessoryContainer.setVisibility(View.GONE);
		}

	}
	
	/**
	 * FrameLayout's own layout runs first; the children are then placed again as a row, using the
	 * sizes left by onMeasure.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int iconWidth = iconContainer.getMeasuredWidth();
		int iconHeight = iconContainer.getMeasuredHeight();
		int accessoryWidth = accessoryContainer.getMeasuredWidth();
		int accessoryHeight = accessoryContainer.getMeasuredHeight();
		int textWidth = textView.getMeasuredWidth();
		int textHeight = textView.getMeasuredHeight();
		
		// The text is centred vertically by its own height; each row is centred separately below.
		top = (height - textHeight)/2;
		boolean needFixLayout = false;
		int totalWidth = 0;
		int iconRight = 0;
		if (textView.getVisibility() == View.VISIBLE) {
			totalWidth += textWidth;
			if (iconContainer.getVisibility() == View.VISIBLE) {
				needFixLayout = true;
				iconRight += iconWidth;
				totalWidth += iconWidth;
			}
			if (accessoryContainer.getVisibility() == View.VISIBLE) {
				needFixLayout = true;
				iconRight += accessoryWidth;
				totalWidth += accessoryWidth;
			}
		}
		
		// This branch runs only when a row is visible and the content is wider than the view. The
		// text then ends where the rows begin: with width 300 and rows of 60 and 40, the text
		// spans 0 to 200, the icons 200 to 260 and the accessories 260 to 300.
		if (width < totalWidth && needFixLayout) {
			int curLeft = 0;
			int curRight = width - iconRight;
			//标签
			textView.layout(curLeft, top, curRight, top + textHeight);
			//重新修改右边距
			curLeft = curRight;
			//图标1
			if (iconContainer.getVisibility() == View.VISIBLE) {
				//确定图标1的right,top,bottom
				curRight = curLeft + iconWidth;
				int curTop = (height - iconHeight)/2;
				int curBot = curTop + iconHeight;
				iconContainer.layout(curLeft, curTop, curRight, curBot);
				//重新修改图标1右边距
				curLeft = curRight;
			}
			//图标2
			if (accessoryContainer.getVisibility() == View.VISIBLE) {
				//确定图标2的right,top,bottom
				curRight = curLeft + accessoryWidth;
				int curTop = (height - accessoryHeight)/2;
				int curBot = curTop + accessoryHeight;
				accessoryContainer.layout(curLeft, curTop, curRight, curBot);
			}
		} else {
			// When everything fits, the text keeps its measured width and the rows follow it
			// directly, so any space left over lies at the right end.
			int curLeft = 0;
			int curRight = curLeft + textWidth;
			//标签
			textView.layout(curLeft, top, curRight, top + textHeight);
			
			//重新修改右边距
			curLeft = curRight;
			//图标1
			if (iconContainer.getVisibility() == View.VISIBLE) {
				//确定图标1的right,top,bottom
				curRight = curLeft + iconWidth;
				int curTop = (height - iconHeight)/2;
				int curBot = curTop + iconHeight;
				iconContainer.layout(curLeft, curTop, curRight, curBot);
				//重新修改图标1右边距
				curLeft = curRight;
			}
			//图标2
			if (accessoryContainer.getVisibility() == View.VISIBLE) {
				//确定图标2的right,top,bottom
				curRight = curLeft + accessoryWidth;
				int curTop = (height - accessoryHeight)/2;
				int curBot = curTop + accessoryHeight;
				accessoryContainer.layout(curLeft, curTop, curRight, curBot);
			}
		}
		
		
	}

	/**
	 * The text is first measured up to the available width, and the visible rows at their natural
	 * size; if the sum is too wide, the text is measured again at exactly the leftover width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int reqWidth = MeasureSpec.getSize(widthMeasureSpec);
		int reqHeight = MeasureSpec.getSize(heightMeasureSpec);
		int width = 0;
		int needTotalWidth = 0;
		boolean needFixLayout = true;
		
		if (textView.getVisibility() != View.GONE) {
			//计算标签真实长度
			textView.measure(MeasureSpec.makeMeasureSpec(reqWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// needTotalWidth sums the text and the rows, while width sums only the rows, which is
			// the space the text must leave free.
			needTotalWidth += textView.getMeasuredWidth();
		} else {
			needFixLayout = false;
		}
		
		if (iconContainer.getVisibility() == View.VISIBLE) {
			needFixLayout &= true;
			//计算图标1宽度,留出空间
			iconContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			needTotalWidth += iconContainer.getMeasuredWidth();
			width += iconContainer.getMeasuredWidth();
		}
		
		if (accessoryContainer.getVisibility() == View.VISIBLE) {
			needFixLayout &= true;
			//计算图标2宽度,留出空间
			accessoryContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			needTotalWidth += accessoryContainer.getMeasuredWidth();
			width += accessoryContainer.getMeasuredWidth();
		}
		
		// Example: reqWidth 300, text 250, icons 60 and accessories 40 gives 350 > 300, so the
		// text is remeasured at exactly 300 - 100 = 200 and ellipsizes. The rows are remeasured at
		// their current widths.
		if (needFixLayout && needTotalWidth > reqWidth) {
			//计算标签长度
			if (textView.getVisibility() != View.GONE) {
				textView.measure(MeasureSpec.makeMeasureSpec(reqWidth - width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			//计算图标1长度
			if (iconContainer.getVisibility() != View.GONE) {
				iconContainer.measure(MeasureSpec.makeMeasureSpec(iconContainer.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			//计算图标2长度
			if (accessoryContainer.getVisibility() != View.GONE) {
				accessoryContainer.measure(MeasureSpec.makeMeasureSpec(accessoryContainer.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
		} 
		
		// The height is the tallest of the three children, capped at the requested height when
		// that height is positive.
		int height = textView.getMeasuredHeight();
		if (height < iconContainer.getMeasuredHeight()) {
			height = iconContainer.getMeasuredHeight();
		}
		if (height < accessoryContainer.getMeasuredHeight()) {
			height = accessoryContainer.getMeasuredHeight();
		}
		if ((height >= reqHeight) && (reqHeight > 0)) {
			height = reqHeight;
		}
		
		// The width always takes the full size from the spec, even when the content is narrower.
		width = reqWidth;
		setMeasuredDimension(width, height);
	}

	public void setLabelGravity(int gravity) {
		textView.setGravity(gravity);
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		textView.requestLayout();
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setTextSize(float size) {
		textView.setTextSize(size);
	}
}
