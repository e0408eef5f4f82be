package lib.ui.image.uri;

/**
 * Addresses of the app's own images, as the image views (Fresco) load them.
 */
public class ResourceUri {

    /** The address of a drawable resource. */
    public static String fromResId(int resId) {
        return "res:///" + resId;
    }
}
