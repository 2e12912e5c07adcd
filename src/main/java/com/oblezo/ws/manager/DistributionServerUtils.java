/*
 * Builds hash-based strings for the distribution server: an MD5 auth value over a time token, a
 * shared constant and a user id, encoded as Base64, and a SHA-1 app secret rendered as lowercase
 * hex through hexaString and hexaCharacter. Both methods log and return null instead of throwing
 * when hashing fails.
 */
package com.oblezo.ws.manager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64EncoderStream;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DistributionServerUtils {

	private static final String TAG = "DSUtils";
	//TODO this variable is critical in order for the MD5 calculation be correct!!
	private static final String SHARED_SECRET = "SHARED_SECRET_PLACEHOLDER";

	/**
	 * Input order is time token, shared constant, user id, each converted with the platform
	 * default charset; the server must hash the same bytes in the same order. Any exception,
	 * including one from a null argument, is caught and yields null.
	 */
	public static String getAuthValue(String timeToken, String userId){
		MessageDigest md;
		String retVal = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(timeToken.getBytes());
			md.update(SHARED_SECRET.getBytes());
			md.update(userId.getBytes());
			byte[] barr = md.digest();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Base64EncoderStream b64es = new Base64EncoderStream(bos);
			b64es.write(barr, 0, barr.length);
			b64es.flush();
			retVal = bos.toString();

		} catch (Exception e) {
			Log.e(TAG, "Cannot calculate auth digest", e);
		}
		return retVal;
	}

/**
 * generates an app secret based of the concatenation of the fb userId + tosVersion + clientSecret
 */
	public static String getAppSecret(String fbUserId, String tosVersion, String clientSecret) {
		MessageDigest md;
		String retVal = null;
		try {
			// Only NoSuchAlgorithmException is caught here, so a null argument throws to the
			// caller; on success the 20-byte digest becomes 40 hex characters.
			md = MessageDigest.getInstance("SHA1");
			md.update(fbUserId.getBytes());
			md.update(tosVersion.getBytes());
			md.update(clientSecret.getBytes());
			byte[] barr = md.digest();
			retVal = hexaString(barr);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Cannot calculate app secret", e);
		}
		return retVal;
	}

	public static String hexaString(byte[] buffer) {
		StringBuffer strBuffer = new StringBuffer();
		for (int ii = 0; ii < buffer.length; ii++) {
			// High nibble first: for byte 0xA3, sign extension gives 0xFFFFFFA3, >>> 4 and & 0x0f
			// leave 10, giving 'a', then the low nibble 3 gives '3', producing "a3".
			strBuffer.append(hexaCharacter((buffer[ii] >>> 4) & 0x0f));
			strBuffer.append(hexaCharacter(buffer[ii] & 0x0f));
		}
		return strBuffer.toString();
	}

	private static char hexaCharacter(int val) {
		char character;
		switch (val) {
			case 0:
				character = '0';
				break;
			case 1:
				character = '1';
				break;
			case 2:
				character = '2';
				break;
			case 3:
				character = '3';
				break;
			case 4:
				character = '4';
				break;
			case 5:
				character = '5';
				break;
			case 6:
				character = '6';
				break;
			case 7:
				character = '7';
				break;
			case 8:
				character = '8';
				break;
			case 9:
				character = '9';
				break;

			case 10:
				character = 'a';
				break;
			case 11:
				character = 'b';
				break;
			case 12:
				character = 'c';
				break;
			case 13:
				character = 'd';
				break;
			case 14:
				character = 'e';
				break;
			case 15:
				character = 'f';
				break;
			// Not reached from hexaString, whose masking keeps every value in 0 to 15.
			default:
				character = '?';
		}

		return character;
	}
}
