package com.cynonex.duochang.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache.DataCache;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.duochang.phone.activity.InitActivity;
import com.cynonex.duochang.phone.version2.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.cloud.CloudServer;

/**
 * The program's start, as the README's start command runs it: the cloud stand-in first, then the
 * launcher. The first screen is saved as target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
    @Test
    public void launcherStartsTheAppAndOpensHome() throws Exception
    {
        // The application's start has run: the settings are applied and the data cache is open.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        assertSame(app, ContextHolder.getContext());
        DataCache.addProtocolCache("{\"cmdid\":\"start\"}", "{}");
        assertNotNull(DataCache.getProtocolResponseMsg("{\"cmdid\":\"start\"}", EvNetPacket.DURATION_GET_CACHE_DATA));

        CloudServer cloud = CloudStandIn.start();
        ServerHost.setCloudUrl(cloud.url());

        InitActivity launcher = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.cynonex.duochang.phone.activity.HomeActivity", next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        save(launcher.getWindow().getDecorView(), "start.png");
    }

    public static void save(View view, String name) throws Exception
    {
        int w = view.getWidth() > 0 ? view.getWidth() : 480;
        int h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
