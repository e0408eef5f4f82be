package com.cynonex.Common.constant;

/**
 * Where something the app hands on comes from.
 */
public final class SourceConstants {

    private SourceConstants() {
    }

    public enum SourceType {
        /** A song the user sang in the room (the sung list of the web front end). */
        SRC_TYPE_SUNG
    }
}
