/*
 * Shaped image view with static factories for a circular view and for views with rounded corners,
 * the radius defaulting to 20.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.util.AttributeSet;

import ui.image.shaped.view.ShapedImageView;

public class EvImageView extends ShapedImageView {

	public static EvImageView createCircular(Context context) {
		EvImageView im = new EvImageView(context);
		im.setAsCircle(true);
		return im;
	}

	public static EvImageView createRounded(Context context) {
		EvImageView im = new EvImageView(context);
		im.setRoundCorner(true, 20);
		return im;
	}


	/**
	 * A negative radius is replaced by 20; the first setRoundCorner call is then overridden.
	 */
	public static EvImageView createRoundedWithRadius(Context context, int radius) {
		EvImageView im = new EvImageView(context);
		im.setRoundCorner(true, radius);
		if(radius < 0){
			im.setRoundCorner(true, 20);
		}
		return im;
	}

	public EvImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EvImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EvImageView(Context context) {
		super(context);
	}

}
