/*
 * Base class for parsed authentication challenges. Subclasses supply the scheme and the body text.
 * The lock flag here keeps a parsed challenge read-only until it is cloned. The static parse reads
 * the scheme by Credential's rules and passes only Digest on to DigestChallenge.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

/**
 * Authentication challenge of a WWW-Authenticate or Proxy-Authenticate header (RFC 3261 22.4).
 * Only the Digest scheme is known.
 */
public abstract class Challenge implements Cloneable
{
    /**
     * Set by lock and tested by change.
     */
    boolean readOnly;

    public abstract String getScheme();

    public abstract String generateBody();

    public void lock()
    {
        readOnly = true;
    }

    /** Setters call this first; a locked challenge can't be changed. */
    protected void change() throws SipException
    {
        if (readOnly) throw new SipException("The challenge is read only");
    }

    public Object clone()
    {
        try {
            Challenge clone = (Challenge) super.clone();
            // The copy is editable even when its source is locked; Object.clone copies the fields
            // shallowly.
            clone.readOnly = false;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Parses one challenge: the scheme word, then its parameters. After a ',' in the same header
     * the scheme word may be left out; prevScheme then gives it. Returns null at the end of line.
     */
    public static Challenge parse(ParseState ps, String prevScheme) throws SipException
    {
        ps.skipSpaces();
        if (ps.isEOL()) return null;
        String scheme = Credential.readScheme(ps, prevScheme);
        // Scheme names are compared ignoring case, so "digest" is accepted too.
        if (!"Digest".equalsIgnoreCase(scheme)) throw new SipException("Unsupported authentication scheme: " + scheme);
        return DigestChallenge.parse(ps);
    }
}
