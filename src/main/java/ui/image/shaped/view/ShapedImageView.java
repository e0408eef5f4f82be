/*
 * Clips an ImageView's normal drawing to a circle or a rounded rectangle, chosen by two flags.
 * Each setter invalidates the view to trigger a redraw. onDraw rebuilds the clip path from the
 * current size on every draw, so a resize needs no extra call.
 */
package ui.image.shaped.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle or a rounded rectangle.
 */
public class ShapedImageView extends ImageView {

    private boolean circle = false;
    private boolean roundCorner = false;
    private int cornerRadius = 0;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public ShapedImageView(Context context) {
        super(context);
    }

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAsCircle(boolean circle) {
        this.circle = circle;
        invalidate();
    }

    public void setRoundCorner(boolean round, int radius) {
        this.roundCorner = round;
        this.cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (circle || roundCorner) {
            bounds.set(0, 0, getWidth(), getHeight());
            clip.reset();
            // The circle wins when both flags are set. For a 200x100 view it is centred at (100,
            // 50) with radius 50, half the shorter side.
            if (circle) {
                clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
                        Path.Direction.CW);
            } else {
                clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            }
            // save and restore keep the clip from reaching anything drawn on the canvas after this
            // view.
            canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
