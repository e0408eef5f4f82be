/*
 * Shows one adapter page at a time inside a frame and, while auto-cycling, advances to the next
 * page with a fade on a repeating main-thread runnable. Each page comes from createView and goes
 * back to destroyView once removed, either at once or when the new page's fade-in ends. setAdapter
 * and notifyDataChanged drop the current page and restart at position 0, and show is the one path
 * that adds pages and moves position.
 */
package com.cynonex.view.evviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * A slideshow: one page at a time, the next one fading in over it every cycle while it cycles.
 */
public class EvViewPager extends FrameLayout {

    /** How one page gives way to the next. */
    public enum TransformerType {
        Fade
    }

    private EvPagerAdapter adapter = null;
    private int position = 0;
    private View current = null;
    private long duration = 500;
    private long cycleDelay = 3000;
    private Interpolator interpolator = null;
    private boolean cycling = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself even with fewer than two pages, so ticking goes on until stopAutoCycle
     * removes it; with 3 pages at position 2 the next is (2 + 1) % 3 = 0.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (null != adapter && adapter.getCount() > 1) {
                show((position + 1) % adapter.getCount(), true);
            }
            handler.postDelayed(this, cycleDelay);
        }
    };

    public EvViewPager(Context context) {
        super(context);
    }

    public EvViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How long a page takes to fade in, in ms. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPresetTransformer(TransformerType type) {
    }

    /** How long a page stays before the next, in ms; the fade's interpolator (null: linear). */
    public void setCycleDelay(long delay, Interpolator interpolator) {
        this.cycleDelay = delay;
        this.interpolator = interpolator;
    }

    public void setAdapter(EvPagerAdapter adapter) {
        // The old adapter gets its view back here, because notifyDataChanged, called next, would
        // hand it to the new adapter instead.
        if (null != this.adapter && null != current) {
            removeView(current);
            this.adapter.destroyView(this, position, current);
            current = null;
        }
        this.adapter = adapter;
        notifyDataChanged();
    }

    /** The pages changed: the first one shows again. */
    public void notifyDataChanged() {
        if (null != current) {
            removeView(current);
            adapter.destroyView(this, position, current);
            current = null;
        }
        position = 0;
        if (null != adapter && adapter.getCount() > 0) {
            show(0, false);
        }
    }

    /** The page shown now. */
    public int getCurrentItem() {
        return position;
    }

    public void startAutoCycle() {
        // The flag stops a second call from posting a second runnable, which would double the
        // pace.
        if (!cycling) {
            cycling = true;
            handler.postDelayed(next, cycleDelay);
        }
    }

    public void stopAutoCycle() {
        cycling = false;
        handler.removeCallbacks(next);
    }

    private void show(int newPosition, boolean fade) {
        // old and oldPosition are captured before the fields change, because the fade's end action
        // runs later, after position may have moved on.
        final View old = current;
        final int oldPosition = position;
        position = newPosition;
        current = adapter.createView(this, newPosition);
        addView(current, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (null == old) {
            return;
        }
        if (fade) {
            // The new view sits on top at alpha 0, so the old page stays visible beneath it until
            // the fade ends and it is removed.
            current.setAlpha(0f);
            current.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeView(old);
                    adapter.destroyView(EvViewPager.this, oldPosition, old);
                }
            });
        } else {
            removeView(old);
            adapter.destroyView(this, oldPosition, old);
        }
    }
}
