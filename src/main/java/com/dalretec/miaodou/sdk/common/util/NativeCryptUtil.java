package com.dalretec.miaodou.sdk.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption of the key string's encrypted fields, done in Java (the native library is not
 * shipped): AES/ECB/PKCS5Padding, key = the MD5 bytes of dbKey (UTF-8), input as hex text.
 */
public class NativeCryptUtil {

	public static String decrypt(String dbKey, String hex) throws Exception {
		// MD5 gives 16 bytes, so the key is AES-128.
		byte[] key = MessageDigest.getInstance("MD5").digest(dbKey.getBytes(StandardCharsets.UTF_8));
		// An odd trailing hex digit is dropped; a non-hex pair throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}
}
