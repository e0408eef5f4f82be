package ev.image.loader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ev.image.loader.core.request.ImageLoadResult;
import ev.image.loader.core.request.ImageLoadStatus;
import ev.image.loader.core.request.ImageLoadTask;

/**
 * Loads images off the main thread and hands each to its task's callback on the main thread.
 */
public class PlayerManager {

    private static PlayerManager instance = null;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized PlayerManager getInstance() {
        if (null == instance) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public void load(final ImageLoadTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ImageLoadResult result = new ImageLoadResult();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(task.source.url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        result.image = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    result.image = null;
                }
                result.status = null == result.image ? ImageLoadStatus.ImageLoadStatus_Failed
                        : ImageLoadStatus.ImageLoadStatus_Success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != task.callback) {
                            task.callback.onResult(result);
                        }
                    }
                });
            }
        });
    }
}
