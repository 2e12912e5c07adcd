/*
 * Holds an RAck header value in the form "rseq cseq method": the response sequence number, the
 * request sequence number and a method name. The parser reads two numbers, each of which must be
 * followed by a space, then takes the rest of the text as the method. Both numbers pass through
 * setters that range-check them. generateBody writes the three values back separated by single
 * spaces.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class RAck extends SipHeader
{
    /**
     * Kept within 0 to 0xFFFFFFFE by setRSequenceNumber and setCSequenceNumber.
     */
    long rSequenceNumber; // from RSeq
    long cSequenceNumber; // from CSeq
    String method;


    public RAck()
    {
        super("RAck");
    }

    public RAck(String value) throws SipException
    {
        super("RAck");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    public RAck(RSeq rseq, CSeq cseq) throws SipException
    {
        // Takes the RSeq number from rseq, and both the number and the method from cseq.
        this(rseq.getSequenceNumber(), cseq.getSequenceNumber(), cseq.getMethod());
    }

    public RAck(long rSequenceNumber, long cSequenceNumber, String method)
        throws SipException
    {
        super("RAck");
        setRSequenceNumber(rSequenceNumber);
        setCSequenceNumber(cSequenceNumber);
        this.method = method;
        // Locked only after the setters have run, since they call change().
        lock();
    }

    static public RAck parse(SipHeader header) throws SipException
    {
        return parse(new ParseState(header.getBody()));
    }

    static public RAck parse(String text) throws SipException
    {
        return parse(new ParseState(text));
    }

    static public RAck parse(ParseState ps) throws SipException
    {
        return parse(new RAck(), ps);
    }

    static public RAck parse(RAck rack, ParseState ps) throws SipException
    {
        ps.skipHeader("RAck");
        ps.skipSpaces();
        // The first number must be followed by a space; input such as "5" alone throws.
        int ix = ps.indexOf(' ');
        if (ix == -1)
        {
            throw new SipException("RSeq: can't find the first ' '");
        }

        String text = ps.substring(ps.pos, ix).trim();
        long rValue;
        try
        {
            // parseLong accepts a leading sign, so "-1" parses here and is then rejected by the
            // setter's range check.
            rValue = Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            throw new SipException("RSeq: not number " + text);
        }
        rack.setRSequenceNumber(rValue);

        // Moves past that space and any further spaces before the second number.
        ps.pos = ix + 1;
        ps.skipSpaces();

        // The second number also needs a following space, so "5 10" with no method throws.
        ix = ps.indexOf(' ');
        if (ix == -1)
        {
            throw new SipException("RSeq: can't find the 2nd ' '");
        }

        text = ps.substring(ps.pos, ix).trim();
        long cValue;
        try
        {
            cValue = Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            throw new SipException("RSeq: not number " + text);
        }
        rack.setCSequenceNumber(cValue);

        ps.pos = ix + 1;
        ps.skipSpaces();

        // The method is everything left after the second number, trimmed. Example: "RAck: 776656 1
        // INVITE" yields 776656, 1 and "INVITE".
        rack.method = ps.substring(ps.pos).trim();
        rack.lock();

        return rack;
    }


    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof RAck)
        {
            RAck by = (RAck)o;
            if (rSequenceNumber == by.rSequenceNumber
                 && cSequenceNumber == by.cSequenceNumber
                 && method.equals(by.method))
            {

                result = true;
            }
        }
        return result;
    }

    public int hashCode()
    {
        // The casts keep the low 32 bits of each number.
        int result = (int)rSequenceNumber;
        result = result * 29 + (int)cSequenceNumber;
        result = result * 29 + (method != null ? method.hashCode() : 0);

        return result;
    }

    public Object clone()
    {
        // All fields are primitives or a String, so no field needs a separate deep copy.
        return (RAck)super.clone();
    }

    public long getRSequenceNumber()
    {
        return rSequenceNumber;
    }

    public void setRSequenceNumber(long rSequenceNumber) throws SipException
    {
        if (rSequenceNumber < 0 || rSequenceNumber >= 0xFFFFFFFFL)
        {
            throw new SipException("sequenceNumber must be in range 0..2**32-1");
        }
        change();
        this.rSequenceNumber = rSequenceNumber;
    }

    public long getCSequenceNumber()
    {
        return cSequenceNumber;
    }

    public void setCSequenceNumber(long cSequenceNumber) throws SipException
    {
        if (cSequenceNumber < 0 || cSequenceNumber >= 0xFFFFFFFFL)
        {
            throw new SipException("sequenceNumber must be in range 0..2**32-1");
        }
        change();
        this.cSequenceNumber = cSequenceNumber;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method) throws SipException
    {
        change();
        this.method = method;
    }


    public String generateBody()
    {
        // Example: rseq 776656, cseq 1 and method INVITE produce "776656 1 INVITE".
        return rSequenceNumber + " " + cSequenceNumber + " " + method;
    }
}
