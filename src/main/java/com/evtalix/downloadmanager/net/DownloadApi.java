package com.evtalix.downloadmanager.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cynonex.Common.server.host.ServerHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates and queries tasks on the download-task server, whose address is the setting
 * {@link ServerHost#getDownloadTaskUrl()}. Each call is a form POST on its own thread; the reply is JSON
 * {success, taskId, files, message}. Listeners are called on the main thread. A reply that is not JSON
 * (an HTTP error) counts as a failure without a message (null).
 */
public class DownloadApi {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface CreateTaskListener {
        void onError(IOException e);

        void onResult(boolean success, String taskId, String message);
    }

    public interface QueryResultListener {
        void onError(IOException e);

        void onResult(boolean success, JSONArray list, String message);
    }

    public interface TaskCallback {
        void onFailure(IOException e);

        void onResult(boolean success, String message);

        void onComplete();
    }

    /** A task for a link on the device chipId: mode 0 downloads it, mode 1 parses it (lists a torrent's files). */
    public static void createTask(Context context, String url, String userId, String chipId, int mode, CreateTaskListener listener) {
        new Thread(() -> {
            try {
                JSONObject reply = post("/task/create", "url", url, "userId", userId, "chipId", chipId, "mode", String.valueOf(mode));
                MAIN.post(() -> listener.onResult(reply.optBoolean("success"), reply.optString("taskId", null), message(reply)));
            } catch (IOException e) {
                MAIN.post(() -> listener.onError(e));
            }
        }).start();
    }

    /** The files of a task: [{index, name, size (decimal bytes), path}], empty while the task is still working. */
    public static void queryTask(Context context, String taskId, String chipId, QueryResultListener listener) {
        new Thread(() -> {
            try {
                JSONObject reply = post("/task/query", "taskId", taskId, "chipId", chipId);
                JSONArray files = reply.optJSONArray("files");
                MAIN.post(() -> listener.onResult(reply.optBoolean("success"), files != null ? files : new JSONArray(), message(reply)));
            } catch (IOException e) {
                MAIN.post(() -> listener.onError(e));
            }
        }).start();
    }

    /** A download task for the chosen files ("[name1, name2]") of the parse task taskId on the device chipId. */
    public static void createTask(Context context, String taskId, String chipId, String names, TaskCallback callback) {
        new Thread(() -> {
            try {
                JSONObject reply = post("/task/select", "taskId", taskId, "chipId", chipId, "names", names);
                MAIN.post(() -> {
                    callback.onResult(reply.optBoolean("success"), message(reply));
                    callback.onComplete();
                });
            } catch (IOException e) {
                MAIN.post(() -> {
                    callback.onFailure(e);
                    callback.onComplete();
                });
            }
        }).start();
    }

    private static String message(JSONObject reply) {
        return reply.has("message") ? reply.optString("message") : null;
    }

    private static JSONObject post(String path, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(ServerHost.getDownloadTaskUrl() + path).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new JSONObject();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            try {
                return new JSONObject(body.toString("UTF-8"));
            } catch (JSONException e) {
                return new JSONObject();
            }
        } finally {
            conn.disconnect();
        }
    }
}
