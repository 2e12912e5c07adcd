/*
 * Holds a CSeq header as a sequence number and a method, built from values or parsed from text,
 * and writes it back as "number method". Both parse methods fill an instance from a ParseState,
 * check the number range and the method, and end with lock(). The String constructor uses the same
 * path on itself and then sets readOnly back to false, so the setters, which call change() first,
 * can still be used. nextCSeq builds the header for the following request.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** CSeq header: sequence number and method of the request. */
public class CSeq extends SipHeader
{
    /**
     * -1 marks a header from the no-argument constructor whose number was never set; parse never
     * leaves a negative value here.
     */
    long sequenceNumber = -1;
    String method;

    public CSeq()
    {
        super("CSeq");
    }

    public CSeq(long sequenceNumber, String method)
    {
        super("CSeq");
        this.sequenceNumber = sequenceNumber;
        this.method = method;
    }

    public CSeq(String value) throws SipException
    {
        super("CSeq");
        // Fills this instance's own fields rather than building a new header.
        parse(this, new ParseState(value));
        readOnly = false;
    }

    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) throws SipException
    {
        change();
        this.sequenceNumber = sequenceNumber;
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

    /** Returns a new CSeq with the next sequence number and the same method. */
    public CSeq nextCSeq()
    {
        // Example: 41 INVITE gives a new 42 INVITE and leaves this header unchanged; no range
        // check is made here.
        return new CSeq(sequenceNumber + 1, method);
    }

    static public CSeq parse(ParseState value) throws SipException
    {
        return parse(new CSeq(), value);
    }

    static public CSeq parse(CSeq header, ParseState value) throws SipException
    {
        value.skipHeader("CSeq");
        value.skipSpaces();
        // The number and method are read as separate tokens; a token such as "abc" makes parseLong
        // throw, which is reported as a SipException.
        String number = value.readToken();
        try {
            header.sequenceNumber = Long.parseLong(number);
        } catch (NumberFormatException e) {
            throw new SipException("Wrong CSeq number: " + value.toString());
        }
        // RFC 3261: the sequence number must be less than 2**31
        if (header.sequenceNumber < 0 || header.sequenceNumber >= 0x80000000L) {
            // So 0 through 2147483647 are accepted, while 2147483648 and negative numbers are
            // rejected.
            throw new SipException("CSeq number out of range: " + value.toString());
        }
        value.skipSpaces();
        header.method = value.readToken();
        // A body holding only a number, such as "12", has an empty method and is rejected.
        if (header.method.length() == 0) throw new SipException("No method in CSeq: " + value.toString());
        value.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        return sequenceNumber + " " + method;
    }

    public boolean equals(Object o)
    {
        if (o instanceof CSeq) {
            CSeq other = (CSeq) o;
            // The method is compared case-sensitively, so "INVITE" and "invite" differ.
            return sequenceNumber == other.sequenceNumber
                && (method != null ? method.equals(other.method) : other.method == null);
        }
        return false;
    }

    public int hashCode()
    {
        return (int) sequenceNumber * 29 + (method != null ? method.hashCode() : 0);
    }
}
