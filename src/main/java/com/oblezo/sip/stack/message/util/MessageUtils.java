/*
 * Copies headers and bodies between SIP messages and adds or removes single Supported or Require
 * options. The option methods read the current header array and test membership with hasHeader.
 * They then either add one header or write back the array shrunk by removeHeader.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.Supported;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class MessageUtils {
	/**
	 * A null includeSet copies every header name; otherwise only listed names are passed through,
	 * each as its whole array to dst.setHeaders.
	 */
	public static void copyHeaders(SipMessage src, SipMessage dst, Set<String> includeSet) throws SipException {
		Map map = src.getHeadersMap();
		Iterator iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			if (includeSet != null && ! includeSet.contains(name))
				continue;
			SipHeader[] headers = src.getHeaders(name);
			dst.setHeaders(headers);
		}
	}

	/**
	 * Mirror of copyHeaders: a null excludeSet copies everything, otherwise listed names are
	 * skipped.
	 */
	public static void copyHeadersExclude(SipMessage src, SipMessage dst, Set<String> excludeSet) throws SipException {
		Map map = src.getHeadersMap();
		Iterator iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			if (excludeSet != null && excludeSet.contains(name))
				continue;
			SipHeader[] headers = src.getHeaders(name);
			dst.setHeaders(headers);
		}
	}

	/**
	 * Body and content type are checked and copied independently, so either may be copied without
	 * the other.
	 */
	public static void copyBody(SipMessage src, SipMessage dst) throws SipException {
		if (src.hasBody()) {
			dst.setBody(src.getBodyAsBytes());
		}
		if (src.hasContentType()) {
			dst.setContentType(src.getContentType());
		}
	}

	/**
	 * Matching uses search.equals, so it depends on how the header class defines equality.
	 */
	public static boolean hasHeader(SipHeader[] headers, SipHeader search)
	{
		for (int i=0;i<headers.length;i++)
		{
			if (search.equals(headers[i]))
				return true;
		}
		return false;
	}

	/**
	 * Removes only the first equal header; with no match the same array comes back unchanged.
	 */
	public static SipHeader[] removeHeader(SipHeader[] headers, SipHeader removeHeader)
	{
		int len= headers.length;
		int found= -1;
		for (int i=0;i<len;i++)
		{
			if (removeHeader.equals(headers[i]))
			{
				found= i;
				break;
			}
		}
		if (found != -1)
		{
			// The new array has the runtime component type of the input, so callers can cast the
			// result back to Supported[] or Require[]; example: removing index 1 of three copies
			// element 0, then element 2 into slot 1.
			SipHeader[] newHeaders= (SipHeader[])Array.newInstance(headers.getClass().getComponentType(), len-1);
			System.arraycopy(headers, 0, newHeaders, 0, found);
			System.arraycopy(headers, found+1, newHeaders, found, len-found-1);
			headers= newHeaders;
		}
		return headers;
	}



	/**
	 * Builds a Supported with the option and removes the first equal header, so only one duplicate
	 * is removed per call.
	 */
	public static void removeSupported (SipMessage message, String optionValue) throws SipException
	{
		Supported option= new Supported(optionValue);
		Supported[] supportedHeaders= message.getSupported();
		supportedHeaders= (Supported[])removeHeader(supportedHeaders, option);
		message.setSupported(supportedHeaders);
	}

	/**
	 * The option is added only when no equal Supported header exists, so repeated calls leave one
	 * copy.
	 */
	public static void setSupported(SipMessage message, String optionValue) throws SipException
	{
		Supported option= new Supported(optionValue);
		Supported[] supportedHeaders= message.getSupported();
		if (! hasHeader(supportedHeaders, option))
		{
			message.addHeader(option, false);
		}
	}

	public static void removeRequire (SipMessage message, String optionValue) throws SipException
	{
		Require option= new Require(optionValue);
		Require[] requires= message.getRequires();
		requires= (Require[])removeHeader(requires, option);
		message.setRequires(requires);
	}

	public static void setRequire(SipMessage message, String optionValue) throws SipException
	{
		Require option= new Require(optionValue);
		Require[] requires= message.getRequires();
		if (! hasHeader(requires, option))
		{
			message.addHeader(option, false);
		}
	}
}
