/*
 * The outcome of one image load, carried in ImageLoadResult.
 */
package ev.image.loader.core.request;

public enum ImageLoadStatus {
    ImageLoadStatus_Success, ImageLoadStatus_Failed
}
