/*
 * Stand-in for the GalleryFinal library's core configuration (not served on Maven Central).
 */
package cn.finalteam.galleryfinal;

import android.content.Context;

public class CoreConfig
{
    public final Context context;
    public final ImageLoader imageLoader;
    public final ThemeConfig themeConfig;
    public final FunctionConfig functionConfig;
    public final int animation;

    private CoreConfig(Builder builder)
    {
        context = builder.context;
        imageLoader = builder.imageLoader;
        themeConfig = builder.themeConfig;
        functionConfig = builder.functionConfig;
        animation = builder.animation;
    }

    public static class Builder
    {
        private final Context context;
        private final ImageLoader imageLoader;
        private final ThemeConfig themeConfig;
        private FunctionConfig functionConfig;
        private int animation;

        public Builder(Context context, ImageLoader imageLoader, ThemeConfig themeConfig)
        {
            this.context = context;
            this.imageLoader = imageLoader;
            this.themeConfig = themeConfig;
        }

        public Builder setFunctionConfig(FunctionConfig functionConfig)
        {
            this.functionConfig = functionConfig;
            return this;
        }

        public Builder setAnimation(int animation)
        {
            this.animation = animation;
            return this;
        }

        public CoreConfig build()
        {
            return new CoreConfig(this);
        }
    }
}
