/*
 * Plain holder of one result file's index, name, extension, size and path as strings, plus the
 * selected flag that its list row shows as a check box.
 */
package com.evtalix.downloadmanager.c;

/** One file of a parse task's result, as ResultView lists it. */
public class ResultItem {
    private String index;
    /**
     * Starts false, so a new item shows unchecked until setSelected(true).
     */
    private boolean selected;
    private String name;
    private String extension;
    private String size;
    private String path;

    public void setIndex(String index) {
        this.index = index;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
