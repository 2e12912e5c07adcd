/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.oblezo.uri;

/**
 * Checked exception for a URI that can't be parsed or resolved.
 */
public class UriException extends Exception
{
    public UriException(String msg)
    {
        super(msg);
    }
}
