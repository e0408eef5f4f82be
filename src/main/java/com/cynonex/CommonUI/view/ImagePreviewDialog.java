/*
 * Shows one image in a black full-screen dialog, fitted to the screen. The constructor builds the
 * view tree once. Each call to showImage or showAnimatedImage points the same drawee view at a new
 * URI and opens the dialog.
 */
package com.cynonex.CommonUI.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.drawable.ScalingUtils;

/**
 * A full-screen look at one image (a still or an animated one) from its address; a tap closes it.
 */
public class ImagePreviewDialog extends Dialog {

    private final EvDraweeView imageView;

    public ImagePreviewDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // FIT_CENTER scales the whole image to fit inside the screen while keeping its aspect
        // ratio, so black margins fill the rest.
        imageView = new EvDraweeView(context, new GenericDraweeHierarchyBuilder(context.getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build());
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Because the image view is not clickable, a tap on the image falls through to the root,
        // whose listener dismisses the dialog.
        imageView.setClickable(false);
        setContentView(root);
    }

    public void showImage(String url) {
        imageView.setImageURI(Uri.parse(url));
        show();
    }

    /** Shows the image and plays it when it is animated (a GIF or animated WebP). */
    public void showAnimatedImage(String url) {
        // Passing the old controller lets Fresco reuse it rather than build a new one each time
        // the dialog is shown again.
        imageView.setController(Fresco.newDraweeControllerBuilder().setUri(Uri.parse(url))
                .setAutoPlayAnimations(true).setOldController(imageView.getController()).build());
        show();
    }
}
