/*
 * Stand-in for the download-task server of the download manager (outside code, not served by any registry).
 * The app reaches it through com.evtalix.downloadmanager.net.DownloadApi at the setting
 * ServerHost.getDownloadTaskUrl(). It does the work itself on the links it is given:
 *  POST /task/create  url, userId, chipId, mode  -> {success, taskId | message}
 *       mode 0 fetches the http/https/ftp link into <storage>/<chipId>/; mode 1 fetches a .torrent and lists
 *       its files (magnet links would need the BitTorrent network, which this stand-in does not join).
 *  POST /task/query   taskId, chipId             -> {success, files: [{index, name, size, path}] | message};
 *       files is empty while the task is still working.
 *  POST /task/select  taskId, chipId, names      -> {success, taskId | message}: a task for the chosen files
 *       ("[name1, name2]") of a parse task; it is recorded and reported, their content is not fetched.
 * Start alone: java -cp target/classes:<gson jar> standin.downloads.DownloadTaskServer [port] [storage dir]
 */
package standin.downloads;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Serves three form-posted routes on the loopback address; handle decodes each request body into a
 * map and answers with status 200 and a JSON body, with the success flag carrying the outcome. A
 * create call stores a Task under the next counter id and fills it on a daemon thread, which ends
 * by setting either done or error, so query reports files only after that thread finishes and only
 * for the same chipId. Select copies the matching file records of a finished parse task into a new
 * task that is already done. Tasks stay in the map for the life of the server.
 */
public class DownloadTaskServer {
    private static class Task {
        final String chipId;
        final boolean parse;
        final List<Map<String, String>> files = new ArrayList<>();
        volatile boolean done;
        volatile String error;

        Task(String chipId, boolean parse) {
            this.chipId = chipId;
            this.parse = parse;
        }
    }

    private final HttpServer server;
    private final File storage;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public DownloadTaskServer(int port, File storage) throws IOException {
        this.storage = storage;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/task/create", ex -> handle(ex, this::create));
        server.createContext("/task/query", ex -> handle(ex, this::query));
        server.createContext("/task/select", ex -> handle(ex, this::select));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> create(Map<String, String> form) {
        String url = form.getOrDefault("url", "").trim();
        String chipId = form.getOrDefault("chipId", "");
        if (chipId.isEmpty()) {
            return failure("没有指定设备");
        }
        String scheme;
        try {
            scheme = String.valueOf(new URI(url).getScheme()).toLowerCase();
        } catch (Exception e) {
            return failure("链接无效");
        }
        if (!Arrays.asList("http", "https", "ftp").contains(scheme)) {
            return failure("不支持的链接：" + scheme);
        }
        Task task = new Task(chipId, "1".equals(form.get("mode")));
        String id = String.valueOf(nextId.getAndIncrement());
        tasks.put(id, task);
        Thread worker = new Thread(() -> {
            try {
                if (task.parse) {
                    listTorrent(task, fetch(url));
                } else {
                    download(task, url);
                }
                task.done = true;
            } catch (Exception e) {
                task.error = "任务失败：" + e;
            }
        });
        worker.setDaemon(true);
        worker.start();
        Map<String, Object> reply = success();
        reply.put("taskId", id);
        return reply;
    }

    private Map<String, Object> query(Map<String, String> form) {
        Task task = tasks.get(form.getOrDefault("taskId", ""));
        if (task == null || !task.chipId.equals(form.get("chipId"))) {
            return failure("任务不存在");
        }
        if (task.error != null) {
            return failure(task.error);
        }
        Map<String, Object> reply = success();
        reply.put("files", task.done ? task.files : new ArrayList<>());
        return reply;
    }

    private Map<String, Object> select(Map<String, String> form) {
        Task parsed = tasks.get(form.getOrDefault("taskId", ""));
        if (parsed == null || !parsed.parse || !parsed.done || !parsed.chipId.equals(form.get("chipId"))) {
            return failure("解析任务不存在");
        }
        String names = form.getOrDefault("names", "[]").trim();
        names = names.startsWith("[") && names.endsWith("]") ? names.substring(1, names.length() - 1) : names;
        Task task = new Task(parsed.chipId, false);
        for (String name : names.split(", ")) {
            Map<String, String> file = parsed.files.stream().filter(f -> f.get("name").equals(name)).findFirst().orElse(null);
            if (file == null) {
                return failure("文件不存在：" + name);
            }
            task.files.add(file);
        }
        task.done = true;
        String id = String.valueOf(nextId.getAndIncrement());
        tasks.put(id, task);
        Map<String, Object> reply = success();
        reply.put("taskId", id);
        return reply;
    }

    private void download(Task task, String url) throws IOException {
        String path = URI.create(url).getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        name = name.isEmpty() ? "download" : URLDecoder.decode(name, "UTF-8");
        File dir = new File(storage, task.chipId);
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = open(url)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        task.files.add(file(0, name, file.length(), dir.getPath()));
    }

    /** The files of a torrent (its bencoded info dictionary: one file, or a folder of files). */
    @SuppressWarnings("unchecked")
    private void listTorrent(Task task, byte[] torrent) {
        Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) new Bencode(torrent).next()).get("info");
        String name = (String) info.get("name");
        String dir = new File(new File(storage, task.chipId), name).getPath();
        List<Object> files = (List<Object>) info.get("files");
        if (files == null) {
            task.files.add(file(0, name, (Long) info.get("length"), new File(storage, task.chipId).getPath()));
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            Map<String, Object> f = (Map<String, Object>) files.get(i);
            List<String> parts = new ArrayList<>();
            for (Object part : (List<Object>) f.get("path")) {
                parts.add((String) part);
            }
            task.files.add(file(i, String.join("/", parts), (Long) f.get("length"), dir));
        }
    }

    private static Map<String, String> file(int index, String name, long size, String path) {
        Map<String, String> file = new LinkedHashMap<>();
        file.put("index", String.valueOf(index));
        file.put("name", name);
        file.put("size", String.valueOf(size));
        file.put("path", path);
        return file;
    }

    private static InputStream open(String url) throws IOException {
        URLConnection conn = URI.create(url).toURL().openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        return conn.getInputStream();
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = open(url)) {
            return in.readAllBytes();
        }
    }

    private static Map<String, Object> success() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        return reply;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        reply.put("message", message);
        return reply;
    }

    private static void handle(HttpExchange ex, Function<Map<String, String>, Map<String, Object>> action) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] reply = new Gson().toJson(action.apply(form)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** A bencode reader: integers (Long), strings (UTF-8), lists and dictionaries. */
    private static class Bencode {
        private final byte[] data;
        private int pos;

        Bencode(byte[] data) {
            this.data = data;
        }

        Object next() {
            byte c = data[pos];
            if (c == 'i') {
                int end = indexOf('e');
                long value = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
                pos = end + 1;
                return value;
            }
            if (c == 'l' || c == 'd') {
                pos++;
                List<Object> list = new ArrayList<>();
                Map<String, Object> dict = new LinkedHashMap<>();
                while (data[pos] != 'e') {
                    if (c == 'l') {
                        list.add(next());
                    } else {
                        dict.put((String) next(), next());
                    }
                }
                pos++;
                return c == 'l' ? list : dict;
            }
            int colon = indexOf(':');
            int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
            String value = new String(data, colon + 1, length, StandardCharsets.UTF_8);
            pos = colon + 1 + length;
            return value;
        }

        private int indexOf(char c) {
            int i = pos;
            while (data[i] != c) {
                i++;
            }
            return i;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8400;
        File storage = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/standin-downloads");
        DownloadTaskServer server = new DownloadTaskServer(port, storage);
        System.out.println("download-task stand-in on http://127.0.0.1:" + server.getPort() + ", storage " + storage);
    }
}
