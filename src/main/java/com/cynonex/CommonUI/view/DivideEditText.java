/*
 * Groups typed characters visually without changing the text: after every edit a replacement span
 * is put on each fourth character except the final one, and that span draws its character followed
 * by the divider token.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.widget.EditText;

/**
 * A text field that shows what is typed in groups of four, a divider between the groups (a
 * space: "3011 0086 1270"). The divider is only drawn: the text holds just what was typed.
 */
public class DivideEditText extends EditText {

    private static final int GROUP = 4;
    /**
     * Read by the spans each time they measure and draw, not copied into them.
     */
    private char divideToken = ' ';

    /** Draws its character, then the divider. */
    private final class DividerSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            // Widened by the token's width, which is the room draw uses for the divider.
            return Math.round(paint.measureText(text, start, end) + paint.measureText(String.valueOf(divideToken)));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                         Paint paint) {
            canvas.drawText(text, start, end, x, y, paint);
            canvas.drawText(String.valueOf(divideToken), x + paint.measureText(text, start, end), y, paint);
        }
    }

    public DivideEditText(Context context) {
        super(context);
        setSingleLine(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Old spans are cleared first because edits shift positions and the groups must be
                // counted afresh.
                for (DividerSpan old : s.getSpans(0, s.length(), DividerSpan.class)) {
                    s.removeSpan(old);
                }
                // Spans go on indices 3, 7, 11 while below the last index: 10 characters get 3 and
                // 7, 8 characters only 3, so no divider trails a full last group.
                for (int i = GROUP - 1; i < s.length() - 1; i += GROUP) {
                    s.setSpan(new DividerSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        });
    }

    public void setDivideToken(char token) {
        this.divideToken = token;
    }
}
