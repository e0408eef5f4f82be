/*
 * Stand-in for the GalleryFinal library's function configuration (not served on Maven Central).
 * The app calls the builder's switches by the one-letter names of a shrunk build; their meaning is
 * not known here, so each is kept as a named flag.
 */
package cn.finalteam.galleryfinal;

import java.util.HashMap;
import java.util.Map;

public class FunctionConfig
{
    public final Map<String, Boolean> flags;

    private FunctionConfig(Map<String, Boolean> flags)
    {
        this.flags = flags;
    }

    public static class Builder
    {
        private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

        private Builder set(String name, boolean value)
        {
            flags.put(name, value);
            return this;
        }

        public Builder b(boolean value)
        {
            return set("b", value);
        }

        public Builder c(boolean value)
        {
            return set("c", value);
        }

        public Builder d(boolean value)
        {
            return set("d", value);
        }

        public Builder e(boolean value)
        {
            return set("e", value);
        }

        public Builder f(boolean value)
        {
            return set("f", value);
        }

        public Builder k(boolean value)
        {
            return set("k", value);
        }

        public FunctionConfig build()
        {
            return new FunctionConfig(new HashMap<String, Boolean>(flags));
        }
    }
}
