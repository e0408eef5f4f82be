/*
 * Part of the cloud stand-in (see CloudServer): what the member screens send besides the P5xx accounts: the
 * logged-in user's heartbeat (D030), the forgotten password by phone (D120 code, D122 check, D124 new password),
 * and setting a password with a phone for an account that has none (P024). SMS codes go to the log.
 */
package standin.cloud;

import java.util.HashMap;
import java.util.Map;

import standin.cloud.CloudData.Account;

final class MemberMessages implements CloudServer.Module
{
    /** The last heartbeat of each user, in ms. */
    final Map<String, Long> heartbeats = new HashMap<String, Long>();
    /** Checked reset codes: the token given back by D122 -> the user it resets. */
    private final Map<String, String> resetTokens = new HashMap<String, String>();

    @Override
    public void install(CloudServer server)
    {
        server.register("D030", m -> {     // heartbeat
            if (m.require("userid"))
            {
                heartbeats.put(m.str("userid"), System.currentTimeMillis());
                SocialMessages.seen(m);
            }
        });
        server.register("D120", m -> {     // SMS code for a forgotten password
            if (!m.require("phonenum"))
            {
                return;
            }
            if (m.server.data.byPhone(m.str("phonenum")) == null)
            {
                m.fail(CloudServer.E_NOT_FOUND, "该手机号未注册");
                return;
            }
            String code = m.server.data.randomDigits(6);
            m.server.data.smsCodes.put("find:" + m.str("phonenum"), code);
            m.server.log("SMS to " + m.str("phonenum") + " (find): " + code);
        });
        server.register("D122", m -> {     // check the code: the user, a token for D124 and the phone
            if (!m.require("phonenum", "smscode"))
            {
                return;
            }
            String key = "find:" + m.str("phonenum");
            Account a = m.server.data.byPhone(m.str("phonenum"));
            if (a == null || !m.str("smscode").equals(m.server.data.smsCodes.get(key)))
            {
                m.fail(CloudServer.E_SMS_CODE, "验证码错误");
                return;
            }
            m.server.data.smsCodes.remove(key);
            String token = m.server.data.randomHex(8);
            resetTokens.put(token, a.id);
            m.put("customerid", a.id);
            m.put("validatecode", token);
            m.put("customer", a.phone);
        });
        server.register("D124", m -> {     // the new password, with the token of D122
            if (!m.require("customerid", "newpassword", "validatecode"))
            {
                return;
            }
            Account a = m.server.data.accounts.get(m.str("customerid"));
            if (a == null || !a.id.equals(resetTokens.remove(m.str("validatecode"))))
            {
                m.fail(CloudServer.E_SMS_CODE, "验证码已失效");
                return;
            }
            a.password = m.str("newpassword");
        });
        server.register("P024", m -> {     // a password and a phone (its bind code) for the account
            if (!m.require("customerid", "loginpsw", "phonevalidcode", "phoneno"))
            {
                return;
            }
            Account a = m.server.data.accounts.get(m.str("customerid"));
            String key = "bind:" + m.str("phoneno");
            Account owner = m.server.data.byPhone(m.str("phoneno"));
            if (a == null)
            {
                m.fail(CloudServer.E_NOT_FOUND, "用户不存在");
            }
            else if (owner != null && owner != a)
            {
                m.fail(CloudServer.E_PHONE_BOUND, "该手机号已被绑定");
            }
            else if (!m.str("phonevalidcode").equals(m.server.data.smsCodes.get(key)))
            {
                m.fail(CloudServer.E_SMS_CODE, "验证码错误");
            }
            else
            {
                m.server.data.smsCodes.remove(key);
                a.phone = m.str("phoneno");
                a.password = m.str("loginpsw");
                a.autoRegistered = false;
            }
        });
    }
}
