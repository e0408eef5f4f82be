/*
 * Mutable holder that names one emoticon's files and ties it to its package by epId and zipFolder,
 * with plain getters and setters; every field is null until its setter runs, and nothing checks
 * the values.
 */
package com.cynonex.Common.emoticon;

/**
 * One emoticon of a package: its files inside the package folder.
 */
public class EmoticonInfo {
    private String epId;
    private String zipFolder;
    private String name;
    /**
     * thumb, image, bigImage, sound and stbStaticImage are stored as given; no path is joined with
     * zipFolder here.
     */
    private String thumb;
    private String image;
    private String bigImage;
    private String sound;
    private String stbStaticImage;

    /**
     * With no equals, two infos holding the same values are still distinct in collections.
     */
    public String getEpId() {
        return epId;
    }

    public void setEpId(String epId) {
        this.epId = epId;
    }

    public String getZipFolder() {
        return zipFolder;
    }

    public void setZipFolder(String zipFolder) {
        this.zipFolder = zipFolder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getBigImage() {
        return bigImage;
    }

    public void setBigImage(String bigImage) {
        this.bigImage = bigImage;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getStbStaticImage() {
        return stbStaticImage;
    }

    public void setStbStaticImage(String stbStaticImage) {
        this.stbStaticImage = stbStaticImage;
    }
}
