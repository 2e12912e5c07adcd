package com.oblezo.sip.resolver;

import com.oblezo.uri.LocationUri;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolves a SIP target to an ordered list of concrete locations. Throws UnknownHostException when
 * nothing can be resolved.
 */
public interface SipDnsResolverInterface {
    /**
     * Resolve URI according to rfc3263
     *
     * @param isIPv6 If IPv6 addresses are used
     * @param protocol Protocol string ie. sip, sips, sigtran, xyz, ...
     * @param host hostname of the place we want to reach
     * @param port optional port (0 if port is absent)
     * @param transport optional transport type (null if absent)
     * @return List of LocationURI's ordered according to preference
     */
    public List<LocationUri> getUriList(boolean isIPv6, String protocol, String host, int port, String transport) throws UnknownHostException;
    
}
