/*
 * Builds and inspects History-Info headers on SIP requests, which record each hop as a segment
 * with a dot-separated index such as "1.2.1". Callers usually call findNextIndex to get the next
 * index, then addSegment to append a segment built from the Request-URI, then may call
 * setReasonOnLastSegment to add a Reason and a numeric cause parameter. The lookup methods compare
 * indexes one component at a time and consider only segments tagged with an application session
 * id. They read that id back from the oldest such segment or from the newest one carrying a
 * forwarding cause.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.HistoryInfo;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Reason;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Supported;

import java.util.ArrayList;
import java.util.List;

public abstract class HistoryInfoUtils {
	public static final String REDIRECTION = "Redirection";
	/**
	 * Parameter name that tags a segment with an application session id; collectHistoryInfos
	 * ignores segments without it.
	 */
	private static final String HI_SAS_ID = "sipapplicationsessionid";
	/**
	 * Parameter that holds the numeric redirection code, whatever protocol the Reason uses;
	 * hasForwardingCause reads it back.
	 */
	private static final String CAUSE = "cause";

	private HistoryInfoUtils() {
	}

	/**
	 * @param sameLevel
	 *            Is this redirection in the same level (call forwarding), or
	 *            into a deeper level (multiple contacts)
	 */

	public static String findNextIndex(SipRequest request, boolean sameLevel)
			throws SipException {
		// Example: with no History-Info the result is "1"; if the highest index is "1.2",
		// sameLevel gives "1.3" and otherwise "1.2.1".
		HistoryInfo last = findLastSegment(request);
		String index;
		if (last == null) {
			index = "1";
		} else {
			String lastStr = last.getIndex();
			if (sameLevel) {
				index = incrementIndex(lastStr);
			} else {
				index = lastStr + ".1";
			}
		}
		return index;
	}

	public static void addSegment(SipRequest request,
			String applicationSessionId, String index) throws SipException {
		// The histinfo Supported option is added only if absent, so repeated calls do not stack
		// duplicate options.
		if (!Supported.hasOption(request.getSupported(), "histinfo")) {
			Supported supported = new Supported("histinfo");
			request.addHeader(supported, false);
		}
		HistoryInfo hi = getNewSegment(request, applicationSessionId, index);
		request.addHeader(hi, false);
	}

	public static HistoryInfo getNewSegment(SipRequest request,
			String applicationSessionId, String index) throws SipException {
		HistoryInfo hi = new HistoryInfo();
		hi.setIndex(index);
		// next segment
		SipURL target = new SipURL();
		// Only the user name and host of the Request-URI are copied into a fresh SipURL; nothing
		// else from it is set on the target.
		SipURL requestURL = request.getRequestURL();
		String userName = requestURL.getUserName();
		target.setUserName(userName);
		String host = requestURL.getHost();
		target.setHost(host);
		hi.setNameAddress(new NameAddress(target));
		// parameter indicating the ApplicationSession we want to store in the
		// history-info
		if (applicationSessionId != null) {
			hi.setParameter(HI_SAS_ID, applicationSessionId);
		}
		return hi;
	}

	// increments the last dot-separated part of the index numerically
	public static String incrementIndex(String lastStr) throws SipException {
		String index;
		// Example: "1.2" becomes "1.3" and "7" becomes "8"; "1.x" or "abc" throws SipException.
		int lastDot = lastStr.lastIndexOf(".");
		if (lastDot != -1) {
			String lastSegment = lastStr.substring(lastDot + 1);
			try {
				Integer lastInt = Integer.valueOf(lastSegment);
				// The prefix keeps its trailing dot, so appending the incremented number rebuilds
				// the full index.
				String front = lastStr.substring(0, lastDot + 1);
				index = front + String.valueOf(lastInt.intValue() + 1);
			} catch (NumberFormatException ex) {
				throw new SipException(
						"Illegal value for History-Info suffix: " + lastStr
								+ ". Expected a number.");
			}
		} else {
			try {
				Integer lastInt = Integer.valueOf(lastStr);
				index = String.valueOf(lastInt.intValue() + 1);

			} catch (NumberFormatException ex) {
				throw new SipException(
						"Illegal value for History-Info suffix: " + lastStr
								+ ". Expected a number.");
			}
		}
		return index;
	}

	// indexes are compared component by component, numerically where possible
	public static HistoryInfo findLastSegment(SipRequest request)
			throws SipException {
		HistoryInfo last;
		HistoryInfo[] historyInfos = request.getHistoryInfos();
		if (historyInfos.length == 0) {
			last = null;
		} else {
			// Starts from the first header and replaces it only on a strictly greater index, so
			// among equal indexes the earliest header wins.
			last = historyInfos[0];
			for (int i = 1; i < historyInfos.length; i++) {
				HistoryInfo hi = historyInfos[i];
				// Components are compared numerically, so "1.10" sorts above "1.9" and "10" above "2".
				if (compareIndex(hi.getIndex(), last.getIndex()) > 0) {
					last = hi;
				}
			}

		}
		return last;
	}

	/**
	 * Returns negative, zero or positive like compareTo; each pair of components is compared as
	 * integers, and as strings when either one is not numeric.
	 */
	private static int compareIndex(String a, String b) {
		String[] pa = a.split("\\.", -1);
		String[] pb = b.split("\\.", -1);
		for (int i = 0; i < pa.length && i < pb.length; i++) {
			int c;
			try {
				c = Integer.valueOf(pa[i]).compareTo(Integer.valueOf(pb[i]));
			} catch (NumberFormatException ex) {
				// The string fallback compares lexically, so a mixed pair such as "2" and "a"
				// orders by characters.
				c = pa[i].compareTo(pb[i]);
			}
			if (c != 0) {
				return c;
			}
		}
		// When one index is a prefix of the other, the longer one is greater, so "1" < "1.1".
		return pa.length - pb.length;
	}

	public static void setReasonOnLastSegment(SipRequest request,
			String protocol, RedirectionCause cause, String assertedIdentity)
			throws SipException {
		assert cause != null;
		// The reason goes on the segment with the highest index, the one findNextIndex would build
		// on.
		HistoryInfo last = findLastSegment(request);
		assert last != null : "Cannot set a reason, must have a last History-Info header";
		setReasonOnSegment(protocol, cause, assertedIdentity, last);
	}

	public static void setReasonOnSegment(String protocol,
			RedirectionCause cause, String assertedIdentity, HistoryInfo last)
			throws SipException {
		Reason reason;
		// Example: FORWARD_BUSY with a null protocol gives a SIP Reason with code 486 and text
		// "Forward busy"; with REDIRECTION it uses code 3 instead.
		if (protocol == null) {
			// if null, use a standard SIP reason header
			reason = new Reason(cause.getSipCode(), cause.toString());
		} else {
			assert protocol.equals(REDIRECTION) : "Only SIP or Redirection protocols are supported";
			reason = new Reason(protocol, cause.getRedirectionCode(), cause
					.toString());
		}
		last.setReason(reason);
		// The cause parameter always stores the redirection code (3 for FORWARD_BUSY), so
		// hasForwardingCause can map it back with fromRedirectionCode.
		last.setParameter(CAUSE, String.valueOf(cause.getRedirectionCode()));
		if (assertedIdentity != null) {
			last.setParameter("assertedIdentity", assertedIdentity);
		}

	}

	/**
	 * Returns the application session id of the oldest History-Info segment
	 * carrying one, or null if there is none. See also
	 * {@link #findNewestCallForwardedApplicationSessionId(SipRequest)}
	 */
	public static String findSipApplicationSessionId(SipRequest request)
			throws SipException {
		// Only segments carrying the session id are candidates, so a non-null result always has
		// the parameter.
		HistoryInfo result = findOldestHistoryInfo(request);
		String sessionId;
		if (result == null) {
			sessionId = null;
		} else {
			assert result.hasParameter(HI_SAS_ID);
			sessionId = result.getParameter(HI_SAS_ID);
		}
		return sessionId;
	}


	public static String findNewestCallForwardedApplicationSessionId(
			SipRequest request) throws SipException {
		HistoryInfo result = findNewestCallForwardedHistoryInfo(request);
		String sessionId;
		if (result == null) {
			sessionId = null;
		} else {
			assert result.hasParameter(HI_SAS_ID);
			sessionId = result.getParameter(HI_SAS_ID);
		}
		return sessionId;
	}

	public static HistoryInfo findOldestHistoryInfo(SipRequest request)
			throws SipException {
		// A null list means no session-tagged segment exists; a non-null list is never empty, so
		// get(0) below is safe.
		List<HistoryInfo> list = collectHistoryInfos(request);
		HistoryInfo result;
		if (list == null) {
			result = null;
		} else {
			result = list.get(0);
			for (int i = 1; i < list.size(); i++) {
				HistoryInfo hi = list.get(i);
				// As in findLastSegment, indexes are compared component by
				// component, so "oldest" means numerically smallest.
				if (compareIndex(hi.getIndex(), result.getIndex()) < 0) {
					result = hi;
				}
			}

		}
		return result;
	}

	public static HistoryInfo findNewestCallForwardedHistoryInfo(
			SipRequest request) throws SipException {
		/*
		 * We need to find the newest History-Header caused by a call
		 * forwarding; segments without a forwarding cause are skipped.
		 */
		List<HistoryInfo> list = collectHistoryInfos(request);
		if (list != null) {
			// first, walk until we find the first call forwarding
			HistoryInfo result = null;
			int i;
			// Any segment before the first forwarding one has no forwarding cause, so skipping it
			// cannot lose the answer.
			for (i = 0; i < list.size(); i++) {
				HistoryInfo hi = list.get(i);
				if (hasForwardingCause(hi)) {
					result = hi;
					break;
				}
			}
			if (result == null) {
				// we haven't found a Call forwarding, return null
				return null;
			}
			// now, we already have a call forwarding HI.
			// now keep looking (if any) for a newer one
			for (; i < list.size(); i++) {
				HistoryInfo hi = list.get(i);
				if (compareIndex(hi.getIndex(), result.getIndex()) > 0) {
					// the HI is newer, but is it a forwarding cause too?
					if (hasForwardingCause(hi)) {
						result = hi;
					}
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Keeps header order but drops segments without the session id; it returns null rather than an
	 * empty list, and callers test for null.
	 */
	private static List<HistoryInfo> collectHistoryInfos(SipRequest request)
			throws SipException {
		HistoryInfo[] historyInfos = request.getHistoryInfos();
		List<HistoryInfo> list;
		if (historyInfos.length == 0) {
			list = null;
		} else {
			list = new ArrayList<HistoryInfo>();
			for (final HistoryInfo hi : historyInfos) {
				if (hi.hasParameter(HI_SAS_ID)) {
					list.add(hi);
				}
			}
			if (list.isEmpty()) {
				list = null;
			}
		}
		return list;
	}

	private static boolean hasForwardingCause(HistoryInfo hi) {
		boolean result;
		if (!hi.hasParameter(CAUSE)) {
			result = false;
		} else {
			String causeStr = hi.getParameter(CAUSE);
			// A non-numeric cause throws NumberFormatException, and a code outside 1 to 9 throws
			// IllegalArgumentException from fromRedirectionCode.
			int causeInt = Integer.valueOf(causeStr);
			RedirectionCause cause = RedirectionCause
					.fromRedirectionCode(causeInt);
			result = cause.isForwarding();
		}
		return result;
	}

	/**
	 * Each constant pairs a redirection code (1 to 9, stored in the cause parameter) with the SIP
	 * status code used for a plain SIP Reason, plus display text.
	 */
	public enum RedirectionCause {
		NORMAL_REDIRECTION(1, 1, "Normal redirection"), FORWARD_UNAVAILABLE(2,
				404, "Forward unavailable"), FORWARD_BUSY(3, 486,
				"Forward busy"), FORWARD_NO_REPLY(4, 408, "Forward no reply"), FORWARD_UNCONDITIONAL(
				5, 302, "Forward unconditional"), DEFLECTION_IMMEDIATE(6, 480,
				"Deflection immediate"), DEFLECTION_ALERTING(7, 487,
				"Deflection alerting"), HUNTING(8, 8, "Hunting"), MOBILE_NOT_REACHABLE(
				9, 503, "Mobile not reachable");

		private final String text;
		private final int redirectionCode;
		private final int sipCode;

		RedirectionCause(int redirectionCode, int sipCode, String text) {
			this.text = text;
			this.redirectionCode = redirectionCode;
			this.sipCode = sipCode;
		}

		public String toString() {
			return text;
		}

		public int getSipCode() {
			return sipCode;
		}

		public int getRedirectionCode() {
			return redirectionCode;
		}

		/**
		 * Inverse of getRedirectionCode for the nine constants; any other value throws
		 * IllegalArgumentException.
		 */
		public static RedirectionCause fromRedirectionCode(int code) {
			RedirectionCause cause;
			switch (code) {
			case 1:
				cause = NORMAL_REDIRECTION;
				break;
			case 2:
				cause = FORWARD_UNAVAILABLE;
				break;
			case 3:
				cause = FORWARD_BUSY;
				break;

			case 4:
				cause = FORWARD_NO_REPLY;
				break;
			case 5:
				cause = FORWARD_UNCONDITIONAL;
				break;

			case 6:
				cause = DEFLECTION_IMMEDIATE;
				break;
			case 7:
				cause = DEFLECTION_ALERTING;
				break;

			case 8:
				cause = HUNTING;
				break;
			case 9:
				cause = MOBILE_NOT_REACHABLE;
				break;
			default:
				throw new IllegalArgumentException(
						"Unknown redirection code " + code);

			}

			return cause;
		}

		/**
		 * Only codes 2 to 5 count as forwarding; normal redirection, deflection, hunting and
		 * mobile-not-reachable do not.
		 */
		public boolean isForwarding() {
			return (this == FORWARD_UNAVAILABLE || this == FORWARD_BUSY
					|| this == FORWARD_NO_REPLY || this == FORWARD_UNCONDITIONAL);
		}

	}
}
