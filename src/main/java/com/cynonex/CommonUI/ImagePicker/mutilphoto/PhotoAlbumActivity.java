/*
 * Lets the user pick several photos from device storage and returns their paths to the caller.
 * onCreate reads the preselected paths and the limit from the intent and sets up the title bar. It
 * then fills a grid with the 100 most recently modified JPEG and PNG images from MediaStore. A
 * ViewFlipper holds the folder list as child 0 and the grid as child 1. The title bar's left
 * button flips to the list and loads folders in the background, and picking a folder refills the
 * grid from the file system. Grid checks update selectedPaths through a listener, and the confirm
 * button returns that list.
 */
package com.cynonex.CommonUI.ImagePicker.mutilphoto;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cynonex.Common.R;
import com.cynonex.Common.utils.PageStatistics;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.AppTopView;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoAlbumActivity extends Activity {

    /**
     * Child indices for setDisplayedChild, so they must follow the order of the flipper's children
     * in the photo_wall layout.
     */
    private static final int VIEW_ALBUM_LIST = 0;
    private static final int VIEW_PHOTO_WALL = 1;
    private static final String TAG = PhotoAlbumActivity.class.getSimpleName();

    private GestureDetector gestureDetector;
    /**
     * lastFolderPath and atRoot are read only by onNewIntent, which uses them to skip reloading
     * the grid when it already shows the requested content.
     */
    private String lastFolderPath = null;
    private boolean atRoot = true;
    private int maxLimit;
    private ArrayList<String> selectedPaths;
    private AppTopView topView;
    private GridView photoGrid;
    private ListView folderListView;
    private TextView selectedCountText;
    private Button confirmButton;
    private ViewFlipper viewFlipper;

    private PhotoGridAdapter gridAdapter;
    private FolderAdapter folderAdapter;

    private List<PhotoFolder> folders;
    /**
     * Same list object that initViews hands to the grid adapter; loadFolder refills it in place
     * instead of replacing it, so the adapter's reference stays current.
     */
    private List<String> currentPaths;

    /**
     * Key 100 loads the files of the folder at path and titles the bar with its last path segment
     * (/sdcard/DCIM/Camera gives Camera); key 200 reloads the 100 newest MediaStore images; any
     * other key leaves the grid empty. The left button is shown again because the folder-list
     * click hid it.
     */
    private void loadFolder(int key, String path) {
        currentPaths.clear();
        gridAdapter.clearItems();
        gridAdapter.notifyDataSetChanged();
        topView.getLeftButton().setVisibility(View.VISIBLE);
        if (key == 100) {
            String folderName = path.substring(path.lastIndexOf(File.separator) + 1);
            topView.getCenterButton().setText(folderName);

            ArrayList<String> paths = listImagesInFolder(path);
            // listImagesInFolder returns null for a missing or unlistable folder, which leaves the
            // grid empty.
            if (paths != null) {
                currentPaths.addAll(paths);
            }
        } else if (key == 200) {
            topView.getCenterButton().setText("相册胶卷");
            ArrayList<String> paths = queryRecentImages(100);
            currentPaths.addAll(paths);
        }
        gridAdapter.notifyDataSetChanged();
        if (currentPaths.size() > 0) {
            photoGrid.smoothScrollToPosition(0);
        }
    }

    /**
     * Walks File.list from its end, so paths come out in reverse listing order, an order the
     * platform does not define. Only names that ImageUtils accepts are kept; a folder with files
     * but no images gives an empty list, not null.
     */
    private ArrayList<String> listImagesInFolder(String path) {
        File folder = new File(path);
        String[] files = folder.list();
        if (files == null || files.length == 0) {
            return null;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (int i = files.length - 1; i >= 0; i--) {
            if (ImageUtils.isImageFile(files[i])) {
                paths.add(path + File.separator + files[i]);
            }
        }
        return paths;
    }

    /**
     * Gives the folder cover: the last image in listing order, or null when the folder cannot be
     * listed or holds no image.
     */
    private String findFirstImagePath(File folder) {
        File[] fs = folder.listFiles();

        if (fs == null) {
            Logger.info(TAG, "getFirstImagePath -- files is null");
            return null;
        }
        int lastIndex = fs.length - 1;
        for (int i = lastIndex; i >= 0; i--) {
            if (ImageUtils.isImageFile(fs[i].getName())) {
                return fs[i].getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Returns 0 when listFiles fails, which makes queryFolders skip that folder.
     */
    private int countImages(File folder) {
        File[] fs = folder.listFiles();

        if (fs == null) {
            Logger.info(TAG, "getImageCount -- files is null");
            return 0;
        }
        int count = 0;
        for (File ff : fs) {
            if (ImageUtils.isImageFile(ff.getName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds one entry per distinct parent folder of MediaStore images. The query sorts ascending
     * by modification time, so walking backward from the last row orders folders by their newest
     * image. A query failure or a null cursor yields an empty list.
     */
    private List<PhotoFolder> queryFolders() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        List<PhotoFolder> folders = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selection = MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=?";

            String[] selectionArgs = {"image/jpg", "image/jpeg", "image/png"};
            String sortOrder = MediaStore.Images.Media.DATE_MODIFIED;

            String[] columns = new String[]{MediaStore.Images.Media.DATA};
            cursor = resolver.query(uri, columns, selection, selectionArgs,
                    sortOrder);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return folders;
        }
        if (cursor == null) {
            return folders;
        }
        Set<String> existFolders = new HashSet<String>();
        if (cursor.moveToLast()) {
            do {
                String absolutePath = cursor.getString(0);
                File parentFile = new File(absolutePath).getParentFile();
                String folderPath = parentFile.getAbsolutePath();
                // Each folder is added at most once; only folders that pass the checks below enter
                // the set.
                if (existFolders.contains(folderPath)) {
                    continue;
                }
                int imageCount = countImages(parentFile);
                String firstImagePath = findFirstImagePath(parentFile);

                // Drops a folder when its files cannot be listed or none match ImageUtils, even
                // though MediaStore reported an image there.
                if (imageCount <= 0 || StringUtils.isEmpty(firstImagePath)) {
                    continue;
                }

                PhotoFolder folder = new PhotoFolder(folderPath, imageCount, firstImagePath);
                folders.add(folder);
                existFolders.add(folderPath);

            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return folders;
    }

    /**
     * Preselected paths come from photoRawData and default to an empty list, so selectedPaths is
     * non-null afterwards; the limit defaults to 20 and is only passed on to the grid adapter.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        //保存结果
        selectedPaths = intent.getStringArrayListExtra("photoRawData");
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<>();
        }
        maxLimit = intent.getIntExtra("photoMaxLimit", 20);
    }

    /**
     * Returns up to num paths, newest modification first. The do-while adds a row before it checks
     * the count, so with num 100 and 250 rows it stops at 100, and a cursor with any rows yields
     * at least one path.
     */
    private ArrayList<String> queryRecentImages(int num) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        ArrayList<String> result = new ArrayList<>();

        String selection = MediaStore.Images.Media.MIME_TYPE + "=? or "
                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                + MediaStore.Images.Media.MIME_TYPE + "=?";
        String[] mimeType = {"image/jpg", "image/jpeg", "image/png"};
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED;

        String[] columns = new String[]{MediaStore.Images.Media.DATA};

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, columns, selection, mimeType,
                    sortOrder);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return result;
        }

        if (cursor == null) {
            return result;
        }
        if (cursor.moveToLast()) {
            do {
                String path = cursor.getString(0);
                result.add(path);
            } while (result.size() < num && cursor.moveToPrevious());
        }
        cursor.close();
        return result;
    }

    //GestureListener for ViewFlipper
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        // minimum horizontal fling distance
        int verticalMinDistance = 120;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        // A swipe to the left of more than 120 pixels shows the next flipper child and a swipe to
        // the right shows the previous one; shorter moves are not consumed.
        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            boolean btnClicked = false;

            if (start.getX() - end.getX() > verticalMinDistance) {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(PhotoAlbumActivity.this, R.anim.fade_in));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(PhotoAlbumActivity.this, R.anim.fade_out));
                viewFlipper.showNext();
                btnClicked = true;
            } else if (start.getX() - end.getX() < -verticalMinDistance) {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(PhotoAlbumActivity.this, R.anim.fade_in));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(PhotoAlbumActivity.this, R.anim.fade_out));
                viewFlipper.showPrevious();
                btnClicked = true;
            }
            return btnClicked;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };

    /**
     * Maps the adapter's checked positions onto currentPaths; it returns null, not an empty list,
     * when nothing is checked.
     */
    private ArrayList<String> getCheckedPaths() {
        SparseBooleanArray checked = gridAdapter.getCheckedItems();
        if (checked.size() == 0) {
            return null;
        }
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index < currentPaths.size(); index++) {
            if (checked.get(index)) {
                result.add(currentPaths.get(index));
            }
        }
        return result;
    }

    /**
     * Once folders holds entries, later calls skip the query, so the folder list is built once per
     * activity.
     */
    private void loadFolderList() {
        if (folders != null && folders.size() > 0) {
            return;
        }

        new AsyncTaskCompat<Void, Void, List<PhotoFolder>>() {

            @Override
            protected List<PhotoFolder> doInBackground(Void... params) {
                // When the grid has paths, the first entry stands for the recent-images view, with
                // their count and the first path as its cover; the item click treats position 0 as
                // this entry.
                List<PhotoFolder> photoFolders = new ArrayList<>();
                if (currentPaths != null && currentPaths.size() > 0) {
                    PhotoFolder data = new PhotoFolder("相册胶卷", currentPaths.size(), currentPaths.get(0));
                    photoFolders.add(data);
                }
                photoFolders.addAll(queryFolders());

                return photoFolders;
            }

            // Runs on the main thread, which is why the adapter-backed folders list is filled and
            // notified here rather than in doInBackground.
            @Override
            protected void onPostExecute(List<PhotoFolder> photoFolders) {
                super.onPostExecute(photoFolders);
                if (photoFolders == null) {
                    return;
                }
                folders.addAll(photoFolders);
                folderAdapter.notifyDataSetChanged();
                photoFolders.clear();
            }
        }.executeParallely();
    }

    /**
     * Must run after readIntentExtras and initTopView, because updateSelectedCount reads
     * selectedPaths and loadFolder uses topView.
     */
    private void initViews() {
        viewFlipper = (ViewFlipper) findViewById(R.id.photo_view_flipper);
        folderListView = (ListView) findViewById(R.id.select_img_listView);
        photoGrid = (GridView) findViewById(R.id.photo_wall_grid);
        selectedCountText = (TextView) findViewById(R.id.photo_num);
        confirmButton = (Button) findViewById(R.id.confirm);

        updateSelectedCount();

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // With a list present, the paths go back under finalResult with RESULT_OK;
                // otherwise result code 501 is set with no data.
                if (selectedPaths != null) {
                    Logger.info(TAG, "key set is no null");
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putStringArrayListExtra("finalResult", selectedPaths);
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }

                Logger.info(TAG, "key set is null");

                setResult(501, null);
                finish();
            }

        });
        folderListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                showPhotoWall();
                // Position 0 is the recent-images entry that loadFolderList puts first; any other
                // position opens the path of that folder.
                if (index == 0) {
                    //show all photos
                    loadFolder(200, null);
                } else {
                    //show a folder
                    PhotoFolder f = folders.get(index);
                    String path = f.getPath();
                    loadFolder(100, path);
                }
            }
        });
        // The grid is filled from MediaStore before any folder list exists; the adapter also
        // receives selectedPaths and maxLimit.
        currentPaths = queryRecentImages(100);
        gridAdapter = new PhotoGridAdapter(this, currentPaths, selectedPaths, maxLimit);
        gridAdapter.setSelectListener(new PhotoGridAdapter.SelectListener() {
            @Override
            public void onSelectChanged(boolean checked, String path) {
                // List.remove(Object) drops only the first equal path.
                if (checked) {
                    selectedPaths.add(path);
                } else {
                    selectedPaths.remove(path);
                }
                updateSelectedCount();
            }
        });
        photoGrid.setAdapter(gridAdapter);
        showPhotoWall();

        // folder
        folders = new ArrayList<PhotoFolder>();
        folderAdapter = new FolderAdapter(this, folders);
        folderListView.setAdapter(folderAdapter);
    }

    /**
     * Returns at once when topView is already set, so the bar is configured only on the first
     * call.
     */
    private void initTopView(boolean showMenu) {
        if (topView == null) {
            topView = (AppTopView) findViewById(R.id.top_view);
        } else {
            return;
        }
        topView.setWeights(1.0f, 3.0f, 1.0f);
        topView.setBackgroundResource(R.drawable.title_bg);

        topView.getLeftButton().setSingleLine(false);
        topView.getLeftButton().setTextColor(ImageUtils.getButtonTextColor());
        topView.getLeftButton().setBackgroundDrawable(null);
        topView.setLeftButtonAutoUpdate(false);

        topView.getCenterButton().setTextColor(getResources().getColor(R.color.text_color_dark_black));

        topView.getRightButton().setBackgroundDrawable(null);
        topView.getRightButton().setTextColor(ImageUtils.getButtonTextColor());

        topView.getCenterButton().setText("相机胶卷");
        topView.getLeftButton().setIcon(null);
        topView.getLeftButton().setText("照片");
        topView.getLeftButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button hides itself while the folder list shows; loadFolder makes it
                // visible again.
                v.setVisibility(View.INVISIBLE);
                topView.getCenterButton().setText("相册");
                showAlbumList();
                loadFolderList();
            }
        });
        topView.getRightButton().setIcon(null);
        topView.getRightButton().setText("取消");
        topView.getRightButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void updateSelectedCount() {
        selectedCountText.setText("已选择" + String.valueOf(selectedPaths.size()) + "张");
    }

    private void showAlbumList() {
        viewFlipper.setDisplayedChild(VIEW_ALBUM_LIST);
    }

    private void showPhotoWall() {
        viewFlipper.setDisplayedChild(VIEW_PHOTO_WALL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without external storage the activity shows a toast and returns before setContentView,
        // so no views exist and gestureDetector stays null.
        if (!ImageUtils.isSdCardAvailable()) {
            //no sdcard
            EvToast.show(this, "SD卡不可用!!!");
            return;
        }
        gestureDetector = new GestureDetector(this, gestureListener);
        setContentView(R.layout.photo_wall);
        ActivityHelper.register(this);
        readIntentExtras();
        initTopView(true);
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Code 100 opens folderPath and code 200 returns to recent images, and each reloads only
        // when the grid shows something else. From the start, 100 with /a loads /a, the same
        // intent again does nothing, then 200 reloads the recent images.
        int key = intent.getIntExtra("code", -1);
        if (key == 100) {
            String path = intent.getStringExtra("folderPath");
            if (atRoot || (path != null && !path.equals(lastFolderPath))) {
                lastFolderPath = path;
                loadFolder(100, path);
                atRoot = false;
            }
        } else if (key == 200) {
            if (!atRoot) {
                loadFolder(200, null);
                atRoot = true;
            }
        }
    }

    @Override
    protected void onPause() {
        // The statistics hook runs before the super call on pause and stop, but after it on
        // resume.
        PageStatistics.onPageDestroy(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageStatistics.onPageResume(this);
    }

    @Override
    protected void onStop() {
        PageStatistics.onPageStop(this);
        super.onStop();
    }


    //for gesture
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // gestureDetector is null only when onCreate returned early for missing storage.
        if (gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        return gestureDetector.onTouchEvent(event);
    }
}
