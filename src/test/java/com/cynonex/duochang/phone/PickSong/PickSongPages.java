package com.cynonex.duochang.phone.PickSong;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cynonex.Common.Ops;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BaseTabActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.BottomBar;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The pick-song pages as the user meets them: started into a tab of a page stack activity (as
 * HomeActivity starts them), with the cloud stand-in running; taps go to the views.
 */
public final class PickSongPages {

    /** The page stack the pages are started into. */
    public static class HostActivity extends BaseTabActivity {
        @Override
        protected BottomBar createBottomBar() {
            return new BottomBar(this);
        }
    }

    public static final int TAB = 5;

    public static HostActivity host() throws Exception {
        CloudStandIn.start();
        EvAppState.getInstance().getSession().clearRoomBinding();
        EvAppState.getInstance().getProfile().clear();
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** A new user on the cloud stand-in, logged in as the login page leaves it. */
    public static String login() throws Exception {
        String userId = Ops.newUser("picker");
        EvAppState.getInstance().getProfile().setUserId(userId);
        EvAppState.getInstance().getProfile().setUserName("picker");
        EvAppState.getInstance().getProfile().setLoggedIn(true);
        return userId;
    }

    @SuppressWarnings("unchecked")
    public static <P extends PageItem> P open(HostActivity host, Class<P> page, PageLifecycle.PageEnterParams params)
            throws Exception {
        P p = (P) host.startPage(page, null == params ? new BasePage.BasePageParams(TAB) : params);
        idle();
        return p;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier done) throws Exception {
        CloudStandIn.await(done);
        idle();
    }

    /** The first view under root (breadth first) that passes the test, or null. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V find(View root, Class<V> type, Predicate<V> test) {
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<View>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View v = queue.poll();
            if (type.isInstance(v) && v.isShown() && test.test((V) v)) {
                return (V) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    queue.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return null;
    }

    /** The page's list. */
    public static EvTableView table(PageItem page) {
        return find(page.getView(), EvTableView.class, t -> true);
    }

    public static int rows(PageItem page, int section) {
        EvTableView table = table(page);
        return table.getDataSource().numberOfSections(table) > section ? table.getDataSource().numberOfRows(table, section) : 0;
    }

    /** The main text of a row. */
    public static String text(PageItem page, int section, int row) {
        return table(page).getCellAt(section, row).getCenterMainLabel().getText().toString();
    }

    /** A tap on a row, as the table hands it on. */
    public static void tapRow(EvTableView table, int section, int row) {
        if (null == table.getCellAt(section, row)) {
            table.scrollToRowWithOffset(section, row, 0);
            idle();
        }
        TableCellView cell = table.getCellAt(section, row);
        cell.performClick();
        idle();
    }

    /** The page's window drawn into target/screens/name. */
    public static void save(View view, String name) throws Exception {
        idle();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
