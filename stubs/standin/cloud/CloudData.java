/*
 * Part of the cloud stand-in (see CloudServer): what it keeps, in memory. Handlers run one at a time (the server
 * locks this object around each message).
 */
package standin.cloud;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CloudData
{
    public static final class Account
    {
        public String id;
        public String name;
        public String nick;
        public String phone;
        public String password;       // as the app sends it (an MD5 text)
        public String gender = "2";
        public String birthday = "-62170009580000";   // the app's "unset"
        public String avatarUrl = "";
        public boolean autoRegistered;
        /** Privacy settings by id, "1" or "0". */
        public final Map<String, String> privacy = new LinkedHashMap<String, String>();
        /** SNS bindings: type -> SNS user id. */
        public final Map<String, String> sns = new LinkedHashMap<String, String>();
    }

    public static final class StoredFile
    {
        public String id;
        public String ext;
        public byte[] bytes;
        public String md5;
    }

    /** The privacy settings every account starts with: id and name, all on. */
    public static final String[][] PRIVACY_ITEMS = {
            {"1", "允许别人搜索到我"}, {"2", "公开我的相册"}, {"3", "公开我的录音"}};

    /** App id -> app key. */
    public final Map<String, String> apps = new HashMap<String, String>();
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** SNS type + ":" + SNS user id -> user id. */
    public final Map<String, String> snsBindings = new HashMap<String, String>();
    /** Device (IMEI + ANDROID_ID) -> user id of its auto-registered account. */
    public final Map<String, String> devices = new HashMap<String, String>();
    /** Purpose + ":" + phone -> code sent and not used yet. */
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    public final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    /** User id -> coins (they start at 0; CloudServer.grantWithNextReply is the only grant). */
    public final Map<String, Integer> coins = new HashMap<String, Integer>();
    private final SecureRandom random = new SecureRandom();
    private int lastUserId = 10000;
    private int lastFileId = 0;

    public boolean isApp(String appId, String appKey)
    {
        return appId != null && appKey != null && appKey.equals(apps.get(appId));
    }

    public Account newAccount()
    {
        Account account = new Account();
        account.id = String.valueOf(++lastUserId);
        for (String[] item : PRIVACY_ITEMS)
        {
            account.privacy.put(item[0], "1");
        }
        accounts.put(account.id, account);
        return account;
    }

    public Account byName(String name)
    {
        for (Account a : accounts.values())
        {
            if (name != null && name.equals(a.name))
            {
                return a;
            }
        }
        return null;
    }

    public Account byPhone(String phone)
    {
        for (Account a : accounts.values())
        {
            if (phone != null && phone.equals(a.phone))
            {
                return a;
            }
        }
        return null;
    }

    public String nextFileId()
    {
        return String.valueOf(++lastFileId);
    }

    public String randomDigits(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    public String randomHex(int bytes)
    {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
        {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
