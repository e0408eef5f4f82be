package ev.image.loader.core.request;

/**
 * An image to load and who to tell.
 */
public class ImageLoadTask {

    /** Where the image comes from. */
    public static class Source {
        public final String url;

        private Source(String url) {
            this.url = url;
        }

        public static Source fromUrl(String url) {
            return new Source(url);
        }
    }

    public Source source = null;
    public ImageLoadCallback callback = null;
}
