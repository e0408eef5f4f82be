/*
 * Part of the cloud stand-in (see CloudServer): accounts (P500-P549). Passwords are kept as the app sends them
 * (MD5 texts). SMS codes are written to the log, not sent.
 */
package standin.cloud;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudData.Account;

final class AccountMessages implements CloudServer.Module
{
    @Override
    public void install(CloudServer server)
    {
        server.register("P500", m -> {     // register by user name
            if (!m.require("username", "userpassword"))
            {
                return;
            }
            if (m.server.data.byName(m.str("username")) != null)
            {
                m.fail(CloudServer.E_TAKEN, "用户名已存在");
                return;
            }
            Account a = m.server.data.newAccount();
            a.name = m.str("username");
            a.nick = orElse(m.str("usernickname"), a.name);
            a.password = m.str("userpassword");
            m.put("userid", a.id);
        });
        server.register("P502", m -> {     // SMS code to register by phone
            if (m.require("userphonenumber") && phoneFree(m, CloudServer.E_PHONE_REGISTERED))
            {
                sendSms(m, "register");
            }
        });
        server.register("P504", m -> {     // register by phone
            if (m.require("userphonenumber", "phonevalidatecode", "userpassword")
                    && phoneFree(m, CloudServer.E_PHONE_REGISTERED) && takeSms(m, "register"))
            {
                Account a = m.server.data.newAccount();
                a.phone = m.str("userphonenumber");
                a.nick = orElse(m.str("usernickname"), a.phone);
                a.password = m.str("userpassword");
                m.put("userid", a.id);
            }
        });
        server.register("P506", m -> {     // auto-register the device
            CloudData data = m.server.data;
            String device = m.str("imei") + "/" + m.str("androidid") + "/" + m.str("randnum");
            Account a = data.accounts.get(orElse(m.str("lastuserid"), ""));
            if (a == null || !a.autoRegistered)
            {
                a = data.accounts.get(orElse(data.devices.get(device), ""));
            }
            if (a == null)
            {
                a = data.newAccount();
                a.autoRegistered = true;
                a.nick = "用户" + a.id;
                data.devices.put(device, a.id);
            }
            m.put("userid", a.id);
        });
        server.register("P508", m -> {     // login by name or phone
            if (!m.require("userpassword"))
            {
                return;
            }
            Account a = m.server.data.byName(m.str("username"));
            if (a == null)
            {
                a = m.server.data.byPhone(m.str("userphonenumber"));
            }
            if (a == null || !m.str("userpassword").equals(a.password))
            {
                m.fail(CloudServer.E_PASSWORD, "用户名或密码错误");
                return;
            }
            m.put("userid", a.id);
            SocialMessages.loggedIn(m, a.id);
        });
        server.register("P510", m -> user(m));     // logout
        server.register("P512", m -> {     // the file server
            if (user(m) != null)
            {
                m.put("fileserverurl", m.server.url() + FileMessages.UPLOAD_PATH);
            }
        });
        server.register("P514", m -> {     // an uploaded file becomes the user's avatar
            Account a = user(m);
            if (a == null || !m.require("fileid"))
            {
                return;
            }
            CloudData.StoredFile file = m.server.data.files.get(m.str("fileid"));
            if (file == null)
            {
                m.fail(CloudServer.E_NOT_FOUND, "文件不存在");
                return;
            }
            a.avatarUrl = FileMessages.fileUrl(m.server, file);
        });
        server.register("P516", m -> {     // change password
            Account a = user(m);
            if (a == null || !m.require("userpasswordold", "userpassword"))
            {
                return;
            }
            if (!m.str("userpasswordold").equals(a.password))
            {
                m.fail(CloudServer.E_PASSWORD, "原密码错误");
                return;
            }
            a.password = m.str("userpassword");
        });
        server.register("P518", m -> users(m, false));
        server.register("P520", m -> users(m, true));
        server.register("P522", m -> {     // set details
            Account a = user(m);
            if (a != null)
            {
                a.nick = orElse(m.str("usernickname"), a.nick);
                a.gender = orElse(m.str("usergender"), a.gender);
                a.birthday = orElse(m.str("userbirthday"), a.birthday);
            }
        });
        server.register("P524", m -> {     // search by name, nick name or phone, among those who allow it
            String key = orElse(m.str("searchkeyword"), "").toLowerCase();
            List<Account> found = new ArrayList<Account>();
            for (Account a : m.server.data.accounts.values())
            {
                if ("1".equals(a.privacy.get("1")) && !key.isEmpty()
                        && (contains(a.name, key) || contains(a.nick, key) || key.equals(a.phone)))
                {
                    found.add(a);
                }
            }
            int from = Math.max(0, Integer.parseInt(orElse(m.str("rangeindex"), "0")));
            int count = Integer.parseInt(orElse(m.str("rangecount"), "20"));
            for (int i = from; i < found.size() && i < from + count; i++)
            {
                JsonObject r = new JsonObject();
                r.addProperty("userid", found.get(i).id);
                m.addRecord(r);
            }
        });
        server.register("P526", m -> {     // SMS code to bind a phone
            if (user(m) != null && m.require("userphonenumber") && phoneFree(m, CloudServer.E_PHONE_BOUND))
            {
                sendSms(m, "bind");
            }
        });
        server.register("P528", m -> {     // bind a phone
            Account a = user(m);
            if (a != null && m.require("userphonenumber") && phoneFree(m, CloudServer.E_PHONE_BOUND)
                    && takeSms(m, "bind"))
            {
                a.phone = m.str("userphonenumber");
            }
        });
        server.register("P530", m -> {     // SMS code to reset the password
            if (registered(m) != null)
            {
                sendSms(m, "reset");
            }
        });
        server.register("P532", m -> {     // reset the password, which logs in
            Account a = registered(m);
            if (a != null && m.require("userpassword") && takeSms(m, "reset"))
            {
                a.password = m.str("userpassword");
                m.put("userid", a.id);
            }
        });
        server.register("P534", m -> {     // privacy settings
            Account a = user(m);
            if (a == null)
            {
                return;
            }
            for (String[] item : CloudData.PRIVACY_ITEMS)
            {
                JsonObject r = new JsonObject();
                r.addProperty("privacyid", item[0]);
                r.addProperty("privacyname", item[1]);
                r.addProperty("privacyvalue", a.privacy.get(item[0]));
                m.addRecord(r);
            }
        });
        server.register("P536", m -> {
            Account a = user(m);
            if (a == null)
            {
                return;
            }
            for (JsonObject r : m.records())
            {
                String id = Message.text(r, "privacyid");
                if (a.privacy.containsKey(id))
                {
                    a.privacy.put(id, "1".equals(Message.text(r, "privacyvalue")) ? "1" : "0");
                }
            }
        });
        server.register("P538", m -> {     // SNS login, creating the account the first time
            if (!m.require("snstype", "snsuserid"))
            {
                return;
            }
            CloudData data = m.server.data;
            Account a = data.accounts.get(orElse(data.snsBindings.get(snsKey(m)), ""));
            m.put("usernewlycreated", a == null ? "1" : "0");
            if (a == null)
            {
                a = data.newAccount();
                a.nick = orElse(m.str("snsnickname"), "用户" + a.id);
                bindSns(m, a);
            }
            m.put("userid", a.id);
            SocialMessages.loggedIn(m, a.id);
        });
        server.register("P540", m -> {     // bind an SNS account
            Account a = user(m);
            if (a == null || !m.require("snstype", "snsuserid"))
            {
                return;
            }
            String owner = m.server.data.snsBindings.get(snsKey(m));
            if (owner != null && !owner.equals(a.id))
            {
                m.fail(CloudServer.E_TAKEN, "该账号已绑定其他用户");
                return;
            }
            bindSns(m, a);
        });
        server.register("P542", m -> {     // SNS bindings
            Account a = user(m);
            if (a == null)
            {
                return;
            }
            for (String type : a.sns.keySet())
            {
                JsonObject r = new JsonObject();
                r.addProperty("snstype", type);
                r.addProperty("snsconnected", "1");
                m.addRecord(r);
            }
        });
        server.register("P544", m -> {     // is the user auto-registered
            Account a = user(m);
            if (a != null)
            {
                m.put("userisautoregister", a.autoRegistered ? "1" : "0");
            }
        });
        server.register("P546", m -> {     // SMS code for the quick login
            if (m.require("userphonenumber"))
            {
                sendSms(m, "login");
            }
        });
        server.register("P548", m -> {     // quick login by phone and SMS code, creating the account the first time
            if (!m.require("userphonenumber") || !takeSms(m, "login"))
            {
                return;
            }
            Account a = m.server.data.byPhone(m.str("userphonenumber"));
            m.put("usernewlycreated", a == null ? "1" : "0");
            if (a == null)
            {
                a = m.server.data.newAccount();
                a.phone = m.str("userphonenumber");
                a.nick = a.phone;
            }
            m.put("userid", a.id);
            SocialMessages.loggedIn(m, a.id);
        });
    }

    private static String orElse(String value, String other)
    {
        return value == null || value.isEmpty() ? other : value;
    }

    private static boolean contains(String text, String key)
    {
        return text != null && text.toLowerCase().contains(key);
    }

    /** The account of "userid", or null with an error reply. */
    private static Account user(Message m)
    {
        Account a = m.server.data.accounts.get(orElse(m.str("userid"), ""));
        if (a == null)
        {
            m.fail(CloudServer.E_NOT_FOUND, "用户不存在");
        }
        return a;
    }

    /** The account of "userphonenumber", or null with an error reply. */
    private static Account registered(Message m)
    {
        Account a = m.require("userphonenumber") ? m.server.data.byPhone(m.str("userphonenumber")) : null;
        if (a == null && m.reply.get("errorcode").getAsInt() == 0)
        {
            m.fail(CloudServer.E_NOT_FOUND, "该手机号未注册");
        }
        return a;
    }

    private static boolean phoneFree(Message m, int errorCode)
    {
        if (m.server.data.byPhone(m.str("userphonenumber")) == null)
        {
            return true;
        }
        m.fail(errorCode, errorCode == CloudServer.E_PHONE_BOUND ? "该手机号已被绑定" : "该手机号已注册");
        return false;
    }

    private static void sendSms(Message m, String purpose)
    {
        String phone = m.str("userphonenumber");
        String code = m.server.data.randomDigits(6);
        m.server.data.smsCodes.put(purpose + ":" + phone, code);
        m.server.log("SMS to " + phone + " (" + purpose + "): " + code);
    }

    /** Uses up the code sent to this phone for this purpose; false, with an error reply, when it is not it. */
    private static boolean takeSms(Message m, String purpose)
    {
        String key = purpose + ":" + m.str("userphonenumber");
        String code = m.str("phonevalidatecode");
        if (code != null && code.equals(m.server.data.smsCodes.get(key)))
        {
            m.server.data.smsCodes.remove(key);
            return true;
        }
        m.fail(CloudServer.E_SMS_CODE, "验证码错误");
        return false;
    }

    private static String snsKey(Message m)
    {
        return m.str("snstype") + ":" + m.str("snsuserid");
    }

    private static void bindSns(Message m, Account a)
    {
        String old = a.sns.put(m.str("snstype"), m.str("snsuserid"));
        if (old != null)
        {
            m.server.data.snsBindings.remove(m.str("snstype") + ":" + old);
        }
        m.server.data.snsBindings.put(snsKey(m), a.id);
    }

    /** One record per requested id, in order (P518 basic, P520 detailed). */
    private static void users(Message m, boolean detailed)
    {
        List<Account> found = new ArrayList<Account>();
        for (JsonObject r : m.records())
        {
            Account a = m.server.data.accounts.get(orElse(Message.text(r, "userid"), ""));
            if (a == null)
            {
                m.fail(CloudServer.E_NOT_FOUND, "用户不存在: " + Message.text(r, "userid"));
                return;
            }
            found.add(a);
        }
        for (Account a : found)
        {
            JsonObject r = new JsonObject();
            r.addProperty("userid", a.id);
            r.addProperty("username", a.name);
            r.addProperty("usernickname", a.nick);
            r.addProperty("usergender", a.gender);
            r.addProperty("useravatarurl", a.avatarUrl);
            if (detailed)
            {
                r.addProperty("useravatarurlsmall", a.avatarUrl);
                r.addProperty("useravatarurlnormal", a.avatarUrl);
                r.addProperty("useravatarurllarge", a.avatarUrl);
                r.addProperty("userbirthday", a.birthday);
                r.addProperty("userphonenumber", a.phone);
            }
            m.addRecord(r);
        }
    }
}
