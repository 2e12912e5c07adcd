/*
 * Models the P-Preferred-Identity header as a name-address, built and parsed the same way as
 * P-Asserted-Identity. The static parse strips the header name, delegates to
 * SipAddress.parseAddress and locks the result. equals and hashCode depend only on the
 * name-address. clone duplicates it so the copies can change separately.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class PPreferredIdentity extends SipAddress {

    public PPreferredIdentity() {
        super("P-Preferred-Identity");
    }

    public PPreferredIdentity(String value) throws SipException
    {
        super("P-Preferred-Identity");
        parse(this, new ParseState(value));
        readOnly=false;
    }

    public PPreferredIdentity(SipURL address) throws SipException
    {
        super("P-Preferred-Identity");
        nameAddress=new NameAddress(address);
    }

    public PPreferredIdentity(String displayName, SipURL address) throws SipException
    {
        super("P-Preferred-Identity");
        nameAddress = new NameAddress(displayName,address);
    }

    public PPreferredIdentity(NameAddress na)
    {
        super("P-Preferred-Identity");
        nameAddress = na;
    }

    public boolean equals(Object obj)
    {
        boolean ret = false;
        if (obj instanceof PPreferredIdentity) {
            PPreferredIdentity from = (PPreferredIdentity)obj;
            // Parameters play no part in equality, which matches hashCode.
            ret = nameAddress.equals(from.nameAddress);
        }
        return ret;
    }

    public int hashCode() {
        return (nameAddress != null) ? nameAddress.hashCode() : 0;
    }

    @Override
	public Object clone()
    {
    	PPreferredIdentity clone = (PPreferredIdentity)super.clone();
        // The copied name-address is unlocked even when this header is locked, so the clone can be
        // edited freely.
        clone.nameAddress = (NameAddress)nameAddress.clone();
        return clone;
    }

    static public PPreferredIdentity parse(SipHeader h) throws SipException
    {
        return parse(new ParseState(h.getBody()));
    }

    static public PPreferredIdentity parse(String s) throws SipException
    {
        return parse(new ParseState(s));
    }

    static public PPreferredIdentity parse(ParseState value) throws SipException
    {
        return parse(new PPreferredIdentity(), value);
    }

    static public PPreferredIdentity parse(PPreferredIdentity ppi, ParseState value) throws SipException
    {
    	// Only the full header name is skipped; no compact form is accepted.
    	value.skipHeader("P-Preferred-Identity");
        ppi = (PPreferredIdentity)SipAddress.parseAddress(ppi, value);
        ppi.lock();
        return ppi;
    }


    @Override
	public String generateBody() {
		// Calls generateBody directly, so the text is rebuilt on every call without using the
		// name-address cache, and only the name-address is written.
		return nameAddress.generateBody();
	}
}
