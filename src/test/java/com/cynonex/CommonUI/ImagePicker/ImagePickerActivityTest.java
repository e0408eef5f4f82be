/*
 * Runs ImagePickerActivity through Robolectric with the extras a caller would pass. Each test
 * answers the activity's gallery or camera request with a JPEG served by the content resolver,
 * then reads the result intent it finishes with. The helpers grant permissions and start the
 * activity, serve a solid red JPEG at a uri, and find a dialog button by its label. The tests
 * cover the album path returning bytes and the camera picked from the chooser dialog returning a
 * saved file. They also cover cancellation, a refused permission, and a camera that returns a
 * thumbnail instead of writing to the output uri.
 */
package com.cynonex.CommonUI.ImagePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** One photo picked by ImagePickerActivity from its intent, the gallery and camera stood in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerActivityTest {

    @Before
    public void setUp() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
    }

    /** A JPEG of the given size, served by the content resolver at the address. */
    private static void servePhoto(Uri uri, int width, int height) {
        // The JPEG is encoded once at quality 90. The supplier builds a fresh stream on each call,
        // so the activity can open the uri more than once.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
    }

    private static ActivityController<ImagePickerActivity> launch(Intent extras, String... granted) {
        // Permissions are granted before the build, since setup() takes the activity through
        // create, start and resume in one call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class);
        intent.putExtras(extras);
        return Robolectric.buildActivity(ImagePickerActivity.class, intent).setup();
    }

    /**
     * Searches the view tree depth first and returns the first Button whose text matches, or null.
     * contentEquals compares the label against any CharSequence the button holds.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (null != b) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void albumPhotoComesBackCroppedAsJpegBytes() {
        // With TYPE_ALBUM the first activity started must be an ACTION_PICK gallery request.
        Intent extras = new Intent().putExtra(ImagePickerActivity.EXTRA_TYPE_SELECTION, ImagePickerActivity.TYPE_ALBUM);
        ImagePickerActivity activity = launch(extras, Manifest.permission.READ_EXTERNAL_STORAGE).get();
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        servePhoto(photo, 300, 200);
        // The gallery's answer carries only the photo's uri as its data.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        byte[] jpeg = shadow.getResultIntent().getByteArrayExtra(ImagePickerActivity.EXTRA_RESULT_OR_NULL);
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Here the 300 by 200 photo comes back as a 200 by 200 square.
        assertEquals(200, result.getWidth());
        assertEquals(200, result.getHeight());
        assertEquals(ImagePickerActivity.TYPE_ALBUM,
                shadow.getResultIntent().getIntExtra(ImagePickerActivity.EXTRA_SELECT_TYPE, -1));
    }

    @Test
    public void cameraPhotoFromTheChooserComesBackCroppedAsAFile() throws Exception {
        File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
        // Without EXTRA_TYPE_SELECTION the activity shows its chooser dialog. The crop must be
        // saved to cover.jpg and its path returned, with EXTRA_CLIP_MINI_WIDTH and
        // EXTRA_CLIP_MINI_HEIGHT both set to 240.
        Intent extras = new Intent().putExtra(ImagePickerActivity.EXTRA_NEED_RETURN_PATH, true)
                .putExtra(ImagePickerActivity.EXTRA_CLIP_SAVE_FILE, cover.getAbsolutePath())
                .putExtra(ImagePickerActivity.EXTRA_CLIP_MINI_WIDTH, 240)
                .putExtra(ImagePickerActivity.EXTRA_CLIP_MINI_HEIGHT, 240);
        ImagePickerActivity activity = launch(extras, Manifest.permission.CAMERA).get();
        // Clicking the dialog button with this label takes the camera path.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照").performClick();

        ShadowActivity shadow = shadowOf(activity);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent must name an output uri. Serving a JPEG there makes the photo
        // readable at that uri, so the result is sent with no data intent.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        servePhoto(output, 160, 120);
        shadow.receiveResult(capture, Activity.RESULT_OK, null);

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra(ImagePickerActivity.EXTRA_RESULT_FILE_PATH);
        assertEquals(cover.getAbsolutePath(), path);
        assertTrue(cover.isFile());
        byte[] file = java.nio.file.Files.readAllBytes(new File(path).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The 160 by 120 capture is saved as 240 by 240, so the output reaches the requested size
        // even from a smaller photo.
        assertEquals(240, saved.getWidth());
        assertEquals(240, saved.getHeight());
    }

    @Test
    public void cancelledCameraOrRefusedPermissionReturnsCancelled() {
        Intent extras = new Intent().putExtra(ImagePickerActivity.EXTRA_TYPE_SELECTION, ImagePickerActivity.TYPE_CAMERA);
        ImagePickerActivity activity = launch(extras, Manifest.permission.CAMERA).get();
        ShadowActivity shadow = shadowOf(activity);
        // A cancelled camera must finish the activity with RESULT_CANCELED.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertTrue(activity.isFinishing());

        // The camera permission is denied before a second activity is built, and the denial is
        // delivered to it directly through onRequestPermissionsResult.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ImagePickerActivity refused = Robolectric.buildActivity(ImagePickerActivity.class,
                new Intent().putExtras(extras)).setup().get();
        refused.onRequestPermissionsResult(12, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper runs any work the permission callback posted before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        // A refusal is told apart from a plain cancel by EXTRA_NO_PERMISSION set to true.
        assertTrue(shadowOf(refused).getResultIntent().getBooleanExtra(ImagePickerActivity.EXTRA_NO_PERMISSION, false));
    }

    @Test
    public void cameraThatIgnoresTheOutputLeavesNoEmptyGalleryImage() {
        Intent extras = new Intent().putExtra(ImagePickerActivity.EXTRA_TYPE_SELECTION, ImagePickerActivity.TYPE_CAMERA);
        ImagePickerActivity activity = launch(extras, Manifest.permission.CAMERA).get();
        ShadowActivity shadow = shadowOf(activity);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        Bitmap small = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The camera returns a 200 by 200 bitmap in the data extra and writes nothing to the
        // output uri. The activity must still return bytes and delete that uri through the content
        // resolver.
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", small));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertNotNull(shadow.getResultIntent().getByteArrayExtra(ImagePickerActivity.EXTRA_RESULT_OR_NULL));
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(output));
    }
}
