/*
 * Builds a horizontal title bar from three RelativeLayout slots whose weights split its width
 * 1:2:1, each slot at least the style's title bar height. The left slot holds a back button whose
 * click calls onBack on a weakly held BasePage. The center slot holds a single-line title button
 * with a hidden small progress bar placed to its right. The right slot holds a plain button. Each
 * slot can also take one custom view, which replaces the slot's previous custom view while the
 * built-in button stays. The auto-update flags are only stored and reported here.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.Common.R;

import java.lang.ref.WeakReference;

import ui.style.res.TopBarDrawables;

public class AppTopView extends LinearLayout {
	private WeakReference<com.cynonex.EvUIKit.view.EvButton> leftButton = null;
	/**
	 * Only stored and returned by isLeftButtonAutoUpdate; nothing in this class acts on it.
	 */
	private boolean leftButtonAutoUpdate = true;
	/**
	 * When true, setLeftButtonUseDefaultListener attaches leftButtonClickListener. Switching it to
	 * false does not detach a listener already attached.
	 */
	private boolean leftButtonUseDefaultListener = true;
	/**
	 * leftButtonListener starts as null. A click before it is assigned, or after its page has been
	 * collected, is skipped.
	 */
	private OnClickListener leftButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (leftButtonListener != null && leftButtonListener.get() != null) {
				leftButtonListener.get().onBack();
			}
		}
	};

	private WeakReference<com.cynonex.EvUIKit.view.EvButton> centerButton = null;
	/**
	 * Held strongly, unlike the buttons. It starts GONE and is exposed through getProgressBar for
	 * callers to show.
	 */
	private android.widget.ProgressBar progressBar = null;
	private boolean centerButtonAutoUpdate = true;

	private WeakReference<com.cynonex.EvUIKit.view.EvButton> rightButton = null;

	/**
	 * Each custom item reference is null while no custom view is set in that slot, and again after
	 * clearing with null.
	 */
	private WeakReference<View> customLeftItem = null;
	private WeakReference<View> customCenterItem = null;
	private WeakReference<View> customRightItem = null;
	
	/**
	 * No setter exists here, so a subclass or a class in this package assigns it. Until then, back
	 * clicks do nothing.
	 */
	protected WeakReference<BasePage> leftButtonListener = null; 

	private RelativeLayout leftContainer = null; 
	private RelativeLayout centerContainer = null; 
	private RelativeLayout rightContainer = null; 
	
	public AppTopView(Context context) {
		super(context);
		initViews(context);
	}
	
	public AppTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		leftContainer = new RelativeLayout(context);
		// Width 0 with weights 1, 2 and 1 divides the bar into quarters. On a 400 px wide bar with
		// no padding the slots get 100, 200 and 100 px.
		addView(leftContainer, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		((LayoutParams)leftContainer.getLayoutParams()).gravity = Gravity.CENTER;
		leftContainer.setMinimumHeight(com.cynonex.EvUIKit.res.style.StyleManager.getInstance().titleBarHeight);
		
		
		centerContainer = new RelativeLayout(context);
		// This slot wraps its content in height while the side slots fill the bar. The minimum
		// height set below keeps it at least as tall as the title bar.
		addView(centerContainer, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
		((LayoutParams)centerContainer.getLayoutParams()).gravity = Gravity.CENTER;
		centerContainer.setMinimumHeight(com.cynonex.EvUIKit.res.style.StyleManager.getInstance().titleBarHeight);
		
		rightContainer = new RelativeLayout(context);
		addView(rightContainer, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		((LayoutParams)rightContainer.getLayoutParams()).gravity = Gravity.CENTER;
		rightContainer.setMinimumHeight(com.cynonex.EvUIKit.res.style.StyleManager.getInstance().titleBarHeight);
		
		leftButton = new WeakReference<com.cynonex.EvUIKit.view.EvButton>(
				new com.cynonex.EvUIKit.view.EvButton(context));
		leftContainer.addView((View)leftButton.get(), new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		((RelativeLayout.LayoutParams)leftButton.get().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		((RelativeLayout.LayoutParams)leftButton.get().getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		leftButton.get().setEllipsize(TextUtils.TruncateAt.END);
		

		centerButton = new WeakReference<com.cynonex.EvUIKit.view.EvButton>(
				new com.cynonex.EvUIKit.view.EvButton(context));
		
		centerContainer.addView((View)centerButton.get(), new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		((RelativeLayout.LayoutParams)centerButton.get().getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		centerButton.get().setEllipsize(TextUtils.TruncateAt.END);
		centerButton.get().setSingleLine(true);
		// RelativeLayout resolves the RIGHT_OF rule against siblings, so this id only has to be
		// unique inside centerContainer.
		centerButton.get().setId(1);

		progressBar = new android.widget.ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		centerContainer.addView(progressBar, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// 进度条位于标题右侧（标题的 id 为 1）
		((RelativeLayout.LayoutParams)progressBar.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 1);
		((RelativeLayout.LayoutParams)progressBar.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		
		progressBar.setVisibility(GONE);

		rightButton = new WeakReference<com.cynonex.EvUIKit.view.EvButton>(
				new com.cynonex.EvUIKit.view.EvButton(context));
		
		// RelativeLayout swaps these FrameLayout params for its own type, keeping width and
		// height, so the cast to RelativeLayout.LayoutParams below holds.
		rightContainer.addView(rightButton.get(), new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		((RelativeLayout.LayoutParams)rightButton.get().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams)rightButton.get().getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		
		rightButton.get().setEllipsize(TextUtils.TruncateAt.END);
		
		
		// Both flags already default to true; the calls restate that state explicitly.
		setLeftButtonAutoUpdate(true);
		
		leftButton.get().setCompoundDrawables(context.getResources().getDrawable(R.drawable.icon_back), null, null, null);

		// Attaches leftButtonClickListener, so a click on the back icon reaches
		// leftButtonListener.
		setLeftButtonUseDefaultListener(true);
		setCenterButtonAutoUpdate(true);

		com.cynonex.EvUIKit.res.style.StyleManager style = com.cynonex.EvUIKit.res.style.StyleManager.getInstance();
		// One padding value is applied to all four sides of each of the three buttons.
		int padding = style.titleBarPadding;
		this.setBackgroundDrawable(context.getResources().getDrawable(
				TopBarDrawables.background));

		leftButton.get().setTextColor(Color.WHITE);
		leftButton.get().setTextSize(style.buttonTextSize);
		leftButton.get().setBackgroundDrawable(
				context.getResources().getDrawable(
						TopBarDrawables.leftButtonBackground));
		leftButton.get().setPadding(padding, padding, padding, padding);

		// With no background, the title shows as plain text, while the side buttons get the top
		// bar button drawables.
		centerButton.get().setBackgroundDrawable(null);
		centerButton.get().setTextColor(Color.WHITE);
		centerButton.get().setTextSize(style.titleTextSize);
		centerButton.get().setPadding(padding, padding, padding, padding);

		rightButton.get().setTextColor(Color.WHITE);
		rightButton.get().setTextSize(style.buttonTextSize);
		rightButton.get().setBackgroundDrawable(
				context.getResources().getDrawable(
						TopBarDrawables.rightButtonBackground));
		rightButton.get().setPadding(padding, padding, padding, padding);
	}

	public boolean isCenterButtonAutoUpdate() {
		return centerButtonAutoUpdate;
	}

	public boolean isLeftButtonAutoUpdate() {
		return leftButtonAutoUpdate;
	}

	public boolean isLeftButtonUseDefaultListener() {
		return leftButtonUseDefaultListener;
	}

	/**
	 * Removes the previous custom center view, then adds the new one. With null params
	 * RelativeLayout supplies its own layout params. CENTER_IN_PARENT is then added to whichever
	 * params object the view ends up with, so a caller's params are changed. Calling with view A
	 * and then view B leaves only B in the slot. Passing null only clears the slot. The custom
	 * view sits on top of the title button rather than replacing it.
	 */
	public void setCustomCenterItem2(View item,
			ViewGroup.LayoutParams params) {
		if (customCenterItem != null) {
			centerContainer.removeView(customCenterItem.get());
		}

		if (item != null) {
			if (params == null) {
				centerContainer.addView(item);
			} else {
				centerContainer.addView(item, params);
			}
			((RelativeLayout.LayoutParams)item.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
			customCenterItem = new WeakReference<View>(item);
		} else {
			customCenterItem = null;
		}
	}

	/**
	 * Works like setCustomCenterItem2, but pins the view to the slot's left edge and centers it
	 * vertically.
	 */
	public void setCustomLeftItem2(View item,
			ViewGroup.LayoutParams params) {
		if (customLeftItem != null) {
			leftContainer.removeView(customLeftItem.get());
		}

		if (item != null) {
			if (params == null) {
				leftContainer.addView(item);
			} else {
				leftContainer.addView(item, params);
			}
			((RelativeLayout.LayoutParams)item.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			((RelativeLayout.LayoutParams)item.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			
			customLeftItem = new WeakReference<View>(item);
		} else {
			customLeftItem = null;
		}
	}

	/**
	 * Works like setCustomLeftItem2, but pins the view to the right edge of the right slot.
	 */
	public void setCustomRightItem2(View item,
			ViewGroup.LayoutParams params) {
		if (customRightItem != null) {
			rightContainer.removeView(customRightItem.get());
		}

		if (item != null) {
			if (params == null) {
				rightContainer.addView(item);
			} else {
				rightContainer.addView(item, params);
			}
			((RelativeLayout.LayoutParams)item.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			((RelativeLayout.LayoutParams)item.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			customRightItem = new WeakReference<View>(item);
		} else {
			customRightItem = null;
		}
	}

	public com.cynonex.EvUIKit.view.EvButton getCenterButton() {
		return centerButton.get();
	}

	public View getCustomCenterItem() {
		// Returns null both when no custom view was set and when the slot was cleared.
		return customCenterItem == null ? null : customCenterItem.get();
	}

	public View getCustomLeftItem() {
		return customLeftItem == null ? null : customLeftItem.get();
	}

	public View getCustomRightItem() {
		return customRightItem == null ? null : customRightItem.get();
	}

	public com.cynonex.EvUIKit.view.EvButton getLeftButton() {
		return leftButton.get();
	}

	public android.widget.ProgressBar getProgressBar() {
		return progressBar;
	}

	public com.cynonex.EvUIKit.view.EvButton getRightButton() {
		return rightButton.get();
	}

	/**
	 * The weights are changed in place on the existing params, so requestLayout is needed before
	 * the new split is measured. Weights 1, 3 and 1 on a 500 px bar give 100, 300 and 100 px.
	 */
	public void setWeights(float leftWeight, float centerWeight,
			float rightWeight) {
		((LayoutParams)leftContainer.getLayoutParams()).weight = leftWeight;
		((LayoutParams)centerContainer.getLayoutParams()).weight = centerWeight;
		((LayoutParams)rightContainer.getLayoutParams()).weight = rightWeight;
		requestLayout();
	}

	public void setCenterButtonAutoUpdate(boolean enabled) {
		centerButtonAutoUpdate = enabled;
	}

	/**
	 * Passes null params, so the container's default params are used before the centering rule is
	 * added.
	 */
	public void setCustomCenterItem(View item) {
		setCustomCenterItem2(item, null);
	}

	public void setCustomLeftItem(View item) {
		setCustomLeftItem2(item, null);
	}

	public void setCustomRightItem(View item) {
		setCustomRightItem2(item, null);
	}

	public void setLeftButtonAutoUpdate(boolean enabled) {
		leftButtonAutoUpdate = enabled;
	}

	/**
	 * True re-attaches the default back listener. False only records the flag and leaves any
	 * current listener in place.
	 */
	public void setLeftButtonUseDefaultListener(boolean useDefaultListener) {
		leftButtonUseDefaultListener = useDefaultListener;
		if (leftButtonUseDefaultListener) {
			leftButton.get().setOnClickListener(leftButtonClickListener);
		}
	}
	
}
