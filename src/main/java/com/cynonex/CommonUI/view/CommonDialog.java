/*
 * Builds a centred white card inside a full-screen translucent dialog window: a title line and a
 * message line that stay hidden until given non-empty text, above a row of equal-width buttons.
 * Callers set the texts, add buttons in the order they should appear, then show the dialog.
 */
package com.cynonex.CommonUI.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;

/**
 * The app's message box: a title, a message and a row of buttons. A button runs its listener
 * and closes the dialog.
 */
public class CommonDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout buttonRow;

    public CommonDialog(Context context) {
        // The translucent, title-less theme lets the window cover the screen, so the root layout
        // can centre the card itself.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        float density = DisplayUtils.getDensity();
        // All spacing derives from 16dp: at density 2, pad is 32px, the card's bottom padding and
        // corner radius are 16px, and the side margins around the card are 64px.
        int pad = (int) (16 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(pad / 2f);
        box.setBackgroundDrawable(bg);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(0xFF222222);
        titleView.setGravity(Gravity.CENTER);
        // Hidden until setTitleText gives non-empty text, so an untitled dialog leaves no gap.
        titleView.setVisibility(View.GONE);
        box.addView(titleView);

        messageView = new TextView(context);
        messageView.setTextSize(15);
        messageView.setTextColor(0xFF555555);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        messageView.setVisibility(View.GONE);
        box.addView(messageView);

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        box.addView(buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Fills the window and centres the card; its horizontal padding keeps the card off the
        // screen edges.
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad * 2, 0, pad * 2, 0);
        root.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setTitleText(CharSequence title) {
        titleView.setText(title);
        // Null or empty text hides the line again, so a title can be removed as well as set.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /** The dialog's own title line (the window has no title bar). */
    @Override
    public void setTitle(CharSequence title) {
        setTitleText(title);
    }

    public void setMessageText(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /** Adds a button at the end of the row; a click runs the listener, then closes the dialog. */
    public Button addButton(CharSequence text, final View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed: the button then only closes the dialog.
                if (null != listener) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        // Zero width with weight 1 gives every button an equal share of the row, however many are
        // added.
        buttonRow.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void showDialog() {
        show();
    }
}
