/*
 * Stand-in for the GalleryFinal library's theme configuration (not served on Maven Central):
 * the app builds the default one.
 */
package cn.finalteam.galleryfinal;

public class ThemeConfig
{
    public static class Builder
    {
        public ThemeConfig build()
        {
            return new ThemeConfig();
        }
    }
}
