package com.cynonex.duochang.phone.span;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image in a line of text that can be tapped: SpanMovementHelper hands the tap to its listener.
 */
public class ClickableImageSpan extends ImageSpan {

    public interface SpanClickListener {
        void onSpanClick();
    }

    private SpanClickListener listener = null;

    public ClickableImageSpan(Drawable drawable) {
        super(drawable);
    }

    public void setSpanClickListener(SpanClickListener listener) {
        this.listener = listener;
    }

    void onClick() {
        if (listener != null) {
            listener.onSpanClick();
        }
    }
}
