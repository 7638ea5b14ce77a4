/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding and returns Base64 without line
 * breaks. The key's UTF-8 bytes are used directly, so they must be 16, 24 or 32 bytes long or init
 * throws.
 */
package com.quarevan.cheshishangcheng.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * AES加密工具类（AES/ECB/PKCS5Padding，结果为Base64字符串）
 */
public class AESUtils {

	/**
	 * 加密
	 * @param key 16位密钥
	 * @param content 明文
	 * @return Base64编码的密文
	 */
	public static String encrypt(String key, String content) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
