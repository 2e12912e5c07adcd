/*
 * Models one t= line: its start and stop values plus the raw r= lines that follow it. scan parses
 * the two numbers, toString writes them back with the r= lines appended, and clone copies the
 * repeat list so SDP.clone can hand out independent entries.
 */
package com.oblezo.sdp;

/** SDP time description (t= line, with its r= lines): start and stop time, 0 for unbounded. */
public class TimeDescription implements Cloneable
{
    long start;
    long stop;
    java.util.ArrayList<String> repeatTimes = new java.util.ArrayList<String>();

    public TimeDescription(long start, long stop)
    {
        this.start = start;
        this.stop = stop;
    }

    public long getStart()
    {
        return start;
    }

    public long getStop()
    {
        return stop;
    }

    /** Parses the text after "t=". */
    public static TimeDescription scan(String s) throws SDPException
    {
        // Trims, then splits on runs of spaces, so "  0   0 " gives two tokens; tabs are not
        // separators, so 0, a tab and 0 form one token and fail the count.
        String[] parts = s.trim().split(" +");
        if (parts.length != 2) throw new SDPException("TimeDescription: wrong token number in string:\n" + s);
        try {
            return new TimeDescription(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
        } catch (NumberFormatException e) {
            throw new SDPException("TimeDescription: wrong number format in string:\n" + s);
        }
    }

    public void check() throws SDPException
    {
        // Zero stays allowed, as it means unbounded.
        if (start < 0 || stop < 0) throw new SDPException("TimeDescription: negative time");
    }

    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try {
            TimeDescription clone = (TimeDescription) super.clone();
            clone.repeatTimes = (java.util.ArrayList<String>) repeatTimes.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /** Gives the t= value followed by its r= lines (each after CRLF). */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(start).append(' ').append(stop);
        // Example: start 0 and stop 0 with one repeat entry R gives 0 0, CRLF, r=R; the caller
        // adds the final CRLF.
        for (String r : repeatTimes) sb.append("\r\nr=").append(r);
        return sb.toString();
    }
}
