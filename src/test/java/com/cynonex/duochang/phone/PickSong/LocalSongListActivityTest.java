/*
 * Tests the local-song scan of LocalSongListActivity under Robolectric: it writes zero-filled
 * files into the external Music folder, starts the activity, taps its scan button and reads the
 * list adapter. File size decides which MP3s count as songs, and the lyric file named like a song
 * is shown with it.
 */
package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.fullsong.LocalSongListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The phone's own songs: a scan lists the MP3 files big enough to be songs, with their lyrics. */
@RunWith(RobolectricTestRunner.class)
public class LocalSongListActivityTest {

    /**
     * The content is all zeros, so only each file's name and size tell the files apart.
     */
    private static void file(File dir, String name, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void scanListsThePhonesSongs() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // A 200 KB song and its lyric file share the "singer - title" name.
        file(music, "张学友 - 吻别.mp3", 200 * 1024);
        file(music, "张学友 - 吻别.lrc", 100);
        file(music, "铃声.mp3", 2 * 1024);     // too small to be a song
        LocalSongListActivity activity = Robolectric.buildActivity(LocalSongListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The list stays empty until a scan is asked for.
        assertEquals(0, list.getAdapter().getCount());

        PickSongPages.find(activity.getWindow().getDecorView(), Button.class, b -> "扫描".contentEquals(b.getText())).performClick();
        // Only one MP3 is listed: the 200 KB one passes, the 2 KB one does not.
        PickSongPages.await(() -> list.getAdapter().getCount() == 1);
        TextView info = list.getAdapter().getView(0, null, list).findViewById(R.id.song_info);
        // The title and singer come from the file name split at " - ".
        assertTrue(info.getText().toString().startsWith("歌名:吻别\n歌手:张学友"));
        assertTrue(info.getText().toString().endsWith("张学友 - 吻别.lrc"));

        // The song is "sent" as the first commit's task does: it reports success without sending.
        list.getAdapter().getView(0, null, list).findViewById(R.id.add_song).performClick();
        PickSongPages.await(() -> "点歌成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
