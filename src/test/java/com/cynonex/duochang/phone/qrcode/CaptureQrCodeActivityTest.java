/*
 * Opens the scanner with the camera permission granted and a camera offering a torch, then hands
 * it a surface and waits for its capture handler, so each test starts with scanning live. serve
 * paints a QR code into an NV21 frame and pushes it through the CameraManager's private camera as
 * a preview callback; result waits for the activity to finish and requires RESULT_OK. The tests
 * bind by a scanned code, by a scan after the hint is closed with back, and by a typed code after
 * a malformed code is cut short and a code that fails to bind leaves the scanner open.
 */
package com.cynonex.duochang.phone.qrcode;

import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.AppStartTest;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.qrcode.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.box.BoxServer;

/** The room scanner: a room's QR code seen by the camera, or its code typed, binds the room and answers the caller. */
@RunWith(RobolectricTestRunner.class)
public class CaptureQrCodeActivityTest
{
    private CaptureQrCodeActivity activity;

    @Before
    public void openTheScanner() throws Exception
    {
        // The box runs but the session is unbound, so each test sees the bind happen.
        BoxStandIn.start();
        EvAppState.getInstance().getSession().unbind();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The supported flash modes, off and torch, are set through a camera opened here and
        // released before the activity is built.
        Camera camera = Camera.open();     // the phone's camera has a torch
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
        activity = Robolectric.buildActivity(CaptureQrCodeActivity.class, new Intent()).setup().get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        // surfaceCreated is invoked directly with the preview's holder; the wait ends once the
        // capture handler exists, which serve relies on.
        activity.surfaceCreated(preview.getHolder());
        CloudStandIn.await(() -> activity.getCaptureHandler() != null);
    }

    @After
    public void leaveTheRoom()
    {
        EvAppState.getInstance().getSession().unbind();
    }

    /** The stand-in camera: a preview frame (NV21) showing the text as a QR code, served to the scanner. */
    static void serve(CameraManager cameras, String text) throws Exception
    {
        Point size = cameras.getPreviewSize();
        // The code takes three quarters of the shorter side: for a 640x480 preview, side = 480 * 3
        // / 4 = 360.
        int side = Math.min(size.x, size.y) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full luma plane followed by chroma half its size, so the length is w * h *
        // 3 / 2, 460800 for 640x480. Luma starts white (255) and chroma neutral (128).
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, size.x * size.y, frame.length, (byte) 128);
        // The code is centred: for 640x480 with side 360, left = 140 and top = 60; each true
        // module sets luma to 0 (black), the rest 255, indexed row by row with a stride of size.x.
        int left = (size.x - side) / 2;
        int top = (size.y - side) / 2;
        for (int y = 0; y < side; y++)
        {
            for (int x = 0; x < side; x++)
            {
                frame[(top + y) * size.x + left + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // The camera sits in CameraManager's private field named camera; reading it by reflection
        // lets the shadow deliver the frame as if the preview had produced it.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        shadowOf((Camera) field.get(cameras)).invokePreviewCallback(frame);
    }

    private Intent result() throws Exception
    {
        // Waits for the activity to finish, then requires RESULT_OK before the result intent is
        // returned for checking.
        CloudStandIn.await(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it
    public void aScannedCodeBindsTheRoom() throws Exception
    {
        AppStartTest.save(activity.getWindow().getDecorView(), "scanner.png");
        serve(activity.getCameraManager(), BoxServer.DEFAULT_BIND_CODE);
        Intent result = result();
        assertTrue(result.getBooleanExtra("ROOM_IS_BINDED", false));
        // The defaults of -1 make a missing extra fail; the typed path below must report BINDTYPE
        // 1 instead of 0.
        assertEquals(0, result.getIntExtra("QRCODETYPE", -1));
        assertEquals(0, result.getIntExtra("BINDTYPE", -1));
        assertEquals(BoxServer.DEFAULT_BIND_CODE, EvAppState.getInstance().getSession().getRoomBindingCode());
    }

    /** The phone's back key, pressed and released on the scanner. */
    private void back()
    {
        // Both the down and the up event are sent, then the main looper is idled, so the key's
        // effects run before the test goes on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanningGoesOnAfterTheHintIsClosedWithBack() throws Exception
    {
        // The first back closes the first-visit hint; after the tap reopens it, a second back must
        // close it without finishing the activity, and a later scan must still bind.
        back();     // closes the hint that the first visit shows
        tap(activity.getWindow().getDecorView(), R.id.show_hint_view);     // the scanner stops behind it
        back();
        assertFalse(activity.isFinishing());
        serve(activity.getCameraManager(), BoxServer.DEFAULT_BIND_CODE);
        assertTrue(result().getBooleanExtra("ROOM_IS_BINDED", false));
    }

    @Test
    public void aTypedCodeBindsTheRoomAndAMalformedOneIsRefused() throws Exception
    {
        // The keyboard button shows the edit layout; the field is the first child of its first
        // child and the check view its second child, so these indexes follow the layout's nesting.
        tap(activity.getWindow().getDecorView(), R.id.shortcut_keyboard);
        LinearLayout editLayout = activity.findViewById(R.id.edit_layout);
        assertEquals(View.VISIBLE, editLayout.getVisibility());
        EditText input = (EditText) ((android.view.ViewGroup) editLayout.getChildAt(0)).getChildAt(0);
        View check = editLayout.getChildAt(1);

        // A code starting 9123 gets the unsupported-format toast and is cut back to its first
        // digit, 9.
        input.setText("9123");
        toast("不支持此格式的绑定码");
        assertEquals("9", input.getText().toString());

        // This 22-digit code passes the format check and shows the check button, but the bind
        // fails, so the scanner stays open and the session unbound; bindInProgress is polled to
        // know the attempt is over.
        input.setText("3011008612700000000199");
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        CloudStandIn.await(() -> !activity.bindInProgress);
        assertFalse(activity.isFinishing());
        assertFalse(EvAppState.getInstance().getSession().isRoomBound());

        // The two digits after the default code are dropped, so the field holds the default code
        // exactly, and the bind then succeeds with BINDTYPE 1.
        input.setText(BoxServer.DEFAULT_BIND_CODE + "77");
        assertEquals(BoxServer.DEFAULT_BIND_CODE, input.getText().toString());
        check.performClick();
        Intent result = result();
        assertEquals(1, result.getIntExtra("BINDTYPE", -1));
        assertTrue(EvAppState.getInstance().getSession().isRoomBound());
    }
}
