/*
 * Models the Refer-To header as a name-addr with ';' parameters, where the Replaces data is not a
 * header parameter but a header embedded in the address URI. Each Replaces accessor goes through
 * getReplaces, which reads that URI header anew on every call, so results follow the current
 * address and a Replaces that fails to parse reads as absent. Parsing fills an instance through
 * SipAddress.parseAddress and locks it.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Refer-To header (RFC 3515): the target of a REFER, with an optional Replaces (RFC 3891) as URI header. */
public class ReferTo extends SipAddress
{
	public ReferTo()
	{
		super("Refer-To");
	}

	public ReferTo(String value) throws SipException
	{
		super("Refer-To");
		parse(this, new ParseState(value));
		// parse locks the header; clearing readOnly lets a header built from text still be edited.
		readOnly = false;
	}

	public ReferTo(NameAddress nameAddress)
	{
		super("Refer-To");
		this.nameAddress = nameAddress;
	}

	/** Returns the Replaces carried in the URI (?Replaces=...), or null. */
	Replaces getReplaces()
	{
		Replaces result = null;
		if (nameAddress != null && nameAddress.getAddress().hasHeader(SipHeader.REPLACES)) {
			try {
				// Nothing is cached, so a later setReplacesHeader is seen at the next call.
				result = new Replaces(nameAddress.getAddress().getHeader(SipHeader.REPLACES));
			} catch (SipException e) {
				// a bad Replaces counts as none
			}
		}
		return result;
	}

	public boolean hasReplaces()
	{
		return getReplaces() != null;
	}

	public String getReplacesCallId()
	{
		Replaces r = getReplaces();
		return r != null ? r.getCallId() : null;
	}

	public String getReplacesToTag()
	{
		Replaces r = getReplaces();
		return r != null ? r.getToTag() : null;
	}

	public String getReplacesFromTag()
	{
		Replaces r = getReplaces();
		return r != null ? r.getFromTag() : null;
	}

	public boolean hasReplacesEarlyOnly()
	{
		Replaces r = getReplaces();
		return r != null && r.isEarlyOnly();
	}

	/** Puts a Replaces header into the URI of the name address. */
	public void setReplacesHeader(String callId, String toTag, String fromTag) throws SipException
	{
		change();
		nameAddress.change();
		// The Replaces written here never has the early-only flag.
		nameAddress.getAddress().setHeader(SipHeader.REPLACES, new Replaces(callId, toTag, fromTag, false).generateBody());
	}

	static public ReferTo parse(ParseState ps) throws SipException
	{
		return parse(new ReferTo(), ps);
	}

	static public ReferTo parse(ReferTo header, ParseState ps) throws SipException
	{
		// The second name is the compact form of Refer-To.
		ps.skipHeader("Refer-To", "r");
		ps.skipSpaces();
		// An empty body (or the end of a list) gives null.
		if (ps.isEOL()) return null;
		// The cast holds because parseAddress fills and returns the object it was given.
		header = (ReferTo) parseAddress(header, ps);
		header.lock();
		return header;
	}

	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof ReferTo) {
			ReferTo other = (ReferTo) o;
			result = nameAddress.equals(other.nameAddress) && areParametersEquals(other);
		}
		return result;
	}

	public int hashCode()
	{
		return super.hashCode() * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
	}
}
