/*
 * Start-button handler. It validates the entered link and, depending on the panel's state, calls
 * createTask with flag 0 and CreateTaskCallback or with flag 1 and ParseTaskCallback.
 */
package com.evtalix.downloadmanager.views;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.evtalix.downloadmanager.net.DownloadApi;
import com.evtalix.downloadmanager.util.ToastUtil;
import com.evtalix.downloadmanager.util.ValidationUtil;

class StartClickListener implements View.OnClickListener {
    final Context context;
    final NewTaskView taskView;
    /**
     * When built by NewTaskView's constructor, this is the same view as taskView.
     */
    final NewTaskView owner;
    StartClickListener(NewTaskView taskView, Context context, NewTaskView owner) {
        this.taskView = taskView;
        this.context = context;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Ignore clicks while parsing (2) or creating (4)
        if(this.taskView.state == NewTaskView.STATE_PARSING || this.taskView.state == NewTaskView.STATE_CREATING) {
            return;
        }
        String url = this.taskView.urlEditText.getText().toString();
        // Checked before any request; an invalid link only shows a toast.
        if(!ValidationUtil.isValidUrl(url)) {
            ToastUtil.show(this.context, "请输入有效的下载地址",2000);
            return;
        }
        DownloadApi.CreateTaskListener callback;
        if(this.taskView.state == NewTaskView.STATE_DOWNLOAD) {
            Log.d("click start btn", "开始下载");
            callback = new CreateTaskCallback(this);
            DownloadApi.createTask(this.context, url, this.taskView.userId, this.taskView.chipId, 0, callback);
        }
        else if(this.taskView.state == NewTaskView.STATE_PARSE) {
            Log.d("click start btn", "开始解析");
            callback = new ParseTaskCallback(this);
            DownloadApi.createTask(this.context, url, this.taskView.userId, this.taskView.chipId, 1, callback);
        }
    }
}
