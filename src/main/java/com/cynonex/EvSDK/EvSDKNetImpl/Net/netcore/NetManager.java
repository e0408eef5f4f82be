/*
 * Keeps one lazily built Apache HTTP client over a connection pool, shared process-wide through
 * getInstance. getHttpClient builds the pool and client on its first call and picks the HTTPS
 * socket factory from CertUtil's trust store at that moment. After stop clears both, the next call
 * builds them again. Every method synchronizes on the instance, so building, resetting and
 * stopping never interleave.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.netcore;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.NetHttp.certificate.CertUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

/**
 * The cloud's connections: one HTTP client with a pool of kept-alive connections (HTTPS trusts the certificate
 * that CertUtil loaded). reset (a new network) closes the idle ones; stop closes them all, and the next request
 * opens new ones.
 */
public class NetManager
{
    /**
     * The single shared manager, created on the first getInstance call.
     */
    private static NetManager instance;
    private PoolingClientConnectionManager connections;
    private HttpClient client;

    public static synchronized NetManager getInstance()
    {
        if (instance == null)
        {
            instance = new NetManager();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public synchronized HttpClient getHttpClient() throws Exception
    {
        // The trust store is read only here, so a certificate loaded after the client exists takes
        // effect only once stop has cleared the client.
        if (client == null)
        {
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            KeyStore trusted = CertUtil.getTrustStore();
            // Without a loaded certificate, HTTPS uses the library's default socket factory and
            // its default trust.
            schemes.register(new Scheme("https",
                    trusted == null ? SSLSocketFactory.getSocketFactory() : new SSLSocketFactory(trusted), 443));
            connections = new PoolingClientConnectionManager(schemes);
            // Allows up to 32 open connections in all and 16 to any one host and port.
            connections.setMaxTotal(32);
            connections.setDefaultMaxPerRoute(16);
            client = new DefaultHttpClient(connections);
        }
        return client;
    }

    public synchronized void reset()
    {
        if (connections != null)
        {
            // An idle time of zero closes every pooled connection that is not leased right now;
            // leased ones stay open.
            connections.closeIdleConnections(0, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop()
    {
        if (connections != null)
        {
            connections.shutdown();
        }
        // Clearing both fields after shutdown makes the next getHttpClient build a new pool and
        // client.
        connections = null;
        client = null;
    }
}
