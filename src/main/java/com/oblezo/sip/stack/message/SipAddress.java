/*
 * Shares parsing, copying and writing among headers whose value is a name-addr plus ';'
 * parameters. A subclass parse skips its own header name, returns null on an empty body and
 * otherwise hands its instance to parseAddress, then locks it.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Base of the headers whose value is a name-addr followed by header parameters
 * (From, To, Contact, Route, Record-Route, Refer-To...).
 */
public abstract class SipAddress extends SipHeaderWithParam
{
	protected NameAddress nameAddress;

	protected SipAddress(String name)
	{
		super(name);
	}

	public NameAddress getNameAddress()
	{
		return nameAddress;
	}

	public void setNameAddress(NameAddress nameAddress) throws SipException
	{
		change();
		this.nameAddress = nameAddress;
	}

	public Object clone()
	{
		SipAddress clone = (SipAddress) super.clone();
		// Gives the clone its own NameAddress object rather than sharing this one's.
		if (nameAddress != null) clone.nameAddress = (NameAddress) nameAddress.clone();
		return clone;
	}

	/**
	 * Parses name-addr and the ";" parameters after it into <code>address</code>. The header is
	 * not locked here; pos is left on the ',' before a next value, or at the end.
	 */
	public static SipAddress parseAddress(SipAddress address, ParseState ps) throws SipException
	{
		ps.skipSpaces();
		if (ps.isEOL()) throw new SipException("empty " + address.getName() + " header");
		address.nameAddress = NameAddress.parse(ps);
		address.parseParameters(ps, false);
		ps.skipSpaces();
		// After the parameters only the end or a ',' starting the next list value may follow;
		// anything else is rejected.
		if (ps.isNotEOL() && !ps.isChar(',')) {
			throw new SipException("BAD " + address.getName() + " header: " + ps.toDebugString());
		}
		return address;
	}

	public String generateBody()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(nameAddress.generateBody());
		writeParameters(sb);
		return sb.toString();
	}
}
