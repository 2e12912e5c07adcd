/*
 * Models a SIP request on top of SipMessage by adding the method and the Request-URI, writing them
 * as the start line, and exposing typed getters and setters for headers that only requests carry.
 * The field setters call change() before they assign, and the header setters go through setHeader,
 * so every edit passes through SipMessage. clone() extends the inherited copy with its own copy of
 * the Request-URI.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** SIP request: method, Request-URI and the request-only headers. */
public class SipRequest extends SipMessage
{
	String method;
	SipURL requestURL;

	public SipRequest()
	{
	}

	public boolean isRequest()
	{
		return true;
	}

	void writeStartLine(StringBuilder sb)
	{
		// Writes the method, the Request-URI and SIP_VERSION separated by single spaces. With no
		// Request-URI set the URI part is empty, which leaves two spaces in a row.
		sb.append(method).append(' ').append(requestURL != null ? requestURL.generateBody() : "").append(' ').append(SIP_VERSION);
	}

	public Object clone()
	{
		SipRequest clone = (SipRequest) super.clone();
		// The URL is copied so that editing the clone's Request-URI parameters or headers leaves
		// this request's URI untouched; a null URL stays null.
		if (requestURL != null) clone.requestURL = (SipURL) requestURL.clone();
		return clone;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method) throws SipException
	{
		// change() runs before the assignment, so if it throws SipException the request keeps its
		// old method.
		change();
		this.method = method;
	}

	public SipURL getRequestURL()
	{
		return requestURL;
	}

	public void setRequestURL(SipURL requestURL) throws SipException
	{
		change();
		this.requestURL = requestURL;
	}

	public Accept[] getAccepts()
	{
		return (Accept[]) getHeaders(SipHeader.ACCEPT);
	}

	public Event getEvent(boolean first)
	{
		return (Event) typed(getHeader(SipHeader.EVENT, first), Event.class);
	}

	public void setEvent(Event event) throws SipException
	{
		setHeader(event);
	}

	public HistoryInfo[] getHistoryInfos()
	{
		return (HistoryInfo[]) getHeaders(SipHeader.HISTORY_INFO);
	}

	public RAck getRAck()
	{
		return (RAck) typed(getHeader(SipHeader.RACK, true), RAck.class);
	}

	public void setRAck(RAck rack) throws SipException
	{
		setHeader(rack);
	}

	public ReferTo getReferTo(boolean first)
	{
		return (ReferTo) typed(getHeader(SipHeader.REFER_TO, first), ReferTo.class);
	}

	public void setReferTo(ReferTo referTo) throws SipException
	{
		setHeader(referTo);
	}

	public ReferredBy getReferredBy()
	{
		return (ReferredBy) typed(getHeader(SipHeader.REFERRED_BY, true), ReferredBy.class);
	}

	public void setReferredBy(ReferredBy referredBy) throws SipException
	{
		setHeader(referredBy);
	}

	public Replaces getReplaces()
	{
		return (Replaces) typed(getHeader(SipHeader.REPLACES, true), Replaces.class);
	}

	public boolean hasReplaces()
	{
		return hasHeader(SipHeader.REPLACES);
	}

	public SessionExpires getSessionExpires()
	{
		return (SessionExpires) typed(getHeader(SipHeader.SESSION_EXPIRES, true), SessionExpires.class);
	}

	public boolean hasSessionExpires()
	{
		return hasHeader(SipHeader.SESSION_EXPIRES);
	}

	public boolean hasAuthorization()
	{
		return hasHeader(SipHeader.AUTHORIZATION);
	}

	public boolean hasProxyAuthorization()
	{
		return hasHeader(SipHeader.PROXY_AUTHORIZATION);
	}

	public SubscriptionState getSubscriptionState()
	{
		return (SubscriptionState) typed(getHeader(SipHeader.SUBSCRIPTION_STATE, true), SubscriptionState.class);
	}

	public void setSubscriptionState(SubscriptionState state) throws SipException
	{
		setHeader(state);
	}
}
