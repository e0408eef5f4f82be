package com.cynonex.duochang.phone.span;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * A tappable image sized to the text: scale times the text size high, ratio times that wide.
 */
public class ScaledImageSpan extends ClickableImageSpan {

    private final float scale;
    private final int ratio;

    public ScaledImageSpan(Drawable drawable, float scale, int ratio) {
        super(drawable);
        this.scale = scale;
        this.ratio = ratio;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int height = Math.round(paint.getTextSize() * scale);
        getDrawable().setBounds(0, 0, height * ratio, height);
        return super.getSize(paint, text, start, end, fm);
    }
}
