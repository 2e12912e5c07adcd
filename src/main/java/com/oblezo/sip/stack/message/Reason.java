/*
 * Models a Reason header as a protocol token such as SIP or Q.850, with cause and text kept as
 * parameters by SipHeaderWithParam. The value constructors store text wrapped in quotes, and
 * getText strips them again. parse reads the protocol up to the first delimiter, rejects an empty
 * one, lets parseParameters read cause and text and locks the header. getCause turns the cause
 * parameter into a number.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Reason header (RFC 3326): protocol ("SIP" or "Q.850") with cause and text parameters. */
public class Reason extends SipHeaderWithParam
{
    String protocol;

    public Reason()
    {
        super("Reason");
    }

    public Reason(String value) throws SipException
    {
        super("Reason");
        parse(this, new ParseState(value));
        // Parsing ends with lock(); clearing readOnly keeps a header made from text editable.
        readOnly = false;
    }

    /** A SIP reason with a status code as cause. */
    public Reason(int cause, String text)
    {
        this("SIP", cause, text);
    }

    public Reason(String protocol, int cause, String text)
    {
        super("Reason");
        this.protocol = protocol;
        setParameterWithoutCheck("cause", Integer.toString(cause));
        // Quotes are added here, so getText hands back the text as it was given.
        if (text != null) setParameterWithoutCheck("text", "\"" + text + "\"");
    }

    public String getProtocol()
    {
        return protocol;
    }

    /** Returns the cause parameter, or -1 if there is none. */
    public int getCause()
    {
        String s = getParameter("cause");
        try {
            // A cause that is not a number also gives -1.
            return s != null ? Integer.parseInt(s) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Returns the text parameter without quotes, or null. */
    public String getText()
    {
        String s = getParameter("text");
        // "\"Busy\"" gives Busy; the length check leaves a lone quote character unchanged.
        if (s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        return s;
    }

    static public Reason parse(ParseState ps) throws SipException
    {
        return parse(new Reason(), ps);
    }

    static public Reason parse(Reason header, ParseState ps) throws SipException
    {
        ps.skipHeader("Reason");
        ps.skipSpaces();
        if (ps.isEOL()) return null;
        int ix = ps.indexFirstOf(DELIMITERS);
        // For "Q.850;cause=16" the protocol is "Q.850" and pos stays on ';' for parseParameters.
        header.protocol = (ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix)).trim();
        ps.pos = ix == -1 ? ps.length() : ix;
        if (header.protocol.length() == 0) throw new SipException("BAD Reason header: " + ps.toDebugString());
        header.parseParameters(ps, false);
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder(protocol);
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof Reason) {
            Reason other = (Reason) o;
            // A header with a null protocol never equals anything, not even another header whose
            // protocol is null.
            return protocol != null && protocol.equalsIgnoreCase(other.protocol) && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        return super.hashCode() * 29 + (protocol != null ? protocol.toLowerCase().hashCode() : 0);
    }
}
