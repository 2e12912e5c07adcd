/*
 * Models an Event header as an event package token followed by parameters such as id, kept by
 * SipHeaderWithParam. parse reads the package with readValue, rejects an empty one, lets
 * parseParameters read the rest and locks the header; generateBody writes both back. The String
 * constructor parses into itself and then clears readOnly so setEventType stays usable.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Event header (RFC 6665): event package with its parameters (such as id). */
public class Event extends SipHeaderWithParam
{
    /** event package */
    String eventType;

    public Event()
    {
        super("Event");
    }

    public Event(String value) throws SipException
    {
        super("Event");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    public String getEventType()
    {
        return eventType;
    }

    public void setEventType(String eventType) throws SipException
    {
        change();
        this.eventType = eventType;
    }

    /** Reads a token value up to ';', ',' or white space. */
    static String readValue(ParseState ps)
    {
        int ix = ps.indexFirstOf(DELIMITERS);
        // For "presence;id=7" the package is "presence" and pos stays on ';' for parseParameters;
        // with no delimiter the whole rest is taken.
        String result = ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix);
        ps.pos = ix == -1 ? ps.length() : ix;
        return result.trim();
    }

    static public Event parse(ParseState ps) throws SipException
    {
        return parse(new Event(), ps);
    }

    static public Event parse(Event header, ParseState ps) throws SipException
    {
        ps.skipHeader("Event");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        header.eventType = readValue(ps);
        // A body that begins with ';' gives an empty package and is rejected.
        if (header.eventType.length() == 0) throw new SipException("BAD Event header: " + ps.toDebugString());
        header.parseParameters(ps, false);
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(eventType);
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof Event) {
            Event other = (Event) o;
            // The package is compared ignoring case, consistent with the lowercased value in
            // hashCode.
            return (eventType != null ? eventType.equalsIgnoreCase(other.eventType) : other.eventType == null)
                && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        return super.hashCode() * 29 + (eventType != null ? eventType.toLowerCase().hashCode() : 0);
    }
}
