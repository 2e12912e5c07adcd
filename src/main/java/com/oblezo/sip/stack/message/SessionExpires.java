package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class SessionExpires extends SipHeaderWithParam {
	long seconds = -1;
	
	/** Constructs default SessionExpires header  */
	public SessionExpires() {
		super("Session-Expires");
	}
	
	/** 
	 * Constructs SessionExpires with the specified <code>seconds</code> value
	 *
	 * @param seconds value
	 */
	public SessionExpires(long seconds) {
		super("Session-Expires");
		this.seconds = seconds;
		// These constructors lock the header right away, unlike RetryAfter(long), so later setters
		// go through change() on a locked header.
		lock();
	}
	
	public SessionExpires(long value, Boolean uas) {
		super("Session-Expires");
		this.seconds = value;
		// A null uas leaves out the refresher parameter; true gives "uas", false gives "uac".
		if (uas != null) setParameterWithoutCheck("refresher", uas.booleanValue() ? 
				"uas" : "uac");
		lock();
	}

	public SessionExpires(long value, boolean uas) {
		super("Session-Expires");
		this.seconds = value;
		setParameterWithoutCheck("refresher", uas ? 
				"uas" : "uac");
		lock();
	}
	/** 
	 * Constructs SessionExpires header from string
	 *
	 * @param value string
	 * @throws SipException if error occurs
	 */
	public SessionExpires(String value) throws SipException {
		super("Session-Expires");
		parse(this, new ParseState(value));
		readOnly = false;
	}

	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof SessionExpires) {
			SessionExpires other = (SessionExpires)o;
			if (seconds == other.seconds) result = areParametersEquals(other);
		}
		return result;
	}

	/** hashCode realization */
	public int hashCode() {
		int result = super.hashCode();
		// The long is cast to int, so only the low 32 bits of seconds add to the hash.
		result = 29 * result + (int)seconds;
		return result;
	}


	/** Sets Session-Expires value */
	public void setSessionExpires(long val) throws SipException {
		change();
		seconds = val;
	}
	
	/** Returns Session-Expires value */
	public long getSessionExpires() {
		return seconds;
	}
	
	/** Parses <code>header</code> string to SessionExpires class */
	public static SessionExpires parse(SipHeader header) throws SipException {
		return parse(new ParseState(header.getBody()));
	}
	
	/** Parses <code>str</code> to SessionExpires class */
	public static SessionExpires parse(String str) throws SipException {
		return parse(new ParseState(str));
	}
	
	/** Parses <code>ps</code> to SessionExpires class */
	public static SessionExpires parse(ParseState ps) throws SipException {
		return parse(new SessionExpires(), ps);
	}
	
	/** Parses <code>ps</code> to SessionExpires class */
	public static SessionExpires parse(SessionExpires expires, ParseState ps) throws SipException {
		// "x" is passed as a second header name, so a body starting with either "Session-Expires"
		// or "x" is skipped.
		ps.skipHeader("Session-Expires", "x");
		ps.skipSpaces();
		// Only the first ';' is used: everything before it is the seconds value, e.g.
		// "1800;refresher=uac" gives 1800.
		int ixSemicolon = ps.indexOf(';');
		String value;
		if (ixSemicolon != -1) {
			value = ps.substring(ps.pos, ixSemicolon);
			ps.pos = ixSemicolon;
		} else {
			value = ps.substring(ps.pos);
			ps.pos = ps.length;
		}
		try {
			expires.seconds = Long.parseLong(value.trim());
		} catch (Throwable e) {
			throw new SipException("Wrong " + "Session-Expires" 
					+ " body: " + ps.toDebugString());
		}
		expires.parseParameters(ps, false);
		expires.lock();
		return expires;
	}
	
	/** Returns <code>true</code> if refresher is set to 'UAS' */
	public boolean isRefresherUAS() {
		// Case is ignored, so "UAS" also counts; an absent refresher gives false, the same as
		// "uac".
		return "uas".equalsIgnoreCase(getParameter("refresher"));
	}

	public void setRefresher(boolean uas) throws SipException {
		setParameter("refresher", uas ? "uas" 
				: "uac");
	}
	
	public void removeRefresher() throws SipException {
		removeParameter("refresher");
	}
	
	/** Returns true if refresher is presented in SessionExpires header */
	public boolean hasRefresher() {
		return hasParameter("refresher");
	}
	
	/** Returns body string of SessionExpires header */
	public String generateBody() {
		StringBuilder sb = new StringBuilder();
		sb.append(seconds);
		writeParameters(sb);
		return sb.toString();
	}
}
