/*
 * Drives the photo MV flow end to end under Robolectric: seven JPEGs are written to the app's
 * files directory and served through the Photos provider, the selector screen is opened from the
 * MV screen's grid, and the chosen photos and blessing text end up in the bound Room's photoMvs.
 * Photos.paths is static and shared with the provider, so the test clears it before filling it and
 * registers the provider only afterwards. onWifi is also called from other test classes to set the
 * Wi-Fi state that NetState reads. The @After step turns Wi-Fi off, unbinds, clears the profile
 * and empties LocalPhotoManager's selection, so the next test starts with nothing selected.
 */
package com.cynonex.duochang.phone.activity;

import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.duochang.phone.PickSong.PickSongPages;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.webview.manager.LocalPhotoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.box.Room;

/** A photo MV made from the phone's photos (6 to 20), with a blessing text, sent to the box. */
@RunWith(RobolectricTestRunner.class)
public class PhotomvActivityTest
{
    /** The phone's media store, as the photo picker reads it: the photos written by the test. */
    public static class Photos extends ContentProvider
    {
        /**
         * Static, so it is shared by every provider instance and outlives a single test; query
         * returns one row per entry in insertion order, so the selector sees as many photos as
         * this list holds.
         */
        static final List<String> paths = new ArrayList<String>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        /**
         * Ignores the uri, selection, args and order, and uses the caller's projection as the
         * column names. addRow needs one value per column, so each row, holding only its path,
         * fits a one-column projection.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths)
            {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        /**
         * Type lookups and writes answer null or zero; only query carries data.
         */
        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    /** The phone joins (or leaves) a Wi-Fi network, as the app finds at start. */
    public static void onWifi(boolean on)
    {
        // The shadow's Wi-Fi entry is replaced before NetState is initialised from the
        // application, so that initialisation sees the state just set.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // on = true gives an available Wi-Fi network that is CONNECTED; false gives the same
        // network type DISCONNECTED, so the entry is overwritten rather than removed.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        NetState.getInstance().initNetworkState(RuntimeEnvironment.getApplication());
    }

    @After
    public void leaveTheRoom()
    {
        onWifi(false);
        EvAppState.getInstance().getSession().unbind();
        EvAppState.getInstance().getProfile().clear();
        LocalPhotoManager.getInstance().setSelectedPhotos(new ArrayList<String>());
    }

    private static void pick(GridView grid, int position)
    {
        // The item view is built through the adapter, and the position is passed as both position
        // and id, so the grid's item click listener runs as it would for a touch; position must be
        // below the adapter's count.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it
    public void sixPhotosAndATextMakeAnMvOnTheBox() throws Exception
    {
        // Binding first yields the Room that the MV request reaches; the login and Wi-Fi are in
        // place before the screen is built.
        Room room = BoxStandIn.bound().room;
        logIn(newAccount("mv", "secret1"), "secret1");
        onWifi(true);
        Photos.paths.clear();
        // Seven photos, one more than the six chosen. Each is a 32x24 bitmap with its own opaque
        // colour, for example i = 2 gives 0xFF000000 | 0x406080 = 0xFF406080; even i = 6 gives
        // 0xC12180, which stays below the alpha byte.
        for (int i = 0; i < 7; i++)
        {
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF000000 | (i * 0x203040));
            try (FileOutputStream out = new FileOutputStream(photo))
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Photos.paths.add(photo.getPath());
        }
        // Registered under the authority "media" only after the list is full, so the first query
        // already returns all seven paths.
        Robolectric.buildContentProvider(Photos.class).create("media");

        Intent song = new Intent().putExtra("songname", "朋友").putExtra("singername", "周华健");
        // The extras give the song name and singer; with no photo picked yet, the next-step button
        // starts disabled.
        PhotomvActivity mv = Robolectric.buildActivity(PhotomvActivity.class, song).setup().get();
        assertFalse(mv.findViewById(R.id.photoMV_next_step).isEnabled());
        pick(mv.findViewById(R.id.photomv_image_list), 0);
        // Tapping the first grid cell starts the selector for a result; the same intent is used to
        // build the selector and to hand the result back.
        Intent selectorIntent = shadowOf(mv).getNextStartedActivityForResult().intent;

        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, selectorIntent).setup().get();
        GridView photos = selector.findViewById(R.id.local_image_list);
        // The selector fills its grid asynchronously, so the test waits until the adapter holds
        // all seven rows before picking.
        CloudStandIn.await(() -> photos.getAdapter().getCount() == 7);
        for (int i = 0; i < 5; i++)
        {
            pick(photos, i);
        }
        // Five picks are below the minimum of six, so confirm only shows the toast and the
        // selector stays open; a sixth pick lets confirm finish it.
        selector.confirmBtnClick(null);
        toast("请至少选择6张照片");
        pick(photos, 5);
        selector.confirmBtnClick(null);
        assertTrue(selector.isFinishing());
        // The result comes back as RESULT_OK with no data intent, and the next-step button must be
        // enabled after it.
        shadowOf(mv).receiveResult(selectorIntent, Activity.RESULT_OK, null);
        assertTrue(mv.findViewById(R.id.photoMV_next_step).isEnabled());
        PickSongPages.save(mv.getWindow().getDecorView(), "photomv.png");

        mv.findViewById(R.id.photoMV_next_step).performClick();
        Intent next = shadowOf(mv).getNextStartedActivity();
        PhotomvDescriptionActivity description = Robolectric.buildActivity(PhotomvDescriptionActivity.class, next).setup().get();
        EditText bless = description.findViewById(R.id.mv_description);
        // Three tries in a row: an empty text gets the blessing toast, flags "0" get the toast
        // that the room lacks the feature, and flags 0x100 (256) let the request through.
        bless.setText("");
        description.startMakeMV(null);
        toast("请填写祝福语");
        bless.setText("生日快乐");
        EvAppState.getInstance().getSession().setSupportFlags("0");
        description.startMakeMV(null);
        toast("当前包厢不支持此功能");
        EvAppState.getInstance().getSession().setSupportFlags(String.valueOf(0x100));
        description.startMakeMV(null);
        // Exactly one MV must reach the Room, carrying the text and the six chosen photos, not all
        // seven.
        CloudStandIn.await(() -> room.photoMvs.size() == 1);
        assertEquals("生日快乐", room.photoMvs.get(0).blessWord);
        assertEquals(6, room.photoMvs.get(0).photos.size());
        // Started activities are drained one per poll inside the wait, since the description
        // screen may start others first; the wait ends once any started intent named HomeActivity.
        List<String> started = new ArrayList<String>();
        CloudStandIn.await(() -> {
            Intent intent = shadowOf(description).getNextStartedActivity();
            if (intent != null)
            {
                started.add(intent.getComponent().getClassName());
            }
            return started.contains(HomeActivity.class.getName());
        });
    }
}
