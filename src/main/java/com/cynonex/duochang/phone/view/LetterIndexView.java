/*
 * Draws index letters down a strip, each in an equal slice of its height, and maps each touch to
 * the slice under the finger. A press or drag records that slice, tells the listener when it
 * changes, and redraws so the letter shows orange; any other action clears the highlight.
 */
package com.cynonex.duochang.phone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.cynonex.EvUIKit.DisplayUtils;

/**
 * The strip of index letters beside a list: touching or sliding over it tells the listener which
 * letter is under the finger.
 */
public class LetterIndexView extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);

        /** Every touch on the strip (the finger's lift too). */
        void onTouch(MotionEvent event);
    }

    private String[] letters = new String[0];
    private OnTouchingLetterChangedListener listener = null;
    /**
     * Index of the highlighted letter, or -1 while no finger is down.
     */
    private int touched = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterIndexView(Context context) {
        super(context);
        paint.setTextSize(12 * DisplayUtils.getScaledDensity());
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDataSrc(String[] letters) {
        // A null array becomes empty, so drawing and touching then do nothing.
        this.letters = null == letters ? new String[0] : letters;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        float cell = getHeight() / (float) letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == touched ? 0xFFFF6400 : Color.GRAY);
            // The baseline sits a third of the text size below the slice's centre, which roughly
            // centres the glyph.
            canvas.drawText(letters[i], getWidth() / 2f, cell * i + cell / 2 + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.length == 0) {
            return false;
        }
        if (null != listener) {
            listener.onTouch(event);
        }
        // With 26 letters on a 520-pixel strip, y 130 gives slice 6; the clamp keeps drags above
        // or below the strip on the first or last letter.
        int index = (int) (event.getY() / getHeight() * letters.length);
        index = Math.max(0, Math.min(letters.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Only a new slice calls the listener, so sliding within one letter reports it
                // once.
                if (index != touched) {
                    touched = index;
                    if (null != listener) {
                        listener.onTouchingLetterChanged(letters[index]);
                    }
                    invalidate();
                }
                return true;
            default:
                touched = -1;
                invalidate();
                return true;
        }
    }
}
