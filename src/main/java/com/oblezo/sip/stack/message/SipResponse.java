/*
 * Models a SIP response on top of SipMessage by adding the status code and an optional reason
 * phrase, writing them as the start line, and exposing typed access to response-only headers. The
 * start line reads its phrase through getReasonPhrase(), which falls back to the static table when
 * none was set, so an explicit phrase always wins over the default. The field setters call
 * change() before touching state, and the header setters go through setHeader.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** SIP response: status code, reason phrase and the response-only headers. */
public class SipResponse extends SipMessage
{
	/**
	 * This stays zero until setStatusCode is called, so every isStatusCode check is false for a
	 * fresh response.
	 */
	int statusCode;
	/**
	 * Null means the default phrase of the status code is used.
	 */
	String reasonPhrase;

	public SipResponse()
	{
	}

	public boolean isRequest()
	{
		return false;
	}

	void writeStartLine(StringBuilder sb)
	{
		// For example, code 486 with no phrase set gives SIP_VERSION followed by "486 Busy Here".
		// An unlisted code gives an empty phrase and a trailing space.
		sb.append(SIP_VERSION).append(' ').append(statusCode).append(' ').append(getReasonPhrase());
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode) throws SipException
	{
		change();
		// The range 100 to 699 is inclusive. A value outside it throws after change() has run but
		// before the assignment, so the old code stays.
		if (statusCode < 100 || statusCode > 699) throw new SipException("Status code out of range: " + statusCode);
		this.statusCode = statusCode;
	}

	/** Returns the reason phrase; the default one of the status code if none was set. */
	public String getReasonPhrase()
	{
		// Setting the phrase back to null returns to the default; for example, code 180 with no
		// phrase yields "Ringing".
		return reasonPhrase != null ? reasonPhrase : getReasonPhrase(statusCode);
	}

	public void setReasonPhrase(String reasonPhrase) throws SipException
	{
		change();
		this.reasonPhrase = reasonPhrase;
	}

	public boolean isStatusCode1xx()
	{
		// Each class test is a half-open range, so 199 counts as 1xx and 200 counts as 2xx.
		return statusCode >= 100 && statusCode < 200;
	}

	public boolean isStatusCode2xx()
	{
		return statusCode >= 200 && statusCode < 300;
	}

	public boolean isStatusCode3xx()
	{
		return statusCode >= 300 && statusCode < 400;
	}

	public WWWAuthenticate getWWWAuthenticate(boolean first)
	{
		return (WWWAuthenticate) typed(getHeader(SipHeader.WWW_AUTHENTICATE, first), WWWAuthenticate.class);
	}

	public ProxyAuthenticate getProxyAuthenticate(boolean first)
	{
		return (ProxyAuthenticate) typed(getHeader(SipHeader.PROXY_AUTHENTICATE, first), ProxyAuthenticate.class);
	}

	public RSeq getRSeq()
	{
		return (RSeq) typed(getHeader(SipHeader.RSEQ, true), RSeq.class);
	}

	public void setRSeq(RSeq rseq) throws SipException
	{
		setHeader(rseq);
	}

	public MinExpires getMinExpires()
	{
		return (MinExpires) typed(getHeader(SipHeader.MIN_EXPIRES, true), MinExpires.class);
	}

	public ServiceRoute[] getServiceRoutes()
	{
		return (ServiceRoute[]) getHeaders(SipHeader.SERVICE_ROUTE);
	}

	public boolean hasServiceRoute()
	{
		return hasHeader(SipHeader.SERVICE_ROUTE);
	}

	public void setMinSE(MinSE minSE) throws SipException
	{
		setHeader(minSE);
	}

	public void setWarning(Warning warning) throws SipException
	{
		setHeader(warning);
	}

	/** Default reason phrases of RFC 3261 21 and its extensions. */
	public static String getReasonPhrase(int statusCode)
	{
		// Codes that are not listed, such as 299 or 599, fall through to the empty string and
		// never to null, so the start line can append the result directly.
		switch (statusCode) {
		case 100: return "Trying";
		case 180: return "Ringing";
		case 181: return "Call Is Being Forwarded";
		case 182: return "Queued";
		case 183: return "Session Progress";
		case 200: return "OK";
		case 202: return "Accepted";
		case 300: return "Multiple Choices";
		case 301: return "Moved Permanently";
		case 302: return "Moved Temporarily";
		case 305: return "Use Proxy";
		case 380: return "Alternative Service";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 402: return "Payment Required";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 406: return "Not Acceptable";
		case 407: return "Proxy Authentication Required";
		case 408: return "Request Timeout";
		case 410: return "Gone";
		case 413: return "Request Entity Too Large";
		case 414: return "Request-URI Too Long";
		case 415: return "Unsupported Media Type";
		case 416: return "Unsupported URI Scheme";
		case 420: return "Bad Extension";
		case 421: return "Extension Required";
		case 422: return "Session Interval Too Small";
		case 423: return "Interval Too Brief";
		case 480: return "Temporarily Unavailable";
		case 481: return "Call/Transaction Does Not Exist";
		case 482: return "Loop Detected";
		case 483: return "Too Many Hops";
		case 484: return "Address Incomplete";
		case 485: return "Ambiguous";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 488: return "Not Acceptable Here";
		case 489: return "Bad Event";
		case 491: return "Request Pending";
		case 493: return "Undecipherable";
		case 500: return "Server Internal Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Server Time-out";
		case 505: return "Version Not Supported";
		case 513: return "Message Too Large";
		case 580: return "Precondition Failure";
		case 600: return "Busy Everywhere";
		case 603: return "Decline";
		case 604: return "Does Not Exist Anywhere";
		case 606: return "Not Acceptable";
		default: return "";
		}
	}
}
