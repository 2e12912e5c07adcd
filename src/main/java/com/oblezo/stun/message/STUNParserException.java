package com.oblezo.stun.message;

/**
 * 
 *	Represents a generic exception(s) while parsing STUN packets
 */
public class STUNParserException
    extends Exception

{
    /**
     * Checked exception whose message states which length or type was rejected.
     */
    public STUNParserException(String msg)
    {
        super(msg);
    }
}
