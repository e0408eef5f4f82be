package shared.base.core.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvUtils.ContextHolder;

/**
 * The app's settings store: named values kept in the shared preferences "settings" (the country
 * code, the saved account…).
 */
public class PreferenceStore {

    private static final String PREFS = "settings";
    private static PreferenceStore instance = null;

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when the value was written. */
    public boolean putString(String key, String value) {
        return prefs().edit().putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }
}
