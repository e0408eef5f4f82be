/*
 * Lets the user pick between 6 and 20 local photos for a photo MV. onCreate builds the views,
 * seeding the selection from LocalPhotoManager, and then asks that manager for the device photos,
 * which fill the grid. Tapping a grid cell appends its path to the selection (the same path may be
 * added twice), and tapping a selected thumbnail removes it; the confirm label shows the running
 * count. Confirming with a valid count writes the selection back to LocalPhotoManager and returns
 * RESULT_OK; cancel returns RESULT_CANCELED. onDestroy unregisters the manager listener.
 */
package com.cynonex.duochang.phone.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.finalteam.toolsfinal.h_2;

import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.adapter.PhotoGridAdapter;
import com.cynonex.duochang.phone.adapter.SelectedPhotoAdapter;
import com.cynonex.duochang.phone.utils.LoadPhotosTask;
import com.cynonex.duochang.phone.webview.manager.LocalPhotoManager;

import java.util.ArrayList;

public class ImageSelectorActivity extends Activity {

    public static final int    REQUEST_CODE_IMAGE  = 0x034F;

    private Button             confirmButton;
    private RecyclerView       selectedList;

    private PhotoGridAdapter   localPhotoAdapter;
    /**
     * Backs the grid adapter; it is refilled in place so the adapter keeps the same list
     * reference.
     */
    private ArrayList<String>  localPhotos         = new ArrayList<String>();

    private SelectedPhotoAdapter selectedPhotoAdapter;
    /**
     * Adapter-backed selection, kept in pick order.
     */
    private ArrayList<String>  selectedPhotos = new ArrayList<>();

    private LoadPhotosTask.LoadListener loadListener;
    private LoadPhotosTask     loadTask;

    /**
     * Defaults used until initViews reads the real display size.
     */
    protected int              screenWidth         = 720;
    protected int              screenHeight        = 1280;

    /**
     * The listener is set before loadPhotos is called so any result from that call has a receiver;
     * results replace the grid's contents.
     */
    private void requestPhotos() {
        LocalPhotoManager.getInstance().setPhotosListener(new LocalPhotoManager.LocalPhotosListener() {
            @Override
            public void onPhotosLoaded(ArrayList<String> photos) {
                Logger.log("\u7167\u7247MV", "\u83b7\u53d6\u7167\u7247\u7ed3\u679c\uff1a" + photos.size());
                localPhotos.clear();
                localPhotos.addAll(photos);
                localPhotoAdapter.notifyDataSetChanged();
            }
        });
        LocalPhotoManager.getInstance().loadPhotos(this);
    }

    private void initViews() {
        final DisplayMetrics metrics = h_2.q(this);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        confirmButton = (Button) findViewById(R.id.image_selector_confirm);

        // Starts from the manager's earlier selection so reopening the screen keeps previous
        // picks.
        selectedPhotos.clear();
        selectedPhotos.addAll(LocalPhotoManager.getInstance().getSelectedPhotos());

        selectedList = (RecyclerView) findViewById(R.id.image_select_list);
        // For a 720-pixel-wide screen the strip is (720 - 32) / 4 + 6 = 178 pixels high.
        final ViewGroup.LayoutParams lp = selectedList.getLayoutParams();
        // 一行显示4张缩略图
        lp.height = (screenWidth - 32) / 4 + 6;
        selectedList.setLayoutParams(lp);
        // A one-row horizontal grid, so selected thumbnails scroll sideways.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        selectedList.setLayoutManager(mLayoutManager);
        selectedPhotoAdapter = new SelectedPhotoAdapter(this, selectedPhotos, screenWidth, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is unboxed to int, so remove(int) drops the item at that index rather
                // than searching for an object.
                int position = (Integer) v.getTag();
                selectedPhotos.remove(position);
                selectedPhotoAdapter.notifyDataSetChanged();
                updateConfirmText();
            }
        });
        selectedList.setAdapter(selectedPhotoAdapter);

        updateConfirmText();

        GridView gridView = (GridView) findViewById(R.id.local_image_list);
        localPhotoAdapter = new PhotoGridAdapter(this, localPhotos, screenWidth);
        gridView.setAdapter(localPhotoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Caps picks at 20, the same upper bound confirm enforces.
                if (selectedPhotos.size() >= 20) {
                    EvToast.show(ImageSelectorActivity.this,ImageSelectorActivity.this.getResources().getString(R.string.mv_create_photo_limit_max));
                } else {
                    String imagePath = localPhotos.get(position);
                    selectedPhotos.add(imagePath);
                    Logger.log("\u7167\u7247MV", "select num:" + selectedPhotos.size());
                    selectedPhotoAdapter.notifyDataSetChanged();
                    // Keeps the newest pick visible.
                    selectedList.scrollToPosition(selectedPhotos.size()-1);
                    updateConfirmText();
                }
            }
        });
    }

    /**
     * Shows the confirm string followed by the count, e.g. 7 selected gives "(7)" after the label;
     * returns early if the button was not found.
     */
    private void updateConfirmText(){
        if (confirmButton == null) {
            Logger.logMessage("DFFAWEGAEWGAWG");
            return;
        }
        String confirmTitle = getResources().getString(R.string.confirm);
        confirmButton.setText(confirmTitle + "("+selectedPhotos.size()+")");
    }

    public void cancleBtnClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Counts below 6 or above 20 show a toast and keep the screen open; only 6 to 20 inclusive is
     * saved.
     */
    public void confirmBtnClick(View v) {
        int size = selectedPhotos.size();
        if (size < 6) {
            EvToast.show(this, getResources().getString(R.string.mv_create_photo_limit_min));
            return;
        } else if (size > 20){
            EvToast.show(this, getResources().getString(R.string.mv_create_photo_limit_max));
            return;
        } else {
            LocalPhotoManager.getInstance().setSelectedPhotos(selectedPhotos);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Cancels any running task with interruption and drops its listener before starting a new one;
     * the new result replaces the grid's contents.
     */
    public void loadLocalPhotos() {
        AsyncTask runningTask = loadTask;
        if (runningTask != null) {
            runningTask.cancel(true);
            loadTask = null;
            loadListener = null;
        }

        loadListener = new LoadPhotosTask.LoadListener() {
            @Override
            public void onPhotosLoaded(ArrayList<String> imagePaths) {
                localPhotos.clear();
                localPhotos.addAll(imagePaths);
                localPhotoAdapter.notifyDataSetChanged();
            }
        };

        loadTask = new LoadPhotosTask();
        loadTask.bindActivity(this);
        loadTask.setListener(loadListener);
        loadTask.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancleBtnClick(null);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        initViews();
        requestPhotos();
    }

    @Override
    protected void onDestroy() {
        // Clears the manager's listener so it no longer refers to this activity or its adapter.
        LocalPhotoManager.getInstance().setPhotosListener(null);
        super.onDestroy();
    }

}
