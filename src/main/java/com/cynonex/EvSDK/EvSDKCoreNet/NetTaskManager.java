package com.cynonex.EvSDK.EvSDKCoreNet;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs each submitted request on a network thread through the handler registered for its dstType, then gives it
 * back to its listener: on the main thread when it was submitted from the main thread, else on the network thread
 * (so a sendSync from a background thread never waits on the main thread). A cancelled request still comes back,
 * with canceled set. Until start (NetStartupHelper) every request comes back unanswered.
 */
public class NetTaskManager
{
    private static NetTaskManager instance;

    private final AtomicLong lastTaskId = new AtomicLong();
    private final Map<Long, NetRequest> tasks = new ConcurrentHashMap<Long, NetRequest>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    public static synchronized NetTaskManager getInstance()
    {
        if (instance == null)
        {
            instance = new NetTaskManager();
        }
        return instance;
    }

    public synchronized void start()
    {
        if (executor == null)
        {
            executor = Executors.newCachedThreadPool(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread t = new Thread(r, "EvSDKNet");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
    }

    public long submit(final NetRequest request)
    {
        request.taskId = lastTaskId.incrementAndGet();
        tasks.put(request.taskId, request);
        final boolean fromMain = Looper.myLooper() == Looper.getMainLooper();
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                NetCore.NetHandler handler = CoreRegistry.getInstance().get(request.dstType);
                if (!request.canceled && handler != null)
                {
                    handler.handle(request);
                }
                deliver(request, fromMain);
            }
        };
        ExecutorService ex;
        synchronized (this)
        {
            ex = executor;
        }
        if (ex != null)
        {
            ex.execute(task);
        }
        else
        {
            deliver(request, fromMain);
        }
        return request.taskId;
    }

    public void cancel(long taskId)
    {
        NetRequest request = tasks.get(taskId);
        if (request != null)
        {
            request.canceled = true;
        }
    }

    private void deliver(final NetRequest request, boolean onMain)
    {
        tasks.remove(request.taskId);
        if (request.listener == null)
        {
            return;
        }
        if (onMain)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    request.listener.onRecv(request);
                }
            });
        }
        else
        {
            request.listener.onRecv(request);
        }
    }
}
