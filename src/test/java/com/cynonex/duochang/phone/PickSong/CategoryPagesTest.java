package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.cynonex.duochang.phone.PickSong.Singer.SingerListPage;
import com.cynonex.duochang.phone.PickSong.Singer.SingerSong.SingerSongPage;
import com.cynonex.duochang.phone.PickSong.Singer.SingerType.SingerTypePage;
import com.cynonex.duochang.phone.PickSong.Special.SpecialPage;
import com.cynonex.duochang.phone.PickSong.Special.SpecialSong.SpecialSongData;
import com.cynonex.duochang.phone.PickSong.Special.SpecialSong.SpecialSongPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Singers by category and letter, a singer's songs and following; the song lists by topic and sub-topic. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPagesTest {

    @Test
    public void singerCategoryThenLetterThenTheSingersSongs() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        SingerTypePage types = PickSongPages.open(host, SingerTypePage.class, null);
        PickSongPages.await(() -> PickSongPages.rows(types, 1) == 3 && PickSongPages.rows(types, 0) == 9);    // the hot singers above

        PickSongPages.tapRow(PickSongPages.table(types), 1, 1);     // 女歌手
        SingerListPage singers = (SingerListPage) host.getFrontPage();
        PickSongPages.await(() -> singers.singerList.size() == 4);
        singers.showLetter("D");
        PickSongPages.await(() -> singers.singerList.size() == 1);
        assertEquals("邓丽君", singers.singerList.get(0).name);

        PickSongPages.tapRow(PickSongPages.table(singers), 0, 0);
        SingerSongPage songs = (SingerSongPage) host.getFrontPage();
        PickSongPages.await(() -> songs.data.getSongCount() == 3);
        assertEquals("月亮代表我的心", songs.data.getSongName(0));
        assertEquals("邓丽君", songs.getTopView().getCenterButton().getText().toString());
    }

    @Test
    public void followedSingerComesFirstOnTheSingerHome() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        PickSongPages.login();
        SongListPage.SongListParams params = new SongListPage.SongListParams(PickSongPages.TAB);
        params.id = "108";
        params.name = "五月天";
        SingerSongPage page = PickSongPages.open(host, SingerSongPage.class, params);
        Button follow = PickSongPages.find(page.getView(), Button.class, b -> "+ 关注".contentEquals(b.getText()));
        follow.performClick();
        PickSongPages.await(() -> "关注成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("已关注", follow.getText().toString());

        SingerTypePage types = PickSongPages.open(host, SingerTypePage.class, null);
        PickSongPages.await(() -> !types.isLoading() && PickSongPages.rows(types, 0) == 9);
        assertEquals("五月天 ♥", PickSongPages.text(types, 0, 0));
    }

    @Test
    public void topicAndSubTopicOpenTheirSongs() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        SpecialPage lists = PickSongPages.open(host, SpecialPage.class, null);
        PickSongPages.await(() -> PickSongPages.rows(lists, 0) == 2 && PickSongPages.rows(lists, 1) == 2);

        PickSongPages.tapRow(PickSongPages.table(lists), 0, 0);
        SpecialSongPage topic = (SpecialSongPage) host.getFrontPage();
        PickSongPages.await(() -> topic.data.getSongCount() == 5);
        assertEquals("那些年我们一起唱过的歌", ((SpecialSongData) topic.data).getDescription());
        assertEquals("经典永流传", topic.getTopView().getCenterButton().getText().toString());
        topic.close();

        PickSongPages.tapRow(PickSongPages.table(lists), 1, 1);     // 粤语经典
        SpecialSongPage group = (SpecialSongPage) host.getFrontPage();
        PickSongPages.await(() -> group.data.getSongCount() == 3);
        assertEquals("每天爱你多一些", group.data.getSongName(0));
    }
}
