// Stand-in for the Aliyun SLS producer's Log (com.aliyun.sls.android.producer): one log, its fields as text.
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log
{
    final Map<String, String> mContents = new LinkedHashMap<>();

    public void putContent(String key, String value)
    {
        mContents.put(key, value);
    }
}
