package com.cynonex.EvUIKit;

/**
 * A width and a height, reused as scratch space by drawing code.
 */
public class SizeHolder {

    public int width;
    public int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
