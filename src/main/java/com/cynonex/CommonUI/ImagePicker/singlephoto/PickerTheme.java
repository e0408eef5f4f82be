package com.cynonex.CommonUI.ImagePicker.singlephoto;

/**
 * The colours of the picture pickers' choices (camera, album).
 */
public final class PickerTheme {

    private PickerTheme() {
    }

    /** The colour of a choice's text while it is pressed: the app's accent. */
    public static int getHighlightColor() {
        return 0xFFF51450;
    }
}
