// Stand-in for JPush's JCommonService (cn.jpush.android.service): the service an app subclasses and declares
// so the push SDK can keep its connection to the push server. The push service can't be had here, so the
// service only runs; it binds nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
