/*
 * Reads, edits and prints one Alert-Info entry: a URI in angle brackets followed by parameters.
 * The URI is kept without brackets and generateBody puts them back.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Alert-Info header: URI of an alternative ring tone, with parameters. */
public class AlertInfo extends SipHeaderWithParam
{
    /** URI without the angle brackets */
    String uri;

    public AlertInfo()
    {
        super("Alert-Info");
    }

    public AlertInfo(String value) throws SipException
    {
        super("Alert-Info");
        parse(this, new ParseState(value));
        // parse locks the header; clearing readOnly here keeps a header created from text open to
        // setters.
        readOnly = false;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri) throws SipException
    {
        change();
        this.uri = uri;
    }

    /** Reads "&lt;uri&gt;" and returns the URI without the brackets. */
    static String readUri(ParseState ps) throws SipException
    {
        // No '<' at the current position makes the header invalid; a bare URI is not accepted.
        if (!ps.skipChar('<')) throw new SipException("'<' expected: " + ps.toDebugString());
        int ix = ps.indexOf('>');
        if (ix == -1) throw new SipException("'>' expected: " + ps.toDebugString());
        // The first '>' found ends the URI and blanks inside are trimmed, so "< tone >" gives
        // "tone".
        String result = ps.substring(ps.pos, ix).trim();
        // pos moves past the '>' so parseParameters starts at any ';' that follows.
        ps.pos = ix + 1;
        return result;
    }

    static public AlertInfo parse(ParseState ps) throws SipException
    {
        return parse(new AlertInfo(), ps);
    }

    static public AlertInfo parse(AlertInfo header, ParseState ps) throws SipException
    {
        ps.skipHeader("Alert-Info");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        header.uri = readUri(ps);
        // Catches "<>" or brackets holding only blanks, for which readUri returns an empty string.
        if (header.uri.length() == 0) throw new SipException("BAD Alert-Info header: " + ps.toDebugString());
        header.parseParameters(ps, false);
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(uri).append('>');
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof AlertInfo) {
            AlertInfo other = (AlertInfo) o;
            // URIs compare with case while hashCode lowercases them; equal URIs still hash alike.
            return (uri != null ? uri.equals(other.uri) : other.uri == null)
                && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        return super.hashCode() * 29 + (uri != null ? uri.toLowerCase().hashCode() : 0);
    }
}
