package com.cynonex.Common.Operation.MagicBrowOperation;

/**
 * A preview of one emoticon of a store package.
 */
public class MagicBrowPreviewItem {
    public String name = null;
    public String tidUrl = null;
    public String previewUrl = null;
}
