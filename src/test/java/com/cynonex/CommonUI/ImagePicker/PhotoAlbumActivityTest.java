/*
 * Runs PhotoAlbumActivity against a content provider registered under MediaStore.AUTHORITY. The
 * provider's query returns the paths held in mediaRows, and setUp fills that list with three
 * one-byte files written under the app's files directory. The first test preselects one photo,
 * then taps grid items up to the limit and checks the counter text, the toast and the returned
 * list. The second test unmounts external storage and checks that the activity shows a toast and
 * does not handle a touch.
 */
package com.cynonex.CommonUI.ImagePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.cynonex.Common.R;
import com.cynonex.CommonUI.ImagePicker.mutilphoto.PhotoAlbumActivity;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Several photos picked with PhotoAlbumActivity, run from its intent, on MediaStore rows. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumActivityTest {

    /** The images MediaStore holds, oldest first (the order the query's sort asks for). */
    static final List<String> mediaRows = new ArrayList<>();

    /**
     * Every query gets a single DATA column with one row per mediaRows path, in list order.
     * Projection, selection and sort are ignored, and insert, update and delete change nothing.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : mediaRows) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        // Storage is reported as mounted by default, and the second test overrides it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY sends the activity's MediaStore queries to
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
        // Each file is written with one byte so it exists on disk and is not empty.
        dir.mkdirs();
        // The list is static and outlives a test, so it is cleared before being refilled.
        mediaRows.clear();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.png"}) {
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{1});
            }
            mediaRows.add(f.getAbsolutePath());
        }
    }

    @Test
    public void picksUpToTheLimitAndReturnsTheList() {
        // a.jpg starts selected, which uses one of the two allowed picks.
        ArrayList<String> preselected = new ArrayList<>(List.of(mediaRows.get(0)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class)
                .putStringArrayListExtra("photoRawData", preselected)
                .putExtra("photoMaxLimit", 2);
        PhotoAlbumActivity activity = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();

        GridView wall = activity.findViewById(R.id.photo_wall_grid);
        TextView count = activity.findViewById(R.id.photo_num);
        // All three rows are listed, the .png included.
        assertEquals(3, wall.getAdapter().getCount());
        // Newest first: c.png, b.jpg, a.jpg.
        assertEquals(mediaRows.get(2), wall.getAdapter().getItem(0));
        assertEquals("已选择1张", count.getText().toString());

        // Tapping position 0 (c.png) makes a second pick and reaches the limit of 2.
        wall.getAdapter().getView(0, null, wall).performClick();
        assertEquals("已选择2张", count.getText().toString());
        // A tap on position 1 (b.jpg) is refused: the count stays at 2 and the limit toast
        // appears.
        wall.getAdapter().getView(1, null, wall).performClick();
        assertEquals("已选择2张", count.getText().toString());
        assertEquals("最多只能选择2张照片", ShadowToast.getTextOfLatestToast());

        ((Button) activity.findViewById(R.id.confirm)).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned list holds the preselected a.jpg first, then c.png.
        assertEquals(List.of(mediaRows.get(0), mediaRows.get(2)),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("finalResult"));
    }

    @Test
    public void withoutStorageATouchOnlyShowsTheToast() {
        // Storage is unmounted before the activity is built, so onCreate already sees it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PhotoAlbumActivity activity = Robolectric.buildActivity(PhotoAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class)).setup().get();
        assertEquals("SD卡不可用!!!", ShadowToast.getTextOfLatestToast());

        // A plain down event at 100,100. The false return means the activity did not handle it.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertFalse(activity.dispatchTouchEvent(down));
    }
}
