package com.cynonex.duochang.phone.PickSong.Search;

import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.ImageUrls;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.duochang.phone.PickSong.ButtonFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * What the search page shows: the quick matches and the history while typing, the singers and
 * songs found by a search. resultMode tells which results there are: 1 singers only, 2 songs
 * only, 3 both (the singers' section first, its first rows until "more" is tapped).
 */
public class SearchData {
    /** Singers shown above the songs until "more" is tapped. */
    static final int SINGERS_ABOVE_SONGS = 3;

    public final List<QuickSearchOperation.QuickSearchItem> quickItems = new ArrayList<QuickSearchOperation.QuickSearchItem>();
    public final List<QuickSearchOperation.QuickSearchItem> history = new ArrayList<QuickSearchOperation.QuickSearchItem>();
    public final ArrayList<SingerInfo> singers = new ArrayList<SingerInfo>();
    public final ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
    public boolean supportFullSongDb = true;
    public boolean pickMode = true;
    /** The song row the user acts on last. */
    public int selectedIndex = -1;

    /** Forgets the quick matches and the history (they are loaded again). */
    public void clear() {
        quickItems.clear();
        history.clear();
    }

    public int getHistoryCount() {
        return history.size();
    }

    public String getCompanyCode() {
        return EvAppState.getInstance().getSession().getCompanyCode();
    }

    /** Where the next page of songs starts. */
    public int getSongOffset() {
        return songs.size();
    }

    public int getSingerCount() {
        return singers.size();
    }

    public int getSongCount() {
        return songs.size();
    }

    public int getSectionCount(int resultMode) {
        return resultMode == 3 ? 2 : resultMode == 0 ? 0 : 1;
    }

    public int getRowCount(int section, int resultMode) {
        switch (getCellType(section, resultMode)) {
            case 1:
                return resultMode == 3 ? Math.min(SINGERS_ABOVE_SONGS, singers.size()) : singers.size();
            case 2:
                return songs.size();
            default:
                return 0;
        }
    }

    /** 1 a singer row, 2 a song row, 0 none. */
    public int getCellType(int section, int resultMode) {
        switch (resultMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return section == 0 ? 1 : 2;
            default:
                return 0;
        }
    }

    public String getSongName(List<SongInfo> list, int index) {
        return index >= 0 && index < list.size() ? list.get(index).songName : null;
    }

    public String getSongSingerName(List<SongInfo> list, int index) {
        return index >= 0 && index < list.size() ? list.get(index).singerName : null;
    }

    public SongInfo getSongInfo(int index) {
        return songs.get(index);
    }

    public String getSongTitle(int row) {
        return songs.get(row).songName;
    }

    public String getSongSinger(int row) {
        return StringUtils.isEmpty(songs.get(row).singerName) ? "" : songs.get(row).singerName;
    }

    /** The song's alias, shown after the singer. */
    public String getSongExtra(int row) {
        return songs.get(row).alias;
    }

    /** The label of the song's kind, shown at the row's right. */
    public String getSongFlag(int row) {
        return ButtonFactory.getTypeLabel(songs.get(row).kp);
    }

    /** The box has the song, so it can be sung without a score too. */
    public boolean canScore(int row) {
        return songs.get(row).isExist;
    }

    public boolean canPk(int row) {
        return songs.get(row).pkEnabled;
    }

    public void markSongSelected(int index) {
        selectedIndex = index;
    }

    public String getSingerName(int row) {
        return singers.get(row).name;
    }

    public String getSingerId(int row) {
        return singers.get(row).id;
    }

    /** The singer's big picture (the cloud gives it with the search's picture address). */
    public String getSingerFileUrl(String picUrlHead, int row) {
        return singers.get(row).bfId;
    }

    public String getSingerIconUri(String picUrlHead, int row) {
        return singers.get(row).mfId;
    }

    /** On the box's LAN the singer's picture comes from the box, by name. */
    public String getOfflineSingerIconUri(int row) {
        return ImageUrls.getSingerImageUrlByName(singers.get(row).name);
    }
}
