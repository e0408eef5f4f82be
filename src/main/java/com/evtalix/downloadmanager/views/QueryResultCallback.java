/*
 * Receives one answer to a result query. It either shows the results, schedules another query two
 * seconds later through QueryRetryTask, or gives up.
 */
package com.evtalix.downloadmanager.views;

import android.content.Context;
import android.view.View;

import com.evtalix.downloadmanager.net.DownloadApi;
import com.evtalix.downloadmanager.util.ToastUtil;

import java.io.IOException;
import java.util.Timer;

import org.json.JSONArray;

// 查询任务解析结果
class QueryResultCallback implements DownloadApi.QueryResultListener {
    final NewTaskView taskView;
    final Context context;
    QueryResultCallback(NewTaskView taskView, Context context) {
        this.taskView = taskView;
        this.context = context;
    }

    @Override
    public void onError(IOException e) {
        // A network error ends polling: no retry is scheduled and the state is left as it is.
        ToastUtil.show(context, "网络请求失败", 2000);
    }

    /**
     * Empty answers at retryCount 0 to 4 each schedule a retry, and the sixth empty answer, at
     * retryCount 5, times out, so at most six queries go out about two seconds apart. A successful
     * non-empty answer is shown whatever the count.
     */
    @Override
    public void onResult(boolean success, JSONArray list, String message) {
        // 轮询达到最大次数退出
        if (this.taskView.retryCount < 5 || (success && list.length() > 0)) {
            this.taskView.retryCount++;
            if (success && list.length() > 0) {
                this.taskView.state = NewTaskView.STATE_RESULT;
                this.taskView.resultView.showResults(this.context, this.taskView.taskId, this.taskView.chipId, this.taskView.urlEditText.getText().toString(), list);
                this.taskView.mainView.setVisibility(View.GONE);
                this.taskView.resultView.setVisibility(View.VISIBLE);
                // 结果返回，取消轮询
                this.taskView.pollTimer.cancel();
            } else {
                if (this.taskView.pollTimer != null) {
                    this.taskView.pollTimer.cancel();
                }
                // A cancelled Timer cannot schedule again, so a new one replaces it.
                this.taskView.pollTimer = new Timer();
                this.taskView.pollTimer.schedule(new QueryRetryTask(this), 2000);
            }
        }
        else {
            if (this.taskView.pollTimer != null) {
                this.taskView.pollTimer.cancel();
            }
            // Resets state from the entered link so that the start button responds again.
            this.taskView.refreshStartButton();
            ToastUtil.show(context, "解析超时，请稍后重试", 2000);
        }
    }
}
