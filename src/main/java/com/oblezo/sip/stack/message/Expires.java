/*
 * Holds an Expires header as a count of seconds, read either as delta-seconds or as a SIP-date
 * that is turned into the seconds remaining from now. parse takes the whole rest of the body,
 * turns it into seconds through parseExpires, rejects -1 and locks the header. generateBody always
 * writes a plain number, so a header read from a date comes out in delta form.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.text.ParseException;

/** Expires header: relative time in seconds (the SIP-date form of RFC 2543 is read too). */
public class Expires extends SipHeader
{
    /**
     * -1 marks a header made by the no-argument constructor whose value was never set.
     */
    long seconds = -1;

    public Expires()
    {
        super("Expires");
    }

    public Expires(long seconds)
    {
        super("Expires");
        this.seconds = seconds;
    }

    public Expires(String value) throws SipException
    {
        super("Expires");
        parse(this, new ParseState(value));
        // Parsing ends with lock(); clearing readOnly keeps a header made from text editable.
        readOnly = false;
    }

    public int getExpires()
    {
        return (int) seconds;
    }

    public void setExpires(long seconds) throws SipException
    {
        change();
        this.seconds = seconds;
    }

    /**
     * Reads delta-seconds, or a SIP-date that is turned into the seconds left from now (0 if
     * it passed). Returns -1 for a value that is neither.
     */
    public static long parseExpires(String value)
    {
        String s = value.trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                long ms;
                // The shared SipHeader.dateFormat is used while holding its monitor, so concurrent
                // callers don't parse with it at the same time.
                synchronized (SipHeader.dateFormat) {
                    ms = SipHeader.dateFormat.parse(s).getTime();
                }
                // Integer division truncates: a date 90.5 s ahead gives 90, and a date already
                // past gives 0.
                long delta = (ms - System.currentTimeMillis()) / 1000;
                return delta > 0 ? delta : 0;
            } catch (ParseException pe) {
                return -1;
            }
        }
    }

    static public Expires parse(ParseState value) throws SipException
    {
        return parse(new Expires(), value);
    }

    static public Expires parse(Expires header, ParseState value) throws SipException
    {
        value.skipHeader("Expires");
        value.skipSpaces();
        // The whole rest of the body is taken, because a date contains spaces and commas.
        header.seconds = parseExpires(value.substring(value.pos));
        // -1 from parseExpires means neither form matched.
        if (header.seconds == -1) throw new SipException("Wrong Expires value: " + value.toString());
        value.pos = value.length();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        return Long.toString(seconds);
    }

    public boolean equals(Object o)
    {
        return o instanceof Expires && ((Expires) o).seconds == seconds;
    }

    public int hashCode()
    {
        return (int) seconds;
    }
}
