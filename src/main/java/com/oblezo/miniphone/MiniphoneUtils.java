/*
 * Static helpers shared by the phone code. Random identifiers come from one SecureRandom, either
 * as lowercase hex or, for SRTP keys, as base64. It also turns dialled text into a callable
 * address, adds headers, checks for SDP bodies, and classifies ended and ringing sessions by their
 * dialogs.
 */
package com.oblezo.miniphone;

import java.security.SecureRandom;
import java.util.List;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.ContentType;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

/**
 * Helpers of the phone: identifiers for new requests (tags, Call-IDs, CSeqs, SDP session ids, SRTP
 * keys), addresses for a dialled user and a few checks on messages and sessions.
 */
public final class MiniphoneUtils {

	/** How a finished call is logged. */
	public enum CallType {
		DIALED, RECEIVED, MISSED
	}

	/**
	 * One shared generator for every identifier and key made here.
	 */
	private static final SecureRandom random = new SecureRandom();
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private MiniphoneUtils() {
	}

	/**
	 * Gives 2 hex characters per byte. A byte of 0xA5 is negative, so the shift is masked with
	 * 0xf: high nibble 10 gives 'a' and low nibble 5 gives '5', making "a5".
	 */
	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		char[] c = new char[bytes * 2];
		for (int i = 0; i < bytes; i++) {
			c[2 * i] = HEX[(b[i] >> 4) & 0xf];
			c[2 * i + 1] = HEX[b[i] & 0xf];
		}
		return new String(c);
	}

	/** A random tag for a From or To header. */
	public static String generateTag() {
		// 6 bytes, so 12 hex characters.
		return randomHex(6);
	}

	public static String generateCallId() {
		// 12 bytes, so 24 hex characters.
		return randomHex(12);
	}

	/** A random Call-ID that starts with the account's signature. */
	public static String generateCallId(String signature) {
		// A null signature adds nothing, so the Call-ID is then just the 24 hex characters.
		return (signature != null ? signature : "") + randomHex(12);
	}

	/** A first CSeq number: random, below 2^31 so that the dialog can count up from it. */
	public static long generateCSeq() {
		// Ranges from 1 to 65536.
		return 1 + random.nextInt(0x10000);
	}

	/** SDP o= session id. */
	public static long generateLocalSdpSession() {
		// Seconds since the epoch plus a random offset below 65536, so sessions made in the same
		// second still differ.
		return System.currentTimeMillis() / 1000 + random.nextInt(0x10000);
	}

	/** SDP o= session version. */
	public static long generateLocalSdpVersion() {
		return random.nextInt(0x10000);
	}

	/** SDES key (RFC 4568): 16 bytes master key and 14 bytes salt, base64. */
	public static String generateSrtpKey() {
		// 30 random bytes encode to 40 base64 characters with no padding.
		byte[] key = new byte[30];
		random.nextBytes(key);
		return java.util.Base64.getEncoder().encodeToString(key);
	}

	/**
	 * The address to call for what the user dialled: a full sip:, sips: or tel: URI is taken as it
	 * is, user@host gets the sip: scheme, a bare user is placed in the account's domain.
	 */
	public static NameAddress getCallAddressNA(String userOrUri, Account account) throws SipException {
		String s = userOrUri.trim();
		String lower = s.toLowerCase();
		// A string starting with '<' is taken as a name-addr and passed on as typed.
		if (lower.startsWith("sip:") || lower.startsWith("sips:") || lower.startsWith("tel:") || s.startsWith("<")) {
			return new NameAddress(s);
		}
		// Only a bare user gets the account's domain: "alice" becomes alice@domain, while
		// "alice@host" is kept.
		SipURL url = new SipURL(s.indexOf('@') >= 0 ? s : s + "@" + account.getDomain());
		url.setProtocol("sip");
		return new NameAddress(url);
	}

	/** Adds the headers (none when null) at the end of the message; returns how many were added. */
	public static int addHeaders(SipMessage m, List<SipHeader> headers) throws SipException {
		if (headers == null)
			return 0;
		for (SipHeader h : headers) {
			m.addHeader(h, false);
		}
		// Returns the list size, which is the number of headers the loop added.
		return headers.size();
	}

	/** Tells the compression server who sends the request: the From address. */
	public static void addHeaderXClientIdentity(SipRequest request) {
		try {
			// Uses the user and host of the From URI, e.g. "alice@host".
			SipURL from = request.getFrom().getNameAddress().getAddress();
			request.setHeader(new SipHeader("X-Client-Identity", from.getUserName() + "@" + from.getHost()));
		} catch (SipException e) {
			com.oblezo.mvutil.Log.e("MiniphoneUtils", "cannot add X-Client-Identity", e);
		}
	}

	/** True when the message carries a body of type application/sdp. */
	public static boolean hasSDPBody(SipMessage m) throws SipException {
		// Both checks come before getContentType, so a message with no body or no Content-Type
		// header gives false.
		if (!m.hasBody() || !m.hasContentType())
			return false;
		ContentType ct = m.getContentType();
		return ct != null && "application/sdp".equalsIgnoreCase(ct.getMediaType());
	}

	/**
	 * DIALED for a call this phone placed, RECEIVED for an incoming call that was answered, MISSED
	 * for one that never was.
	 */
	public static CallType getTerminatedCallType(Session session) {
		Dialog dialog = session.getDialog();
		// A session without a dialog is also counted as DIALED.
		if (dialog == null || dialog.isOpenAsClient())
			return CallType.DIALED;
		// A positive work time counts as answered.
		return dialog.getWorkTime() > 0 ? CallType.RECEIVED : CallType.MISSED;
	}

	/** True when another incoming call is still ringing unanswered. */
	public static boolean hasOtherNotAnsweredSession(Session session) {
		for (Session s : Phone.instance().getSessions()) {
			// Skips the given session and sessions that have no dialog yet.
			if (s == session || s.getDialog() == null)
				continue;
			Dialog d = s.getDialog();
			// Only server-side dialogs, that is incoming calls, still in OPENING or EARLY count as
			// ringing.
			if (!d.isOpenAsClient() && (s.getState() == com.oblezo.sip.stack.dialog.DialogState.OPENING
					|| s.getState() == com.oblezo.sip.stack.dialog.DialogState.EARLY))
				return true;
		}
		return false;
	}
}
