package com.cynonex.EvUIKit.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * A PopupWindow that can be shown without an anchor: over the window of the activity it was made
 * with, at the top left.
 */
public class PopupWindow extends android.widget.PopupWindow {

    private final Context context;

    public PopupWindow(Context context) {
        super(context);
        this.context = context;
    }

    public void show() {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            View root = ((Activity) context).getWindow().getDecorView();
            showAtLocation(root, Gravity.TOP | Gravity.LEFT, 0, 0);
        }
    }
}
