package ev.image.loader.core.request;

import android.graphics.Bitmap;

/** A loaded image, or a failure (image null). */
public class ImageLoadResult {
    public ImageLoadStatus status = ImageLoadStatus.ImageLoadStatus_Failed;
    public Bitmap image = null;
}
