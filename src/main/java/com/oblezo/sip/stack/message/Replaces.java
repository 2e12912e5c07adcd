/*
 * Holds a Replaces value: a call-id followed by to-tag, from-tag and an optional early-only flag,
 * the three kept as ordinary header parameters beside the callId field. parse reads the call-id up
 * to the first delimiter, then the parameters, and rejects a value missing any required part;
 * generateBody writes them back in that order.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Replaces header (RFC 3891): call-id with to-tag, from-tag and early-only parameters. */
public class Replaces extends SipHeaderWithParam
{
    String callId;

    public Replaces()
    {
        super("Replaces");
    }

    public Replaces(String value) throws SipException
    {
        super("Replaces");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    public Replaces(String callId, String toTag, String fromTag, boolean earlyOnly)
    {
        super("Replaces");
        this.callId = callId;
        setParameterWithoutCheck("to-tag", toTag);
        setParameterWithoutCheck("from-tag", fromTag);
        // early-only is a flag with an empty value, so isEarlyOnly tests only its presence.
        if (earlyOnly) setParameterWithoutCheck("early-only", "");
    }

    public String getCallId()
    {
        return callId;
    }

    public String getToTag()
    {
        return getParameter("to-tag");
    }

    public String getFromTag()
    {
        return getParameter("from-tag");
    }

    public boolean isEarlyOnly()
    {
        return hasParameter("early-only");
    }

    static public Replaces parse(ParseState ps) throws SipException
    {
        return parse(new Replaces(), ps);
    }

    static public Replaces parse(Replaces header, ParseState ps) throws SipException
    {
        ps.skipHeader("Replaces");
        ps.skipSpaces();
        if (ps.isEOL()) return null;
        int ix = ps.indexFirstOf(DELIMITERS);
        // For "abc@host;to-tag=1;from-tag=2" the call-id is "abc@host" and pos stops on the first
        // ';'.
        header.callId = (ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix)).trim();
        ps.pos = ix == -1 ? ps.length() : ix;
        header.parseParameters(ps, false);
        // The tags are checked after parseParameters since they arrive as parameters; a Replaces
        // lacking either is never locked or returned.
        if (header.callId.length() == 0 || !header.hasParameter("to-tag") || !header.hasParameter("from-tag")) {
            throw new SipException("BAD Replaces header: " + ps.toString());
        }
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder(callId);
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof Replaces) {
            Replaces other = (Replaces) o;
            // A null callId never matches, even against another null.
            return callId != null && callId.equals(other.callId) && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        return super.hashCode() * 29 + (callId != null ? callId.hashCode() : 0);
    }
}
