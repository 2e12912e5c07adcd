/*
 * Models the Referred-By header as a name-addr with ';' parameters; parsing fills an instance
 * through SipAddress.parseAddress and locks it, and the string constructor then clears the lock
 * for editing.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Referred-By header (RFC 3892): the referrer of a REFER. */
public class ReferredBy extends SipAddress
{
	public ReferredBy()
	{
		super("Referred-By");
	}

	public ReferredBy(String value) throws SipException
	{
		super("Referred-By");
		parse(this, new ParseState(value));
		// Parsing locks the header; readOnly is cleared afterward so the header stays editable.
		readOnly = false;
	}

	public ReferredBy(NameAddress nameAddress)
	{
		super("Referred-By");
		this.nameAddress = nameAddress;
	}

	static public ReferredBy parse(ParseState ps) throws SipException
	{
		return parse(new ReferredBy(), ps);
	}

	static public ReferredBy parse(ReferredBy header, ParseState ps) throws SipException
	{
		// b is the compact form of Referred-By.
		ps.skipHeader("Referred-By", "b");
		ps.skipSpaces();
		// An empty body (or the end of a list) gives null.
		if (ps.isEOL()) return null;
		// The cast holds because parseAddress returns the object it was given.
		header = (ReferredBy) parseAddress(header, ps);
		header.lock();
		return header;
	}

	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof ReferredBy) {
			ReferredBy other = (ReferredBy) o;
			result = nameAddress.equals(other.nameAddress) && areParametersEquals(other);
		}
		return result;
	}

	public int hashCode()
	{
		return super.hashCode() * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
	}
}
