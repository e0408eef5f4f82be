/*
 * Part of the cloud stand-in (see CloudServer): one D/P message and its reply.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class Message
{
    public final CloudServer server;
    public final String cmdid;
    public final JsonObject body;
    public final JsonObject reply = new JsonObject();

    Message(CloudServer server, JsonObject body)
    {
        this.server = server;
        this.body = body;
        this.cmdid = text(body, "cmdid");
        reply.addProperty("cmdid", cmdid == null ? null : CloudServer.replyId(cmdid));
        reply.addProperty("errorcode", 0);
        reply.addProperty("errormessage", "");
    }

    /** A text field of a JSON object, null when absent or not a value. */
    public static String text(JsonObject object, String key)
    {
        JsonElement e = object.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    public String str(String key)
    {
        return text(body, key);
    }

    /** The request's records ("rs"). */
    public List<JsonObject> records()
    {
        List<JsonObject> list = new ArrayList<JsonObject>();
        JsonElement rs = body.get("rs");
        if (rs != null && rs.isJsonArray())
        {
            for (JsonElement e : rs.getAsJsonArray())
            {
                if (e.isJsonObject())
                {
                    list.add(e.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** False, with an E_PARAM reply, when one of the fields is missing or empty. */
    public boolean require(String... keys)
    {
        for (String key : keys)
        {
            String value = str(key);
            if (value == null || value.isEmpty())
            {
                fail(CloudServer.E_PARAM, "missing " + key);
                return false;
            }
        }
        return true;
    }

    public void put(String key, String value)
    {
        reply.addProperty(key, value);
    }

    public void addRecord(JsonObject record)
    {
        if (!reply.has("rs"))
        {
            reply.add("rs", new JsonArray());
        }
        reply.getAsJsonArray("rs").add(record);
    }

    public void fail(int errorCode, String errorMessage)
    {
        reply.addProperty("errorcode", errorCode);
        reply.addProperty("errormessage", errorMessage);
        reply.addProperty("innererrorcode", String.valueOf(errorCode));
    }
}
