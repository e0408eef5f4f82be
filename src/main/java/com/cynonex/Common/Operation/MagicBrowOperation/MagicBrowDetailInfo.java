package com.cynonex.Common.Operation.MagicBrowOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * One store package in detail: name, zip, type, price and its preview images.
 */
public class MagicBrowDetailInfo {
    public String name = null;
    public String zipId = null;
    public String zipUrl = null;
    public int type = 0;
    public String cost = null;
    public String discountMsg = null;
    public String intro = null;
    public int owned = 0;
    public List<MagicBrowPreviewItem> previews = new ArrayList<MagicBrowPreviewItem>();
}
