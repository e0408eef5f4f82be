/*
 * Keeps the list in SharedPreferences as one string joined by newlines. save loads the list, moves
 * the text to the front, trims it to MAX and writes it back; load splits the string again and
 * drops empty pieces. Newlines inside a text are turned into spaces, so a saved text can never be
 * split into two.
 */
package com.cynonex.Common.record;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvUtils.ContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts last sent to the big screen, newest first (kept across starts, at most MAX, no
 * repeats).
 */
public final class BlessingHistory {

    static final int MAX = 20;
    private static final String PREFS = "blessing_history";
    private static final String KEY = "texts";
    private static final String SEPARATOR = "\n";

    private BlessingHistory() {
    }

    private static SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(String text) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        List<String> texts = load();
        // Removing before adding keeps each text once: saving "hi" to [a, hi, b] gives [hi, a, b].
        texts.remove(text.replace(SEPARATOR, " "));
        texts.add(0, text.replace(SEPARATOR, " "));
        while (texts.size() > MAX) {
            texts.remove(texts.size() - 1);
        }
        StringBuilder joined = new StringBuilder();
        for (String t : texts) {
            joined.append(joined.length() == 0 ? "" : SEPARATOR).append(t);
        }
        prefs().edit().putString(KEY, joined.toString()).apply();
    }

    public static List<String> load() {
        List<String> texts = new ArrayList<String>();
        String joined = prefs().getString(KEY, "");
        // An empty stored value splits into one empty piece, which the length check drops, so
        // nothing stored gives an empty list.
        for (String t : joined.split(SEPARATOR)) {
            if (t.length() > 0) {
                texts.add(t);
            }
        }
        return texts;
    }
}
