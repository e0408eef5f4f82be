/*
 * Checks two UI rules under Robolectric. DisplayUtils.computeIconBounds must place an icon of a
 * given size inside a rectangle, less its margins, according to LayoutHelper alignment flags.
 * DragUpdateTableViewBase must call its header update hooks only on the transitions it allows.
 * StateTable records each hook by name so that the exact sequence can be compared.
 */
package com.cynonex.EvUIKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;


import com.cynonex.EvUIKit.view.widget.DragUpdateTableViewBase;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


/** Rules the jobs rest on: the title bar's icon placement and the list's update state machine. */
@RunWith(RobolectricTestRunner.class)
public class UiKitRulesTest {

    @Test
    public void iconBoundsFollowTheAlignmentInsideTheMargins() {
        SizeHolder icon = new SizeHolder();
        icon.setSize(20, 10);
        Margins margin = new Margins(5, 5, 5, 5);
        // Default: left, vertically centred.
        assertEquals(new Rect(5, 45, 25, 55), DisplayUtils.computeIconBounds(0, new Rect(0, 0, 200, 100), icon, margin));
        // Right: x = 200 - 5 - 20 = 175..195. Top: y = 5..15.
        assertEquals(new Rect(175, 5, 195, 15), DisplayUtils.computeIconBounds(
                LayoutHelper.RIGHT | LayoutHelper.TOP, new Rect(0, 0, 200, 100), icon, margin));
        // Horizontal centre: x = (200 - 20) / 2 = 90..110. Bottom: y = 100 - 5 - 10 = 85..95.
        assertEquals(new Rect(90, 85, 110, 95), DisplayUtils.computeIconBounds(
                LayoutHelper.CENTER_HORIZONTAL | LayoutHelper.BOTTOM, new Rect(0, 0, 200, 100), icon, margin));
    }

    static class StateTable extends DragUpdateTableViewBase {
        /**
         * Hook names in the order the base class calls them.
         */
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
        // ContextHolder is set before the table is built.
        ContextHolder.init(RuntimeEnvironment.getApplication());
        StateTable table = new StateTable(Robolectric.buildActivity(Activity.class).setup().get());
        // Header updates start out disabled, so this start calls no hook.
        table.startHeaderUpdate();
        assertTrue(table.hooks.isEmpty());

        table.setHeaderUpdateEnabled(true, false);
        table.startHeaderUpdate();
        // A second start while an update is running adds no hook.
        table.startHeaderUpdate();
        // finish(false) ends the update with "failed". The finish(true) after it is ignored
        // because no update is running any more.
        table.finishHeaderUpdate(false);
        table.finishHeaderUpdate(true);
        table.startHeaderUpdate();
        // Cancelling a running update calls "canceled" and leaves the table idle.
        table.cancelHeaderUpdate();
        assertEquals(List.of("started", "failed", "started", "canceled"), table.hooks);
        assertFalse(table.isHeaderUpdating());
    }
}
