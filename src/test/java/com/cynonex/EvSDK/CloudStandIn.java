package com.cynonex.EvSDK;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache.DataCache;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.global.EvSDKInit;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.EvSDKRequest;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloud.CloudData;
import standin.cloud.CloudServer;

/**
 * The cloud stand-in for tests: started once per test run on a free loopback port, with the SDK started against
 * it as the app starts it (EvSDKInit.initSDK runs once per process).
 */
public final class CloudStandIn
{
    private static CloudServer server;

    public static synchronized CloudServer start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        DataCache.init(app);
        EvNetProxy.getInstance();
        if (server == null)
        {
            server = new CloudServer(0).start();
            EvSDKInit.EvSDKParam param = new EvSDKInit.EvSDKParam(app);
            param.appId = CloudServer.DEFAULT_APP_ID;
            param.appKey = CloudServer.DEFAULT_APP_KEY;
            param.dcUrl = server.url();
            EvSDKInit.initSDK(param);
        }
        return server;
    }

    /** Runs the main looper until done holds; fails after 30 s (requests left queued by earlier tests may run first). */
    public static void await(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    /** Starts the operation as the app does and waits for its result. */
    @SuppressWarnings("unchecked")
    public static <R extends EvSDKRequest.OperationResult> R run(EvSDKRequest operation,
            EvSDKRequest.OperationParam param) throws InterruptedException
    {
        final EvSDKRequest.OperationResult[] result = new EvSDKRequest.OperationResult[1];
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.onFinishListener = event -> result[0] = event.result;
        operation.start(param, observer);
        await(() -> result[0] != null);
        return (R) result[0];
    }

    /** The last SMS code the stand-in wrote to its log for this phone. */
    public static String smsCode(String phone)
    {
        String code = null;
        Pattern p = Pattern.compile("SMS to " + Pattern.quote(phone) + " \\(\\w+\\): (\\d+)");
        for (String line : server.log())
        {
            Matcher m = p.matcher(line);
            code = m.find() ? m.group(1) : code;
        }
        return code;
    }

    /** A file the stand-in keeps as if uploaded, served at /files/<id>.<ext>; returns its id. */
    public static String storeFile(String ext, byte[] bytes)
    {
        CloudData.StoredFile stored = new CloudData.StoredFile();
        synchronized (server.data)
        {
            stored.id = server.data.nextFileId();
            stored.ext = ext;
            stored.bytes = bytes;
            stored.md5 = "";
            server.data.files.put(stored.id, stored);
        }
        return stored.id;
    }

    /** How many times the stand-in has got this message id. */
    public static int received(String msgId)
    {
        int n = 0;
        List<String> log = server.log();
        for (String line : log)
        {
            n += line.startsWith("<- " + msgId + " ") ? 1 : 0;
        }
        return n;
    }
}
