/*
 * Every public method funnels into one private write step, which checks the on/off switch, turns
 * the message into text, appends an optional throwable's stack trace and hands the result to
 * android.util.Log.println. The public names come in groups, one per priority, and each name has
 * the same three shapes: message only, tag and message, or tag, message and throwable. Two names
 * still log at debug priority: verbose and trace. The class keeps no state besides the switch and
 * the default tag, so calls need no order and no setup.
 */
package com.cynonex.EvUtils;

import android.util.Log;

/**
 * The app's log: every name the code calls is one of four levels over android.util.Log. Calls
 * without a tag log under "EvLog". {@link #enabled} turns all output off.
 */
public final class Logger
{
    /**
     * Used whenever the tag argument is null, so passing an explicit null tag to a two-argument
     * form also logs under this tag.
     */
    public static final String DEFAULT_TAG = "EvLog";
    /**
     * Volatile, so a change made on one thread is seen by threads that log afterwards without any
     * locking; write reads it once, at the start of each call.
     */
    public static volatile boolean enabled = true;

    /**
     * All members are static and the class is final, so it is never instantiated.
     */
    private Logger()
    {
    }

    /**
     * The level is one of the android.util.Log priority constants, and t may be null; every public
     * method passes its arguments through unchanged, so this is the only place that formats or
     * filters output.
     */
    private static void write(int level, String tag, Object msg, Throwable t)
    {
        // The check comes before any formatting, so disabled logging also skips String.valueOf and
        // building the stack trace text.
        if (!enabled)
        {
            return;
        }
        // String.valueOf turns a null message into the text "null" instead of throwing, and any
        // other object into its toString.
        String text = String.valueOf(msg);
        if (t != null)
        {
            // For example, msg "load failed" with an IOException becomes "load failed", a line
            // break, and then the trace text as Log formats it.
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // println takes the priority as its first argument, which is what lets one method serve
        // debug, info, warn and error alike.
        Log.println(level, tag == null ? DEFAULT_TAG : tag, text);
    }

    // debug

    public static void debug(Object msg)
    {
        // For example, debug("ready") logs "ready" at DEBUG priority under the default tag.
        write(Log.DEBUG, null, msg, null);
    }

    public static void debug(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, Object msg, Throwable t)
    {
        // With a null throwable this writes exactly what the two-argument form writes.
        write(Log.DEBUG, tag, msg, t);
    }

    public static void d(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void d(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    /**
     * The d0, D, c0, h0, p, t and s forms write exactly what the matching debug forms write.
     */
    public static void d0(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void d0(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d0(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void D(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void D(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void D(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void c0(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void c0(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void c0(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void h0(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void h0(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void h0(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void p(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void p(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void p(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void t(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void t(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void t(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void s(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void s(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void s(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void trace(Object msg)
    {
        // Logs at DEBUG priority, the same as debug.
        write(Log.DEBUG, null, msg, null);
    }

    public static void trace(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void trace(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void verbose(Object msg)
    {
        // Uses Log.DEBUG, not Log.VERBOSE, so this output appears wherever debug output does.
        write(Log.DEBUG, null, msg, null);
    }

    public static void verbose(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void verbose(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void print(Object msg)
    {
        // The print, logDebug and logMessage forms below are also plain DEBUG writes.
        write(Log.DEBUG, null, msg, null);
    }

    public static void print(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void print(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void logDebug(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void logDebug(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logDebug(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void logMessage(Object msg)
    {
        write(Log.DEBUG, null, msg, null);
    }

    public static void logMessage(String tag, Object msg)
    {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logMessage(String tag, Object msg, Throwable t)
    {
        write(Log.DEBUG, tag, msg, t);
    }

    // info

    public static void info(Object msg)
    {
        // From here the forms, including log, logInfo, logTagged and logWithTag, write at INFO
        // priority.
        write(Log.INFO, null, msg, null);
    }

    public static void info(String tag, Object msg)
    {
        write(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, Object msg, Throwable t)
    {
        write(Log.INFO, tag, msg, t);
    }

    public static void i(Object msg)
    {
        write(Log.INFO, null, msg, null);
    }

    public static void i(String tag, Object msg)
    {
        write(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, Object msg, Throwable t)
    {
        write(Log.INFO, tag, msg, t);
    }

    public static void i0(Object msg)
    {
        write(Log.INFO, null, msg, null);
    }

    public static void i0(String tag, Object msg)
    {
        write(Log.INFO, tag, msg, null);
    }

    public static void i0(String tag, Object msg, Throwable t)
    {
        write(Log.INFO, tag, msg, t);
    }

    public static void log(Object msg)
    {
        // The message is written at INFO, not DEBUG.
        write(Log.INFO, null, msg, null);
    }

    public static void log(String tag, Object msg)
    {
        write(Log.INFO, tag, msg, null);
    }

    public static void log(String tag, Object msg, Throwable t)
    {
        write(Log.INFO, tag, msg, t);
    }

    public static void logInfo(Object msg)
    {
        write(Log.INFO, null, msg, null);
    }

    public static void logInfo(String tag, Object msg)
    {
        write(Log.INFO, tag, msg, null);
    }

    public static void logInfo(String tag, Object msg, Throwable t)
    {
        write(Log.INFO, tag, msg, t);
    }

    public static void logTagged(Object msg)
    {
        write(Log.INFO, null, msg, null);
    }

    public static void logTagged(String tag, Object msg)
    {
        write(Log.INFO, tag, msg, null);
    }

    public static void logTagged(String tag, Object msg, Throwable t)
    {
        write(Log.INFO, tag, msg, t);
    }

    public static void logWithTag(Object msg)
    {
        write(Log.INFO, null, msg, null);
    }

    public static void logWithTag(String tag, Object msg)
    {
        write(Log.INFO, tag, msg, null);
    }

    public static void logWithTag(String tag, Object msg, Throwable t)
    {
        write(Log.INFO, tag, msg, t);
    }

    // warn

    public static void warn(Object msg)
    {
        // The warn, w and logWarning forms write at WARN priority.
        write(Log.WARN, null, msg, null);
    }

    public static void warn(String tag, Object msg)
    {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, Object msg, Throwable t)
    {
        write(Log.WARN, tag, msg, t);
    }

    public static void w(Object msg)
    {
        write(Log.WARN, null, msg, null);
    }

    public static void w(String tag, Object msg)
    {
        write(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, Object msg, Throwable t)
    {
        write(Log.WARN, tag, msg, t);
    }

    public static void logWarning(Object msg)
    {
        write(Log.WARN, null, msg, null);
    }

    public static void logWarning(String tag, Object msg)
    {
        write(Log.WARN, tag, msg, null);
    }

    public static void logWarning(String tag, Object msg, Throwable t)
    {
        write(Log.WARN, tag, msg, t);
    }

    // error

    public static void error(Object msg)
    {
        // The error, e, E, EForProduction and logError forms write at ERROR priority.
        write(Log.ERROR, null, msg, null);
    }

    public static void error(String tag, Object msg)
    {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, Object msg, Throwable t)
    {
        write(Log.ERROR, tag, msg, t);
    }

    public static void e(Object msg)
    {
        write(Log.ERROR, null, msg, null);
    }

    public static void e(String tag, Object msg)
    {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, Object msg, Throwable t)
    {
        write(Log.ERROR, tag, msg, t);
    }

    public static void E(Object msg)
    {
        write(Log.ERROR, null, msg, null);
    }

    public static void E(String tag, Object msg)
    {
        write(Log.ERROR, tag, msg, null);
    }

    public static void E(String tag, Object msg, Throwable t)
    {
        write(Log.ERROR, tag, msg, t);
    }

    public static void EForProduction(Object msg)
    {
        // Goes through the same write step, so it is silenced by the enabled switch like every
        // other form.
        write(Log.ERROR, null, msg, null);
    }

    public static void EForProduction(String tag, Object msg)
    {
        write(Log.ERROR, tag, msg, null);
    }

    public static void EForProduction(String tag, Object msg, Throwable t)
    {
        write(Log.ERROR, tag, msg, t);
    }

    public static void logError(Object msg)
    {
        write(Log.ERROR, null, msg, null);
    }

    public static void logError(String tag, Object msg)
    {
        write(Log.ERROR, tag, msg, null);
    }

    public static void logError(String tag, Object msg, Throwable t)
    {
        write(Log.ERROR, tag, msg, t);
    }

    public static void printException(Throwable t)
    {
        // The message is fixed as "exception" under the default tag; a null throwable logs just
        // that word.
        write(Log.ERROR, null, "exception", t);
    }

    /** Marks a branch that should never be reached: logs where it was called from. */
    public static void reportUnexpected()
    {
        // The Throwable is created here only for its stack trace, whose first frame is this method
        // and whose next frames show the caller; nothing is thrown.
        write(Log.ERROR, null, "unexpected state", new Throwable());
    }

    public static void reportError()
    {
        // Same as reportUnexpected but with the message "error", also at ERROR priority with the
        // caller's stack trace.
        write(Log.ERROR, null, "error", new Throwable());
    }

    public static void logUnhandledSection()
    {
        // Unlike the two methods above, this one logs at WARN rather than ERROR, still with the
        // stack trace of the call.
        write(Log.WARN, null, "unhandled section", new Throwable());
    }
}
