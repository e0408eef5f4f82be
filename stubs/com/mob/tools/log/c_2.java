/*
 * Stand-in for MobSDK's log set-up (the share/sign-in SDK, not served on Maven Central), called by
 * its shrunk name at the application's start. It sets nothing up here.
 */
package com.mob.tools.log;

public class c_2
{
    public static void a()
    {
    }
}
