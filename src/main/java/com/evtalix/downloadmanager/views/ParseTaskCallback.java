/*
 * Handles the reply to a parse request. On success it stores the task id, moves the panel to
 * STATE_PARSING so that further clicks are ignored, labels the button and sends the first result
 * query. On failure it shows the server message or a default text.
 */
package com.evtalix.downloadmanager.views;

import com.evtalix.downloadmanager.net.DownloadApi;
import com.evtalix.downloadmanager.util.ToastUtil;

import java.io.IOException;

class ParseTaskCallback implements DownloadApi.CreateTaskListener {
    final StartClickListener startListener;
    ParseTaskCallback(StartClickListener startListener) {
        this.startListener = startListener;
    }

    @Override
    public void onError(IOException e) {
        ToastUtil.show(this.startListener.context, "网络请求失败", 2000);
    }

    @Override
    public void onResult(boolean success, String taskId, String message) {
        if(success) {
            this.startListener.owner.taskId = taskId;
            // Restarts the poll budget that QueryResultCallback counts against.
            this.startListener.owner.retryCount = 0;
            this.startListener.owner.state = NewTaskView.STATE_PARSING;
            this.startListener.taskView.startButton.setText("解析中...");
            this.startListener.owner.queryTaskInfo(this.startListener.context);
        }
        else {
            if(message == null || message.length()<=0) {
                message = "创建任务失败，可能由于网络问题";
            }
            ToastUtil.show(this.startListener.context, message, 2000);
        }
    }
}
