/*
 * Issues Digest challenges and checks Digest credentials on SIP requests for a server.
 * createAuthenticateHeader and createChallenge build a time-stamped nonce through NonceUtil, and
 * the check methods later read the credential back with getCredential. They then optionally
 * validate its nonce age with checkNonce and hand the credential to a caller-supplied callback.
 * That callback may in turn use checkCredential, which rebuilds the expected digest with
 * createResponse and compares it. Nonce creation and checking both pass an empty prefix and a null
 * constant, so the two sides agree on those inputs.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.WWWAuthenticate;

import java.security.MessageDigest;

/**
 * general procedure to authenticate in a SIP request
 */
public class ServerAuthUtil {
	private static final String TAG = "ServerAuthUtil";

	private ServerAuthUtil() {
	}

	public static SipHeader createAuthenticateHeader(String branchId,
			int responseCode, String realm) throws SipException {
		// The code is validated before any nonce is built, so a bad code throws
		// IllegalArgumentException without touching NonceUtil.
		if (responseCode != 401 && responseCode != 407) {
			throw new IllegalArgumentException("code must be 401 or 407, not:"
					+ responseCode);
		}
		DigestChallenge challenge = createChallenge(realm, branchId, "", null);
		SipHeader result;
		// 401 pairs with WWW-Authenticate and 407 with Proxy-Authenticate, matching the two header
		// families getCredential later searches.
		if (responseCode == 401) {
			result = new WWWAuthenticate(challenge);

		} else {
			result = new ProxyAuthenticate(challenge);
		}
		return result;
	}

	public static DigestChallenge createChallenge(String realm, String branchId,
			String serverPrefix, String serverConstant) throws SipException {
		DigestChallenge dc = new DigestChallenge();

		// The nonce embeds the creation time, which is what lets checkNonce reject it once it is
		// older than the expiration window.
		long before = System.currentTimeMillis();
		String nonce = NonceUtil.createNonce(before, branchId, serverPrefix,
				serverConstant);
		dc.setNonce(nonce);
		dc.setRealm(realm);
		dc.setAlgorithm("MD5");
		// Only "auth" is offered, so clients answering this challenge use the qop=auth branch of
		// createResponse rather than auth-int.
		dc.setQopOptions(new String[] { "auth" });

		return dc;
	}

	/**
	 * This is the main entry point method to authenticate a request
	 * 
	 * @param request
	 */
	public static AuthenticationResult checkDetailedAuthentication(
			SipRequest request, int expirationIntervalMs,
			CheckServerAuthCallback checkServerAuthCallback, boolean doCheckNonce) {
		AuthenticationResult result;
		// The checks run in a fixed order: a missing callback is GENERAL_ERROR, then absent
		// headers, then nonce, then credential. The result also records which step failed.
		if (checkServerAuthCallback == null) {
			result = AuthenticationResult.GENERAL_ERROR;
		} else if (!request.hasAuthorization() && !request.hasProxyAuthorization()) {
			result = AuthenticationResult.MISSING_HEADERS;
		} else {
			try {
				// The empty prefix matches any credential with a non-null nonce. If none is found,
				// getCredential returns null; checkNonce then yields INVALID_NONCE, or, with
				// doCheckNonce false, the callback receives null.
				DigestCredential credential = getCredential(request, "");
				if (!doCheckNonce
						|| checkNonce(request, expirationIntervalMs, credential)) {
					if (checkServerAuthCallback.authenticationPassed(request,
							credential)) {
						result = AuthenticationResult.SUCCESSFUL;
					} else {
						Log.e(TAG, "Wrong credential: " + credential);
						result = AuthenticationResult.INVALID_CREDENTIALS;
						// The credential is stored per thread on the shared enum constant.
						// SUCCESSFUL never sets it, and a later call on the same thread overwrites
						// it.
						result.setDigestCredential(credential);
					}
				} else {
					result = AuthenticationResult.INVALID_NONCE;
					result.setDigestCredential(credential);
				}
			} catch (Throwable t) {
				Log.e(TAG, "checkAuthentication error", t);
				result = AuthenticationResult.GENERAL_ERROR;
			}
		}
		return result;
	}

	public static boolean checkAuthentication(SipRequest request,
			int expirationIntervalMs,
			CheckServerAuthCallback checkServerAuthCallback, boolean doCheckNonce) {
		// This is the same sequence as checkDetailedAuthentication, but it only returns pass or
		// fail. It logs a wrong credential at warning level and records no credential on the enum.
		boolean result = false;
		if (checkServerAuthCallback != null
				&& (request.hasAuthorization() || request
						.hasProxyAuthorization())) {
			try {
				DigestCredential credential = getCredential(request, "");
				if (!doCheckNonce
						|| checkNonce(request, expirationIntervalMs, credential)) {
					if (checkServerAuthCallback.authenticationPassed(request,
							credential)) {
						result = true;
					} else {
						Log.w(TAG, "Wrong credential: " + credential);
					}
				}
			} catch (Throwable t) {
				Log.e(TAG, "checkAuthentication error", t);
			}
		}
		return result;
	}

	private static boolean checkNonce(SipRequest request,
			int expirationIntervalMs, DigestCredential credential)
			throws SipException {
		boolean result = false;
		if (credential == null) {

		} else {
			String nonce = credential.getNonce();
			String uniqueId = request.getCallId();
			long toTime = System.currentTimeMillis();
			// The accepted window ends now and reaches back expirationIntervalMs. For example,
			// 30000 accepts nonces created within the last 30 seconds.
			long fromTime = toTime - expirationIntervalMs;
			NonceUtil.CheckResult checkNonceResult = NonceUtil.checkNonce(nonce,
					uniqueId, fromTime, toTime, "", null);
			// Any CheckResult other than OK fails the check. The specific result is logged only at
			// debug level.
			if (checkNonceResult != NonceUtil.CheckResult.OK) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Wrong nonce: " + checkNonceResult);
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * tries to get a credential from the message. It will get the 1st credential
	 * that matches the given prefix, looking first in the Authorization headers
	 * and then in the Proxy-Authorization headers
	 * 
	 * @param message
	 * @param prefix
	 * @return the first found matching credential from message. null if no
	 *         credential has the given prefix
	 */
	public static DigestCredential getCredential(SipMessage message, String prefix) throws SipException {
		// Authorization headers are searched before Proxy-Authorization. If both carry a match,
		// the Authorization one wins.
		Authorization[] authorization = message.getAuthorizations();
		DigestCredential credential = getCredential(authorization, prefix);
		if (credential == null) {
			ProxyAuthorization[] proxyAuthorization = message.getProxyAuthorizations();
			credential = getCredential(proxyAuthorization, prefix);
		}
		return credential;
	}

	private static DigestCredential getCredential(
			Authorization[] authorization, String prefix) {
		for (int i = 0; i < authorization.length; i++) {
			Authorization auth = authorization[i];
			Credential credential = auth.getCredential();
			if (credential instanceof DigestCredential) {
				DigestCredential digestCred = (DigestCredential) credential;
				String nonce = digestCred.getNonce();
				// A credential without a nonce is skipped rather than failing the search, and the
				// loop moves on to the next header.
				if (nonce != null && nonce.startsWith(prefix)) {
					return digestCred;
				}
			}
		}
		return null;
	}

	private static DigestCredential getCredential(
			ProxyAuthorization[] authorization, String prefix) {
		for (int i = 0; i < authorization.length; i++) {
			ProxyAuthorization auth = authorization[i];
			Credential credential = auth.getCredential();
			if (credential instanceof DigestCredential) {
				DigestCredential digestCred = (DigestCredential) credential;
				String nonce = digestCred.getNonce();
				if (nonce != null && nonce.startsWith(prefix)) {
					return digestCred;
				}
			}
		}
		return null;
	}

	public static boolean checkCredential(SipRequest request,
			DigestCredential credential, String password) {
		boolean result;
		// Only MD5 and MD5-sess can be verified here. A missing algorithm counts as MD5 through
		// getAlgorithmWithDefault.
		if (password == null) {
			Log.d(TAG, "Authentication failure - No password");
			result = false;
		} else if (!"MD5".equalsIgnoreCase(credential.getAlgorithmWithDefault())
				&& !"MD5-sess".equalsIgnoreCase(credential.getAlgorithmWithDefault())) {
			Log.d(TAG, "Authentication failure - Wrong Algorithm");
			result = false;
		} else {
			String realm = credential.getRealm();
			String rightUser = credential.getUserName();
			String nonce = credential.getNonce();
			String uri = credential.getUri();
			String qop = credential.getQop();
			String ncHex = credential.getNc();
			String cnonce = credential.getCnonce();
			String rightResponse = createResponse(request, realm, rightUser,
					password, credential.getAlgorithmWithDefault(), uri, nonce, qop, ncHex, cnonce);
			String credentialResponse = credential.getResponse();
			// createResponse returns null if digesting fails, and the comparison is then false.
			result = credentialResponse.equals(rightResponse);
		}
		return result;
	}
	
	/**
	 * creates a response hash from given parameters
	 * 
	 * @param request
	 *            the request whose method (and body for auth-int) is hashed
	 * @param realm
	 *            as per <code>Authorization</code> header
	 * @param algorithm
	 *            as per <code>Authorization</code> header
	 * @param uri
	 *            as per <code>Authorization</code> header
	 * @param nonce
	 *            as per <code>Authorization</code> header
	 * @param cnonce
	 *            if qop is present.
	 * @param qop
	 *            optional
	 * @return a hex String with the response hash, null on failure
	 */
	private static String createResponse(SipRequest request, String realm,
			String username, String password, String algorithm, String uri,
			String nonce, String qop, String nc, String cnonce) {
		if (algorithm == null) {
			algorithm = "MD5"; // default
		}
		// MD5-sess (RFC 2617 3.2.2.2): A1 = H(user:realm:password):nonce:cnonce
		boolean sess = algorithm.toLowerCase().endsWith("-sess");
		if (sess) {
			// The "-sess" suffix is removed so MessageDigest receives a plain algorithm name. For
			// example, "MD5-sess" is 8 characters, and cutting 5 leaves "MD5".
			algorithm = algorithm.substring(0, algorithm.length() - 5);
		}

		String result = null;
		try {

			// text is ha1=ha(user:realm:password)
			String text = username + ":" + realm + ":" + password;
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(text.getBytes());
			String ha1 = hexaString(md.digest());
			if (sess) {
				md = MessageDigest.getInstance(algorithm);
				md.update((ha1 + ":" + nonce + ":" + cnonce).getBytes());
				ha1 = hexaString(md.digest());
			}

			// ha2 is method:digest-uri-value
			text = request.getCSeq().getMethod() + ":" + uri;
			md = MessageDigest.getInstance(algorithm);
			md.update(text.getBytes());
			// For auth-int, ":" plus the hex digest of the body is appended to the A2 text. A
			// request without a body hashes just method:uri.
			if ("auth-int".equalsIgnoreCase(qop) && request.hasBody()) {
				md.update((":" + hexaString(MessageDigest.getInstance(algorithm).digest(request.getBodyAsBytes()))).getBytes());
			}
			String ha2 = hexaString(md.digest());

			// text is ha1:nonce-value:ha2, with
			// nc:cnonce-value:qop-value before ha2 when qop is given
			StringBuilder sb = new StringBuilder();
			sb.append(ha1).append(':').append(nonce).append(':');
			// With a qop of auth or auth-int the final text is ha1:nonce:nc:cnonce:qop:ha2. Any
			// other qop value, including null, gives the shorter ha1:nonce:ha2.
			if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop)) {
				sb.append(nc).append(':');
				sb.append(cnonce).append(':');
				sb.append(qop).append(':');
			}
			sb.append(ha2);

			md = MessageDigest.getInstance(algorithm);
			md.update(sb.toString().getBytes());
			result = hexaString(md.digest());
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * convert a byte array to a hexa string with two notations each byte
	 * 
	 * @param buffer
	 * @return
	 */
	private static String hexaString(byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			// The byte is sign-extended to an int, so the shifted value is masked back to one
			// nibble. For example, 0xA7 becomes 0xFFFFFFA7, then 0x0FFFFFFA after the shift, and
			// 0xA after the mask. Together with the low nibble 7 this gives "a7".
			sb.append(hexaCharacter((buffer[i] >>> 4) & 0x0F));
			sb.append(hexaCharacter(buffer[i] & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * return the char for the given hexadecimal digit
	 * 
	 * @param i
	 * @return
	 */
	private static char hexaCharacter(int i) {
		int code;
		switch (i) {
		case 0:
			code = '0';
			break;
		case 1:
			code = '1';
			break;
		case 2:
			code = '2';
			break;
		case 3:
			code = '3';
			break;
		case 4:
			code = '4';
			break;
		case 5:
			code = '5';
			break;
		case 6:
			code = '6';
			break;
		case 7:
			code = '7';
			break;
		case 8:
			code = '8';
			break;
		case 9:
			code = '9';
			break;
		case 10:
			code = 'a';
			break;
		case 11:
			code = 'b';
			break;
		case 12:
			code = 'c';
			break;
		case 13:
			code = 'd';
			break;
		case 14:
			code = 'e';
			break;
		case 15:
			code = 'f';
			break;
		// hexaString masks every argument to 0..15, so calls from it never reach this '?' branch.
		default:
			code = '?';
		}
		return (char) code;
	}

	public enum AuthenticationResult {
		SUCCESSFUL, MISSING_HEADERS, INVALID_NONCE, INVALID_CREDENTIALS, GENERAL_ERROR;

		/**
		 * Each constant owns one ThreadLocal. A credential set for one request stays visible to
		 * later reads on the same thread until it is overwritten.
		 */
		private final ThreadLocal<DigestCredential> digestCredential = new ThreadLocal<DigestCredential>();

		public DigestCredential getDigestCredential() {
			return digestCredential.get();
		}

		public void setDigestCredential(DigestCredential digestCredential) {
			this.digestCredential.set(digestCredential);
		}
	}
}
