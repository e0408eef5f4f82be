/*
 * Part of the cloud stand-in (see CloudServer): the app check (D000, what EvNetworkChecker sends through DcConfig)
 * and the room bind token (D026, EvStbTokenGetter).
 */
package standin.cloud;

import com.google.gson.JsonObject;

final class SystemMessages implements CloudServer.Module
{
    @Override
    public void install(CloudServer server)
    {
        server.register("D000", m -> {
            if (checkApp(m))
            {
                m.put("authcode", m.server.data.randomHex(16));
                m.put("validatecode", m.server.data.randomDigits(8));
                m.put("serverip", m.server.url());
                m.put("grayscaletest", "1");
            }
        });
        server.register("D026", m -> {
            if (checkApp(m) && m.require("companycode"))
            {
                // The bind token as BindTokenCrypto.parse reads it; this stand-in hands out unencrypted ones.
                JsonObject token = new JsonObject();
                token.addProperty("version", 1);
                token.addProperty("encrypttype", -1);
                token.addProperty("encryptkey", "");
                token.addProperty("token", m.server.data.randomHex(16));
                m.put("token", token.toString());
            }
        });
    }

    private static boolean checkApp(Message m)
    {
        if (m.server.data.isApp(m.str("appid"), m.str("appkey")))
        {
            return true;
        }
        m.fail(CloudServer.E_APP, "应用未授权");
        return false;
    }
}
