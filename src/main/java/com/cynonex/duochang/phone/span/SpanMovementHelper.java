/*
 * Takes over touch handling for text with tappable images. On a finger lift, the touch point is
 * turned into a character offset. If a ClickableImageSpan covers that offset, its listener runs
 * and the event is consumed. Every other event goes to LinkMovementMethod, so ordinary links keep
 * working.
 */
package com.cynonex.duochang.phone.span;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * The text's movement method: a tap on a ClickableImageSpan goes to its listener, other touches as
 * LinkMovementMethod handles them.
 */
public class SpanMovementHelper extends LinkMovementMethod {

    private static SpanMovementHelper instance = null;

    public static synchronized SpanMovementHelper getInstance() {
        if (instance == null) {
            instance = new SpanMovementHelper();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the lift is checked, so a press or a drag over an image still reaches
        // LinkMovementMethod.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Layout layout = widget.getLayout();
            // Converts view coordinates to layout coordinates; for example, a touch at x 150 with
            // 20 of left padding and no scroll gives 130.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // A zero-width range at the tapped offset finds the spans there; if several cover it,
            // only the first is clicked.
            ClickableImageSpan[] spans = buffer.getSpans(offset, offset, ClickableImageSpan.class);
            if (spans.length > 0) {
                spans[0].onClick();
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
