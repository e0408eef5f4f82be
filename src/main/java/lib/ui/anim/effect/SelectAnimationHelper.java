/*
 * Flies an icon across the current window. play adds a 32 dp ImageView to the decor view at the
 * row's corner and animates it to the top right, and the view removes itself when the animation
 * ends. dismiss finds views by their tag and removes them early. The Rect given to play is stored
 * as the tag and matched in dismiss through Rect.equals, so any Rect with the same bounds ends the
 * flight.
 */
package lib.ui.anim.effect;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;

/**
 * The "ordered" animation: a song icon flies from the row that was tapped to the queue button at
 * the title bar's right, then goes.
 */
public class SelectAnimationHelper {
    private static final long DURATION = 500;

    public static void play(Activity activity, Rect from) {
        if (null == activity || null == from || activity.isFinishing()) {
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.picksong_icon);
        icon.setTag(from);
        // The size is in pixels, so at density 3 the icon is 96 px square.
        int size = (int) (32 * DisplayUtils.getDensity());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, size);
        p.leftMargin = from.left;
        p.topMargin = from.top;
        decor.addView(icon, p);
        // Moves the top-left corner to (decor width - size, 0). With width 1080, size 96 and
        // from.left 100, translationX is 884, so the left edge ends at 984.
        icon.animate().translationX(decor.getWidth() - size - from.left).translationY(-from.top)
                .scaleX(0.5f).scaleY(0.5f).setDuration(DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        decor.removeView(icon);
                    }
                });
    }

    /** Takes away an animation still running from that row. */
    public static void dismiss(Activity activity, Rect from) {
        if (null == activity) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Walks backwards so that removing a child does not shift the indices still to be visited.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View child = decor.getChildAt(i);
            if (null != from && from.equals(child.getTag())) {
                child.animate().cancel();
                decor.removeView(child);
            }
        }
    }
}
