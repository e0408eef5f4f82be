/*
 * Stand-in for the GalleryFinal library's image-loader type (the library is not served on Maven
 * Central): the app only hands one to the gallery's set-up; nothing calls it.
 */
package cn.finalteam.galleryfinal;

public interface ImageLoader
{
}
