/*
 * Decrypts in one doFinal call with the given key and IV, building a fresh Cipher each call; a
 * ciphertext not a whole number of 16-byte blocks throws.
 */
package com.dorsaza.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt
{
	// AES/CBC, 无填充: 设备的密文是整块的
	public static byte[] decrypt(SecretKeySpec key, byte[] iv, byte[] cipherText) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher.doFinal(cipherText);
	}
}
