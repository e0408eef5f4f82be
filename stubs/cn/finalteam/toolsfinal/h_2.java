/*
 * Stand-in for a tool class of the ToolsFinal library (GalleryFinal's tools; not served on Maven Central), under the
 * one-letter names of the shrunk build the app calls: q is the screen's size.
 */
package cn.finalteam.toolsfinal;

import android.app.Activity;
import android.util.DisplayMetrics;

public class h_2
{
    /** The screen's metrics (width and height in pixels). */
    public static DisplayMetrics q(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
