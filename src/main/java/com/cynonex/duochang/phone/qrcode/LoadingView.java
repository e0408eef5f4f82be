package com.cynonex.duochang.phone.qrcode;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The scanner's busy state while a room binds: a spinner with a message (and how far a download
 * has got), over the scanner, taking its taps.
 */
public class LoadingView extends LinearLayout {

    private final TextView message;

    public LoadingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0x99000000);
        setClickable(true);
        addView(new ProgressBar(context));
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        addView(message);
        setVisibility(GONE);
    }

    public void show(String text) {
        message.setText(text);
    }

    /** progress is a fraction (0 to 1). */
    public void showWithProgress(String text, float progress) {
        message.setText(text + " " + Math.round(progress * 100) + "%");
    }

    public void hide() {
        message.setText(null);
    }
}
