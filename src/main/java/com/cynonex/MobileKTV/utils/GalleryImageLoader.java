package com.cynonex.MobileKTV.utils;

import android.content.Context;

import cn.finalteam.galleryfinal.ImageLoader;

/**
 * The image loader handed to the gallery at start.
 */
public class GalleryImageLoader implements ImageLoader
{
    private final Context context;

    public GalleryImageLoader(Context context)
    {
        this.context = context;
    }
}
