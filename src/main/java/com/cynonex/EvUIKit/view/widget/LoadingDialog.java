/*
 * Builds a dialog whose whole content is a centred, rounded dark box holding a spinner and a tip
 * label that stays hidden until text is set. showLoading and dismissLoading act only when the
 * shown state would change, so repeated calls have no effect.
 */
package com.cynonex.EvUIKit.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;

/**
 * A small modal box with a spinner and an optional tip text.
 */
public class LoadingDialog extends Dialog {

    private final TextView tipView;

    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Padding scales with screen density: at density 2 it is 32 px, with a corner radius of
        // half that, 16 px.
        int pad = (int) (16 * DisplayUtils.getDensity());
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(pad / 2f);
        box.setBackgroundDrawable(bg);
        box.addView(new ProgressBar(context));
        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        tipView.setVisibility(View.GONE);
        box.addView(tipView);
        // The box sits in a full-size root with centre gravity on a translucent, title-less theme,
        // so it floats in the middle of the screen.
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER);
        root.addView(box);
        setContentView(root);
    }

    public void setTipText(CharSequence text) {
        tipView.setText(text);
        // Null or empty text hides the label, so the box shrinks to the spinner alone.
        tipView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Whether back (and a touch outside) closes the dialog. */
    public void setCancelEnabled(boolean enabled) {
        // Both settings change together, so passing false blocks back and outside touches alike.
        setCancelable(enabled);
        setCanceledOnTouchOutside(enabled);
    }

    public void showLoading() {
        if (!isShowing()) {
            show();
        }
    }

    public void dismissLoading() {
        if (isShowing()) {
            dismiss();
        }
    }
}
