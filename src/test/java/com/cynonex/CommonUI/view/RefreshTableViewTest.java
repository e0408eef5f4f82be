/*
 * Exercises RefreshTableView as a page would use it: one section of rows fed from the mutable
 * songs list, tapping rows to select and deselect them, deleting through the edit-mode protocol,
 * pull-down refresh and the load-more footer. The data source reads songs on every call, so
 * deleting must shrink songs before the table is told of the change. Every test records callbacks
 * into events and compares them with an exact list. layout() gives the table a fixed 480 by 800
 * frame, so cells exist to be found, and it is run again after any change that must reach the
 * screen.
 */
package com.cynonex.CommonUI.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cynonex.EvUIKit.view.EvButton;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUIKit.view.widget.RefreshView;
import com.cynonex.EvUtils.ContextHolder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The app's list (RefreshTableView over EvTableView): rows, selection, delete, refresh, more. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTableViewTest {

    private final List<String> songs = new ArrayList<>(List.of("晴天", "七里香", "稻香", "夜曲", "简单爱"));
    private final List<String> events = new ArrayList<>();
    private RefreshTableView table;

    private final EvTableView.DataSource dataSource = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView tableView) {
            return 1;
        }

        @Override
        public int numberOfRows(EvTableView tableView, int section) {
            return songs.size();
        }

        @Override
        public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
            // Reuse type 1 is passed both to dequeueReusableCell and to the TableCellView
            // constructor, so cells made here are the ones handed back for reuse.
            TableCellView cell = tableView.dequeueReusableCell(1);
            if (null == cell) {
                cell = new TableCellView(tableView.getContext(), 1);
            }
            cell.getCenterMainLabel().setText(songs.get(row));
            return cell;
        }

        @Override
        public View viewForHeader(EvTableView tableView, int section) {
            return null;
        }

        @Override
        public View viewForFooter(EvTableView tableView, int section) {
            return null;
        }
    };

    @Before
    public void setUp() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        table = new RefreshTableView(activity, EvTableView.EvTableViewType.Plain);
        // The explicit 480 by 800 size matches the size measured and laid out in layout(), so both
        // agree on the table's frame.
        activity.setContentView(table, new FrameLayout.LayoutParams(480, 800));
        table.setDataSource(dataSource);
        layout();
    }

    /**
     * The main looper is drained first so work posted by setters runs, then an exact measure and
     * layout places the cells that getCellAt returns.
     */
    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 480, 800);
    }

    /**
     * Rows with no cell (getCellAt gives null) are skipped, so the result lists only the titles
     * the table actually shows, in row order.
     */
    private List<String> shownRows() {
        List<String> shown = new ArrayList<>();
        for (int row = 0; row < songs.size(); row++) {
            TableCellView cell = table.getCellAt(0, row);
            if (null != cell) {
                shown.add(cell.getCenterMainLabel().getText().toString());
            }
        }
        return shown;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when the tree holds none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every EvButton in the cell apart from its icon and accessory views; in delete mode
     * the test expects exactly one, the cell's delete button.
     */
    private static void deleteButtons(View view, TableCellView cell, List<EvButton> out) {
        if (view instanceof EvButton && view != cell.getIconView() && view != cell.getAccessoryView()) {
            out.add((EvButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                deleteButtons(((ViewGroup) view).getChildAt(i), cell, out);
            }
        }
    }

    private void drag(View target, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps between the two points: dragging from 20 to 420 moves 40 px a step,
            // so step 3 gives 20 + 400 * 3 / 10 = 140. Each move is stamped 10 ms later, and the
            // up event comes 200 ms after the down event.
            float y = fromY + (toY - fromY) * i / 10;
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void showsSelectsAndDeletesRows() {
        assertEquals(songs, shownRows());

        table.setOnSelectCellListener((tableView, section, row, config) -> {
            events.add("select " + songs.get(row));
            // The listener marks the row selected through config; the checks below rely on that
            // flag both for the cell's selected state and for getSelectedCell.
            config.selected = true;
        });
        table.getCellAt(0, 2).performClick();
        assertEquals(List.of("select 稻香"), events);
        assertTrue(table.getCellAt(0, 2).isSelected());
        assertEquals(1, table.getSelectedCell().size());

        table.setEditModeDeleteProtocol(new EvTableView.EditModeDeleteProtocol() {
            @Override
            public boolean canDeleteRow(EvTableView tableView, int section, int row) {
                // Row 0 cannot be deleted, so delete mode shows it as DeleteDisabled while every
                // other row gets a live delete button.
                return row != 0;
            }

            @Override
            public void onDeleteConfirmed(EvTableView tableView, int section, int row) {
                // songs shrinks before deleteRow, so numberOfRows already answers four when the
                // table drops the row.
                songs.remove(row);
                tableView.deleteRow(section, row);
            }
        });
        table.setEditMode(EvTableView.EditMode.Delete);
        TableCellView cell = table.getCellAt(0, 1);
        assertEquals(TableCellView.EditState.Delete, cell.getEditState());
        assertEquals(TableCellView.EditState.DeleteDisabled, table.getCellAt(0, 0).getEditState());
        List<EvButton> delete = new ArrayList<>();
        deleteButtons(cell, cell, delete);
        assertEquals(1, delete.size());
        delete.get(0).performToggleClick();   // arms: shows the confirm icon
        assertEquals(5, songs.size());
        delete.get(0).performToggleClick();   // confirms
        // The delete only shows after a fresh layout; shownRows then finds the four remaining
        // titles with the second one gone.
        layout();

        assertEquals(List.of("晴天", "稻香", "夜曲", "简单爱"), shownRows());
    }

    @Test
    public void aRowTappedAgainIsNoLongerSelected() {
        table.setOnDeselectCellListener((tableView, section, row, config) -> {
            events.add("deselect " + songs.get(row));
            config.selected = false;
        });
        // Two taps on the same row: the first selects it (no select listener is set here) and the
        // second deselects it through the listener below, so no cell stays selected.
        table.getCellAt(0, 2).performClick();
        table.getCellAt(0, 2).performClick();
        assertEquals(0, table.getSelectedCell().size());

        table.getCellAt(0, 3).performClick();
        // Only one deselect was recorded, from the second tap on row 2; tapping row 3 just selects
        // it, leaving one selected cell.
        assertEquals(List.of("deselect 稻香"), events);
        assertEquals(1, table.getSelectedCell().size());
    }

    @Test
    public void pullDownRefreshesUntilThePageFinishes() {
        table.setHeaderLoadEnabled(true);
        table.setHeaderOnLoadListener(view -> events.add("refresh"));
        PullToRefreshBase<?> pull = find(table, PullToRefreshBase.class);
        assertNotNull(pull);

        // A 400 px pull from near the top; the 50 ms of looper time lets the pull's release work
        // run before the checks.
        drag(table, 20, 420);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        // The refresh listener fired once and the header stays updating until the page calls
        // finishHeaderLoad.
        assertEquals(List.of("refresh"), events);
        assertTrue(table.isHeaderUpdating());
        table.finishHeaderLoad();
        assertFalse(table.isHeaderUpdating());

        // A pull that falls short of the header's height refreshes nothing.
        drag(table, 20, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(List.of("refresh"), events);
    }

    @Test
    public void footerLoadsMoreUntilThereIsNoMore() {
        table.setFooterLoadEnabled(true);
        table.setFooterOnLoadListener(view -> events.add("more"));
        layout();
        RefreshView footer = table.getFooterView();
        assertEquals(RefreshView.State.Normal, footer.getState());

        // A tap on the footer in Normal state starts a load: the listener fires and the footer
        // turns to Loading.
        footer.performClick();
        assertEquals(List.of("more"), events);
        assertEquals(RefreshView.State.Loading, footer.getState());
        table.showFooterFailed();
        assertEquals(RefreshView.State.Failed, footer.getState());

        // From Failed, a tap loads again, so a failed page can be retried by the user.
        footer.performClick();
        assertEquals(List.of("more", "more"), events);
        table.showFooterNoMore();
        assertEquals(RefreshView.State.NoMore, footer.getState());
        // Once NoMore is shown, taps no longer reach the listener (events stays at two) and footer
        // updates are switched off.
        footer.performClick();
        assertEquals(2, events.size());
        assertFalse(table.isFooterUpdateEnabled());
    }
}
