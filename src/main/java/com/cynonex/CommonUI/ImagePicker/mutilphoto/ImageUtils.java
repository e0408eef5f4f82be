package com.cynonex.CommonUI.ImagePicker.mutilphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.util.Locale;

/**
 * Helpers of the photo picker: which files are images, whether storage is there, thumbnails.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** A jpg, jpeg or png file, by its name. */
    public static boolean isImageFile(String fileName) {
        if (null == fileName) {
            return false;
        }
        String name = fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The colour of the picker's title bar buttons. */
    public static int getButtonTextColor() {
        return Color.rgb(214, 48, 80);
    }

    /** The image decoded at about the given size (a power-of-two step down); null if unreadable. */
    public static Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= size && opts.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
