/*
 * Timer task that sends the next result query for the callback's panel, running on the Timer's own
 * thread.
 */
package com.evtalix.downloadmanager.views;

import java.util.TimerTask;

class QueryRetryTask extends TimerTask {
    final QueryResultCallback callback;

    QueryRetryTask(QueryResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.taskView.queryTaskInfo(this.callback.context);
    }
}
