package com.cynonex.Common.utils;

import android.net.Uri;

/**
 * The addresses of the pictures the room's box serves on the LAN (singers, song types): under
 * the box's address from the binding.
 */
public class ImageUrls {

    private static String base() {
        String box = EvAppState.getInstance().getSession().getBoxAddress();
        return "http://" + (StringUtils.isEmpty(box) ? "127.0.0.1" : box);
    }

    /** A picture of the kind (e.g. "picsongster", size "s") by id. */
    public static String getImageUrl(String dir, String size, String id) {
        return base() + "/" + dir + "/" + size + "/" + Uri.encode(id) + ".jpg";
    }

    /** A song type's picture. */
    public static String getImageUrl(String id) {
        return getImageUrl("picsongtype", "s", id);
    }

    /** A singer's picture, found by the singer's name (the box's own library names them so). */
    public static String getSingerImageUrlByName(String name) {
        return getImageUrl("picsongster", "name", name);
    }
}
