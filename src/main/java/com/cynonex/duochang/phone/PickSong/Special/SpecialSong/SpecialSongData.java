package com.cynonex.duochang.phone.PickSong.Special.SpecialSong;

import com.cynonex.duochang.phone.PickSong.HotSongData;

/**
 * The songs of a song list (a topic, or a sub-topic of one) with the list's title and description.
 */
public class SpecialSongData extends HotSongData {
    private final String typeId;
    private final String subTypeId;
    private String title = null;
    private String description = null;

    /** A topic's songs (subTypeId null), or a sub-topic's (typeId is then its topic). */
    public SpecialSongData(String typeId, String subTypeId) {
        this.typeId = typeId;
        this.subTypeId = subTypeId;
    }

    public boolean isSubTypeRequest() {
        return subTypeId != null;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getParentTypeId() {
        return typeId;
    }

    public String getSubTypeId() {
        return subTypeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
