package shared.base.core.data.stats;

import android.content.Context;

import com.cynonex.EvUtils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts what the user does, per event id with its label, and the pages of the web front end the
 * user visits with how long each stayed, in the log (no analytics service is linked in this
 * build).
 */
public final class EventStats {

    private static final String TAG = "EventStats";
    private static final EventStats instance = new EventStats();
    private final Map<String, Long> startedAt = new HashMap<String, Long>();

    private EventStats() {
    }

    public static EventStats getInstance() {
        return instance;
    }

    public static void onEvent(Context context, String eventId, String label) {
        Logger.info(TAG, eventId + ": " + label);
    }

    public void onPageStart(String pageName) {
        startedAt.put(pageName, System.currentTimeMillis());
        Logger.info(TAG, "page start: " + pageName);
    }

    public void onPageEnd(String pageName) {
        Long start = startedAt.remove(pageName);
        if (start != null) {
            Logger.info(TAG, "page end: " + pageName + ", " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
