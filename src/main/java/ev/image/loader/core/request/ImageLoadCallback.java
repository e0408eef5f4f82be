package ev.image.loader.core.request;

/** Told on the main thread when an image has loaded or failed. */
public interface ImageLoadCallback {
    void onResult(ImageLoadResult result);
}
