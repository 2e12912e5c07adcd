/*
 * Models a Diversion header as a name-addr handled by SipAddress, with the diversion reason kept
 * as a parameter. It can be built from text, from a NameAddress, or from a URL and reason; parse
 * returns null on an empty body and otherwise relies on parseAddress, then locks the header.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Diversion header (RFC 5806): the address a call was diverted from, with the reason parameter. */
public class Diversion extends SipAddress
{
	public Diversion()
	{
		super("Diversion");
	}

	public Diversion(String value) throws SipException
	{
		super("Diversion");
		parse(this, new ParseState(value));
		// Parsing ends with lock(); clearing readOnly keeps a header made from text editable.
		readOnly = false;
	}

	public Diversion(NameAddress nameAddress)
	{
		super("Diversion");
		this.nameAddress = nameAddress;
	}

	public Diversion(SipURL address, String reason)
	{
		super("Diversion");
		nameAddress = new NameAddress(address);
		// A null reason adds no parameter, so getReason then finds none.
		if (reason != null) setParameterWithoutCheck("reason", reason);
	}

	public String getReason()
	{
		return getParameter("reason");
	}

	static public Diversion parse(ParseState ps) throws SipException
	{
		return parse(new Diversion(), ps);
	}

	static public Diversion parse(Diversion header, ParseState ps) throws SipException
	{
		ps.skipHeader("Diversion");
		ps.skipSpaces();
		// An empty body (or the end of a list) gives null.
		if (ps.isEOL()) return null;
		header = (Diversion) parseAddress(header, ps);
		header.lock();
		return header;
	}

	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof Diversion) {
			Diversion other = (Diversion) o;
			// Equality needs both the address and all parameters, including reason, to match.
			result = nameAddress.equals(other.nameAddress) && areParametersEquals(other);
		}
		return result;
	}

	public int hashCode()
	{
		return super.hashCode() * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
	}
}
