/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode, using a key made by hashing a password
 * with SHA-256. encrypt turns the text into bytes, runs them through encryptBytes with the derived
 * key and fixedIv, and Base64-encodes the result. decrypt runs the same steps backwards through
 * decryptBytes. A round trip restores the text only when both sides use the same password and IV.
 */
package app.trade;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding helper. The key is the SHA-256 digest of a password
 * and a fixed all-zero IV is used; cipher text is Base64 without line wraps.
 */
public final class AesCipher {
    private static final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Sixteen bytes, the AES block size that a CBC IvParameterSpec must match; both string methods
     * pass this same array.
     */
    private static final byte[] fixedIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String decrypt(String password, String text) throws GeneralSecurityException {
        try {
            SecretKeySpec key =  deriveKey(password);
            // NO_WRAP mirrors the flag used by encrypt, so its output decodes directly here.
            byte[] bytes =  Base64.decode(text, Base64.NO_WRAP);
            byte[] decrypted =   decryptBytes(key, fixedIv, bytes);
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Wrapping the encoding error lets callers catch a single GeneralSecurityException
            // type for every failure.
            throw new GeneralSecurityException(e);
        }
    }

    public static byte[] decryptBytes(SecretKeySpec key, byte[] _iv, byte[] encrypted)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher per call keeps no state between calls. For decryption the input length must
        // be a multiple of 16 bytes, or doFinal throws IllegalBlockSizeException.
        Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        dcipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(_iv));
        return dcipher.doFinal(encrypted);
    }
   
    public static String encrypt(String password, String cleartext) throws GeneralSecurityException {
        try {
            // PKCS5 padding always adds 1 to 16 bytes. "hello" (5 bytes) becomes one 16-byte block
            // and 24 Base64 characters, while 16 bytes of text become 32 bytes.
            byte[]  encrypted = encryptBytes(deriveKey(password), fixedIv, cleartext.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    public static byte[] encryptBytes(SecretKeySpec key, byte[] _iv, byte[] cleartext)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ecipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(_iv));
        return ecipher.doFinal(cleartext);
    }

    /**
     * SHA-256 gives 32 bytes for any password length, so the key is always AES-256. A null
     * password throws NullPointerException at getBytes.
     */
    private static SecretKeySpec deriveKey(String rawKey) throws  UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = rawKey.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }
}
