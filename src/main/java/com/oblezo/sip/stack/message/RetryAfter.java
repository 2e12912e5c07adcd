package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class RetryAfter extends SipHeaderWithParam {
	long seconds = -1;
	String comment;
	
	private static final char[] DELIMITERS3 = {'(', ';'}; 
	
	/** Constructs default RetryAfter header  */
	public RetryAfter() {
		super("Retry-After");
	}
	
	/** 
	 * Constructs RetryAfter header with the specified <code>seconds</code> value
	 *
	 * @param seconds value
	 */
	public RetryAfter(long seconds) {
		super("Retry-After");
		this.seconds = seconds;
	}
	
	/** 
	 * Constructs RetryAfter header from string
	 *
	 * @param value string
	 * @throws SipException if error occurs
	 */
	public RetryAfter(String value) throws SipException {
		super("Retry-After");
		parse(this, new ParseState(value));
		readOnly = false;
		
	}
	
	/** 
	 * Constructs RetryAfter header with the specified <code>seconds</code>
	 * value and <code>comment</code>
	 *
	 * @param seconds value
	 * @param comment value
	 */
	public RetryAfter(long seconds, String comment) {
		this(seconds);
		this.comment = comment;
	}
	
	/** Parses content of the string <code>ps</code> to create RetryAfter  */
	public static RetryAfter parse(ParseState ps) throws SipException {
		return parse(new RetryAfter(), ps);
	}
	
	/** 
	 * Reads parameters from string <code>ps</code> and puts it into 
	 * RetryAfter <code>header</code> value. Returns created RetryAfter.
	 */
	public static RetryAfter parse(RetryAfter header, ParseState ps) throws SipException {
		ps.skipHeader("Retry-After");
		ps.skipSpaces();
		// The seconds value ends at the first '(' or ';', whichever comes first; with neither, the
		// rest of the input is the value.
		int ix = ps.indexFirstOf(DELIMITERS3);
		String strRetry;
		if (ix != -1) strRetry = ps.substring(ps.pos, ix);
		else strRetry = ps.substring(ps.pos);
		
		// A value that Expires.parseExpires maps to -1 is rejected, so a parsed header never keeps
		// the unset marker -1 in seconds.
		header.seconds = Expires.parseExpires(strRetry.trim());
		if (header.seconds == -1) throw new SipException("Retry-After wrong 'delta seconds':" + strRetry);
		
		if (ix != -1) {
			ps.pos = ix;
			if (ps.isChar('(')) {
				// Takes the last ')' in the whole input, so a comment may itself contain ')'
				// characters; the check against ps.pos rejects a ')' that lies before the '('.
				ix = ps.lastIndexOf(')');
				if (ix == -1 || ix < ps.pos) 
					throw new SipException("Retry-After: can't find end of comment ')':" + ps.toDebugString());
				// Steps past '(' so the stored comment excludes both brackets; generateBody puts
				// them back.
				ps.pos++;
				header.comment = ps.substring(ps.pos, ix);
				ps.pos = ix + 1;
				ps.skipSpaces();
			}
			// Runs whether or not a comment was found, so ";duration=..." is read both straight
			// after the seconds and after the comment.
			header.parseParameters(ps, false);
		}
		// Parsing leaves the header locked; the String constructor clears readOnly afterwards so
		// headers built from text stay editable.
		header.lock();
		return header;
	}
	public String generateBody() {
		StringBuilder sb = new StringBuilder();
		sb.append(seconds);
		if (comment != null) sb.append(" (").append(comment).append(")");
		writeParameters(sb);
		return sb.toString();
	}
	
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof RetryAfter) {
			RetryAfter other = (RetryAfter)o;
			if (seconds == other.seconds) {
				try {
					// A duration value that is not a number makes getDuration throw; the exception
					// is swallowed, so such headers compare as unequal, even to themselves.
					long duration = getDuration();
					long otherDuration = other.getDuration();
					if (duration == otherDuration) {
						result = (comment != null ? comment.equals(other.comment) : other.comment == null) 
							&& areParametersEquals(other);
					} 	
				} catch (SipException e) {
				}
			}
		}
		return result;
	}
	
	/** hashCode realization */
	public int hashCode() {
		int result = super.hashCode();
		// The long is cast to int, so values differing only above the low 32 bits hash alike;
		// equals still separates them.
		result = 29 * result + (int)seconds;
		result = 29 * result + (comment != null ? comment.hashCode() : 0);
		return result;
	}
	
	/** Returns comment assigned to this RetryAfter header */
	public String getComment() {
		return comment;
	}
	
	/** Returns <code>true</code> if comment is assigned to this RetryAfter header */
	public boolean hasComment() {
		return comment != null;
	}
	
	/** Removes comment from this RetryAfter header */
	public void removeComment() throws SipException {
		// change() runs before the field is written, so whatever it does on a read-only header
		// happens while the old comment is still in place.
		change();
		comment = null;
	}
	
	/** Sets comment to this RetryAfter header */
	public void setComment(String comment) throws SipException {
		change();
		this.comment = comment;
	}
	
	/** 
	 * Returns value of <code>duration</code> parameter or -1 if 
	 * <code>duration</code> parameter is not presented
	 */
	public long getDuration() throws SipException {
		// Returns -1 when the parameter is absent, so an explicit ";duration=-1" cannot be told
		// apart from no parameter here.
		String value = getParameter("duration");
		long duration;
		if (value == null) duration = -1;
		else {
			try {
				duration = Long.parseLong(value);
			} catch (NumberFormatException e) {
				throw new SipException("parameter " + "duration" +
						" should be number," + value);
			}
		}
		return duration;
	}
	
	/** Returns <code>true</code> if <code>duration</code> parameter is presented  */
	public boolean hasDuration() {
		return hasParameter("duration");
	}
	
	/** Removes <code>duration</code> parameter */
	public void removeDuration() throws SipException {
		removeParameter("duration");
	}
	
	/** Sets <code>duration</code> parameter to the specified value */
	public void setDuration(long seconds) throws SipException {
		setParameter("duration", Long.toString(seconds));
	}
	
	/** Returns value of RetryAfter header */
	public long getRetryAfter() {
		return seconds;
	}
	
	/** Sets value of RetryAfter header */
	public void setRetryAfter(long seconds) throws SipException {
		change();
		this.seconds = seconds;
	}
}
