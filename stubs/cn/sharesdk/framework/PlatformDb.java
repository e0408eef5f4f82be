/*
 * Stand-in for ShareSDK's PlatformDb (see ShareSDK): what a platform keeps about its signed-in user.
 */
package cn.sharesdk.framework;

public class PlatformDb
{
    String token;
    String userId;
    String userName;

    public String getToken()
    {
        return token;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getUserName()
    {
        return userName;
    }

    /** "m", "f" or null. */
    public String getUserGender()
    {
        return null;
    }

    public String getUserIcon()
    {
        return null;
    }
}
