/*
 * Drives the blessing screen: a template chosen from the list fills the edit box, an emoji button
 * appends its code, and the title bar's right button sends the text to the Room's blessings,
 * empties the box and puts the text first in BlessingHistory. A second send with the box empty
 * shows only a toast and adds nothing to the Room. Teardown unbinds and clears the profile, so
 * each test logs in anew.
 */
package com.cynonex.duochang.phone.activity;

import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cynonex.Common.record.BlessingHistory;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.AppStartTest;
import com.cynonex.duochang.phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.box.Room;

/** Sending a blessing text to the big screen: a template, an emoji, the history; an empty text is refused. */
@RunWith(RobolectricTestRunner.class)
public class StbSendTextActivityTest
{
    @After
    public void leaveTheRoom()
    {
        EvAppState.getInstance().getSession().unbind();
        EvAppState.getInstance().getProfile().clear();
    }

    static View firstButton(View view)
    {
        // Depth-first, returning the first ImageButton in child order, or null; on the emoji panel
        // it finds whichever emoji comes first.
        if (view instanceof ImageButton)
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = firstButton(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it
    public void aTemplateWithAnEmojiGoesToTheBigScreenAndTheHistory() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        logIn(newAccount("bless", "secret1"), "secret1");
        StbSendTextActivity activity = Robolectric.buildActivity(StbSendTextActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        EditText edit = root.findViewById(R.id.msg_edit_text);

        ListView templates = root.findViewById(R.id.text_template_list);
        // The list is measured and laid out before the adapter is asked for row 0, so the click
        // goes through a list that has a size; 0 is passed as both position and id.
        templates.measure(0, 0);
        templates.layout(0, 0, 480, 800);
        View first = templates.getAdapter().getView(0, null, templates);
        templates.performItemClick(first, 0, 0);
        assertEquals("祝你生日快乐！", edit.getText().toString());

        tap(root, R.id.emoji_btn);
        // An exact 480x800 measure and layout, then an idle of the main looper, let the emoji
        // panel shown by the tap build its buttons before the snapshot and before firstButton
        // searches it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        AppStartTest.save(root, "blessing.png");
        firstButton(root.findViewById(R.id.emoji_view)).performClick();
        assertEquals("祝你生日快乐！[微笑]", edit.getText().toString());

        // Sending is asynchronous: the waits cover the Room receiving the text, the edit box
        // emptying and the activity's success log line, and history is read once the box is empty.
        activity.titleBar.getRightButton().performClick();
        CloudStandIn.await(() -> room.blessings.contains("祝你生日快乐！[微笑]"));
        CloudStandIn.await(() -> edit.getText().length() == 0);
        assertEquals("祝你生日快乐！[微笑]", BlessingHistory.load().get(0));
        CloudStandIn.await(() -> ShadowLog.getLogsForTag("StbSendTextActivity").stream()
                .anyMatch(l -> l.msg.contains("发送成功")));     // the cloud took the post (D854)

        // A send with the now empty box must only show the toast, leaving the Room with its single
        // blessing.
        activity.titleBar.getRightButton().performClick();
        toast("不能没有内容噢");
        assertTrue(room.blessings.size() == 1);
    }
}
