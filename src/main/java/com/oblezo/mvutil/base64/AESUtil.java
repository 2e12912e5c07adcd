package com.oblezo.mvutil.base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers. encrypt(String)/decrypt(String) use the key set by setKey (the log file key);
 * encrypt(String,int)/decrypt(String,int) use a fixed key per type (0 = data, 1 = preference key).
 * The cipher is deterministic (ECB), so the same text always gives the same ciphertext and an
 * encrypted preference key can be looked up again. Ciphertext is one line of Base64.
 */
public class AESUtil {

    public static final int TYPE_DATA = 0;
    public static final int TYPE_KEY = 1;

    private static final String TYPE_ALGORITHM = "AES";
    // Placeholder keys: the product's own keys are not in the tree; any fixed 16-byte key works
    // for a fresh install.
    private static final byte[][] TYPE_KEYS = { "REPLACE_DATA_KEY".getBytes(), "REPLACE_PREF_KEY".getBytes() };

    private static SecretKey key;
    private static String algorithm = TYPE_ALGORITHM;

    public static void setKey(byte[] keyBytes, String alg) {
        algorithm = alg;
        key = keyBytes == null ? null : new SecretKeySpec(keyBytes, alg);
    }

    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance(TYPE_ALGORITHM);
        generator.init(128);
        return generator.generateKey();
    }

    public static String encrypt(String text) throws GeneralSecurityException, IOException {
        if (key == null) {
            throw new InvalidKeyException("no key set");
        }
        return encrypt(text, key, algorithm);
    }

    public static String decrypt(String text) throws GeneralSecurityException, IOException {
        if (key == null) {
            throw new InvalidKeyException("no key set");
        }
        return decrypt(text, key, algorithm);
    }

    public static String encrypt(String text, int type) throws GeneralSecurityException, IOException {
        return encrypt(text, new SecretKeySpec(TYPE_KEYS[type], TYPE_ALGORITHM), TYPE_ALGORITHM);
    }

    public static String decrypt(String text, int type) throws GeneralSecurityException, IOException {
        return decrypt(text, new SecretKeySpec(TYPE_KEYS[type], TYPE_ALGORITHM), TYPE_ALGORITHM);
    }

    private static String encrypt(String text, SecretKey k, String alg) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return Base64Utility.encode(cipher.doFinal(text.getBytes("UTF-8")));
    }

    private static String decrypt(String text, SecretKey k, String alg) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(Cipher.DECRYPT_MODE, k);
        return new String(cipher.doFinal(Base64Utility.decode(text)), "UTF-8");
    }
}
