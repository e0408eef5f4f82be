package com.cynonex.EvSDK.EvSDKNetImpl.Encrypt;

/**
 * The symmetric text cipher of EvNetEncryptUtil's ECB calls (the same call encrypts and decrypts): each character
 * XORed with the current bind token's key; the text unchanged without one.
 */
public class EcbCipher
{
    public static String crypt(String text)
    {
        String key = BindTokenCrypto.key();
        if (text == null || key == null || key.isEmpty())
        {
            return text;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= key.charAt(i % key.length());
        }
        return new String(chars);
    }
}
