/*
 * Holds an RSeq header whose whole value is one sequence number, limited by setSequenceNumber to 0
 * through 0xFFFFFFFE. Parsing takes all text after the optional header name, trims it and parses
 * it as a long. Both the parsing path and the numeric constructor lock the header after setting
 * the value.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class RSeq extends SipHeader
{
    /**
     * Always within the range that setSequenceNumber enforces.
     */
    long sequenceNumber;

    public RSeq()
    {
        super("RSeq");
    }

    public RSeq(String str) throws SipException
    {
        super("RSeq");
        parse(this, new ParseState(str));
        readOnly = false;
    }

    public RSeq(long sequenceNumber) throws SipException
    {
        super("RSeq");
        setSequenceNumber(sequenceNumber);
        // Locked after the value is set, because setSequenceNumber calls change().
        lock();
    }

    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) throws SipException
    {
        // Rejects negatives and anything at or above 0xFFFFFFFF, before change() runs.
        if (sequenceNumber < 0
             || sequenceNumber >= 0xFFFFFFFFL)
        {
            throw new SipException("sequenceNumber must be in range 0..2**32-1");
        }
        change();
        this.sequenceNumber = sequenceNumber;
    }


    static public RSeq parse(SipHeader header) throws SipException
    {
        return parse(new ParseState(header.getBody()));
    }

    static public RSeq parse(String s) throws SipException
    {
        return parse(new ParseState(s));
    }

    static public RSeq parse(ParseState ps) throws SipException
    {
        return parse(new RSeq(), ps);
    }

    static public RSeq parse(RSeq rseq,  ParseState ps)
        throws SipException
    {
        ps.skipHeader("RSeq");
        // The entire remainder must be a number; input like "5 x" fails parseLong and is reported
        // as a SipException.
        String text = ps.substring(ps.pos).trim();
        long seqNumber;
        try
        {
            seqNumber = Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            throw new SipException("RSeq: wrong seq.number" + text);
        }
        rseq.setSequenceNumber(seqNumber);
        rseq.lock();
        return rseq;
    }

    public String generateBody()
    {
        return Long.toString(sequenceNumber);
    }


    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof RSeq)
        {
            RSeq other = (RSeq)o;
            if (sequenceNumber == other.sequenceNumber)
            {
                result = true;
            }
        }
        return result;
    }


    public int hashCode()
    {
        // Keeps the low 32 bits of the number.
        return (int)sequenceNumber;
    }
}
