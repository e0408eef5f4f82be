package com.cynonex.EvSDK.EvSDKNetImpl.Encrypt;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The room bind token that the cloud hands out (D027 "token"), and the data crypto keyed by it.
 * The token text is a JSON object: "version", "encrypttype" (-1 = none), "encryptkey" and "token" (the text
 * that goes to the box). With a type other than -1, data is XORed with the key's bytes, and encrypted text
 * is base64.
 */
public class BindTokenCrypto
{
    private static EvBindToken current = null;

    /** The token, or null when the text is not one. */
    public static EvBindToken parse(String text)
    {
        try
        {
            JSONObject json = new JSONObject(text);
            EvBindToken token = new EvBindToken();
            token.version = json.optInt("version", 0);
            token.encryptType = json.optInt("encrypttype", EvNetEncryptUtil.ENCRYPT_TYPE_NONE);
            token.encryptKey = json.optString("encryptkey", null);
            token.plainString = json.getString("token");
            token.encryptedString = token.plainString;
            return token.plainString.isEmpty() ? null : token;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static synchronized void setBindToken(EvBindToken token)
    {
        current = token;
    }

    /** The token text for the box, or null before one is got. */
    public static synchronized String bindToken()
    {
        return current == null ? null : current.encryptedString;
    }

    public static byte[] encryptData(int encryptType, byte[] data)
    {
        return xor(encryptType, data);
    }

    public static byte[] decryptData(int encryptType, byte[] data)
    {
        return xor(encryptType, data);
    }

    public static String decryptString(String ciphertext)
    {
        int type = readEncryptType(ciphertext);
        if (ciphertext == null || type == EvNetEncryptUtil.ENCRYPT_TYPE_NONE)
        {
            return ciphertext;
        }
        return new String(xor(type, Base64.decode(ciphertext, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /** The encryption of data under the current token. */
    public static synchronized int readEncryptType(String data)
    {
        return current == null ? EvNetEncryptUtil.ENCRYPT_TYPE_NONE : current.encryptType;
    }

    /** The current token's key, or null. */
    static synchronized String key()
    {
        return current == null ? null : current.encryptKey;
    }

    private static byte[] xor(int encryptType, byte[] data)
    {
        String key = key();
        if (data == null || encryptType == EvNetEncryptUtil.ENCRYPT_TYPE_NONE || key == null || key.isEmpty())
        {
            return data;
        }
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }
}
