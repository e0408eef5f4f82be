package com.cynonex.Common.stat;

/**
 * What the phone counts.
 */
public class StatEvent {
    public enum Type {
        SongPick, // 点歌
        TalentJoin, // 达人报名点歌
    }
}
