package com.cynonex.Common.config;

/**
 * Default values the screens start with.
 */
public class DefaultValues {
    /** The song history of no particular list: all of it. */
    public static final String DEFAULT_LIST_ID = "";
}
