package com.cynonex.Common.stat;

/**
 * What the phone counts.
 */
public class StatEvent {
    public enum Type {
        InteractionSendText, // 发祝福语
        InteractionSendImage, // 发图片
        RoomPlayCtrl, // 遥控
        SongPick, // 点歌
        TalentJoin, // 达人报名点歌
    }
}
