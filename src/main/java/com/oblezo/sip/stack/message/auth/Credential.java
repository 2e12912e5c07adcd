/*
 * Base class for parsed authorization credentials, with the same lock and clone rules as
 * Challenge. readScheme here is shared with Challenge.parse. Items after a ',' may leave out the
 * scheme, so readScheme falls back to the scheme of the previous item.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

/**
 * Credential of an Authorization or Proxy-Authorization header (RFC 3261 22.4).
 * Only the Digest scheme is known.
 */
public abstract class Credential implements Cloneable
{
    boolean readOnly;

    public abstract String getScheme();

    public abstract String generateBody();

    public void lock()
    {
        readOnly = true;
    }

    /** Setters call this first; a locked credential can't be changed. */
    protected void change() throws SipException
    {
        if (readOnly) throw new SipException("The credential is read only");
    }

    public Object clone()
    {
        try {
            Credential clone = (Credential) super.clone();
            // Only the copy loses the lock; the original stays read-only.
            clone.readOnly = false;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Parses one credential: the scheme word, then its parameters. After a ',' in the same header
     * the scheme word may be left out; prevScheme then gives it. Returns null at the end of line.
     */
    public static Credential parse(ParseState ps, String prevScheme) throws SipException
    {
        ps.skipSpaces();
        if (ps.isEOL()) return null;
        String scheme = readScheme(ps, prevScheme);
        // Accepted in any case, for example "DIGEST".
        if (!"Digest".equalsIgnoreCase(scheme)) throw new SipException("Unsupported authentication scheme: " + scheme);
        return DigestCredential.parse(ps);
    }

    /** Reads the scheme word if one stands at pos (a word not followed by '='), else gives prevScheme. */
    static String readScheme(ParseState ps, String prevScheme) throws SipException
    {
        int start = ps.pos;
        String word = ps.readToken();
        ps.skipSpaces();
        // A word counts as a scheme only if it holds no '=' and the next non-space char is not
        // '='. So "Digest username=..." yields "Digest", while "realm=..." yields nothing.
        if (word.length() > 0 && word.indexOf('=') == -1 && !ps.isChar('=')) {
            return word;
        }
        // Rewinds so the parameter parser starts again at the name it has just read.
        ps.pos = start;
        // With no earlier scheme there is nothing to fall back on, for example in a header that
        // begins with "realm=".
        if (prevScheme == null) throw new SipException("No authentication scheme: " + ps.toString());
        return prevScheme;
    }
}
