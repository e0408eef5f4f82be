package com.cynonex.EvUIKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.cynonex.CommonUI.view.loopviewpager.LoopPagerAdapterWrapper;
import com.cynonex.EvUIKit.animation.AnimationGroup;
import com.cynonex.EvUIKit.animation.transform.TransformAnimation;
import com.cynonex.EvUIKit.view.widget.DragUpdateTableViewBase;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The rules the kit's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UiKitRulesTest {

    @Test
    public void iconBoundsFollowTheAlignmentInsideTheMargins() {
        SizeHolder icon = new SizeHolder();
        icon.setSize(20, 10);
        Margins margin = new Margins(5, 5, 5, 5);
        // Default: left, vertically centred.
        assertEquals(new Rect(5, 45, 25, 55), DisplayUtils.computeIconBounds(0, new Rect(0, 0, 200, 100), icon, margin));
        assertEquals(new Rect(175, 5, 195, 15), DisplayUtils.computeIconBounds(
                LayoutHelper.RIGHT | LayoutHelper.TOP, new Rect(0, 0, 200, 100), icon, margin));
        assertEquals(new Rect(90, 85, 110, 95), DisplayUtils.computeIconBounds(
                LayoutHelper.CENTER_HORIZONTAL | LayoutHelper.BOTTOM, new Rect(0, 0, 200, 100), icon, margin));
    }

    @Test
    public void loopPagerMapsEndlessPositionsOntoTheRealPages() {
        PagerAdapter real = new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        LoopPagerAdapterWrapper wrapper = new LoopPagerAdapterWrapper(real);
        int start = wrapper.toInnerPosition(0);
        assertEquals(0, wrapper.toRealPosition(start));
        assertEquals(2, wrapper.toRealPosition(start - 1));
        assertEquals(0, wrapper.toRealPosition(start + 3));
        // Moving to a page goes within the cycle of the page last selected.
        wrapper.notifyPageSelected(start + 4);
        assertEquals(start + 3 + 2, wrapper.toInnerPosition(2));
    }

    static class StateTable extends DragUpdateTableViewBase {
        final List<String> hooks = new ArrayList<>();

        StateTable(Activity activity) {
            super(activity);
        }

        @Override
        protected void onHeaderUpdateStarted() {
            hooks.add("started");
        }

        @Override
        protected void onHeaderUpdateFinished() {
            hooks.add("finished");
        }

        @Override
        protected void onHeaderUpdateFailed() {
            hooks.add("failed");
        }

        @Override
        protected void onHeaderUpdateCanceled() {
            hooks.add("canceled");
        }
    }

    @Test
    public void anUpdateStartsOnlyWhenEnabledAndIdleAndEndsOnce() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        StateTable table = new StateTable(Robolectric.buildActivity(Activity.class).setup().get());
        table.startHeaderUpdate();
        assertTrue(table.hooks.isEmpty());

        table.setHeaderUpdateEnabled(true, false);
        table.startHeaderUpdate();
        table.startHeaderUpdate();
        table.finishHeaderUpdate(false);
        table.finishHeaderUpdate(true);
        table.startHeaderUpdate();
        table.cancelHeaderUpdate();
        assertEquals(List.of("started", "failed", "started", "canceled"), table.hooks);
        assertFalse(table.isHeaderUpdating());
    }

    @Test
    public void sequentialGroupPlaysItsAnimationsInTurnThenFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> views = new ArrayList<>();
        List<String> done = new ArrayList<>();
        AnimationGroup group = new AnimationGroup();
        for (int i = 0; i < 3; i++) {
            final View v = new View(activity);
            v.setVisibility(View.INVISIBLE);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(v);
            views.add(v);
            final TransformAnimation a = new TransformAnimation();
            a.setTargetView(v);
            a.alpha = 0.2f;
            a.setAutoShow(true);
            a.setAutoHide(true);
            final int index = i;
            a.addListener(animation -> done.add(index + "@" + SystemClock.uptimeMillis()), false);
            group.addAnimation(a);
        }
        group.setSequential(true);
        group.setAnimationGap(100);
        group.setTotalDuration(900);
        group.addListener(animation -> done.add("group"), true);

        long t0 = SystemClock.uptimeMillis();
        group.start(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(4, done.size());
        assertEquals("group", done.get(3));
        long previous = t0 - 100;
        for (int i = 0; i < 3; i++) {
            String[] entry = done.get(i).split("@");
            assertEquals(String.valueOf(i), entry[0]);
            long at = Long.parseLong(entry[1]);
            // Each runs its share (300 ms) after the gap (100 ms) that follows the one before.
            assertTrue(at - previous >= 400);
            previous = at;
            assertEquals(View.INVISIBLE, views.get(i).getVisibility());
            assertEquals(0.2f, views.get(i).getAlpha(), 0.01f);
        }
        assertFalse(group.isRunning());
    }
}
