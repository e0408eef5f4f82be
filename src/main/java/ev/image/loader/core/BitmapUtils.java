package ev.image.loader.core;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /** The longest side an avatar keeps. */
    static final int MAX_SIDE = 480;

    /** The bitmap scaled down to fit MAX_SIDE (the same bitmap when it already fits). */
    public static Bitmap compress(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_SIDE / side;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
