/*
 * Stand-in for the GalleryFinal library (not served on Maven Central): keeps the configuration the
 * app sets at start. The app opens no gallery through it.
 */
package cn.finalteam.galleryfinal;

public class GalleryFinal
{
    private static CoreConfig sCoreConfig;

    public static void init(CoreConfig coreConfig)
    {
        sCoreConfig = coreConfig;
    }

}
