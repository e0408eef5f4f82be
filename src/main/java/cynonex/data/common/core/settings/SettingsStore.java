/*
 * One shared wrapper over the private "settings" preferences file; the file is fetched through the
 * holder's context on every call, and each write is committed before the call returns.
 */
package cynonex.data.common.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvUtils.ContextHolder;

/**
 * The app's settings (privacy consent, old-version switch, country code, ...), kept in the shared
 * preferences "settings" of the application's context.
 */
public final class SettingsStore
{
    private static final String PREFS = "settings";
    private static final SettingsStore sInstance = new SettingsStore();

    private SettingsStore()
    {
    }

    public static SettingsStore getInstance()
    {
        return sInstance;
    }

    private SharedPreferences prefs()
    {
        // Looked up per call rather than cached, so every method works only once ContextHolder
        // returns a context.
        return ContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean putBoolean(String key, boolean value)
    {
        // commit writes to disk before returning and reports whether it succeeded, blocking the
        // calling thread meanwhile.
        return prefs().edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return prefs().getBoolean(key, defaultValue);
    }

    public boolean putString(String key, String value)
    {
        return prefs().edit().putString(key, value).commit();
    }

    public String getString(String key, String defaultValue)
    {
        return prefs().getString(key, defaultValue);
    }
}
