package com.cynonex.EvUIKit;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.cynonex.EvUtils.ContextHolder;

/**
 * Screen density and geometry helpers. Values come from the application's resources
 * (ContextHolder); without a context the density is 1.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    private static DisplayMetrics metrics() {
        Context context = ContextHolder.getContext();
        return context == null ? null : context.getResources().getDisplayMetrics();
    }

    public static float getDensity() {
        DisplayMetrics dm = metrics();
        return dm == null ? 1.0f : dm.density;
    }

    public static float getScaledDensity() {
        DisplayMetrics dm = metrics();
        return dm == null ? 1.0f : dm.scaledDensity;
    }

    public static int getDpi() {
        DisplayMetrics dm = metrics();
        return dm == null ? DisplayMetrics.DENSITY_DEFAULT : dm.densityDpi;
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = metrics();
        return dm == null ? 0 : dm.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = metrics();
        return dm == null ? 0 : dm.heightPixels;
    }

    public static Rect getScreenRect() {
        return new Rect(0, 0, getScreenWidth(), getScreenHeight());
    }

    /** The part of the screen the window of the given (activity) context shows. */
    public static Rect getWindowRect(Context context) {
        Rect rect = new Rect();
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        }
        if (rect.isEmpty()) {
            rect.set(getScreenRect());
        }
        return rect;
    }

    /** The view's bounds in screen coordinates. */
    public static Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }

    /** The view's bounds relative to the given ancestor (or any other view on screen). */
    public static Rect getRelativeRect(View view, View relativeTo) {
        Rect rect = getViewRect(view);
        Rect base = getViewRect(relativeTo);
        rect.offset(-base.left, -base.top);
        return rect;
    }

    /**
     * Places an icon of the given size inside bounds, inset by the margin, by the LayoutHelper
     * flags: horizontally left (default), centred or right; vertically centred (default), top or
     * bottom. The result is written into bounds, which is returned.
     */
    public static Rect computeIconBounds(int align, Rect bounds, SizeHolder size, Margins margin) {
        int left = bounds.left + margin.left;
        int top = bounds.top + margin.top;
        int right = bounds.right - margin.right;
        int bottom = bounds.bottom - margin.bottom;
        int x;
        if ((align & LayoutHelper.RIGHT) != 0) {
            x = right - size.width;
        } else if ((align & LayoutHelper.CENTER_HORIZONTAL) != 0) {
            x = (left + right - size.width) / 2;
        } else {
            x = left;
        }
        int y;
        if ((align & LayoutHelper.TOP) != 0) {
            y = top;
        } else if ((align & LayoutHelper.BOTTOM) != 0) {
            y = bottom - size.height;
        } else {
            y = (top + bottom - size.height) / 2;
        }
        bounds.set(x, y, x + size.width, y + size.height);
        return bounds;
    }
}
