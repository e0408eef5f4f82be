/*
 * Stand-in for ShareSDK's Platform (see ShareSDK): authorize() signs in at once, on the main thread, as this phone's
 * user of the platform (a user id kept for the platform, a fresh token each time) and reports it to the listener.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class Platform
{
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_GETTING_FRIEND_LIST = 2;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public PlatformDb getDb()
    {
        return db;
    }

    /** The app's registration on the platform (the stand-in's own). */
    public String getDevinfo(String key)
    {
        return "standin-" + name + "-" + key;
    }

    public void setPlatformActionListener(PlatformActionListener listener)
    {
        this.listener = listener;
    }

    /** Sign in through the platform's own app when installed; the stand-in has none. */
    public void SSOSetting(boolean disabled)
    {
    }

    public boolean isAuthValid()
    {
        return db.getToken() != null;
    }

    /** Forgets the sign-in on this phone. */
    public void removeAccount(boolean removeCookie)
    {
        db.token = null;
    }

    /** The signed-in user's friends on the platform ("users"): the stand-in has no social graph, so none. */
    public void listFriend(int count, int page, String account)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("users", new java.util.ArrayList<Object>());
                    listener.onComplete(Platform.this, ACTION_GETTING_FRIEND_LIST, result);
                }
            }
        });
    }

    public void authorize()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (db.userId == null)
                {
                    db.userId = name + "-" + UUID.randomUUID().toString().substring(0, 8);
                    db.userName = name + "用户";
                }
                db.token = UUID.randomUUID().toString().replace("-", "");
                if (listener != null)
                {
                    HashMap<String, Object> user = new HashMap<String, Object>();
                    user.put("id", db.userId);
                    user.put("nickname", db.userName);
                    listener.onComplete(Platform.this, ACTION_AUTHORIZING, user);
                }
            }
        });
    }
}
