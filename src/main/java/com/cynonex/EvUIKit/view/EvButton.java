/*
 * Provides a Button that draws one extra icon itself, placed by an alignment value and a margin,
 * and can act as a toggle. When auto-detection is on, a single non-null compound drawable, whether
 * set in the layout or later through setCompoundDrawables, is taken over as the icon and removed
 * from the compound slots. Press display is driven only by the private pressedState, which
 * onTouchEvent and setCheckedNotify update, while the framework's own setPressed calls are
 * overridden to replay that state. A completed tap goes through performToggleClick, which flips
 * the checked state when checkable or otherwise calls the click listener kept in a weak reference.
 * onMeasure grows the view to fit the icon plus its margin, and onDraw picks the icon's state from
 * enabled, pressed and checked.
 */
package com.cynonex.EvUIKit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.SizeHolder;
import com.cynonex.EvUIKit.res.style.StyleManager;

import java.lang.ref.WeakReference;

/**
 * @brief 按钮
 * 
 * <p>具备以下增强功能：设置icon，icon位置，icon留白
 * icon的状态由所在view的状态自动决定
 * <p>默认情况下，只有一个非空的compoundDrawable时自动转换为icon显示，见 {@link #initIconFromCompound}
 * </p>
 */
public class EvButton extends Button {
	
	public EvButton(Context context) {
		super(context);
		
		if (!isInEditMode()) {
			// Only the constructors without AttributeSet apply the shared text size, and the
			// layout-inflated ones keep the size from XML or the theme.
			this.setTextSize(StyleManager.getInstance().textSize);
		}
		
		initIconFromCompound(context, true);
	}

	public EvButton(Context context, boolean autodetection) {
		super(context);
		
		if (!isInEditMode()) {
			this.setTextSize(StyleManager.getInstance().textSize);
		}
		
		initIconFromCompound(context, autodetection);
	}
	
	public EvButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initIconFromCompound(context, true);
	}

	public EvButton(Context context, AttributeSet attrs, boolean autodetection) {
		super(context, attrs);
		
		initIconFromCompound(context, autodetection);
	}
	
	public EvButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initIconFromCompound(context, true);
	}

	public EvButton(Context context, AttributeSet attrs, int defStyle, boolean autodetection) {
		super(context, attrs, defStyle);
		initIconFromCompound(context, autodetection);
	}
	
	// MARK : compound to icon
	/**
	 * <p>自动将compounddrawable的外观 init 到 icon的属性
	 * <p>之后 {@link #setCompoundDrawables} 将强制改变为icon，因此始终只应该有一个滴非空</p> 
	 */
	private boolean applyCompoundIcon(Drawable left, Drawable top, 
			Drawable right, Drawable bottom) {
		// If the superclass constructor sets compound drawables, autoSetIcon is still false at
		// that point, so they pass through to super and initIconFromCompound converts them
		// afterwards.
		if (!isAutoSetIcon()) {
			return false;
		}
		
		int condrawableCount = 0;
		Drawable icon = null;
		Drawable []conDrawables = { left, top, right, bottom };
		for (Drawable innerDrawable : conDrawables) {
			if (innerDrawable != null) {
				condrawableCount += 1;
				icon = innerDrawable;
			}
		}
		
		// Exactly one non-null drawable becomes the icon, and the caller then clears all four
		// slots. With two or more, e.g. left and right, or with none, the icon is cleared and the
		// drawables stay as compound drawables.
		if (condrawableCount == 1) {
			setIcon(icon);
			return true;
		} else {
			setIcon(null);
			return false;
		}
	}

	private boolean autoSetIcon;
	/**
	 * 处理layout中自动转换的icon
	 */
	private void initIconFromCompound(Context context, boolean autodetection) {
		// Runs from every constructor, so a new button always starts not checkable.
		setCheckable(false); // 暂时都必须不可check
		
		autoSetIcon = autodetection;
		if (!isInEditMode() && autodetection) {
			Drawable icon = null;
			int condrawableCount = 0;
			Drawable []conDrawables = 
					this.getCompoundDrawables();
				if (conDrawables[0] != null) { 
					icon = conDrawables[0]; 
					condrawableCount += 1;
				}
				if (conDrawables[1] != null) {
					icon = conDrawables[1]; 
					condrawableCount += 1;
				}
				if (conDrawables[2] != null) {
					icon = conDrawables[2]; 
					condrawableCount += 1;
				}
				if (conDrawables[3] != null) {
					icon = conDrawables[3]; 
					condrawableCount += 1;
				}
				
			// With zero or several compound drawables the icon is left untouched and the compound
			// drawables stay as they are.
			if (condrawableCount == 1) {
				setIcon(icon);
				super.setCompoundDrawables(null, null, null, null);
			}
		}
	}
	public boolean isAutoSetIcon() { return autoSetIcon; }
	/**
	 * <p>设置是否自动将drawable转成icon auto set icon. auto set icon 处理 compound->icon. 
	 */
	public void setAutoSetIconFromCompoundDrawable(boolean autoset) {
		this.autoSetIcon = autoset;
	}
	
	//MARK: properties
	private boolean checkable = false;
	public boolean isCheckable() {
		return checkable;
	}
	public void setCheckable(boolean flag) {
		if (!flag) {
			// The uncheck has to happen while checkable is still true, because setCheckedNotify
			// ignores every call on a button that is not checkable.
			if (isChecked()) {
				setChecked(false);
			}
		}
		
		this.checkable = flag;
	}
	
	private boolean checked = false;
	public boolean isChecked() {
		return checked;
	}
	/**
	 * 改变check状态，notify为true时回调点击监听
	 * @param checked
	 */
	public void setCheckedNotify(boolean checked, boolean notify) {
		// Checked state is mirrored into pressedState, so a checked button keeps drawing as
		// pressed.
		if (!isCheckable()) { return; }
		
		this.checked = checked;
		
		// 同步按下状态
		setPressedState(checked);
		
		if (notify && clickListener != null && clickListener.get() != null) {
			clickListener.get().onClick(this);
		}
	}
	
	public void setChecked(boolean checked) {
		setCheckedNotify(checked, false);
	}
	
	private Drawable icon;
	public Drawable getIcon() { return icon; }
	public void setIcon(Drawable drawable) {
		icon = drawable;
		requestLayout();
		invalidate();
	}
	
	/** @brief icon 对齐方式，默认为0 */
	private int iconAlign = 0;
	public int getIconAlign() { return iconAlign; }
	public void setIconAlign(int align) {
		iconAlign = align;
		requestLayout();
		invalidate();
	}
	
	/** @brief icon-text margin */
	private Margins iconMargin = Margins.ZERO;
	public Margins getIconMargin() { return iconMargin; }
	public void setIconMargin(Margins margin) { 
		if (margin != null) {
			iconMargin = margin;
		} else {
			iconMargin = Margins.ZERO;
		}
		requestLayout();
		invalidate();
	}

	
	private WeakReference<OnClickListener> clickListener = null;
	public OnClickListener getOnClickListener() {
		if (clickListener != null) {
			return clickListener.get();
		}
		return null;
	}

	/**
	 * <p>预留フラグ以便复写 setPressed. 
	 * <p>setPressed 实现为总是保持pressedStat的状态，状态切换在event处理中进行，保证逻辑正确
	 */
	private boolean pressedState = false;
	/**
	 * The only place pressedState changes, so it is the only path by which the pressed appearance
	 * changes.
	 */
	private void setPressedState(boolean pressed) {
		pressedState = pressed;
		super.setPressed(pressed);
	}
	
	public void performToggleClick() {
		
		if (isCheckable()) {
			// Toggling here fires the listener through setCheckedNotify with notify set to true. A
			// plain button calls the listener directly instead of going through performClick.
			setCheckedNotify(!isChecked(), true);
		} else {
			if (clickListener != null && clickListener.get() != null) {
				clickListener.get().onClick(this);
			}
		}
	}
	
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
			Drawable bottom) {
		
		if (isInEditMode() 
			|| !applyCompoundIcon(left, top, right, bottom)) {
			super.setCompoundDrawables(left, top, right, bottom);
		} else {
			super.setCompoundDrawables(null, null, null, null);
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// bind weak ref
		this.clickListener = new WeakReference<OnClickListener>(l);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		// Ignores the requested value and reapplies pressedState, so press changes made by the
		// framework have no visible effect.
		super.setPressed(pressedState);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (icon != null) {
			if (!this.isEnabled()) {
				icon.setState(new int[] { -android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_checked });
			} else {
				// Checked draws with the same pressed state as a real press, because the icon is
				// never given a checked state.
				if (this.isPressed() || this.isChecked()) {
					icon.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed, -android.R.attr.state_checked });
				} else {
					icon.setState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_checked });
				}
			}
			int iconw = icon.getIntrinsicWidth();
			int iconh = icon.getIntrinsicHeight();
			// A negative intrinsic size means the drawable has none, so the size of its current
			// bounds is used instead.
			if (iconw < 0)
				iconw = icon.getBounds().width();
			if (iconh < 0)
				iconh = icon.getBounds().height();
			tempBounds.set(0, 0, this.getWidth(), this.getHeight());
			tempSize.setSize(iconw, iconh);
			
			// getCurrent yields the drawable for the state just set, and it is the one that gets
			// bounds and is drawn.
			Drawable stated = icon.getCurrent();
			stated.setBounds(
					DisplayUtils.computeIconBounds(iconAlign, tempBounds, tempSize, iconMargin));
			stated.draw(canvas);
		}
	}
	
	/**
	 * Static scratch objects shared by every EvButton in onDraw, so each draw reuses them rather
	 * than allocating new ones.
	 */
	private static Rect tempBounds = new Rect();
	private static SizeHolder tempSize = new SizeHolder();
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (icon != null) {
			int w = icon.getIntrinsicWidth();
			int h = icon.getIntrinsicHeight();
			if (w < 0)
				w = icon.getBounds().width();
			if (h < 0)
				h = icon.getBounds().height();
			// Example: a 24x24 icon with 8 px margins on each side needs 40x40. If super measured
			// 100x30, the result is 100x40.
			w += iconMargin.left + iconMargin.right;
			h += iconMargin.top + iconMargin.bottom;
			
			w = Math.max(this.getMeasuredWidth(), w);
			h = Math.max(this.getMeasuredHeight(), h);
			setMeasuredDimension(w, h);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled or non-clickable button falls back to the standard handling. Otherwise every
		// event is consumed, and this code alone decides pressed state and clicks.
		if (!isEnabled() || !isClickable()) {
			return super.onTouchEvent(event);
		}
		
		if (isCheckable()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				setPressedState(true);
			}
				break;
			case MotionEvent.ACTION_MOVE: {
				setPressedState(true);
			}
				break;
			case MotionEvent.ACTION_UP: {
				// On release a toggle button shows pressed only if it is checked, and the click,
				// which flips checked, fires only when the finger lifts inside the view.
				setPressedState(isChecked());
				// 响应结束
				if (isTouchInside(event)) {
					performToggleClick();
				}
			}
				break;
				
			default: {
				setPressedState(isChecked());
			}
				break;
			}
		} else {
			// 分两步实现check事件处理：
			// 1.ontouchEvent - touch down，检测 inside，move， outside，performClick
			// 2.perfomeclick - 切换选中状态， check回调
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				setPressedState(true);
			}
				break;
				
			case MotionEvent.ACTION_MOVE: {
				// Pressed follows the finger, e.g. dragging to x = width + 5 shows unpressed, and
				// releasing there fires no click.
				setPressedState(isTouchInside(event));
			}
				break;
				
			case MotionEvent.ACTION_UP: {
				setPressedState(false);
				// 响应结束
				if (isTouchInside(event)) {
					performToggleClick();
				}
				
			}
				break;
				
			default: {
				setPressedState(false);
			}
				break;
			}
		}
		
		invalidate();
		return true;
	}
	
	private boolean isTouchInside(MotionEvent event) {
		// The edges count as inside, with a range from 0 to width and 0 to height inclusive.
		return event.getX() >= 0 && event.getX() <= this.getWidth()
				&& event.getY() >= 0 && event.getY() <= this.getHeight();
	}
	
	protected boolean marqueeEnabled = false;
	@Override 
	public boolean isFocused() {
		// Reporting focus makes TextView run the marquee without real focus.
		if (marqueeEnabled) {
			return true;
		}
		return super.isFocused();
	}
	
	public void setMarqueeEnable(boolean enabled) {
		this.marqueeEnabled = enabled;
		if (enabled) {
			setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// A repeat limit of -1 makes the marquee scroll forever.
			setMarqueeRepeatLimit(-1);
		}
	}
}
