/*
 * Mutable holder for one emoticon package shown as a tab, with plain getters and setters and no
 * validation; it has no equals, so lists and maps compare instances by identity.
 */
package com.cynonex.Common.emoticon;

/**
 * One emoticon package as a tab: its id, name and folder, and its state.
 */
public class EmoticonGroup {
    private String epId;
    private String name;
    private String zipFolder;
    private boolean enable;
    /**
     * Read through isDefault and setDefault; a field cannot be named default, which is a Java
     * keyword.
     */
    private boolean defaultFlag;
    /**
     * Likewise read through isNew and setNew, since new is a keyword.
     */
    private boolean newFlag;
    private boolean canUpdate;
    /**
     * imageType and emojiType start at 0 and the boolean flags at false until a setter runs.
     */
    private int imageType;
    private int emojiType;

    public String getEpId() {
        return epId;
    }

    public void setEpId(String epId) {
        this.epId = epId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZipFolder() {
        return zipFolder;
    }

    public void setZipFolder(String zipFolder) {
        this.zipFolder = zipFolder;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    public void setDefault(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public boolean isNew() {
        return newFlag;
    }

    public void setNew(boolean newFlag) {
        this.newFlag = newFlag;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public int getEmojiType() {
        return emojiType;
    }

    public void setEmojiType(int emojiType) {
        this.emojiType = emojiType;
    }
}
