/*
 * Thrown by the SDP parse and check methods; the two-argument form keeps an underlying cause, such
 * as an encoding failure.
 */
package com.oblezo.sdp;

/**
 * Checked exception for a malformed SDP session description or an invalid field.
 */
public class SDPException extends Exception
{
    public SDPException(String msg)
    {
        super(msg);
    }

    public SDPException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
