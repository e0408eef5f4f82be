package com.cynonex.duochang.phone.PickSong.Rank.RankSong;

import com.cynonex.duochang.phone.PickSong.HotSongData;

/**
 * The songs of one ranking: the song type it ranks (null: all songs) and its period.
 */
public class RankSongState extends HotSongData {
    private final String rankType;
    private final String rankPeriod;

    public RankSongState(String rankType, String rankPeriod) {
        this.rankType = rankType;
        this.rankPeriod = rankPeriod;
    }

    public String getRankType() {
        return rankType;
    }

    public String getRankPeriod() {
        return rankPeriod;
    }
}
