/*
 * Represents a Contact header either as a name-addr handled by SipAddress or as the "*" form,
 * marked by the star field. parse hands skipHeader both the full name and the compact "m", returns
 * null on an empty body, and for "*" reads only parameters; otherwise parseAddress reads the
 * address. generateBody, equals and hashCode all branch on star, so the two forms are kept apart.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Contact header: a name-addr with expires, q and other parameters, or "*" (REGISTER removing all bindings). */
public class Contact extends SipAddress
{
	public Contact()
	{
		super("Contact");
	}

	public Contact(String value) throws SipException
	{
		super("Contact");
		parse(this, new ParseState(value));
		readOnly = false;
	}

	public Contact(NameAddress nameAddress)
	{
		super("Contact");
		this.nameAddress = nameAddress;
	}

	/** True for the "*" form. */
	boolean star;

	/** Returns true for the "*" form of a REGISTER that removes all bindings. */
	public boolean isStar()
	{
		return star;
	}

	public void setStar() throws SipException
	{
		change();
		star = true;
	}

	public boolean hasExpires()
	{
		return hasParameter("expires");
	}

	/** Returns the expires parameter, or -1 if there is none or it isn't a number. */
	public int getExpires()
	{
		String s = getParameter("expires");
		int result = -1;
		try {
			// The value is trimmed first, so " 3600 " gives 3600; text such as "abc" leaves -1.
			if (s != null) result = (int) Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			// not a number, keeps -1
		}
		return result;
	}

	public void setExpires(int expires) throws SipException
	{
		setParameter("expires", Integer.toString(expires));
	}

	public String generateBody()
	{
		// An address contact is written by SipAddress; only the star form is built here.
		if (!star) return super.generateBody();
		StringBuilder sb = new StringBuilder("*");
		// Parameters read after "*" are written back after it.
		writeParameters(sb);
		return sb.toString();
	}

	static public Contact parse(ParseState ps) throws SipException
	{
		return parse(new Contact(), ps);
	}

	static public Contact parse(Contact header, ParseState ps) throws SipException
	{
		ps.skipHeader("Contact", "m");
		ps.skipSpaces();
		// An empty body (or the end of a list) gives null.
		if (ps.isEOL()) return null;
		if (ps.isChar('*')) {
			// Steps past '*' without reading any address; only parameters may follow.
			ps.pos++;
			header.star = true;
			header.parseParameters(ps, false);
			header.lock();
			return header;
		}
		header = (Contact) parseAddress(header, ps);
		header.lock();
		return header;
	}

	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof Contact) {
			Contact other = (Contact) o;
			// Two star contacts are equal whatever their parameters, and a star contact never
			// equals an address contact.
			result = star ? other.star : !other.star && nameAddress.equals(other.nameAddress) && areParametersEquals(other);
		}
		return result;
	}

	public int hashCode()
	{
		return super.hashCode() * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
	}
}
