package com.cynonex.EvSDK.EvSDKNetImpl.Net.NetHttp.certificate;

import android.util.Base64;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.netcore.NetManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The certificate the cloud hands out with the app check ("crt"): the cloud's HTTPS connections trust it.
 */
public class CertUtil
{
    private static KeyStore trustStore = null;

    /** A PEM or base64 DER certificate, or null when there is none or it does not read. */
    public static X509Certificate decodeCertificate(String crt)
    {
        if (crt == null || crt.trim().isEmpty())
        {
            return null;
        }
        try
        {
            byte[] bytes = crt.contains("-----BEGIN") ? crt.getBytes(StandardCharsets.US_ASCII)
                    : Base64.decode(crt, Base64.DEFAULT);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(bytes));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void loadCertificate(X509Certificate certificate)
    {
        if (certificate == null)
        {
            return;
        }
        try
        {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setCertificateEntry("dc", certificate);
            synchronized (CertUtil.class)
            {
                trustStore = store;
            }
            // The next request opens its connections with it.
            NetManager.getInstance().stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** The store holding the loaded certificate, or null before one is loaded. */
    public static synchronized KeyStore getTrustStore()
    {
        return trustStore;
    }
}
