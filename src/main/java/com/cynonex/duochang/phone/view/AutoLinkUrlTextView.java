/*
 * Shows text in which links keep their span ranges, but clicking them does nothing when a view
 * with a context is clicked. After every setText, any text stored as a SpannableString has each
 * URLSpan swapped for a private MyURLSpan over the same range. MyURLSpan calls the default URLSpan
 * click behaviour only when the clicked view or its context is null.
 */
package com.cynonex.duochang.phone.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 将文本中的URLSpan替换为自定义Span的TextView
 */
public class AutoLinkUrlTextView extends TextView {
    public AutoLinkUrlTextView(Context context) {
        super(context);
    }
    public AutoLinkUrlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AutoLinkUrlTextView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * 设置文本内容，并把其中的URLSpan换成自定义的Span
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // The superclass stores the text first, so getText below returns the buffer the view
        // actually holds.
        super.setText(text, type);

        // Only a SpannableString buffer is rewritten. A plain String, a SpannedString or an
        // Editable (a SpannableStringBuilder) is left as it is.
        if (!(getText() instanceof SpannableString)) {
            return;
        }

        /**
         * 移除掉Span，并将所有的Spanable都改成自己的Spanable
         */
        SpannableString messageText = (SpannableString) getText();
        if (messageText == null)
        {
            return;
        }

        URLSpan spans[] = messageText.getSpans(0, messageText.length(),
                URLSpan.class);
        if (spans == null)
        {
            return;
        }
        // Start and end are read before removeSpan, because once the span is gone its positions
        // can no longer be looked up. The replacement is set with flags 0.
        for (URLSpan span : spans) {
            int start = messageText.getSpanStart(span);
            int end = messageText.getSpanEnd(span);

            //移除掉原来的Span
            messageText.removeSpan(span);

            //设置自己的Span
            messageText.setSpan(new MyURLSpan(span.getURL()),
                    start, end, 0);
        }
    }
    private static class MyURLSpan extends URLSpan {
        public MyURLSpan(String url) {
            super(url);
        }
        /**
         * 只有点击的View为空或其Context为空时才执行默认的点击处理
         */
        @Override
        public void onClick(View widget) {
            // A click on a real view with a non-null context falls through without any action.
            if (widget == null) {
                super.onClick(widget);
                return;
            }
            if (widget.getContext() == null) {
                super.onClick(widget);
            }
        }
    }
}
