/*
 * Runs each load on a two-thread pool, downloading and decoding the image at the task's URL, then
 * posts the result to the main thread. A task stays in the pending set from load until its answer;
 * cancelImage, cancelAll and stop take tasks out, and the posted runnable calls back only if it
 * can still remove its task.
 */
package ev.image.loader.core;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ev.image.loader.core.request.ImageLoadResult;
import ev.image.loader.core.request.ImageLoadStatus;
import ev.image.loader.core.request.ImageLoadTask;

/**
 * Loads images off the main thread and hands each to its task's callback on the main thread,
 * unless the image's load was cancelled before it came.
 */
public class PlayerManager {

    private static PlayerManager instance = null;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because loads add from the caller's thread while the main thread removes.
     */
    private final Set<ImageLoadTask> pending = Collections.synchronizedSet(new HashSet<ImageLoadTask>());

    public static synchronized PlayerManager getInstance() {
        if (null == instance) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public void load(final ImageLoadTask task) {
        pending.add(task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ImageLoadResult result = new ImageLoadResult();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(task.source.url).openConnection();
                    // getInputStream throws for HTTP error codes, and the catch below turns that
                    // into a failed result.
                    try (InputStream in = connection.getInputStream()) {
                        result.image = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    result.image = null;
                }
                // decodeStream returns null for data it cannot decode, so that case also ends as
                // Failed.
                result.status = null == result.image ? ImageLoadStatus.ImageLoadStatus_Failed
                        : ImageLoadStatus.ImageLoadStatus_Success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove returns false when the task was cancelled meanwhile; removing
                        // also consumes it, so a task is answered at most once.
                        if (pending.remove(task) && null != task.callback) {
                            task.callback.onResult(result);
                        }
                    }
                });
            }
        });
    }

    /** The loads of this image are not answered. */
    public void cancelImage(String url) {
        // A synchronized set's iterator needs a manual lock on the set, or a concurrent add or
        // remove could break the loop.
        synchronized (pending) {
            for (Iterator<ImageLoadTask> i = pending.iterator(); i.hasNext(); ) {
                if (i.next().source.url.equals(url)) {
                    i.remove();
                }
            }
        }
    }

    /** No load still running is answered. */
    public void stop() {
        pending.clear();
    }

    public void cancelAll(List<String> urls) {
        for (String url : urls) {
            cancelImage(url);
        }
    }
}
