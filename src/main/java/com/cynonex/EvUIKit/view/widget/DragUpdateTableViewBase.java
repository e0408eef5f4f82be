/*
 * Keeps two independent flags per end, enabled and updating, and turns each public call into at
 * most one hook call that subclasses override to show it. The public calls guard themselves:
 * trigger and start need the end enabled and idle, finish and cancel need it updating, and a call
 * in the wrong state is ignored with no hook. Only start sets the updating flag; trigger only
 * calls its hook, so the subclass must go on to call start. Reset is unguarded.
 */
package com.cynonex.EvUIKit.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.EvUIKit.res.style.EvStyleTableView;
import com.cynonex.EvUIKit.view.EvTableView;

/**
 * The update state machine of a table that updates at its header (refresh) and at its footer
 * (load more). Each end is enabled or not, and idle or updating:
 * trigger (programmatic, shows the end's loading) → start (updating) → finish (success or
 * failure) / cancel; reset puts an end back to idle silently. Subclasses show it in the hooks.
 */
public abstract class DragUpdateTableViewBase extends EvTableView {

    /**
     * Both ends start disabled, so trigger and start do nothing until setHeaderUpdateEnabled or
     * setFooterUpdateEnabled turns them on.
     */
    private boolean headerUpdateEnabled = false;
    private boolean footerUpdateEnabled = false;
    private boolean headerUpdating = false;
    private boolean footerUpdating = false;

    public DragUpdateTableViewBase(Context context) {
        super(context);
    }

    public DragUpdateTableViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragUpdateTableViewBase(Context context, EvTableViewType type) {
        super(context, type);
    }

    public DragUpdateTableViewBase(Context context, EvStyleTableView style) {
        super(context, style);
    }

    // MARK: header

    public boolean isHeaderUpdateEnabled() {
        return headerUpdateEnabled;
    }

    public boolean isHeaderUpdating() {
        return headerUpdating;
    }

    public void setHeaderUpdateEnabled(boolean enabled, boolean animation) {
        // Only a real change reaches the hook. Disabling does not clear headerUpdating, and finish
        // and cancel check only that flag, so an update already running can still be ended.
        if (headerUpdateEnabled != enabled) {
            headerUpdateEnabled = enabled;
            onHeaderUpdateEnabledChanged(animation);
        }
    }

    /** Shows the header loading as if the user had pulled; the update then starts. */
    public void triggerHeaderUpdate() {
        if (headerUpdateEnabled && !headerUpdating) {
            onHeaderUpdateTriggered();
        }
    }

    public void startHeaderUpdate() {
        if (headerUpdateEnabled && !headerUpdating) {
            // Set before the hook, so isHeaderUpdating() is already true inside
            // onHeaderUpdateStarted and a nested start call is ignored.
            headerUpdating = true;
            onHeaderUpdateStarted();
        }
    }

    public void finishHeaderUpdate(boolean success) {
        if (headerUpdating) {
            // Cleared before either hook runs, so a hook may start a new update at once.
            headerUpdating = false;
            if (success) {
                onHeaderUpdateFinished();
            } else {
                onHeaderUpdateFailed();
            }
        }
    }

    public void cancelHeaderUpdate() {
        if (headerUpdating) {
            headerUpdating = false;
            onHeaderUpdateCanceled();
        }
    }

    public void resetHeaderUpdate() {
        // Clears the flag and calls the hook even when the header was idle or disabled, unlike
        // finish and cancel.
        headerUpdating = false;
        onHeaderUpdateReset();
    }

    // MARK: footer

    public boolean isFooterUpdateEnabled() {
        return footerUpdateEnabled;
    }

    public boolean isFooterUpdating() {
        return footerUpdating;
    }

    public void setFooterUpdateEnabled(boolean enabled, boolean animation) {
        if (footerUpdateEnabled != enabled) {
            footerUpdateEnabled = enabled;
            onFooterUpdateEnabledChanged(animation);
        }
    }

    public void triggerFooterUpdate() {
        // Same guards and order as the header side; the two ends share no state, so both may
        // update at once.
        if (footerUpdateEnabled && !footerUpdating) {
            onFooterUpdateTriggered();
        }
    }

    public void startFooterUpdate() {
        if (footerUpdateEnabled && !footerUpdating) {
            footerUpdating = true;
            onFooterUpdateStarted();
        }
    }

    public void finishFooterUpdate(boolean success) {
        if (footerUpdating) {
            footerUpdating = false;
            if (success) {
                onFooterUpdateFinished();
            } else {
                onFooterUpdateFailed();
            }
        }
    }

    public void cancelFooterUpdate() {
        if (footerUpdating) {
            footerUpdating = false;
            onFooterUpdateCanceled();
        }
    }

    public void resetFooterUpdate() {
        // As with the header, this runs in any state and always calls its hook.
        footerUpdating = false;
        onFooterUpdateReset();
    }

    // MARK: hooks

    protected void onHeaderUpdateEnabledChanged(boolean animation) {
    }

    /**
     * Every hook is empty by default and runs after the flags have changed; the enabled hooks get
     * the animation argument passed through untouched from the setter.
     */
    protected void onHeaderUpdateTriggered() {
    }

    protected void onHeaderUpdateStarted() {
    }

    protected void onHeaderUpdateFinished() {
    }

    protected void onHeaderUpdateFailed() {
    }

    protected void onHeaderUpdateCanceled() {
    }

    protected void onHeaderUpdateReset() {
    }

    protected void onFooterUpdateEnabledChanged(boolean animation) {
    }

    protected void onFooterUpdateTriggered() {
    }

    protected void onFooterUpdateStarted() {
    }

    protected void onFooterUpdateFinished() {
    }

    protected void onFooterUpdateFailed() {
    }

    protected void onFooterUpdateCanceled() {
    }

    protected void onFooterUpdateReset() {
    }
}
