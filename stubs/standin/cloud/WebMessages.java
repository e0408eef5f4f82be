/*
 * Part of the cloud stand-in (see CloudServer): what the web front end's bridge asks of the cloud, the app's latest
 * release (D010) and the sung songs uploaded as works to be shared (D518).
 */
package standin.cloud;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class WebMessages implements CloudServer.Module
{
    /** The latest release of the app this stand-in offers, and what is new in it. */
    public volatile String latestVersion = "1.5.3";
    public volatile String releaseNotes = "";

    /** The works uploaded, in order: workid, songid, songname, singername, score, userid. */
    public final List<JsonObject> works = new ArrayList<JsonObject>();

    @Override
    public void install(CloudServer server)
    {
        server.register("D010", m -> {
            if (m.require("appversion"))
            {
                m.put("newversion", latestVersion);
                m.put("description", releaseNotes);
                m.put("updateurl", m.server.url() + "/release/duochang-" + latestVersion + ".apk");
            }
        });
        server.register("D518", m -> {
            if (!m.require("songid"))
            {
                return;
            }
            JsonObject work = new JsonObject();
            synchronized (works)
            {
                work.addProperty("workid", String.valueOf(works.size() + 1));
                for (String key : new String[]{"songid", "songname", "singername", "score", "userid"})
                {
                    work.addProperty(key, m.str(key));
                }
                works.add(work);
            }
            m.put("workid", Message.text(work, "workid"));
            m.put("shareurl", m.server.url() + "/work/" + Message.text(work, "workid"));
        });
    }
}
