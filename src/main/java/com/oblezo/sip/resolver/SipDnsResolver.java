package com.oblezo.sip.resolver;

import com.oblezo.dns.DNSHandler;
import com.oblezo.dns.DNSMode;
import com.oblezo.mvutil.Log;
import com.oblezo.uri.LocationUri;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Front end that normalises arguments, runs LocationResolver and turns every failure into
 * UnknownHostException.
 */
public class SipDnsResolver implements SipDnsResolverInterface {
    private static final String TAG = "DnsResolver";
    
    /**
     * Set the timeout for a DNS quiry before timeout expires.
     * @param timeout int parameter, Number of seconds to wait before timeout.
     */
    public static void setTimeout(int timeout) {
        // Applies to DNSHandler as a whole, not to one resolver instance.
        DNSHandler.setTimeout(timeout);
    }

    /**
     * Set the A-query method for IPv4 quiries.
     * @param mode the A-query mode to be used by the DNS handler.
     */
    public static void setAQueryMode(DNSMode mode) {
        DNSHandler.setAQueryMode(mode);
    }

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
    @Override
    public List<LocationUri> getUriList(boolean isIPv6, String protocol, String host, int port, String transport) throws UnknownHostException {

        if(protocol == null) {
            protocol = "sip";
        } else {
            // Lowercased here as well, so the logged URL matches what LocationResolver uses.
            protocol = protocol.toLowerCase();
        }

        if (transport != null) {
            transport = transport.toLowerCase();
        }

        StringBuilder sb = new StringBuilder();

        // The URL string is built only for logging and for the exception message; resolution uses
        // the separate arguments.
        sb.append(protocol).append(':').append(host);

        if (port > 0) {
            sb.append(':').append(port);
        }
        
        if (transport != null) {
            sb.append(";transport=").append(transport);
        }
        String url = sb.toString();
        Log.d(TAG, (isIPv6?"IPv6":"IPv4") + " DNS request to resolve: " + url);

        //resolve
        List<LocationUri> resolvedUri;
        try {
            long dnsTime = System.currentTimeMillis();
            LocationResolver resolver = new LocationResolver(isIPv6, protocol, host, port, transport);
            // The host is passed as the NAPTR next-hop matcher.
            resolver.setRegExpMatcher(host);
            // ENUM services are never requested from this entry point.
            resolvedUri = resolver.resolve(false);
            if (resolvedUri.isEmpty()) {
                Log.d(TAG, "DNS resolver did not find any entries, returns unknown host");
                // An empty result is thrown here and then rewrapped by the catch below with the
                // host:port message.
                throw new UnknownHostException(url);
            }
            Log.d(TAG, "DNS resolver time=" + (System.currentTimeMillis()-dnsTime));
        } catch (Exception e) {
            // Every exception, including the empty-result case, becomes UnknownHostException, so
            // callers see one failure type.
            throw new UnknownHostException(host + ":" + port + " ==> " + host + ":" + port + " " + e.toString());
        }
        Log.d(TAG, "resolving result: " + resolvedUri);
        return resolvedUri;
    }

}
