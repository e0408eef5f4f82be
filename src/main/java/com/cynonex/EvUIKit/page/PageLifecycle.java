package com.cynonex.EvUIKit.page;

/**
 * The lifecycle of a page inside a PageActivity. The activity calls the hooks in this order:
 * onCreate(params) once; onStart() then onResume(param) each time the page comes to the front;
 * onPause() then onExit(param) each time it leaves the front (covered, another tab shown, the
 * activity paused, or closed); onDestroy() once, after it was closed.
 */
public abstract class PageLifecycle {

    /** What a page is started with. */
    public static class PageEnterParams {
    }

    /** Given to onResume. */
    public static class PageResumeParam {
    }

    /** Given to onExit; closing tells whether the page is leaving for good. */
    public static class PageExitParam {
        public boolean closing = false;
    }

    protected void onCreate(PageEnterParams params) {
    }

    protected void onStart() {
    }

    protected void onResume(PageResumeParam param) {
    }

    protected void onPause() {
    }

    protected void onExit(PageExitParam param) {
    }

    protected void onDestroy() {
    }

    /** Closes the page. */
    public abstract void finish();
}
