/*
 * Models a Record-Route header as a name-addr handled by SipAddress. parse returns null on an
 * empty body and otherwise reads the address and its parameters through parseAddress, then locks
 * the header; the String constructor then clears readOnly so it stays editable.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Record-Route header: a proxy that stays on the path of the dialog. */
public class RecordRoute extends SipAddress
{
	public RecordRoute()
	{
		super("Record-Route");
	}

	public RecordRoute(String value) throws SipException
	{
		super("Record-Route");
		parse(this, new ParseState(value));
		readOnly = false;
	}

	public RecordRoute(NameAddress nameAddress)
	{
		super("Record-Route");
		this.nameAddress = nameAddress;
	}

	static public RecordRoute parse(ParseState ps) throws SipException
	{
		return parse(new RecordRoute(), ps);
	}

	static public RecordRoute parse(RecordRoute header, ParseState ps) throws SipException
	{
		ps.skipHeader("Record-Route");
		ps.skipSpaces();
		// An empty body (or the end of a list) gives null.
		if (ps.isEOL()) return null;
		header = (RecordRoute) parseAddress(header, ps);
		header.lock();
		return header;
	}

	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof RecordRoute) {
			RecordRoute other = (RecordRoute) o;
			// Equality needs both the address and all parameters to match.
			result = nameAddress.equals(other.nameAddress) && areParametersEquals(other);
		}
		return result;
	}

	public int hashCode()
	{
		return super.hashCode() * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
	}
}
