package com.cynonex.EvSDK.EvSDKNetImpl.Encrypt;

import com.cynonex.Common.utils.StringUtils;

/**
 * EvSDK网络-加密管理类
 * 
 * 使用 BindTokenCrypto 来处理加密和解密
 */
public class EvNetEncryptUtil {

	/**
	 * 加密方式类型
	 */
	public static final int BASE64_FLAG = 2;
    /**
     * Sentinel for no encryption; EvBindToken also uses it as the default value of its
     * encryptType.
     */
    public static final int ENCRYPT_TYPE_NONE   = -1;    // 不加密。

	/**
	 * 获取加密信息
	 *
	 *
	 * @return 加密消息
	 */
	public static String getEncryptedBindToken() {
		return BindTokenCrypto.bindToken();
	}
	
	/**
	 * ECB加密数据
	 *
	 * @param plainString 需要加密的明文
	 *
	 * @return 已加密的密文
	 */
	public static String doEncryptECB(String plainString) {

		return EcbCipher.crypt(plainString);
	}
	
	/**
	 * ECB解密数据
	 * 
	 * @param ciphertext 需要解密的密文

	 * @return 已解密的明文
	 */
	public static String doDecryptECB(String ciphertext) {
		// Null or empty ciphertext returns null without reaching EcbCipher. doEncryptECB has no
		// such check and passes its input straight through.
		if(StringUtils.isEmpty(ciphertext))
		{
			return null;
		}

		return EcbCipher.crypt(ciphertext);
	}
	
	/**
	 * 使用bindToken加密数据
	 * 
	 * @param plainByteArray 需要加密的明文

	 * @return 已加密的密文
	 */
	public static byte[] getEncryptedData(int encryptType, byte[] plainByteArray) {
        return BindTokenCrypto.encryptData(encryptType, plainByteArray);
	}
	
	/**
	 * 使用bindToken解密数据 
	 * (Http 返回包的数据)
	 *  
	 * @param encryptType 加密类型
	 * @param cipherByteArray    需要解密的密文

	 * @return 已解密的明文
	 */
	public static byte[] getDecryptedData(int encryptType, byte[] cipherByteArray) {
        return BindTokenCrypto.decryptData(encryptType, cipherByteArray);
	}
	
	/**
	 * 使用bindToken解密携带密文的字符串
	 * 
	 * @param ciphertext    密文

	 * @return 明文
	 */
	public static String getDecryptedStringFromEncryptedData(String ciphertext) {
        return BindTokenCrypto.decryptString(ciphertext);
	}
	
	/**
	 * 获取加密类型
	 * 
	 * @param data 待加密的数据
	 *
	 * @return 加密的具体类型
	 */
	public static int getEncryptType(String data) {
        return BindTokenCrypto.readEncryptType(data);
	}

	/**
	 * 读取加密信息
	 *
	 * @param bindToken 解析数据
	 */
    public static void setBindToken(EvBindToken bindToken){
		// The encrypt and decrypt methods in this class all delegate to BindTokenCrypto, and this
		// call is how that class receives the token.
		BindTokenCrypto.setBindToken(bindToken);
	}
}
