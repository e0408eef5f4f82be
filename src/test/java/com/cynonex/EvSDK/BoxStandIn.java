package com.cynonex.EvSDK;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.cynonex.Common.Operation.InitOperation.MSTBOperationManager;
import com.cynonex.Common.room.bind.BindController;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBDBTable;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.box.BoxServer;

/**
 * The room box stand-in for tests: started once per test run (its ports are the protocol's), next to the cloud
 * stand-in; each test gets it with an empty room.
 */
public final class BoxStandIn
{
    private static BoxServer box;

    /**
     * Each Robolectric sandbox (a graphics mode, an SDK) loads its own copy of this class, but the box's ports are
     * the JVM's: the sandbox that needs the box stops the one another sandbox started (the stopper is kept in the
     * JVM's properties, which all sandboxes share) and starts its own.
     */
    private static final String RUNNING = "standin.box.running";
    private static Runnable stopper;

    public static synchronized BoxServer start() throws Exception
    {
        CloudStandIn.start();
        if (box == null || System.getProperties().get(RUNNING) != stopper)
        {
            Object other = System.getProperties().get(RUNNING);
            if (other instanceof Runnable)
            {
                ((Runnable) other).run();
            }
            if (stopper != null && other != stopper)
            {
                // a test reset the JVM's properties: this sandbox's box is still running
                stopper.run();
            }
            BoxServer started = null;
            for (int tries = 0; started == null; tries++)
            {
                try
                {
                    started = new BoxServer(BoxServer.DEFAULT_BIND_CODE).start();
                }
                catch (java.net.BindException e)
                {
                    // the other sandbox's sockets close as their receiving threads end
                    if (tries == 50)
                    {
                        throw e;
                    }
                    Thread.sleep(40);
                }
            }
            final BoxServer box2 = started;
            box = box2;
            stopper = () -> {
                try
                {
                    box2.stop();
                }
                catch (java.io.IOException e)
                {
                    throw new IllegalStateException(e);
                }
            };
            System.getProperties().put(RUNNING, stopper);
        }
        box.room.reset();
        return box;
    }

    /** The box, with the phone bound to its room as the bind page binds it. */
    public static BoxServer bound() throws Exception
    {
        start();
        if (!box.room.bindCode.equals(EvAppState.getInstance().getSession().getRoomBindingCode()))
        {
            AtomicReference<BindController.BindResult> result = new AtomicReference<BindController.BindResult>();
            BindController.BindRequest request = new BindController.BindRequest();
            request.code = box.room.bindCode;
            request.listener = result::set;
            BindController.getInstance().bind(RuntimeEnvironment.getApplication(), request);
            CloudStandIn.await(() -> result.get() != null);
        }
        return box;
    }

    /**
     * Starts the phone's LAN link to the box as the app starts it (MSTBOperationManager.init) and waits for its
     * result and for the box's status in the provider (the room's and the player's). Robolectric creates and binds the service as Android does
     * (bindRealServices).
     */
    public static boolean startLan() throws Exception
    {
        System.setProperty("robolectric.bindRealServices", "true");
        MSTBOperationManager.InitParam param = new MSTBOperationManager.InitParam();
        param.context = RuntimeEnvironment.getApplication();
        AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        MSTBOperationManager.getInstance().init(param, result::set);
        CloudStandIn.await(() -> result.get() != null);
        if (result.get())
        {
            CloudStandIn.await(() -> {
                Cursor c = param.context.getContentResolver().query(MSTBDBTable.CONTENT_URI,
                        new String[]{"roomStatus", "playstopStatus"}, null, null, null);
                boolean in = c.moveToFirst() && !c.isNull(0) && !c.isNull(1);
                c.close();
                return in;
            });
        }
        return result.get();
    }

    /** Stops the LAN link (the service is destroyed and frees its ports). */
    public static void stopLan() throws Exception
    {
        MSTBOperationManager.getInstance().release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a message as the app's pages do and waits for its reply. */
    public static EvNetPacket send(EvNetPacket packet) throws Exception
    {
        AtomicReference<EvNetPacket> reply = new AtomicReference<EvNetPacket>();
        packet.listener = reply::set;
        EvNetProxy.getInstance().send(packet);
        CloudStandIn.await(() -> reply.get() != null);
        return reply.get();
    }
}
