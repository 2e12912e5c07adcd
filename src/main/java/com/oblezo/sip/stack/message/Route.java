package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Route extends SipAddress {
	/** Constructs empty Route header */
	public Route() {
		super("Route");
	}

	/** Constructs Route header with <val>value</val>  */
	public Route(String value) throws SipException {
		super("Route");
		parse(this, new ParseState(value));
		readOnly = false;
		// After parsing, a missing display name becomes "", matching the other constructors, which
		// never leave it null.
		if (nameAddress.getDisplayName() == null) nameAddress.setDisplayName("");
	}

	/** Constructs Route header with the specified <val>address</val>  */
	public Route(SipURL address) throws SipException {
		super("Route");
		nameAddress = new NameAddress("", address);
	}
	
	/**
	 * Constructs Route header with the specified <val>displayName</val> and
	 * <val>address</val> 
	 */
	public Route(String displayName, SipURL address) throws SipException {
		super("Route");
		String s = displayName == null ? "" : displayName;
		nameAddress = new NameAddress(s, address);
	}
	
	/** Constructs Route header with the specified <val>nameAddress</val> */
	public Route(NameAddress nameAddress) {
		super("Route");
		// A null display name is replaced by building a new NameAddress; otherwise the caller's
		// instance is kept and shared, not copied.
		this.nameAddress = nameAddress.getDisplayName() == null
			? new NameAddress("", nameAddress.getAddress()) 
			: nameAddress;
	}
	
	/**
	 * Constructs Route header with the specified <val>recordRoute</val> header
	 */
	public Route(RecordRoute recordRoute) {
		super("Route");
		// Name address and parameters are cloned, so later edits to the Record-Route do not reach
		// this Route.
		nameAddress = (NameAddress)recordRoute.getNameAddress().clone();
		parameters = recordRoute.getParametersClone();
	}
	
	/**
	 * Constructs Route header with the specified <val>serviceRoute</val> header
	 */
	public Route(ServiceRoute serviceRoute) {
		super("Route");
		nameAddress = (NameAddress)serviceRoute.getNameAddress().clone();
		parameters = serviceRoute.getParametersClone();
	}
	
	/** Parses <val>ps</val> string and creates Route header */
	public static Route parse(ParseState ps) throws SipException {
		return parse(new Route(), ps);
	}
	
	/** 
	 * Gets parameters from <val>ps</val>  and  sets it to <val>route</val>
	 * header. Returns <val>route</val>
	 */
	public static Route parse(Route route, ParseState ps) throws SipException {
		ps.skipHeader("Route");
		// Unlike ServiceRoute.parse, this does not call lock(), so a Route parsed through the
		// static method stays editable.
		return (Route)parseAddress(route, ps);
	}
	
	/** Overrides <code>equals</code> method */
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Route) {
			Route other = (Route)o;
			if (nameAddress.equals(other.nameAddress)
				&& areParametersEquals(other)) result = true;
		}
		return result;
	}
	
	/** Overrides <code>hashCode</code> method   */
	public int hashCode() {
		// Only the name address is hashed; parameters are left out, which stays consistent with
		// equals because equal headers have equal addresses.
		return nameAddress != null ? nameAddress.hashCode() : 0;
	}
	
	/** Overrides <code>clone</code> method  */
	public Object clone() {
		Route route = (Route)super.clone();
		// Deep-copies the name address so the clone and original can be edited independently;
		// parameters are copied in SipHeaderWithParam.clone.
		route.nameAddress = (NameAddress)nameAddress.clone();
		return route;
	}
}
