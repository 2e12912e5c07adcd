/*
 * Thrown throughout the SIP stack; the cause form wraps failures such as a transaction server that
 * cannot be instantiated.
 */
package com.oblezo.sip.stack;

/**
 * Checked exception of the SIP stack: a malformed message or header, a change of a read-only
 * header, or a failure to build or send a message.
 */
public class SipException extends Exception
{
	public SipException(String msg)
	{
		super(msg);
	}

	public SipException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
