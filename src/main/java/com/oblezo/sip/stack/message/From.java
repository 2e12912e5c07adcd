/*
 * Models the From header as an address header: a name-address plus a parameter map, with the
 * dialog tag kept as the "tag" parameter. Instances are built directly or through the static parse
 * chain. That chain strips the header name, hands address and parameter parsing to
 * SipAddress.parseAddress, then locks the result. equals and hashCode combine the name-address
 * with the inherited parameter comparison and hash, so two From headers that differ only in tag
 * are unequal.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

public class From extends SipAddress
{
	public From()
	{
		super("From");
	}

	public From(String value) throws SipException
	{
		super("From");
		parse(this, new ParseState(value));
		// parse locks the instance, so clearing readOnly here leaves a String-built From editable,
		// unlike one returned by the static parse methods.
		readOnly=false;
	}

	public From(SipURL address) throws SipException
	{
		super("From");
		nameAddress=new NameAddress(address);
	}

	public From(String displayName, SipURL address) throws SipException
	{
		super("From");
		nameAddress = new NameAddress(displayName,address);
	}

    public From(String displayName, SipURL uri, String tag) {
       super("From");
       nameAddress = new NameAddress(displayName,uri);
       setParameterWithoutCheck("tag",tag);
    }

	public From(NameAddress na)
	{
		super("From");
		nameAddress = na;
	}

	public From(NameAddress na, Map<String, String> parameters)
	{
		this(na);
		// The map is assigned by reference, so the caller's later changes to it show through in
		// this header.
		this.parameters = parameters;
	}

	public From(To to)
	{
		super("From");
		// Takes a clone of the To's name-address and its parameters, so editing this From does not
		// alter the To it came from.
		nameAddress = (NameAddress)to.nameAddress.clone();
		parameters = to.getParametersClone();
	}

	public boolean equals(Object obj)
	{
		boolean ret = false;
		if (obj instanceof From) {
			From from = (From)obj;
			ret = nameAddress.equals(from.nameAddress) && areParametersEquals(from);
		}
		return ret;
	}

	public int hashCode() {
		int hash = super.hashCode();
		hash = hash * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
		return hash;
	}

	public Object clone()
	{
		From clone = (From)super.clone();
		// Replaces the name-address with a clone; NameAddress.clone resets readOnly, so the copy
		// can be edited even when this header is locked.
		clone.nameAddress = (NameAddress)nameAddress.clone();
		return clone;
	}

	public String getTag()
	{
		return getParameter("tag");
	}

	public boolean hasTag()
	{
		return hasParameter("tag");
	}

	public void setTag(String tag) throws SipException
	{
		setParameter("tag",tag);
	}

	public void removeTag() throws SipException {
		removeParameter("tag");
	}

	static public From parse(SipHeader h) throws SipException
	{
		return parse(new ParseState(h.getBody()));
	}

	static public From parse(String s) throws SipException
	{
		return parse(new ParseState(s));
	}

	static public From parse(ParseState value) throws SipException
	{
		return parse(new From(), value);
	}

	static public From parse(From from, ParseState value) throws SipException
	{
		// Accepts both the full header name and the compact form "f".
		value.skipHeader("From","f");
		from=(From)SipAddress.parseAddress(from, value);
		from.lock();
		return from;
	}

}
