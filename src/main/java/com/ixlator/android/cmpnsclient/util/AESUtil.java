/*
 * Encrypts a text with AES under a key fixed in the class and returns the cipher bytes as Base64
 * text.
 */
package com.ixlator.android.cmpnsclient.util;

import com.oblezo.mvutil.base64.Base64Utility;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the push (CMPNS) auth token, with the key shared with the push server; one line of
 * Base64 out.
 */
public class AESUtil {

    // Placeholder: the key shared with the CMPNS server is not in the tree.
    private static final byte[] KEY = "REPLACE_WITH_KEY".getBytes();
    private static final String ALGORITHM = "AES";

    public static String encrypt(String text) throws Exception {
        // Only the algorithm name is given, so the mode and padding are the provider's defaults
        // for "AES".
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
        return Base64Utility.encode(cipher.doFinal(text.getBytes("UTF-8")));
    }
}
