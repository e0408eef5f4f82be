package image.cache.file.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The image caches' hold on a picture by its address.
 */
public class ResourceUri {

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
