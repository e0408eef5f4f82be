/*
 * Lets the user build an ordered selection of local photo paths and hand it back to ImageManager.
 * initViews seeds selectedPaths from ImageManager's saved selection and wires two lists: tapping a
 * local photo appends it to the selection (capped at 20), and tapping a selected thumbnail removes
 * it. loadPhotos fills localPaths from ImageManager's callback, and loadLocalImages fills it from
 * an ImageLoadTask. Both replace the list's contents and notify localAdapter. Confirm accepts 6 to
 * 20 photos, saves them and returns RESULT_OK; cancel and back return RESULT_CANCELED.
 */
package com.cynonex.MobileKTV.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cn.finalteam.toolsfinal.h;

import com.cynonex.EvUIKit.widget.ToastUtil;
import com.cynonex.EvUtils.Logger;
import com.cynonex.MobileKTV.adapter.LocalImageAdapter;
import com.cynonex.MobileKTV.adapter.SelectedImageAdapter;
import com.cynonex.MobileKTV.utils.ImageLoadTask;
import com.cynonex.MobileKTV.webview.manager.ImageManager;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;

public class ImageSelectorActivity extends Activity {

    private LocalImageAdapter localAdapter;
    private SelectedImageAdapter selectedAdapter;
    private ImageLoadTask.ImageLoadListener loadListener;
    private ImageLoadTask imageLoadTask;

    /**
     * Both lists are refilled in place with clear/addAll, followed by an adapter refresh, rather
     * than being reassigned.
     */
    private ArrayList<String> localPaths = new ArrayList<>();
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private RecyclerView selectedListView;
    private Button confirmButton;

    public static final int REQUEST_CODE = 847;
    /**
     * Fallback size, used only until initViews overwrites it with the metrics returned by
     * h.a(this).
     */
    protected int screenWidth = 720;
    protected int screenHeight = 1280;

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout. It
     * also has to finish before loadPhotos, whose callback uses localAdapter.
     */
    private void initViews(){
        DisplayMetrics dm = h.a(this);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        confirmButton = (Button) findViewById(R.id.image_selector_confirm);

        selectedPaths.clear();
        // Starting from ImageManager's saved selection means reopening the screen shows the
        // previous choice. That saved list is not capped here, so it can start above 20.
        selectedPaths.addAll(ImageManager.getInstance().getSelectedPaths());
        selectedListView = (RecyclerView) findViewById(R.id.image_select_list);
        ViewGroup.LayoutParams layoutParams = selectedListView.getLayoutParams();
        // Row height is a quarter of the usable width plus a margin, using integer division. For
        // example, a 720 px width gives (720 - 32) / 4 + 6 = 172 + 6 = 178 px.
        layoutParams.height = (screenWidth - 32) / 4 + 6;
        selectedListView.setLayoutParams(layoutParams);
        // One span with horizontal orientation lays the selected thumbnails out as a single
        // scrolling row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        selectedListView.setLayoutManager(gridLayoutManager);
        selectedAdapter = new SelectedImageAdapter(this, selectedPaths, screenWidth, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the adapter having stored each item's position as an Integer tag.
                // remove(int) then drops that index, and the following items shift left.
                int position = (int) v.getTag();
                selectedPaths.remove(position);
                selectedAdapter.refresh();
                updateConfirmText();
            }
        });
        selectedListView.setAdapter(selectedAdapter);
        updateConfirmText();

        GridView localImageListView = (GridView) findViewById(R.id.local_image_list);
        localAdapter = new LocalImageAdapter(this, localPaths, screenWidth);
        localImageListView.setAdapter(localAdapter);
        localImageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The 20-item cap is checked before adding, so a tap at 20 only shows the
                // max-limit toast.
                if (selectedPaths.size() >= 20){
                    ToastUtil.showMessage(ImageSelectorActivity.this, getResources().getString(R.string.mv_create_photo_limit_max));
                    return;
                }
                String path = localPaths.get(position);
                selectedPaths.add(path);
                Logger.info("照片MV", "select num:" + selectedPaths.size());
                selectedAdapter.refresh();
                selectedListView.a(selectedPaths.size() - 1);
                updateConfirmText();
            }
        });
    }

    /**
     * The callback is registered before attach(this), and each delivery replaces localPaths rather
     * than appending to it.
     */
    private void loadPhotos(){
        ImageManager.getInstance().requestPhotos(new ImageManager.ImageListCallback() {
            @Override
            public void onPhotosLoaded(ArrayList<String> paths) {
                Logger.info("照片MV", "获取照片结果：" + paths.size());
                localPaths.clear();
                localPaths.addAll(paths);
                localAdapter.notifyDataSetChanged();
            }
        });
        ImageManager.getInstance().attach(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        initViews();
        loadPhotos();
    }

    /**
     * Renders the count after the confirm label; three selected photos give "<confirm>(3)". The
     * null guard covers calls made before the button has been looked up.
     */
    private void updateConfirmText(){
        if (confirmButton == null){
            Logger.warn("DFFAWEGAEWGAWG");
            return;
        }
        String text = getResources().getString(R.string.confirm);
        confirmButton.setText(text + "(" + selectedPaths.size() + ")");
    }

    /**
     * Any running task is cancelled and its listener dropped before a new task starts. This way
     * only the newest scan writes into localPaths.
     */
    public void loadLocalImages() {
        if (imageLoadTask != null) {
            imageLoadTask.cancel(true);
            imageLoadTask = null;
            loadListener = null;
        }

        loadListener = new ImageLoadTask.ImageLoadListener() {

            @Override
            public void onImagesLoaded(ArrayList<String> paths) {
                localPaths.clear();
                localPaths.addAll(paths);
                localAdapter.notifyDataSetChanged();
            }
        };

        imageLoadTask = new ImageLoadTask();
        imageLoadTask.setContext(this);
        imageLoadTask.setListener(loadListener);
        imageLoadTask.execute();
    }


    public void cancleBtnClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Accepts 6 to 20 inclusive: 5 shows the minimum toast and 20 is saved. The upper check can
     * trip when the seeded selection already exceeded 20.
     */
    public void confirmBtnClick(View view) {
        int imgNum = selectedPaths.size();
        if (imgNum < 6){
            ToastUtil.showMessage(this, getResources().getString(R.string.mv_create_photo_limit_min));
            return;
        }
        if (imgNum > 20){
            ToastUtil.showMessage(this, getResources().getString(R.string.mv_create_photo_limit_max));
            return;
        }

        ImageManager.getInstance().saveSelectedPaths(selectedPaths);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs the default back handling first, then the cancel path, which sets RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancleBtnClick(null);
    }
}
