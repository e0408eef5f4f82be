/*
 * Hashes a string (as UTF-8), a byte array or a file's contents with MD5. The 16-byte digest is
 * written as 32 hex characters, two per byte.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex text; null when the input cannot be read.
 */
public class MD5Util
{
    public static String getMD5String(String text)
    {
        // Fixing UTF-8 rather than the platform charset makes the same text give the same digest
        // on any device.
        return text == null ? null : getMD5String(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String getMD5String(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        MessageDigest digest = newDigest();
        digest.update(bytes);
        return hex(digest.digest());
    }

    public static String getMD5WithFilePath(String path)
    {
        if (path == null)
        {
            return null;
        }
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path))
        {
            int n;
            // The loop ends when read returns -1 at end of file, so the file passes through the 8
            // KB buffer and is never held whole in memory.
            while ((n = in.read(buffer)) > 0)
            {
                digest.update(buffer, 0, n);
            }
        }
        catch (Exception e)
        {
            // A missing or unreadable file gives null, not a digest of the part read so far.
            return null;
        }
        return hex(digest.digest());
    }

    private static MessageDigest newDigest()
    {
        try
        {
            return MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
            // Java platforms are required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            // Each byte is split into its high and low four bits, and the 0xF mask drops the sign
            // extension of negative bytes; for example, the byte 0xA3 gives "a3", in lower case.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
