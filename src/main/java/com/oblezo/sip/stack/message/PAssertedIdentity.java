/*
 * Models the P-Asserted-Identity header as a name-address. Unlike From, equals and hashCode use
 * only the name-address and ignore parameters. The static parse strips the header name, delegates
 * to SipAddress.parseAddress and locks the result. The String constructor reuses that parse and
 * then clears readOnly. clone gives the copy its own name-address.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class PAssertedIdentity extends SipAddress {

    public PAssertedIdentity() {
        super("P-Asserted-Identity");
    }

    public PAssertedIdentity(String value) throws SipException
    {
        super("P-Asserted-Identity");
        parse(this, new ParseState(value));
        readOnly=false;
    }

    public PAssertedIdentity(SipURL address) throws SipException
    {
        super("P-Asserted-Identity");
        nameAddress=new NameAddress(address);
    }

    public PAssertedIdentity(String displayName, SipURL address) throws SipException
    {
        super("P-Asserted-Identity");
        nameAddress = new NameAddress(displayName,address);
    }

    public PAssertedIdentity(NameAddress na)
    {
        super("P-Asserted-Identity");
        nameAddress = na;
    }

    public boolean equals(Object obj)
    {
        boolean ret = false;
        if (obj instanceof PAssertedIdentity) {
            PAssertedIdentity from = (PAssertedIdentity)obj;
            // Parameters are not compared, so two headers with equal addresses but different
            // parameters are equal.
            ret = nameAddress.equals(from.nameAddress);
        }
        return ret;
    }

    public int hashCode() {
        return (nameAddress != null) ? nameAddress.hashCode() : 0;
    }

    public Object clone()
    {
        PAssertedIdentity clone = (PAssertedIdentity)super.clone();
        // The inherited clone would share nameAddress, so it is replaced with a clone that is
        // unlocked and independent.
        clone.nameAddress = (NameAddress)nameAddress.clone();
        return clone;
    }

    static public PAssertedIdentity parse(SipHeader h) throws SipException
    {
        return parse(new ParseState(h.getBody()));
    }

    static public PAssertedIdentity parse(String s) throws SipException
    {
        return parse(new ParseState(s));
    }

    static public PAssertedIdentity parse(ParseState value) throws SipException
    {
        return parse(new PAssertedIdentity(), value);
    }

    static public PAssertedIdentity parse(PAssertedIdentity pai, ParseState value) throws SipException
    {
    	// Only the full header name is skipped; no compact form is accepted.
    	value.skipHeader("P-Asserted-Identity");
    	pai = (PAssertedIdentity)SipAddress.parseAddress(pai, value);
        pai.lock();
        return pai;
    }


    @Override
	public String generateBody() {
		// The header body is only the name-address text, taken from its cache, which
		// NameAddress.change clears on each setter call.
		return nameAddress.getBody();
	}
}
