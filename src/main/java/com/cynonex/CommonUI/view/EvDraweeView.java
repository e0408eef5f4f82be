/*
 * Fresco Drawee image view whose static factories build a circular hierarchy, with an optional
 * placeholder that is also used as the failure image, and optionally an overlay colour.
 * setImageUri loads a URI through a new controller that can take over the current one and carries
 * the given listener. The listener is also stored so that getListener can return it.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

public class EvDraweeView extends SimpleDraweeView {
	
	/**
	 * The listener from the last setImageUri call; null until then.
	 */
	private ControllerListener<Object> listener;
	
	public EvDraweeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EvDraweeView(Context context) {
		super(context);
		init();
	}

	public EvDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EvDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
		super(context, hierarchy);
		init();
	}

	private void init() {
	}

	/**
	 * Circular rounding only, with no placeholder or failure image.
	 */
	public static EvDraweeView create(final Context context) {
		GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(
				context.getResources())
				.setRoundingParams(RoundingParams.asCircle())
				.build();
		return new EvDraweeView(context, hierarchy);
	}

	public static EvDraweeView createWithPlaceholder(Context context, int placeholder) {
		// The same drawable is the placeholder and the failure image. getDrawable throws when placeholder is not
		// a valid drawable id, 0 included.
		GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(
				context.getResources())
				.setRoundingParams(RoundingParams.asCircle())
				.setPlaceholderImage(context.getResources().getDrawable(placeholder))
				.setFailureImage(context.getResources().getDrawable(placeholder))
				.build();
		return new EvDraweeView(context, hierarchy);
	}

	public static EvDraweeView createWithPlaceholders(final Context context, final int overlayColor,
			final int placeholder) {
		GenericDraweeHierarchy hierarchy;
		// A placeholder of 0 skips the placeholder and failure images but keeps the circle and
		// overlay colour.
		if (placeholder != 0) {
			// Border width and colour are both 0; the circle is overlaid with overlayColor.
			hierarchy = new GenericDraweeHierarchyBuilder(
					context.getResources())
					.setRoundingParams(RoundingParams.asCircle().setBorder(0, 0).setOverlayColor(overlayColor))
					.setPlaceholderImage(context.getResources().getDrawable(placeholder))
					.setFailureImage(context.getResources().getDrawable(placeholder))
					.build();
		} else {
			hierarchy = new GenericDraweeHierarchyBuilder(
					context.getResources())
					.setRoundingParams(RoundingParams.asCircle().setBorder(0, 0).setOverlayColor(overlayColor))
					.build();
		}
		return new EvDraweeView(context, hierarchy);
	}
	
	public ControllerListener<Object> getListener() {
		return listener;
	}

	/**
	 * The listener is stored before the controller is built, so getListener returns it even while
	 * the load is still running.
	 */
	public void setImageUri(Uri uri, ControllerListener<Object> l) {
		listener = l;
		
		// The current controller is handed to the builder as the old controller, so the builder
		// can take it over rather than start from nothing.
		SimpleDraweeControllerBuilder controllerBuilder = 
				getControllerBuilder()
				.setUri(uri)
				.setCallerContext(null)
				.setOldController(getController());
		
		// The listener is attached only when the builder is an AbstractDraweeControllerBuilder;
		// any other builder type loads without it.
		if (controllerBuilder instanceof AbstractDraweeControllerBuilder) {
			((AbstractDraweeControllerBuilder) controllerBuilder).setControllerListener(l);
		}
		setController(controllerBuilder.build());
	}
}
