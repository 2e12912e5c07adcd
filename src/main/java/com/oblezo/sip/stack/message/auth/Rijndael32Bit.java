/*
 * Encrypts single 16-byte blocks with a 128-bit key, using a JDK AES cipher in ECB mode with no
 * padding. init must run before encrypt, and each call to init replaces the cipher.
 */
package com.oblezo.sip.stack.message.auth;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Rijndael with 128-bit block and key (AES-128), the kernel function of Milenage; JDK AES does the work. */
public class Rijndael32Bit
{
    private Cipher cipher;

    public Rijndael32Bit()
    {
    }

    public void init(byte[] key) throws InvalidKeyException
    {
        // Only 16-byte keys are accepted, which means AES-128.
        if (key == null || key.length != 16) throw new InvalidKeyException("key must be 128 bits");
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (InvalidKeyException e) {
            // This catch must come first: InvalidKeyException is a GeneralSecurityException and
            // would otherwise be reworded as "AES is not available".
            throw e;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("AES is not available", e);
        }
    }

    /** Encrypts one 16-byte block. */
    public byte[] encrypt(byte[] block) throws InvalidKeyException
    {
        if (cipher == null) throw new InvalidKeyException("not initialized");
        try {
            // Reads only the first 16 bytes of block; with ECB and no padding the output is
            // exactly 16 bytes.
            return cipher.doFinal(block, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("AES failed", e);
        }
    }
}
