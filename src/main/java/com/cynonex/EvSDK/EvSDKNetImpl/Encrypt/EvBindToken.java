/*
 * Holds one bind token's encryption settings: type, key, version, plaintext and ciphertext. The
 * defaults are no encryption (ENCRYPT_TYPE_NONE, -1) and version 0, and parsing is passed on to
 * BindTokenCrypto.parse.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Encrypt;

/**
 * BindToken
 *
 * 用户数据加密对象
 *
 */
public class EvBindToken {

    protected int encryptType=EvNetEncryptUtil.ENCRYPT_TYPE_NONE;      // 加密类型，-1-不加密
    protected String encryptKey =null;                                  // 加密key
    protected int version=0;                                            // 版本
    protected String plainString =null;                                 // 明文数据
    protected String encryptedString =null;                             // 密文数据

    /**
     * 解析加密信息
     *
     * @param ciphertextInfo    加密信息
     * @return                  解析结果
     */
    public static EvBindToken parseBindToken(String ciphertextInfo){
        return BindTokenCrypto.parse(ciphertextInfo);
    }
}
