/*
 * A store list entry kept as plain public fields and compared by value, so two entries read from
 * separate answers match when every field agrees.
 */
package com.cynonex.Common.Operation.MagicBrowOperation;

import java.util.Objects;

/**
 * One magic-emoticon package of the store's list: id, version, name, flags (1 = set) and the
 * addresses of its zip and of its gray, color and list images.
 */
public class MagicBrowEntry {
    public String epId = null;
    public String version = null;
    public String name = null;
    public int enable = 0;
    public int newFlag = 0;
    public int owned = 0;
    public int defaultFlag = 0;
    public String zipUrl = null;
    public String gid = null;
    public String cid = null;
    public String lid = null;
    public String zipFolder = null;

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof MagicBrowEntry)) {
            return false;
        }
        MagicBrowEntry e = (MagicBrowEntry) o;
        return Objects.equals(epId, e.epId) && Objects.equals(version, e.version) && Objects.equals(name, e.name)
                && enable == e.enable && newFlag == e.newFlag && owned == e.owned && defaultFlag == e.defaultFlag
                && Objects.equals(zipUrl, e.zipUrl) && Objects.equals(gid, e.gid) && Objects.equals(cid, e.cid)
                && Objects.equals(lid, e.lid) && Objects.equals(zipFolder, e.zipFolder);
    }

    @Override
    public int hashCode() {
        // Hashes only epId and version, which equals also compares, so equal entries always share
        // a hash; entries that differ only in a field such as name collide but stay unequal.
        return Objects.hash(epId, version);
    }

    @Override
    public String toString() {
        return "MagicBrowEntry{" + epId + "," + version + "," + name + "," + zipFolder + "}";
    }
}
