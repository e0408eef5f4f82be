package com.cynonex.EvUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The request engine every operation extends. start() wraps a param and an observer into an
 * OperationEvent with a task id and calls onStart; the subclass later calls notifyFinish with the
 * param, the event, its callback or its id. The engine then calls onStop, the taskOnStopListeners
 * and the observer, all on the thread that calls notifyFinish. It also keeps a result cache keyed
 * by OperationParam.paramIsEqual, merges equal requests while one runs (ActionMerge), and stops
 * tasks by id, by owner or all at once with resultForStop() (Canceled).
 */
public class EvSDKRequest
{
    public static class OperationParam
    {
        /**
         * Same class, and when no subclass defines its own paramIsEqual, equal fields. A subclass
         * that defines it calls this first and then compares the fields it cares about.
         */
        public boolean paramIsEqual(OperationParam param)
        {
            if (param == null || param.getClass() != getClass())
            {
                return false;
            }
            for (Class<?> c = getClass(); c != OperationParam.class; c = c.getSuperclass())
            {
                try
                {
                    c.getDeclaredMethod("paramIsEqual", OperationParam.class);
                    return true;
                }
                catch (NoSuchMethodException e)
                {
                    // compare the fields of this level below
                }
                for (Field f : c.getDeclaredFields())
                {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
                    {
                        continue;
                    }
                    try
                    {
                        f.setAccessible(true);
                        if (!Objects.deepEquals(f.get(this), f.get(param)))
                        {
                            return false;
                        }
                    }
                    catch (IllegalAccessException e)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public static class Param extends OperationParam
    {
    }

    public static class OperationResult
    {
        public enum ResultType
        {
            Success, Failed, Canceled
        }

        public ResultType resultType = ResultType.Success;
    }

    public static class Result extends OperationResult
    {
    }

    public interface OperationListener
    {
        void onEvent(OperationEvent event);
    }

    public static class OperationObserver
    {
        public OperationListener onFinishListener = null;
        /** Called instead of onFinishListener when start() is answered from the cache. */
        public OperationListener onCacheMatchedListener = null;
        public Object userData = null;
        private Object owner = null;

        public void setOwner(Object owner)
        {
            this.owner = owner;
        }
    }

    /** One run of a request. */
    public static class OperationEvent
    {
        public OperationParam param = null;
        public OperationResult result = null;
        /** The result again, under the name some observers read; set when the event is delivered. */
        public OperationResult data = null;
        public OperationObserver observer = null;
        public Map<String, Object> extras = new HashMap<String, Object>();
        /** The task id; requestId holds the same value. */
        public long taskId = -1;
        public long requestId = -1;
        /** The handle an operation gives back to notifyFinish (the task id). */
        public Object callback = null;
        public WeakReference<EvSDKRequest> sender = null;
        public Object userData = null;
        /** Equal requests started while this one ran (ActionMerge); they share its result. */
        private final List<OperationEvent> merged = new ArrayList<OperationEvent>();
    }

    public static class OperationRequest
    {
        public OperationParam param = null;
        public OperationObserver observer = null;
        public Map<String, Object> extras = new HashMap<String, Object>();
    }

    public static class CacheEntry
    {
        public OperationParam param = null;
        public OperationResult result = null;
        /** System.currentTimeMillis() when added. */
        public long time = 0;
    }

    public enum DuplicateTaskAction
    {
        ActionNone, ActionMerge
    }

    /** Add every successful result to the cache. */
    public boolean autoAddToCache = false;
    public int maxCacheSize = 10;
    /** Seconds a cache entry stays valid. */
    public long cacheExpireTime = 24 * 60 * 60;
    public DuplicateTaskAction duplicateTaskAction = DuplicateTaskAction.ActionNone;
    /** Called with every finished event, before its observer. */
    public final List<OperationListener> taskOnStopListeners = new ArrayList<OperationListener>();

    private static long sNextTaskId = 0;
    private final List<OperationEvent> running = new ArrayList<OperationEvent>();
    private final List<CacheEntry> cache = new ArrayList<CacheEntry>();

    private static final String TAG = "EvSDKRequest";

    public long start(OperationParam param)
    {
        return start(param, null);
    }

    public long start(OperationParam param, OperationObserver observer)
    {
        OperationRequest request = new OperationRequest();
        request.param = param;
        request.observer = observer;
        return start(request);
    }

    /** Returns the task id. A request answered from the cache, or finished inside onStart, has already finished. */
    public long start(OperationRequest request)
    {
        OperationEvent event = createData();
        event.taskId = event.requestId = ++sNextTaskId;
        event.callback = Long.valueOf(event.taskId);
        event.param = request.param;
        event.observer = request.observer;
        event.sender = new WeakReference<EvSDKRequest>(this);
        event.extras.putAll(request.extras);
        if (request.observer != null)
        {
            event.userData = request.observer.userData;
        }

        CacheEntry entry = findCache(request.param);
        if (entry != null)
        {
            event.result = entry.result;
            deliver(event, true);
            return event.taskId;
        }

        if (duplicateTaskAction == DuplicateTaskAction.ActionMerge)
        {
            for (OperationEvent e : running)
            {
                if (e.param != null && e.param.paramIsEqual(request.param))
                {
                    e.merged.add(event);
                    return event.taskId;
                }
            }
        }

        if (running.isEmpty())
        {
            onStartFirstOperation();
        }
        running.add(event);
        onStart(event);
        return event.taskId;
    }

    /**
     * Finishes a running task. key is its param (by identity), its event, its callback or its
     * task id; an unknown key is ignored. Requests merged into the task get the same result (a
     * stop of the task included); a merged request's own id finishes only that request.
     */
    public void notifyFinish(Object key, OperationResult result)
    {
        for (OperationEvent e : new ArrayList<OperationEvent>(running))
        {
            if (e == key || (e.param != null && e.param == key) || Objects.equals(e.callback, key))
            {
                finish(e, result);
                return;
            }
            for (OperationEvent m : e.merged)
            {
                if (m == key || Objects.equals(m.callback, key))
                {
                    e.merged.remove(m);
                    m.result = result;
                    deliver(m, false);
                    return;
                }
            }
        }
        Logger.debug(TAG, "notifyFinish: no running task for " + key);
    }

    /** Stops the task (or merged request) with this id; it finishes with resultForStop(). */
    public void stop(long taskId)
    {
        notifyFinish(Long.valueOf(taskId), resultForStop());
    }

    /** Stops every request whose observer has this owner. */
    public void stop(Object owner)
    {
        for (OperationEvent e : new ArrayList<OperationEvent>(running))
        {
            for (OperationEvent m : new ArrayList<OperationEvent>(e.merged))
            {
                if (isOwnedBy(m, owner))
                {
                    stop(m.taskId);
                }
            }
            if (isOwnedBy(e, owner))
            {
                stop(e.taskId);
            }
        }
    }

    public void stopAll()
    {
        for (OperationEvent e : new ArrayList<OperationEvent>(running))
        {
            stop(e.taskId);
        }
    }

    /** The request keeps running, but its observer is no longer called. */
    public void removeObserver(long taskId)
    {
        for (OperationEvent e : running)
        {
            if (e.taskId == taskId)
            {
                e.observer = null;
            }
            for (OperationEvent m : e.merged)
            {
                if (m.taskId == taskId)
                {
                    m.observer = null;
                }
            }
        }
    }

    public void addCache(OperationParam param, OperationResult result)
    {
        CacheEntry entry = new CacheEntry();
        entry.param = param;
        entry.result = result;
        entry.time = System.currentTimeMillis();
        onAddCache(entry);
    }

    public void clearCache()
    {
        List<CacheEntry> entries = new ArrayList<CacheEntry>(cache);
        cache.clear();
        onClearCache(entries);
    }

    protected void onStart(OperationEvent event)
    {
    }

    protected void onStop(OperationEvent event)
    {
    }

    /** Called before onStart when no other task of this operation runs. */
    protected void onStartFirstOperation()
    {
    }

    /** Called after a finish that leaves no task of this operation running. */
    protected void onStopLastOperation()
    {
    }

    /** Stores the entry, replacing an equal one and dropping the oldest beyond maxCacheSize. */
    protected void onAddCache(CacheEntry entry)
    {
        for (Iterator<CacheEntry> it = cache.iterator(); it.hasNext(); )
        {
            CacheEntry old = it.next();
            if (old.param != null ? old.param.paramIsEqual(entry.param) : entry.param == null)
            {
                it.remove();
            }
        }
        cache.add(entry);
        while (cache.size() > Math.max(maxCacheSize, 0))
        {
            cache.remove(0);
        }
    }

    protected void onClearCache(List<CacheEntry> entries)
    {
    }

    protected OperationResult resultForStop()
    {
        return createResult(OperationResult.ResultType.Canceled);
    }

    public OperationParam createParam()
    {
        return (OperationParam)createOwn(OperationParam.class, "Param");
    }

    public OperationResult createResult()
    {
        return (OperationResult)createOwn(OperationResult.class, "Result");
    }

    public OperationResult createResult(OperationResult.ResultType type)
    {
        OperationResult result = createResult();
        result.resultType = type;
        return result;
    }

    public OperationResult successResult()
    {
        return createResult(OperationResult.ResultType.Success);
    }

    public OperationResult failedResult()
    {
        return createResult(OperationResult.ResultType.Failed);
    }

    public OperationObserver createObserver()
    {
        return new OperationObserver();
    }

    public OperationObserver createObserver(Object owner, Object userData, OperationListener listener)
    {
        OperationObserver observer = createObserver();
        observer.setOwner(owner);
        observer.userData = userData;
        observer.onFinishListener = listener;
        return observer;
    }

    public OperationEvent createData()
    {
        return new OperationEvent();
    }

    private void finish(OperationEvent event, OperationResult result)
    {
        running.remove(event);
        event.result = result;
        onStop(event);
        if (autoAddToCache && result != null && result.resultType == OperationResult.ResultType.Success)
        {
            addCache(event.param, result);
        }
        deliver(event, false);
        for (OperationEvent m : event.merged)
        {
            m.result = result;
            deliver(m, false);
        }
        if (running.isEmpty())
        {
            onStopLastOperation();
        }
    }

    private void deliver(OperationEvent event, boolean fromCache)
    {
        event.data = event.result;
        for (OperationListener l : new ArrayList<OperationListener>(taskOnStopListeners))
        {
            l.onEvent(event);
        }
        OperationObserver o = event.observer;
        if (o != null)
        {
            OperationListener l = (fromCache && o.onCacheMatchedListener != null) ? o.onCacheMatchedListener : o.onFinishListener;
            if (l != null)
            {
                l.onEvent(event);
            }
        }
    }

    private CacheEntry findCache(OperationParam param)
    {
        long now = System.currentTimeMillis();
        for (Iterator<CacheEntry> it = cache.iterator(); it.hasNext(); )
        {
            CacheEntry entry = it.next();
            if (now - entry.time > cacheExpireTime * 1000L)
            {
                it.remove();
            }
            else if (param != null && entry.param.paramIsEqual(param))
            {
                return entry;
            }
        }
        return null;
    }

    private static boolean isOwnedBy(OperationEvent event, Object owner)
    {
        return owner != null && event.observer != null && owner.equals(event.observer.owner);
    }

    /**
     * An instance of the operation's own param or result type: the nested static subclass of base
     * declared by the nearest class of this operation's hierarchy, else the top-level class
     * "&lt;ClassName&gt;Param"/"Result" beside it; the base type when there is none.
     */
    private Object createOwn(Class<?> base, String suffix)
    {
        for (Class<?> c = getClass(); c != null && c != EvSDKRequest.class; c = c.getSuperclass())
        {
            for (Class<?> nested : c.getDeclaredClasses())
            {
                if (base.isAssignableFrom(nested) && Modifier.isStatic(nested.getModifiers())
                        && !Modifier.isAbstract(nested.getModifiers()))
                {
                    return instantiate(nested);
                }
            }
            try
            {
                Class<?> sibling = Class.forName(c.getName() + suffix, false, c.getClassLoader());
                if (base.isAssignableFrom(sibling))
                {
                    return instantiate(sibling);
                }
            }
            catch (ClassNotFoundException e)
            {
                // look further up
            }
        }
        return instantiate(base);
    }

    private static Object instantiate(Class<?> type)
    {
        try
        {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }
}
