/*
 * Checked exception from parseUrl and containsAccessToken whose message is fixed, whatever the
 * cause.
 */
package com.oblezo.android.pico.genericlogin.gvt;

public class UrlParseException extends Exception
{
	
	@Override
	public String getMessage() 
	{
		return "Url Parse Exception";
	}

}
