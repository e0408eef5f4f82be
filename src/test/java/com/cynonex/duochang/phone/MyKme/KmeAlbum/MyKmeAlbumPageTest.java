package com.cynonex.duochang.phone.MyKme.KmeAlbum;

import static com.cynonex.duochang.phone.MyKme.Screens.find;
import static com.cynonex.duochang.phone.MyKme.Screens.front;
import static com.cynonex.duochang.phone.MyKme.Screens.closeHomes;
import static com.cynonex.duochang.phone.MyKme.Screens.myTab;
import static com.cynonex.duochang.phone.MyKme.Screens.save;
import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.tapText;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static com.cynonex.duochang.phone.MyKme.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.Common.Ops;
import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumListOperation;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.FixedGridView;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePageTest;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.cloud.CloudServer;

/** One's album, from one's member page: listed, a photo added and uploaded, a photo deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyKmeAlbumPageTest
{
    @After
    public void tearDown()
    {
        // Runs after each test, including failed ones, so no home screen is left open for the next
        // test.
        closeHomes();
    }

    private static int albumSize(String userId) throws Exception
    {
        // Runs the album list operation directly, so the count comes from the server and not from
        // what the grid shows.
        MyKmeAlbumListOperation.MyKmeAlbumListOperationParam param = new MyKmeAlbumListOperation.MyKmeAlbumListOperationParam();
        param.userId = userId;
        MyKmeAlbumListOperation.MyKmeAlbumListOperationResult r = Ops.run(MyKmeAlbumListOperation.getInstance(), param);
        return r.totalCount;
    }

    /** The grid's cells in order ("+" first). */
    private static View cell(FixedGridView grid, int index)
    {
        // Cells are laid out three to a row, so the row is index / 3 and the column is index % 3;
        // for example, index 4 is row 1, column 1.
        ViewGroup row = (ViewGroup) grid.getChildAt(index / 3);
        // The view two levels inside the column's cell is the one that takes clicks and, while an
        // upload runs, is the progress view.
        return ((ViewGroup) ((ViewGroup) row.getChildAt(index % 3)).getChildAt(0)).getChildAt(0);
    }

    /** The picker the page started, worked as the user does: the chooser's album entry, then a photo in the gallery. */
    private static Activity pickFromAlbum(Intent pick)
    {
        // CAMERA is granted on the application before the picker is built and set up on the next
        // line.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        // Picks the album entry in the chooser dialog the picker showed during setup.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        // The gallery request the picker started for result; its intent is needed to route the
        // result back to that same request.
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // An 800x700 bitmap filled with one solid colour and compressed to JPEG at quality 90 is
        // the photo the gallery returns.
        Bitmap photo = Bitmap.createBitmap(800, 700, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(80, 160, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // The supplier makes a new stream over the same bytes each time it is called, so the URI
        // can be read more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The gallery's RESULT_OK with the content URI is what makes the picker load the photo and
        // set its own result.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        // The picker is returned so the caller can read the result code and intent it set.
        return picker;
    }

    /** The "+" cell, then a photo picked from the album, handed back to the page. */
    private static void addFromAlbum(HomeActivity activity, FixedGridView grid)
    {
        // Cell 0 is the "+" cell, which starts the picker for result.
        cell(grid, 0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = pickFromAlbum(pick);
        // Passes the picker's result code and intent back to the activity as the answer to the
        // page's own request, which is how the page receives the photo.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void listsAddsWithUploadProgressAndDeletes() throws Exception
    {
        CloudServer server = CloudStandIn.start();
        // logIn returns the user id, which albumSize and addPhoto take.
        String me = logIn(newAccount("album", "secret1"), "secret1");
        // Puts one photo on the server before the page opens, so the grid has a photo beside the
        // "+" cell.
        KmeHomePageTest.addPhoto(me);
        HomeActivity activity = myTab();
        KmeHomePage home = front(activity, KmeHomePage.class);
        TextView nickname = home.getView().findViewById(R.id.text_user_nickname);
        // A non-empty nickname shows the home page has loaded its data before the album button is
        // tapped.
        waitFor(() -> nickname.getText().length() > 0);
        tap(home.getView(), R.id.btn_pic);

        MyKmeAlbumPage album = front(activity, MyKmeAlbumPage.class);
        FixedGridView grid = album.getView().findViewById(R.id.photo_view);
        // Waits for a single row whose second cell holds one child, that is, the photo put there
        // by addPhoto.
        waitFor(() -> grid.getChildCount() == 1 && ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(1)).getChildCount() == 1);

        // Message counts taken before any action, so each wait below looks for a new message and
        // not an old one.
        int uploads = CloudStandIn.received("P552");
        // a photo deleted while it uploads (the file server's address is held till then) is not added to the album
        int servers = CloudStandIn.received("P512");
        // The original P512 handler is kept so it can do the real work once the latch opens, and
        // be put back afterwards.
        CloudServer.MessageHandler fileServer = server.handler("P512");
        CountDownLatch deleted = new CountDownLatch(1);
        server.register("P512", m -> {
            // Blocks the handler for up to 20 seconds, or until the delete below counts the latch
            // down.
            deleted.await(20, TimeUnit.SECONDS);
            fileServer.handle(m);
        });
        try
        {
            addFromAlbum(activity, grid);
            // A new P512 message means the upload has reached the blocked handler and is now held.
            waitFor(() -> CloudStandIn.received("P512") > servers);
            // The top bar's right button, then the first cell, the delete button and the dialog's
            // confirm button delete a photo while that upload is held.
            album.getTopView().getRightButton().performClick();
            cell(grid, 0).performClick();
            tap(album.getView(), R.id.delete);
            tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
            toast("删除成功");
            album.getTopView().getLeftButton().performClick();
        }
        finally
        {
            // Counting down first releases the held handler thread, then the original handler is
            // put back; in finally, so a failed step still frees the thread.
            deleted.countDown();
            server.register("P512", fileServer);
        }

        // A second photo, with nothing held this time.
        addFromAlbum(activity, grid);
        // While this upload runs, cell 1 is a progress view; it is kept so the wait can see the
        // cell being replaced.
        ProcessImageView progress = (ProcessImageView) cell(grid, 1);
        // Done once a new P552 message has arrived and cell 1 is no longer the progress view.
        waitFor(() -> CloudStandIn.received("P552") > uploads && cell(grid, 1) != progress);
        // 2 is the photo from addPhoto plus this second pick; the photo deleted while its upload
        // was held must not be counted.
        assertEquals(2, albumSize(me));
        save(activity, "album.png");

        ShadowToast.reset();     // the first delete's toast is not this one's
        album.getTopView().getRightButton().performClick();
        cell(grid, 0).performClick();
        tap(album.getView(), R.id.delete);
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        toast("删除成功");
        // The count drops from 2 to 1 once the delete is confirmed.
        assertEquals(1, albumSize(me));
    }
}
