package image.cache.file.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The image caches' hold on a picture by its address, and the addresses of the app's own images.
 */
public class ResourceUri {

    /** The address of a drawable resource, as the image views (Fresco) load it. */
    public static String fromResId(int resId) {
        return "res:///" + resId;
    }

    /** The address of a file, as the image views load it. */
    public static String fromPath(String path) {
        return "file://" + path;
    }

    /** Lets the cached copies of the picture go: from memory, from disk, or both. */
    public static void release(Uri uri, boolean memory, boolean disk) {
        if (!Fresco.hasBeenInitialized()) {
            return;
        }
        if (memory) {
            Fresco.getImagePipeline().evictFromMemoryCache(uri);
        }
        if (disk) {
            Fresco.getImagePipeline().evictFromDiskCache(uri);
        }
    }
}
