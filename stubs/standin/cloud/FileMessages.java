/*
 * Part of the cloud stand-in (see CloudServer): the upload server's address (D012), the chunked multipart upload
 * of BaseHttpUploadCore at /upload, and downloads with Range from /files/<id>.<ext>.
 *
 * Upload replies (UploadUtil.ParseHttpResponse): 0 chunk stored; -1 last chunk stored, the file is complete
 * (fileid, fileurl); 10 a file with this MD5 is already here (fileid, fileurl); 4 send from "chunk" on (resume);
 * 8 a part is missing; 9 the chunks do not add up to the MD5.
 */
package standin.cloud;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves uploads and downloads from the in-memory CloudData. Each upload POST is parsed as
 * multipart, and the chunks for one MD5 are appended in order to an Upload that is kept until the
 * last chunk arrives. The whole file is then checked against that MD5 and stored as a StoredFile,
 * whose id and extension form the /files URL that download reads back. Upload and download both
 * lock server.data, as the message handlers do. Of a Range header, download uses only the start of
 * a "bytes=N-" form: any end offset is ignored and the rest of the file is sent with status 206.
 */
final class FileMessages implements CloudServer.Module
{
    static final String UPLOAD_PATH = "/upload";
    static final String FILES_PATH = "/files/";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static final class Upload
    {
        String ext;
        int chunks;
        int next;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    /** Uploads under way, by the MD5 of the whole file. */
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();

    static String fileUrl(CloudServer server, CloudData.StoredFile file)
    {
        return server.url() + FILES_PATH + file.id + "." + file.ext;
    }

    @Override
    public void install(final CloudServer server)
    {
        server.register("D012", m -> m.put("serveraddress", m.server.url() + UPLOAD_PATH));
        server.context(UPLOAD_PATH, exchange -> upload(server, exchange));
        server.context(FILES_PATH, exchange -> download(server, exchange));
    }

    private void upload(CloudServer server, HttpExchange exchange) throws IOException
    {
        Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
                CloudServer.readAll(exchange.getRequestBody()));
        String md5 = text(parts, "md5value");
        int chunk = number(parts, "chunk");
        int chunks = number(parts, "chunks");
        byte[] data = parts.get("file");
        JsonObject reply = new JsonObject();
        synchronized (server.data)
        {
            CloudData.StoredFile done = null;
            for (CloudData.StoredFile f : server.data.files.values())
            {
                done = f.md5.equals(md5) ? f : done;
            }
            Upload u = uploads.get(md5);
            if (done != null)
            {
                complete(server, reply, 10, done);
            }
            else if (md5 == null || data == null || chunk < 0 || chunks <= 0)
            {
                reply.addProperty("errorcode", 8);
                reply.addProperty("message", "协议填写错误");
            }
            else if ((u == null && chunk != 0) || (u != null && chunk != u.next))
            {
                reply.addProperty("errorcode", 4);
                reply.addProperty("message", "续传");
                reply.addProperty("chunk", u == null ? 0 : u.next);
            }
            else
            {
                if (u == null)
                {
                    u = new Upload();
                    u.ext = text(parts, "fileext");
                    u.chunks = chunks;
                    uploads.put(md5, u);
                }
                u.bytes.write(data);
                u.next++;
                if (u.next < u.chunks)
                {
                    reply.addProperty("errorcode", 0);
                }
                else
                {
                    uploads.remove(md5);
                    byte[] all = u.bytes.toByteArray();
                    if (!md5.equals(md5Hex(all)))
                    {
                        reply.addProperty("errorcode", 9);
                        reply.addProperty("message", "MD5校验错误");
                    }
                    else
                    {
                        CloudData.StoredFile file = new CloudData.StoredFile();
                        file.id = server.data.nextFileId();
                        file.ext = u.ext == null ? "bin" : u.ext.replaceFirst("^\\.", "");
                        file.bytes = all;
                        file.md5 = md5;
                        server.data.files.put(file.id, file);
                        complete(server, reply, -1, file);
                    }
                }
            }
        }
        server.log("upload chunk " + chunk + "/" + chunks + " of " + md5 + " -> " + reply);
        CloudServer.send(exchange, 200, "text/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void complete(CloudServer server, JsonObject reply, int errorCode, CloudData.StoredFile file)
    {
        reply.addProperty("errorcode", errorCode);
        reply.addProperty("fileid", file.id);
        reply.addProperty("fileurl", fileUrl(server, file));
    }

    private static void download(CloudServer server, HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
        int dot = name.indexOf('.');
        CloudData.StoredFile file;
        synchronized (server.data)
        {
            file = server.data.files.get(dot < 0 ? name : name.substring(0, dot));
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        server.log("download " + name + (range == null ? "" : " " + range));
        if (file == null)
        {
            CloudServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6)
        {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        }
        if (from > file.bytes.length)
        {
            CloudServer.send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        if (range != null)
        {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (file.bytes.length - 1) + "/" + file.bytes.length);
        }
        CloudServer.send(exchange, range == null ? 200 : 206, "application/octet-stream",
                Arrays.copyOfRange(file.bytes, from, file.bytes.length));
    }

    private static String text(Map<String, byte[]> parts, String name)
    {
        byte[] b = parts.get(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static int number(Map<String, byte[]> parts, String name)
    {
        try
        {
            return Integer.parseInt(text(parts, name));
        }
        catch (RuntimeException e)
        {
            return -1;
        }
    }

    static String md5Hex(byte[] bytes)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
            {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body)
    {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0)
        {
            return parts;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0)
        {
            int start = pos + delimiter.length + 2;
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0)
            {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find())
            {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
