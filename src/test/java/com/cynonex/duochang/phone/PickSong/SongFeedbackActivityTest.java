/*
 * Builds the feedback activity on its own, with no home screen, and compares CloudStandIn's count
 * of D368 requests before and after each submit. The first tap, with every field empty, must show
 * a prompt toast and send nothing. After a singer name, the other-problem radio choice and its
 * text are filled in, the second tap must send one request, finish the activity and show a toast
 * starting with 提交成功.
 */
package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioGroup;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.PickSong.Search.SongFeedbackActivity;
import com.cynonex.duochang.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reporting a missing or wrong song (D368): an empty report is refused, one naming a singer is sent and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class SongFeedbackActivityTest {

    @Test
    public void emptyReportIsRefusedAndOneNamingASingerIsSent() throws Exception {
        CloudStandIn.start();
        // Read before the activity exists, so both checks compare against one baseline whatever
        // earlier tests sent.
        int before = CloudStandIn.received("D368");
        SongFeedbackActivity activity = Robolectric.buildActivity(SongFeedbackActivity.class).setup().get();
        PickSongPages.find(activity.getWindow().getDecorView(), android.widget.Button.class,
                b -> "提交".contentEquals(b.getText())).performClick();
        // Checked straight after the click with no wait, and the unchanged count below confirms
        // nothing was sent.
        assertEquals("请输入您要反馈的歌曲或歌手", ShadowToast.getTextOfLatestToast());
        assertEquals(before, CloudStandIn.received("D368"));

        ((EditText) activity.findViewById(R.id.singer_name_tv)).setText("周华健");     // a singer alone will do
        ((RadioGroup) activity.findViewById(R.id.radio_group)).check(R.id.other);
        ((EditText) activity.findViewById(R.id.other_problem)).setText("伴奏不对");
        PickSongPages.find(activity.getWindow().getDecorView(), android.widget.Button.class,
                b -> "提交".contentEquals(b.getText())).performClick();
        // Finishing is the sign the submit is done, so the count and toast are checked only after
        // it.
        PickSongPages.await(activity::isFinishing);
        assertEquals(before + 1, CloudStandIn.received("D368"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("提交成功"));
    }
}
