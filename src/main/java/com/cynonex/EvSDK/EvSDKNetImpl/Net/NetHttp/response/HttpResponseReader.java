package com.cynonex.EvSDK.EvSDKNetImpl.Net.NetHttp.response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The body of an HTTP reply as text (UTF-8 unless the reply names a charset), or null when there is none.
 */
public class HttpResponseReader
{
    public static String read(HttpResponse response)
    {
        HttpEntity entity = response == null ? null : response.getEntity();
        if (entity == null)
        {
            return null;
        }
        try
        {
            return EntityUtils.toString(entity, "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
