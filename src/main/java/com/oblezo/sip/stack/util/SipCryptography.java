/*
 * Turns a plain datagram into MARKER, a random 16-byte IV and the AES cipher text, and back again,
 * through one shared instance whose key is rebuilt whenever the configured secret changes.
 * Separately it tracks, in a weak synchronized map, which SipMessage objects are flagged for
 * encryption, so a flag disappears once its message is collected. isEncrypted is the cheap check
 * on the leading bytes; decrypt relies on it and then on the cipher to reject bad input.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.message.SipMessage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of whole SIP UDP datagrams between two instances of this stack
 * (TransportManager.setEncryptAllOutgoing, off by default).
 * An encrypted datagram is MARKER (4 bytes, never the start of a SIP message) + IV (16 bytes)
 * + AES-128/CBC/PKCS5 cipher text of the plain datagram. The key is the SHA-256 of the shared
 * secret set as SipConfiguration parameter {@link #KEY_PARAM} (first 16 bytes).
 * Messages received encrypted are marked as well (hasEncrypted).
 */
public class SipCryptography
{
	/** SipConfiguration parameter holding the shared secret. */
	public static final String KEY_PARAM = "sipCryptographyKey";

	/**
	 * Compared byte by byte against the start of a datagram by isEncrypted.
	 */
	static final byte[] MARKER = { 0, 'M', 'V', 'E' };
	private static final int IV_LENGTH = 16;

	private static SipCryptography instance;
	/**
	 * The secret the current instance was built from, compared on each getInstance call to detect
	 * a changed configuration.
	 */
	private static String instanceSecret;

	/** Messages marked to be sent (or received) encrypted. */
	private static final Map<SipMessage, Boolean> encryptedMessages =
			Collections.synchronizedMap(new WeakHashMap<SipMessage, Boolean>());

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	private SipCryptography(String secret)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
			// AES-128 key: the first 16 of the 32 digest bytes.
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("SipCryptography: no SHA-256", e);
		}
	}

	/**
	 * Returns the instance for the secret currently configured.
	 * @throws IllegalStateException if no secret is configured
	 */
	public static synchronized SipCryptography getInstance()
	{
		String secret = SipConfiguration.getStrParam(KEY_PARAM, null);
		if (secret == null)
			throw new IllegalStateException("SipCryptography: parameter " + KEY_PARAM + " is not set");
		// A changed secret replaces the instance; callers still holding the old instance keep
		// using the old key.
		if (instance == null || !secret.equals(instanceSecret))
		{
			instance = new SipCryptography(secret);
			instanceSecret = secret;
		}
		return instance;
	}

	/** True if the datagram starts with the marker of an encrypted datagram. */
	public static boolean isEncrypted(byte[] data)
	{
		// Anything shorter than marker plus IV can't be an encrypted datagram, so a 19-byte array
		// returns false whatever its content.
		if (data == null || data.length < MARKER.length + IV_LENGTH)
			return false;
		for (int i = 0; i < MARKER.length; i++)
		{
			if (data[i] != MARKER[i])
				return false;
		}
		return true;
	}

	/** True if the message is to be sent encrypted. */
	public static boolean hasEncrypted(SipMessage message)
	{
		return encryptedMessages.containsKey(message);
	}

	/** Marks the message to be sent encrypted. */
	public static void setEncrypted(SipMessage message)
	{
		// Weak keys: the mark lasts only while the message object is referenced elsewhere.
		encryptedMessages.put(message, Boolean.TRUE);
	}

	public byte[] encrypt(byte[] plain)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV per call, so the same plain datagram encrypts to different bytes
			// each time.
			random.nextBytes(iv);
			// A new Cipher per call, since a Cipher keeps state and this instance is shared
			// between threads.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain);
			// Example: a 100-byte datagram pads to 112 cipher bytes, giving 4 + 16 + 112 = 132
			// bytes out.
			byte[] out = new byte[MARKER.length + IV_LENGTH + body.length];
			System.arraycopy(MARKER, 0, out, 0, MARKER.length);
			System.arraycopy(iv, 0, out, MARKER.length, IV_LENGTH);
			System.arraycopy(body, 0, out, MARKER.length + IV_LENGTH, body.length);
			return out;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("SipCryptography: encrypt failed", e);
		}
	}

	public byte[] decrypt(byte[] data)
	{
		if (!isEncrypted(data))
			throw new IllegalArgumentException("SipCryptography: not an encrypted datagram");
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is read from bytes 4 to 19 and the cipher text is everything after them;
			// padding or block size errors from a wrong key or damaged data surface as
			// IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, MARKER.length, IV_LENGTH));
			return cipher.doFinal(data, MARKER.length + IV_LENGTH, data.length - MARKER.length - IV_LENGTH);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("SipCryptography: decrypt failed", e);
		}
	}
}
