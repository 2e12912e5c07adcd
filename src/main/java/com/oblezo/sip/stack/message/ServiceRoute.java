package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class ServiceRoute extends SipAddress {
	/** Constructs empty ServiceRoute header */
	public ServiceRoute() {
		super("Service-Route");
	}

	/** Constructs ServiceRoute header with <val>value</val>  */
	public ServiceRoute(String value) throws SipException {
		super("Service-Route");
		parse(this, new ParseState(value));
		readOnly = false;
		// After parsing, a missing display name becomes "", matching the other constructors.
		if (nameAddress.getDisplayName() == null) nameAddress.setDisplayName("");
	}

	/** Constructs ServiceRoute header with the specified <val>address</val>  */
	public ServiceRoute(SipURL address) throws SipException {
		super("Service-Route");
		nameAddress = new NameAddress("", address);
	}
	
	/**
	 * Constructs ServiceRoute header with the specified <val>displayName</val> and
	 * <val>address</val> 
	 */
	public ServiceRoute(String displayName, SipURL address) throws SipException {
		super("Service-Route");
		String s = displayName == null ? "" : displayName;
		nameAddress = new NameAddress(s, address);
	}
	
	/** Constructs ServiceRoute header with the specified <val>nameAddress</val> */
	public ServiceRoute(NameAddress nameAddress) {
		super("Service-Route");
		this.nameAddress = nameAddress.getDisplayName() == null
		? new NameAddress("", nameAddress.getAddress()) 
		: nameAddress;
	}
	
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ServiceRoute) {
			ServiceRoute other = (ServiceRoute)o;
			if (nameAddress.equals(other.nameAddress)
					&& areParametersEquals(other)) result = true;
		}
		return result;
	}

	/** Overrides <code>hashCode</code> method   */
	public int hashCode() {
		int result = super.hashCode();
		// Unlike Route, the parameter map (via super.hashCode) is mixed into the hash as well as
		// the address.
		return result * 31 + (nameAddress != null ? nameAddress.hashCode() : 0);
	}

	/** Overrides <code>clone</code> method  */
	public Object clone() {
		ServiceRoute rr = (ServiceRoute)super.clone();
		rr.nameAddress = (NameAddress)nameAddress.clone();
		return rr;
	}

	/** Parses <val>ps</val> string and creates ServiceRoute header */
	public static ServiceRoute parse(ParseState ps) throws SipException {
		return parse(new ServiceRoute(), ps);
	}
	
	/** 
	 * Gets parameters from <val>ps</val>  and  sets it to <val>serviceRoute</val>
	 * header. Returns <val>serviceRoute</val>
	 */
	public static ServiceRoute parse(ServiceRoute serviceRoute, ParseState ps) throws SipException {
		ps.skipHeader("Service-Route");
		ServiceRoute parsed = (ServiceRoute)parseAddress(serviceRoute, ps);
		// Parsed headers are locked; the String constructor resets readOnly so its result stays
		// editable.
		parsed.lock();
		return parsed;
	}
}
