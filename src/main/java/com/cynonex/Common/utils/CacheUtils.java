package com.cynonex.Common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists kept for a while under a key, for the pages that show them again before asking anew. An
 * entry belongs to a user key (a session, a company…) and counts only for that key.
 */
public class CacheUtils {

    public static class CacheEntry {
        public Object data = null;
        public String userKey = null;
        public long time = 0; // 保存时间(ms)
    }

    private static final Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

    /** The entry saved under key for this user key, or null when there is none or it is older than expireMs. */
    public static synchronized CacheEntry load(String userKey, String key, long expireMs) {
        CacheEntry entry = entries.get(key);
        if (entry == null || !StringUtils.isEqual(userKey, entry.userKey, false)
                || System.currentTimeMillis() - entry.time > expireMs) {
            return null;
        }
        return entry;
    }

    public static synchronized boolean save(String userKey, Object data, String key) {
        if (key == null || data == null) {
            return false;
        }
        CacheEntry entry = new CacheEntry();
        entry.userKey = userKey;
        entry.data = data;
        entry.time = System.currentTimeMillis();
        entries.put(key, entry);
        return true;
    }

    public static synchronized void remove(String key) {
        entries.remove(key);
    }
}
