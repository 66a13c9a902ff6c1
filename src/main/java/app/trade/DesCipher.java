/*
 * Encrypts and decrypts strings with DES, using the UTF-8 bytes of a key string as the key and
 * default-flag Base64 for the cipher text. The public methods convert between strings and bytes,
 * and the private methods build a new key and Cipher on every call. Both request only "DES", so
 * mode and padding are the provider's defaults, and the two directions share them.
 */
package app.trade;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	
	/**
	 * Function that returns a decrypted string of the base64Encoded msg using DES algorithm
	 * 
	 * @param base64Encoded - has to be a base64 encoded msg
	 * @param rawKey - the key, used as UTF-8 bytes
	 * @return plain string content, or null if base64Encoded is null
	 */
	public static String decrypt(String base64Encoded, String rawKey) throws UnsupportedEncodingException, 
														InvalidKeyException, NoSuchAlgorithmException, 
														InvalidKeySpecException, BadPaddingException, 
														IllegalBlockSizeException, NoSuchPaddingException {
		
		// A null message yields null instead of an exception; a null rawKey is not checked and
		// fails at getBytes.
		if (base64Encoded == null) return null;
		
		// DEFAULT matches the flag encrypt uses; the line breaks in that output are whitespace,
		// which the decoder skips.
		byte[] data = Base64.decode(base64Encoded, Base64.DEFAULT );
		byte[] key = rawKey.getBytes("UTF-8");
			
		// The decrypted bytes are turned into text with the platform default charset.
		return new String(decryptBytes(data, key));
	}

	/**
	 * Internal helper function that provides low level DES decode functionality
	 */
	private static byte[] decryptBytes(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, 
																InvalidKeySpecException, BadPaddingException, 
																IllegalBlockSizeException, NoSuchPaddingException {
		
		SecretKey desKey;
		SecureRandom random = new SecureRandom();
		
		// DESKeySpec reads only the first 8 key bytes and throws InvalidKeyException when fewer
		// exist. "abcdefghXYZ" acts as "abcdefgh", and a 7-character ASCII key fails.
		DESKeySpec desSpec = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		desKey = keyFactory.generateSecret(desSpec);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, desKey, random);
		
		return cipher.doFinal(data);
	}
	
	public static String encrypt(String plainText, String rawKey) throws UnsupportedEncodingException, 
																InvalidKeyException, NoSuchAlgorithmException, 
																InvalidKeySpecException, BadPaddingException, 
																IllegalBlockSizeException, NoSuchPaddingException {
		
		byte[] data = plainText.getBytes("UTF-8");
		byte[] key = rawKey.getBytes("UTF-8");
			
		// DEFAULT breaks long output into lines and ends it with a newline, which decrypt accepts.
		return Base64.encodeToString(encryptBytes(data, key), Base64.DEFAULT);
	}
	
	private static byte[] encryptBytes(byte[] data, byte[] key) throws InvalidKeyException, 
														NoSuchAlgorithmException, InvalidKeySpecException, 
														BadPaddingException, IllegalBlockSizeException, 
														NoSuchPaddingException {
		
		SecretKey desKey;
		SecureRandom random = new SecureRandom();
		
		// Same key rules as decryptBytes: at least 8 bytes are needed, and any bytes after the
		// eighth are ignored.
		DESKeySpec desSpec = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		desKey = keyFactory.generateSecret(desSpec);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, desKey, random);
		
		return cipher.doFinal(data);
	}
}
