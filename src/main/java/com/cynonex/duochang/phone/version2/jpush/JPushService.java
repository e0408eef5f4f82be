package com.cynonex.duochang.phone.version2.jpush;

import cn.jpush.android.service.JCommonService;

//自定义java类继承cn.jpush.android.service.JCommonService
public class JPushService extends JCommonService {
}
