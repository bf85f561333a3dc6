package com.weltador.pgnj.view;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the remembered bookmark passwords with AES, under a key made from the given string, as
 * Base64 text that bookmarks.xml can hold.
 */
public class StringEncrypter {
	private SecretKeySpec key;

	public StringEncrypter(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			// The first 16 bytes of the SHA-256 digest: an AES-128 key.
			this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plainText) {
		try {
			byte[] iv = new byte[16];
			// A fresh random IV each time, so the same password encrypts to different text.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
			// Stored as the 16-byte IV, then the ciphertext. A 5-byte password pads to 16, giving
			// 32 bytes, which is 44 Base64 characters.
			byte[] stored = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(stored);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives the password back, or "" for text that this key did not encrypt.
	 */
	public String decrypt(String encryptedText) {
		try {
			byte[] stored = Base64.getDecoder().decode(encryptedText.trim());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(stored, 0, 16));
			return new String(cipher.doFinal(stored, 16, stored.length - 16), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
