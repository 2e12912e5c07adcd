/*
 * Holds the Date header as a java.util.Date, converting to and from text with the formatter shared
 * through SipHeader.dateFormat. parse takes the whole rest of the line as the date and locks the
 * result.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.text.ParseException;
import java.util.Date;

/** Date header (RFC 1123 date, GMT). */
public class SipDate extends SipHeader
{
    Date date;

    public SipDate()
    {
        super("Date");
    }

    public SipDate(Date date)
    {
        super("Date");
        this.date = date;
    }

    public Date getDate()
    {
        return date;
    }

    static public SipDate parse(ParseState value) throws SipException
    {
        SipDate header = new SipDate();
        value.skipHeader("Date");
        value.skipSpaces();
        String s = value.substring(value.pos).trim();
        try {
            // The formatter is one shared object, so each parse and format holds its lock.
            synchronized (SipHeader.dateFormat) {
                header.date = SipHeader.dateFormat.parse(s);
            }
        } catch (ParseException e) {
            throw new SipException("Wrong Date: " + s);
        }
        // The whole line is consumed, so nothing can follow the date.
        value.pos = value.length();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        synchronized (SipHeader.dateFormat) {
            return SipHeader.dateFormat.format(date);
        }
    }

    public boolean equals(Object o)
    {
        // A header without a date equals nothing.
        return o instanceof SipDate && date != null && date.equals(((SipDate) o).date);
    }

    public int hashCode()
    {
        return date != null ? date.hashCode() : 0;
    }
}
