/*
 * A RelativeLayout that is always as tall as it is wide.
 */
package com.cynonex.CommonUI.ImagePicker.mutilphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * Takes the width its parent allows, then measures itself and its children with that width as
	 * the exact size on both axes, so a width of 300 px gives 300 by 300.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),  getDefaultSize(0, heightMeasureSpec));
		int measuredWidth = getMeasuredWidth();
		int childSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
		super.onMeasure(childSpec, childSpec);
	}
}
