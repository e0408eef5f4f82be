/*
 * Takes one cloud request end to end. It builds the JSON body, may answer from DataCache, and
 * otherwise POSTs the body through NetManager's shared client, trying again while no HTTP response
 * has come. It then parses whatever arrived, even null, into the request, reports the traffic and
 * caches a success. The same body text is both the HTTP entity and the cache key, so the lookup
 * and the store must use identical text.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.handler;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKCoreNet.NetCore;
import com.cynonex.EvSDK.EvSDKCoreNet.NetRequest;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache.CacheResponse;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache.DataCache;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.BasePacketUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.NetHttp.DCPacketUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.netcore.NetManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.nio.charset.StandardCharsets;

/**
 * Sends a cloud message (the wire format is in BasePacketUtil) and parses the reply into the request.
 * With cacheenable, a reply younger than cacheduration seconds comes from DataCache instead, and each successful
 * reply is stored there. A request that gets no reply is sent again up to resendmax times in all. Each reply that
 * comes over the network goes to NetEventProxy's listeners too.
 */
public class DcNetHandler implements NetCore.NetHandler
{
    @Override
    public void handle(NetRequest request)
    {
        // Built once and reused for the cache lookup, every send attempt, the sent size and the
        // cache store.
        String body = DCPacketUtil.getRequestJsonString(request);
        boolean cacheEnable = BasePacketUtil.getPacketUserDataBoolean(request, "cacheenable");
        // When the cache answers, nothing is sent and no traffic is reported.
        if (cacheEnable && answerFromCache(request, body))
        {
            return;
        }

        String url = BasePacketUtil.getPacketUserDataString(request, "destaddr");
        if (StringUtils.isEmpty(url))
        {
            url = EvNetworkConst.getHttpAccessUrl();
        }
        // A missing or zero resendmax still gives one send; for example, resendmax 3 allows
        // attempts 0, 1 and 2.
        long sends = Math.max(1, BasePacketUtil.getPacketUserDataLong(request, "resendmax"));
        HttpResponse response = null;
        long sendTime = 0;
        // Only a null response starts another try; any HTTP reply, even an error status, ends the
        // loop, and canceling stops further attempts.
        for (int i = 0; response == null && i < sends && !request.canceled; i++)
        {
            // resendcur holds the zero-based number of the attempt in progress.
            request.userData.put("resendcur", i);
            // Holds the time of the last attempt, so the reported round trip leaves out earlier
            // failed tries.
            sendTime = System.currentTimeMillis();
            response = post(url, body, (int) request.timeOut);
        }
        try
        {
            // Called even with a null response, so the request gets a result either way.
            DCPacketUtil.parseHttpResponse(request, response);
            if (response != null)
            {
                BasePacketUtil.reportReply(request, sendTime, body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length,
                        request.data.responseLength);
            }
        }
        finally
        {
            if (response != null)
            {
                // Consuming the entity frees the pooled connection for reuse, and the finally
                // block does this even if parsing throws.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }

        // Only a reply whose errorcode is exactly "0" is stored, so error replies and network
        // failures never enter the cache.
        if (cacheEnable && "0".equals(BasePacketUtil.getElementValue(request.data.responseParams, "errorcode")))
        {
            DataCache.addProtocolCache(body, (String) request.requestInfo.get("responsemsg"));
        }
    }

    private static boolean answerFromCache(NetRequest request, String body)
    {
        // cacheduration is 0 when absent.
        CacheResponse cached = DataCache.getProtocolResponseMsg(body,
                BasePacketUtil.getPacketUserDataLong(request, "cacheduration"));
        // A cached text that fails to parse falls through to a network send instead of failing the
        // request.
        if (cached == null || !DCPacketUtil.parseJsonPacket(request.data.responseParams, cached.response))
        {
            return false;
        }
        // These entries tell callers that the reply came from the cache, and when it was stored.
        request.userData.put("iscacheres", true);
        request.userData.put("cacheupdatetime", cached.updateTime);
        return true;
    }

    /** The reply, or null when the cloud cannot be reached. */
    private static HttpResponse post(String url, String body, int timeOut)
    {
        try
        {
            HttpPost post = new HttpPost(url);
            BasicHttpParams params = new BasicHttpParams();
            // The same time-out, in milliseconds, limits both connecting and each wait for data.
            HttpConnectionParams.setConnectionTimeout(params, timeOut);
            HttpConnectionParams.setSoTimeout(params, timeOut);
            post.setParams(params);
            // A null body is sent as an empty JSON object.
            StringEntity entity = new StringEntity(body == null ? "{}" : body, "UTF-8");
            entity.setContentType("text/json; charset=UTF-8");
            post.setEntity(entity);
            return NetManager.getInstance().getHttpClient().execute(post);
        }
        catch (Exception e)
        {
            // Any failure, from building the client to the network itself, counts as no reply and
            // leads to another try.
            return null;
        }
    }
}
