package com.cynonex.CommonUI.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.Common.R;
import com.cynonex.EvUIKit.view.EvGifView;

import java.io.InputStream;

/**
 * GIF view that takes its image from a src attribute or from setGif, and keeps playback tied to
 * visibility and window attachment. Playback resumes when the view is attached, made visible or
 * given a new GIF while visible. It stops on detach, when the view is hidden, or when an ancestor
 * is hidden.
 */
public class GifView extends EvGifView {

	private static final String TAG = GifView.class.getSimpleName();
	private static final boolean DEBUG = false;


	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs);
	}

	public GifView(Context context) {
		super(context);
		initFromAttributes(context, null);
	}

	private void initFromAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifView);

		// -1 marks an absent attribute, so no GIF is loaded.
		int gif = a.getResourceId(R.styleable.GifView_src, -1);
		if (gif != -1) {
			setGif(gif);
		}

		a.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (getVisibility() == View.VISIBLE) {
			resume();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// This handles only ancestor visibility changes, since the view's own changes go through
		// setVisibility. On an ancestor becoming visible, playback resumes only if this view is
		// itself VISIBLE.
		if (changedView != this) {
			if (visibility == View.GONE || visibility == View.INVISIBLE) {
				stop();
			} else {
				if (getVisibility() == View.VISIBLE) {
					resume();
				}
			}
		}
	}

	public void setGif(int res) {
		setGifResource(res);
		if (getVisibility() == View.VISIBLE) {
			resume();
		}
	}

	public void setGif(InputStream is) {
		setGifStream(is);
		if (getVisibility() == View.VISIBLE) {
			resume();
		}
	}

	public void setGif(byte[] bytes) {
		setGifBytes(bytes);
		if (getVisibility() == View.VISIBLE) {
			resume();
		}
	}

	@Override
	public void setVisibility(int visibility) {

		// Setting the same visibility again neither stops nor resumes playback.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
			if (visibility == View.GONE || visibility == View.INVISIBLE) {
				stop();
			} else {
				resume();
			}
		}
	}
}
