/*
 * Drives three pieces of UI inside a Robolectric activity: a message box built with a title, text
 * and two buttons, a page's loading dialog, and toasts. Each test builds its views fresh on the
 * activity made in setUp, then checks what shows through Robolectric's dialog and toast shadows.
 * Dialog buttons are found by walking the dialog window's view tree, not by id, so the test holds
 * for any layout that keeps both buttons as Button views.
 */
package com.cynonex.CommonUI.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.view.widget.LoadingDialog;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The message box, the loading dialog of a page and the toasts. */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndToastsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Runs before each test and before the activity is built, so anything that reads
        // ContextHolder while building views already holds the test application.
        ContextHolder.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Walks the tree depth first and keeps child order, so buttons come back in layout order; a
     * Button's own children are not searched, and a plain View yields an empty list.
     */
    private static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void commonDialogButtonRunsItsListenerAndCloses() {
        final List<String> clicked = new ArrayList<>();
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setTitleText("提示");
        dialog.setMessageText("确定要切歌吗？");
        dialog.addButton("取消", null);
        dialog.addButton("切歌", v -> clicked.add("cut"));
        dialog.showDialog();
        // Checks both that this dialog is the one Robolectric last saw shown and that it is still
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());

        List<Button> row = buttons(dialog.getWindow().getDecorView());
        assertEquals(2, row.size());
        // Index 1 is the second button found in the window; the test expects it to be the one
        // added second, whose listener records "cut".
        row.get(1).performClick();

        assertEquals(List.of("cut"), clicked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingDialogShowsUntilDismissed() {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setCancelEnabled(false);
        dialog.setTipText("正在提交");
        dialog.showLoading();
        assertTrue(dialog.isShowing());
        dialog.dismissLoading();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toastShowsTextOrResourceFromAnyThread() throws Exception {
        EvToast.show(activity, "发送成功");
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        // The resource toast is raised on a worker thread, and join waits for that thread to end
        // before the main looper is touched.
        Thread worker = new Thread(() -> EvToast.show(activity, com.cynonex.Common.R.string.uikit_ok, 0));
        worker.start();
        worker.join();
        // Idling the main looper runs whatever the worker's call posted to the main thread; the
        // check on the next line only passes once that work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确定", ShadowToast.getTextOfLatestToast());

        // The count stays at two: the text toast and the resource toast. The call with empty text
        // must add no third toast.
        EvToast.show(activity, "");
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
