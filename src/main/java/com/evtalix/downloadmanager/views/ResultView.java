/*
 * Shows the files returned for a probed address as a selectable list and submits the chosen ones
 * as a download task. `showResults` fills `resultItems` and stores the request address and token
 * that the start button later passes to `DownloadApi.createTask`. The row click and header click
 * handlers keep `resultItems` flags, `selectedNames` and `allSelected` in step with each other.
 * Closing the view, or a successful task creation, hides it and tells the listener whether the
 * task list should be refreshed.
 */
package com.evtalix.downloadmanager.views;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evtalix.downloadmanager.R;
import com.evtalix.downloadmanager.b.ResultAdapter;
import com.evtalix.downloadmanager.c.ResultItem;
import com.evtalix.downloadmanager.net.DownloadApi;
import com.evtalix.downloadmanager.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultView extends ConstraintLayout {

    /**
     * This is the same list instance given to the adapter, so it is only changed in place (clear,
     * add, set); replacing it would leave the adapter showing stale rows.
     */
    private List<ResultItem> resultItems = new ArrayList<>();
    /**
     * Holds item names, not positions, so `remove` drops the first equal name and the count
     * compared against `resultItems.size()` is a count of entries.
     */
    private List<String> selectedNames = new ArrayList<>();
    private boolean allSelected = false;
    private EditText urlText;
    private EditText destText;
    private ListView listView;
    private ResultAdapter adapter;
    private View closeView;
    private LinearLayout listTitle;
    private ImageView selectAllIcon;
    private Button startButton;

    private String requestUrl;
    private String requestToken;

    private VisibilityListener listener;

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * `refreshTaskList` is true only from a successful create-task result; closing the view passes
     * false.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean refreshTaskList);
    }


    public ResultView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_result, this);

        // 预览地址
        urlText = (EditText) findViewById(R.id.resultUrlText);
        // Dropping focus and the key listener makes the field display-only while still using
        // `EditText` styling.
        urlText.setFocusable(false);
        urlText.setKeyListener(null);
        // 保存目录
        destText = (EditText) findViewById(R.id.resultDestText);
        destText.setFocusable(false);
        destText.setKeyListener(null);

        // 关闭
        closeView = findViewById(R.id.resultCloseView);
        // Resets the header checkbox and the name list, then hides the view; `setListener` must
        // have been called first, since `listener` is used without a check.
        closeView.setOnClickListener(view -> {
            allSelected = false;
            selectAllIcon.setImageResource(allSelected?R.drawable.checkbox_choosed:R.drawable.checkbox);
            selectedNames.clear();
            ResultView.this.setVisibility(View.GONE);
            listener.onVisibilityChanged(false);
        });

        // 探测结果
        listView = (ListView) findViewById(R.id.resultListView);
        adapter = new ResultAdapter(context,R.layout.item_result_listview, resultItems);
        listView.setAdapter(adapter);
        // Toggles one row and recomputes select-all by count: with 3 rows, selecting the third
        // gives 3 == 3, so the header shows the checked icon.
        listView.setOnItemClickListener((adapterView, view,position,id) -> {
                ResultItem selectedItem = resultItems.get(position);
                selectedItem.setSelected(!selectedItem.isSelected());
                if (selectedItem.isSelected()) {
                    selectedNames.add(selectedItem.getName());
                }else {
                    selectedNames.remove(selectedItem.getName());
                }
                Log.d("onItemClick",selectedNames.toString());
                allSelected = selectedNames.size()==resultItems.size();
                selectAllIcon.setImageResource(allSelected?R.drawable.checkbox_choosed:R.drawable.checkbox);
                resultItems.set(position, selectedItem);
                adapter.notifyDataSetChanged();
        });


        // 全选
        selectAllIcon = (ImageView) findViewById(R.id.selectAll);
        listTitle = (LinearLayout) findViewById(R.id.listTitle);
        // Flips select-all and rebuilds the names from scratch; clearing first keeps a repeated
        // select-all from adding each name twice, and on deselect the list stays empty.
        listTitle.setOnClickListener(view -> {
            selectedNames.clear();
            allSelected = !allSelected;
            selectAllIcon.setImageResource(allSelected?R.drawable.checkbox_choosed:R.drawable.checkbox);
            for (int i = 0;i<resultItems.size();i++) {
                resultItems.get(i).setSelected(allSelected);
                if (allSelected) selectedNames.add(resultItems.get(i).getName());
            }
            adapter.notifyDataSetChanged();
        });

        // 开始下载
        startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(view -> {
            if (selectedNames.size() > 0) {
                // `selectedNames.toString()` sends the `ArrayList` text form, for example "[a.mp4,
                // b.mp4]", as one string.
                DownloadApi.createTask(context, requestUrl, requestToken, selectedNames.toString(), new DownloadApi.TaskCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        ToastUtil.show(context, "网络请求失败", 2000);
                    }

                    @Override
                    public void onResult(boolean refreshTaskList, String message) {
                        // Only a true result hides the view and asks the listener to refresh; a
                        // false result leaves the selection visible so the user can retry.
                        if (refreshTaskList) {
                            ResultView.this.setVisibility(View.GONE);
                            listener.onVisibilityChanged(true);
                            ToastUtil.show(context, "创建任务成功，等待列表同步", 2000);
                        }else{
                            ToastUtil.show(context, "创建任务失败，可能由于网络问题", 2000);
                        }
                    }

                    @Override
                    public void onComplete() {
                        // This resets the name list, the header icon and each item's selected
                        // flag.
                        allSelected = false;
                        selectAllIcon.setImageResource(allSelected ? R.drawable.checkbox_choosed : R.drawable.checkbox);
                        selectedNames.clear();
                        for (ResultItem item : resultItems) item.setSelected(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                // With nothing ticked no request is made.
                ToastUtil.show(context, "请至少勾选一个任务", 2000);
            }
        });
    }

    /**
     * Replaces the list contents with one row per JSON object; a missing key falls back to an
     * empty string, or to "0" for size.
     */
    public void showResults(Context context, String url, String token, String sourceUrl, JSONArray results) {
        this.requestUrl = url;
        this.requestToken = token;
        urlText.setText(sourceUrl);
        try {
            // Clearing the shared list keeps the adapter bound to the same instance while dropping
            // rows from an earlier probe.
            resultItems.clear();
            for (int i = 0; i < results.length(); i++) {
                JSONObject eachFile = results.getJSONObject(i);
                ResultItem eachItem = new ResultItem();

                String index = eachFile.has("index") ? eachFile.getString("index") : "";
                eachItem.setIndex(index);

                eachItem.setSelected(false);

                String name = eachFile.has("name") ? eachFile.getString("name") : "";
                eachItem.setName(name);
                int lastDotIndex = name.lastIndexOf(".");
                // The extension keeps the dot: "clip.tar.gz" gives ".gz"; a name with no dot,
                // including an empty name, gets the fallback label.
                String extension = lastDotIndex > -1 ? name.substring(lastDotIndex) : "未知";
                eachItem.setExtension(extension);

                // Size is read as a string and parsed, then shown in a locale-aware unit via
                // `Formatter.formatFileSize`.
                long size = Long.valueOf(eachFile.has("size") ? eachFile.getString("size") : "0");
                eachItem.setSize(Formatter.formatFileSize(context, size));

                String path = eachFile.has("path") ? eachFile.getString("path") : "";
                eachItem.setPath(path);
                resultItems.add(eachItem);

                // Only the first entry's path is shown as the destination; later entries' paths
                // are stored on their items but not displayed here.
                if (i == 0) {
                    destText.setText("下载至：" + path);
                }
            }
            // A single notify after the loop redraws all rows at once.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
