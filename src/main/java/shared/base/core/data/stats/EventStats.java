package shared.base.core.data.stats;

import android.content.Context;

import com.cynonex.EvUtils.Logger;

/**
 * Counts what the user does, per event id with its label, in the log (no analytics service is
 * linked in this build).
 */
public final class EventStats {

    private EventStats() {
    }

    public static void onEvent(Context context, String eventId, String label) {
        Logger.info("EventStats", eventId + ": " + label);
    }
}
