/*
 * Handles the reply to a direct download request sent by StartClickListener. On success it stores
 * the task id on the panel and hides the panel. It then records the task at the head of the
 * "CreatingList" shared preference, calls the page's onNewDownloadFileSuccess() function and
 * clears the URL field. On failure it shows the server message or a default text.
 */
package com.evtalix.downloadmanager.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.evtalix.downloadmanager.net.DownloadApi;
import com.evtalix.downloadmanager.util.ToastUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

class CreateTaskCallback implements DownloadApi.CreateTaskListener {
    final StartClickListener startListener;
    CreateTaskCallback(StartClickListener startListener) {
        this.startListener = startListener;
    }

    @Override
    public void onError(IOException e) {
        // Only a toast is shown; the panel's state and visibility are left unchanged.
        ToastUtil.show(this.startListener.context, "网络请求失败", 2000);
    }

    @Override
    public void onResult(boolean success, String taskId, String message) {
        if(success) {
            this.startListener.owner.taskId = taskId;
            this.startListener.owner.setVisibility(View.GONE);
            ToastUtil.show(this.startListener.context, "创建任务成功，等待列表同步", 2000);
            try {
                // Put the new task first in the cached list of tasks being created, dropping older entries with the same id
                SharedPreferences creatingList = this.startListener.context.getSharedPreferences("CreatingList", Context.MODE_PRIVATE);
                String savedList = creatingList.getString("list", "[]");
                JSONObject task = new JSONObject();
                task.put("taskId", taskId);
                task.put("url", this.startListener.taskView.urlEditText.getText());
                task.put("name", this.startListener.taskView.urlEditText.getText());
                task.put("path", "");
                task.put("torrentId", "");
                task.put("isTorrent", false);
                task.put("size", 0);
                task.put("downloadedSize", 0);
                task.put("speed", "创建中...");
                // 4 is the value of NewTaskView.STATE_CREATING.
                task.put("state", 4);
                task.put("fileType", 0);
                JSONArray list = new JSONArray();
                // The stored list is a JSON array string, "[]" when nothing was saved, and the new
                // task goes first. Example: saved ids [a, b] with new id b gives [b (new), a].
                JSONArray originalList = new JSONArray(savedList);
                list.put(task);
                for(int i = 0; i < originalList.length(); i++) {
                    // Each entry must be a JSON object with a "taskId"; otherwise an exception
                    // skips saving, but the page call and field reset below still run.
                    JSONObject t = (JSONObject) originalList.get(i);
                    String tId = t.get("taskId").toString();
                    if(!tId.equals(taskId)) {
                        list.put(t);
                    }
                }
                Log.d("saveCreatingList", list.toString());
                SharedPreferences.Editor editor = creatingList.edit();
                editor.putString("list", list.toString());
                // commit writes synchronously, before the page is notified.
                editor.commit();
            }
            catch (Exception ex) {
                Log.e("saveCreatingList", ex.toString());
            }
            String msg = String.format("javascript:onNewDownloadFileSuccess()");
            this.startListener.taskView.webView.loadUrl(msg);
            // Clearing the field fires the text watcher, which re-derives the button text and
            // state.
            this.startListener.taskView.urlEditText.setText("");
        }
        else {
            // A null or empty message falls back to a default text.
            if(message == null || message.length()<=0) {
                message = "创建任务失败，可能由于网络问题";
            }
            ToastUtil.show(this.startListener.context, message, 2000);
        }
    }
}
