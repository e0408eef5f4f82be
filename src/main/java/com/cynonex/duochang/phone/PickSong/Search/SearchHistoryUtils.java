/*
 * Keeps the search history as one JSON array string in private shared preferences. load parses it
 * into quick-search items, save reads that list, puts the new item first and writes back a capped
 * array, and clear drops the key. Every call reaches the preferences through the host's context,
 * and save builds on load, so it writes back only what load could read.
 */
package com.cynonex.duochang.phone.PickSong.Search;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUtils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The search history kept on the phone: the keywords and singers searched last, the newest first,
 * each once, at most MAX_COUNT.
 */
public class SearchHistoryUtils {
    private static final String TAG = "SearchHistoryUtils";
    private static final String PREFS = "search_history";
    private static final String KEY = "items";
    static final int MAX_COUNT = 10;

    private static SharedPreferences prefs(ActivityResultHelper host) {
        return host.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static List<QuickSearchOperation.QuickSearchItem> load(ActivityResultHelper host) {
        List<QuickSearchOperation.QuickSearchItem> items = new ArrayList<QuickSearchOperation.QuickSearchItem>();
        try {
            // Without a stored value the default "[]" yields an empty list; a parse failure is
            // logged and the items read before it are still returned.
            JSONArray array = new JSONArray(prefs(host).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                QuickSearchOperation.QuickSearchItem item = new QuickSearchOperation.QuickSearchItem();
                // A missing name reads as an empty string, a missing id or picture as null, and a
                // missing type as a singer.
                item.name = o.optString("name");
                item.id = o.optString("id", null);
                item.dataType = o.optInt("type", QuickSearchOperation.TYPE_SINGER);
                item.lowFileUrl = o.optString("pic", null);
                items.add(item);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "history unreadable: " + e);
        }
        return items;
    }

    /** Puts the item first, dropping an older entry of the same name. */
    public static void save(ActivityResultHelper host, QuickSearchOperation.QuickSearchItem item) {
        List<QuickSearchOperation.QuickSearchItem> items = load(host);
        JSONArray array = new JSONArray();
        try {
            array.put(toJson(item));
            for (QuickSearchOperation.QuickSearchItem old : items) {
                // The new item counts against MAX_COUNT, so at most nine older entries follow it;
                // e.g. ten stored with the new name among them gives the new item plus the nine
                // others.
                if (array.length() < MAX_COUNT && !old.name.equals(item.name)) {
                    array.put(toJson(old));
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "history not saved: " + e);
            return;
        }
        // apply writes asynchronously; a failed build returns before this, leaving the stored
        // history as it was.
        prefs(host).edit().putString(KEY, array.toString()).apply();
    }

    public static void clear(ActivityResultHelper host) {
        prefs(host).edit().remove(KEY).apply();
    }

    private static JSONObject toJson(QuickSearchOperation.QuickSearchItem item) throws Exception {
        JSONObject o = new JSONObject();
        o.put("name", item.name);
        o.put("id", item.id);
        o.put("type", item.dataType);
        o.put("pic", item.lowFileUrl);
        return o;
    }
}
