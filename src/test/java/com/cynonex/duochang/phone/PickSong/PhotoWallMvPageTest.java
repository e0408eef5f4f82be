package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynonex.duochang.phone.photowallmv.PhotoWallMvPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The songs recommended for a photo MV (D364), and the one picked going to the MV maker. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallMvPageTest {

    @Test
    public void recommendedSongIsPickedForTheMv() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        PickSongPages.login();
        PhotoWallMvPage page = PickSongPages.open(host, PhotoWallMvPage.class, null);
        PickSongPages.await(() -> PickSongPages.rows(page, 0) == 20);
        assertEquals("月亮代表我的心", PickSongPages.text(page, 0, 0));

        PickSongPages.tapRow(PickSongPages.table(page), 0, 0);
        Intent mv = shadowOf(host).getNextStartedActivity();
        assertEquals("com.cynonex.duochang.phone.activity.PhotomvActivity", mv.getComponent().getClassName());
        assertEquals("月亮代表我的心", mv.getStringExtra("songname"));
        assertEquals("邓丽君", mv.getStringExtra("singername"));
    }
}
