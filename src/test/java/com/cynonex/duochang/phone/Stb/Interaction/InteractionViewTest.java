/*
 * Drives the remote panel inside a page hosted by PageActivity and checks each control by what it
 * changes on the bound box's Room: the mute flag, the ambience, the blessings list and the
 * pictures list. HostPage builds the panel in onCreate, so a test reaches the panel's views
 * through page.panel once startPage returns. Room changes arrive asynchronously, so each tap is
 * followed by a CloudStandIn.await on the Room field it should change. The @After unbinds the
 * session and resets the network mode, because two tests switch it to IM_INTERNAL.
 */
package com.cynonex.duochang.phone.Stb.Interaction;

import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static com.cynonex.duochang.phone.MyKme.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.duochang.phone.AppStartTest;
import com.cynonex.duochang.phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayOutputStream;

import standin.box.Room;

/** The remote panel of the song pages (InteractionView) on the box stand-in: mute, cheer, a blessing, a shake. */
@RunWith(RobolectricTestRunner.class)
public class InteractionViewTest
{
    /** A page that shows the panel, as the song home page does. */
    public static class HostPage extends BasePage
    {
        /**
         * Set in onCreate; tests read it only after startPage has returned the page.
         */
        InteractionView panel;

        @Override
        protected void onCreate(PageEnterParams params)
        {
            super.onCreate(params);
            // The panel is created with this page as its host, and its view becomes the page's
            // content before showPage(true) is called.
            panel = new InteractionView(this);
            setContentView(panel.getView());
            panel.showPage(true);
        }
    }

    @After
    public void leaveTheRoom()
    {
        // Undoes the binding made by BoxStandIn.bound() at the start of each test, and puts back
        // IM_EXTERNAL for the tests that set IM_INTERNAL.
        EvAppState.getInstance().getSession().unbind();
        NetState.getInstance().setNetworkMode(NetState.NetworkMode.IM_EXTERNAL);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it
    public void thePanelWorksTheRoomAndAShakePlaysTheDrum() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The shadow manager has no accelerometer until one is added; without it getDefaultSensor
        // below would have no sensor to build the shake event from.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        HostPage page = (HostPage) activity.startPage(HostPage.class, new BasePage.BasePageParams(0));
        View root = page.panel.getView();

        tap(root, R.id.mute);
        // The mute reaches the room asynchronously, so the test polls the Room field rather than
        // asserting at once.
        CloudStandIn.await(() -> room.muted);
        tap(root, R.id.cheer);
        CloudStandIn.await(() -> "cheer".equals(room.ambience));

        // An empty message is refused with a toast and nothing is sent, which is why the blessings
        // count checked later is one.
        tap(root, R.id.send_btn);
        toast("不能没有内容噢");
        ((android.widget.EditText) root.findViewById(R.id.msg_edit_text)).setText("干杯");
        tap(root, R.id.send_btn);
        CloudStandIn.await(() -> room.blessings.contains("干杯"));

        tap(root, R.id.drum);
        CloudStandIn.await(() -> "drum".equals(room.ambience));
        // Clearing the ambience left by the drum tap means only the shake can set it to drum
        // again.
        room.ambience = null;
        // Accelerations of 30, 5 and 9.8 on x, y and z give a magnitude of about 32 m/s², roughly
        // three times gravity, a hard shake.
        SensorEvent shake = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[]{30, 5, 9.8f}).build();
        shadowSensors.sendSensorEventToListeners(shake);
        CloudStandIn.await(() -> "drum".equals(room.ambience));
        // The drum button stays selected after the shake.
        assertTrue(root.findViewById(R.id.drum).isSelected());
        // One blessing: the empty send added nothing and the second send added one.
        assertEquals(1, room.blessings.size());
        AppStartTest.save(activity.getWindow().getDecorView(), "interaction.png");
    }

    @Test
    public void aPhotoGoesToTheBigScreen() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        NetState.getInstance().setNetworkMode(NetState.NetworkMode.IM_INTERNAL);   // the phone is on the room's Wi-Fi
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        Intent picker = openPhotoPicker(activity);
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());

        // A 64 by 48 solid red bitmap, compressed to JPEG at quality 90, gives the bytes a picker
        // would hand back.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The picker's answer is a byte array under the extra resultOrNull, delivered as the
        // result of the request that openPhotoPicker caught.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("resultOrNull", jpeg.toByteArray()));
        CloudStandIn.await(() -> room.pictures.size() == 1);
        // The room records the picture by a path containing /files/.
        assertTrue(room.pictures.get(0).contains("/files/"));
        toast("图片已发送到大屏幕");
    }

    /** The interaction panel's more, then picture: the picker it starts. */
    private Intent openPhotoPicker(PageActivity activity) throws Exception
    {
        // Opens a fresh host page; the picture item is tapped after more_btn opens it, and the
        // intent returned is the last one started for a result.
        HostPage page = (HostPage) activity.startPage(HostPage.class, new BasePage.BasePageParams(0));
        View root = page.panel.getView();
        tap(root, R.id.more_btn);
        tap(root, R.id.pic);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void backingOutOfThePickerSendsNothing() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        NetState.getInstance().setNetworkMode(NetState.NetworkMode.IM_INTERNAL);
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        Intent picker = openPhotoPicker(activity);

        // A cancelled result carries no data; the pictures list is checked at once, with no await.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(room.pictures.isEmpty());
    }
}
