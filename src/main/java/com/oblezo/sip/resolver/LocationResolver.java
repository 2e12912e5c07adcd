package com.oblezo.sip.resolver;

import com.oblezo.dns.DNSHandler;
import com.oblezo.dns.DNS_AAAARecord;
import com.oblezo.dns.DNS_ARecord;
import com.oblezo.dns.DNS_NAPTRRecord;
import com.oblezo.dns.DNS_SRVRecord;
import com.oblezo.mvutil.Log;
import com.oblezo.uri.LocationUri;
import com.oblezo.uri.UriException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xbill.DNS.Address;

/**
 * LocationResolver Description: The employed resolver-algorithm for resolving follows rfc3263.
 * 
 * 
 */
//Use Cases:
//
// 0 Input:{URL{SIP|SIPs}, port, transport } output: get list of locationURI
// 1.1      {sip:sip_service.net                 } 
// 1.2      {sip:sip_srv.net, port               } 
// 2        {sip:sip_location.net, port, transport } 
// 3        {sip:sip_location_ip, port, transport } 
// 4        {sip:sip_location_ip}
// 4        {sip:SIP-USER.FUNC.DOMAIN.TLD;user=phone}

public class LocationResolver {
    /**
     * Log tag constant; the log calls below pass the literal "LocationResolver" rather than this
     * field.
     */
    private static final String TAG="LocationResolver";
    
    
    private String host;
    private String protocol;
    private String transport;
    private List<LocationUri> resolvedUri;
    private int port;
    /**
     * Selects AAAA over A lookups for every address query, and IPv6 over IPv4 parsing in isIP.
     */
    private boolean isIPv6;
    private String preferedDnsAddress = null;
    /**
     * Passed to getNextHop for NAPTR records with flag 'u' or 'a'; stays null unless
     * setRegExpMatcher is called.
     */
    private String matcher = null;

    // Ports that can be used in honor of transport protocol
    public static final int PORT_5060 = 5060;
    public static final int PORT_5061 = 5061;

    // Services that can be used for resolving, listed in falling prioritized order
    private static final String[] SUPPORTED_SERVICES = new String[] { "SIPS+D2T", "SIP+D2T", "SIP+D2U" };


    /**
     * Constructor, arguments parsed by user.
     */
    public LocationResolver(boolean isIPv6, String protocol, String host, int port, String transport) {
        this.isIPv6 = isIPv6;
        // A null protocol defaults to "sip"; the value is lowercased so the equals("sip") and
        // equals("sips") checks elsewhere match.
        this.protocol = protocol != null ? protocol.toLowerCase() : "sip";
        this.host = host;
        this.port = port;
        this.transport = transport;

        // Filled by the doStage methods, then sorted and replaced by an unmodifiable view in
        // resolve, so one instance supports only one resolve call.
        this.resolvedUri = new ArrayList<LocationUri>();
    }


    /**
     * Set the host name or IP address of an preferred DNS server.
     * 
     * @param dnsAddress the host name or IP address of an preferred DNS server.
     */
    public void setPreferedDnsAddress(String dnsAddress) {
        this.preferedDnsAddress = dnsAddress;
    }

    /**
     * Set the RegExp macher.
     * 
     * @param matcher the RegExp matcher.
     */
    public void setRegExpMatcher(String matcher) {
        this.matcher = matcher;
    }

    /**
     * Checks if transport was specified in the URL, i.e. has transport.
     * 
     * @return true, if transport was specified.
     */
    private boolean hasTransport() {
        if (this.transport != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if port was specified in the URL, i.e. has port.
     * 
     * @return true, if port was specified.
     */
    private boolean hasPort() {
        // Zero or a negative port means "no port given"; SipDnsResolver passes 0 when the URI has
        // none.
        if (this.port > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if hostname is an ip address or not
     * 
     * @param host Hostname
     * @return true if the hostname is what you would expect (ie. an ip address)
     */
    private boolean isIP(String host) {

	//Use the Xbill DNS library to convert the host to an address
  	byte[] arr = Address.toByteArray(host, isIPv6 ? Address.IPv6 : Address.IPv4);

        // Address.toArray returns null when the text is not a literal of the chosen family, so a
        // hostname, or an IPv6 literal while isIPv6 is false, counts as not an IP.
        if (arr != null) {
            return true;
        }

        return false;
    }

    /**
     * Resolving a SIP url according to rfc3263
     * 
     * @param isENUM true if services in the Enum domain are called (E2T/E2U services), otherwise D2T/D2U services are used
     * @return URL-list e.g. sip:127.0.0.1;port=5061;transport=tcp, sip:127.0.0.1;port=5061;transport=udp, sip:127.0.0.1;port=5061
     */
    public List<LocationUri> resolve(boolean isENUM) throws Exception {

        // stage 1
        if (hasTransport()) {

            // A literal IP with explicit transport skips DNS entirely; a hostname with transport
            // goes to SRV/A lookup in stage 1.
            if (isIP(host)) {

                // stage2
                this.doStage2();

            } else {

                // stage1
                this.doStage1();
            }

        } else {
            // check transport, not specified in URI

            if (isIP(host)) {

                // stage2
                if (this.protocol.equals("sip")) {
                    // When no transport was given, it is taken from the scheme: sip maps to udp
                    // and sips to tcp, before stage 2 needs it.
                    transport = "udp";
                } else if (this.protocol.equals("sips")) {
                    transport = "tcp";
                } else {
                    // Any scheme other than sip or sips is rejected here, even though the
                    // interface lists others as possible protocols.
                    throw new UriException("protocol: " + this.protocol + " is not supported");
                }
                this.doStage2();

            } else if (hasPort()) {
                // stage3
                if (this.protocol.equals("sip")) {
                    transport = "udp";
                } else if (this.protocol.equals("sips")) {
                    transport = "tcp";
                } else {
                    throw new UriException("protocol: " + this.protocol + " is not supported");
                }
                // Hostname with a port but no transport: plain A/AAAA lookup at that port, with no
                // SRV or NAPTR.
                this.doStage3();

            } else {
                // stage4
                this.doStage4(isENUM);
            }
        }

        // Order the results..!
        Collections.sort(this.resolvedUri, new PriorityComparer());

        // Make the list of LocationUri unmodifiable
        this.resolvedUri = Collections.unmodifiableList(resolvedUri);

        return resolvedUri;
    }

    /**
     * stage1
     */
    private void doStage1() {

        if (hasPort()) {

            // An explicit port makes the SRV step unnecessary; priority -1 sorts these results
            // after any prioritised entries.
            this.doGenericAquery(this.host, this.port, this.protocol, this.transport, -1, 0);

        } else {

            String serviceType = this.protocol;
            // SRV owner name, for example "_sip._tcp.example.com" for protocol sip, transport tcp
            // and host example.com.
            String queryAddress = "_" + serviceType + "._" + transport + "." + host;

            // Now we have a SRV queryAddress, perform SRV-lookup
            DNS_SRVRecord[] srvRec = this.doSRVquery(queryAddress);

            if (srvRec == null || srvRec.length == 0) {

                // If DNS server lookup faild (answer was empty) set port number depending on transport

                int port = PORT_5060;

                // Fallback port: 5061 for tls, or for sips over tcp, otherwise 5060.
                if (transport.equals("tls") || (this.protocol.equals("sips") && transport.equals("tcp"))) {
                    port = PORT_5061;
                }

                this.doGenericAquery(this.host, port, this.protocol, this.transport, -1, 0);

            } else {

                // Perform addressRequest for all of the entries in the lookup
                // (Priorities will be extracted from SRV record)
                for (int i = 0; i < srvRec.length; i++) {

                    // Each SRV target is looked up separately and carries its SRV priority and
                    // weight, so the final sort follows the SRV ordering.
                    this.doGenericAquery(srvRec[i].getTarget(), srvRec[i].getPort(), this.protocol, this.transport, srvRec[i].getPriority(),
                            srvRec[i].getWeight());
                }
            }
        }
    }

    /**
     * stage2 uri is an IP-address, add the uri to list
     * 
     * @throws UriException if the protocol and transport combination is not supported
     */
    private void doStage2() throws UriException {

        // An explicit port always wins; otherwise the default depends on the protocol/transport
        // pair, and unsupported pairs throw.
        int port = -1;
        if (!this.hasPort()) {
            if (this.protocol.equals("sip") && (transport.equals("tcp") || transport.equals("udp") || transport.equals("sctp"))) {
                port = PORT_5060;
            } else if (this.protocol.equals("sips") && (transport.equals("tls") || transport.equals("tcp"))) {
                port = PORT_5061;
            } else if (this.protocol.equals("sip") && transport.equals("tls")) {
                // Plain sip over tls still gets the TLS port 5061.
                port = PORT_5061;
            } else {
                throw new UriException("protocol=" + this.protocol + " with transport= " + transport + " is not supported");
            }
        } else {
            port = this.port;
        }
		
	// Add this URL to the set of possible server URIs		
        LocationUri locationUri = new LocationUri(this.host, port, this.transport, this.protocol);
        this.addResolved(locationUri);
    }

    /**
     * stage3 uri has port number and transport
     */
    private void doStage3() {

        this.doGenericAquery(this.host, this.port, this.protocol, this.transport, 0, 0);
    }

    /**
     * stage4 uri has no port number and/or transport. Need to access NAPTR entries
     */
    private void doStage4(boolean isENUM) {

        // Despite the names, these hold E2T/E2U service strings in the ENUM case.
        String servicesD2T = null;
        String servicesD2U = null;

        if (isENUM) {
            // Construct services field strings if request is doStage4(boolean isENUM) with isENUM=true
            servicesD2T = this.protocol + "+E2T";
            servicesD2U = this.protocol + "+E2U";
        } else {
            // Construct services field strings if request is doStage4(boolean isENUM) with isENUM=false
            servicesD2T = this.protocol + "+D2T";
            servicesD2U = this.protocol + "+D2U";
        }

        // Uppercased to match NAPTR service field values such as "SIP+D2T".
        servicesD2T = servicesD2T.toUpperCase();
        servicesD2U = servicesD2U.toUpperCase();

        DNS_NAPTRRecord[] naptrRecTcp = this.doNAPTRquery(this.host, servicesD2T);
        DNS_NAPTRRecord[] naptrRecUdp = this.doNAPTRquery(this.host, servicesD2U);

        // Stage 4.2 runs if either query returned records; 4.1 runs only when both are null or
        // empty.
        if ((naptrRecTcp != null && naptrRecTcp.length != 0) || (naptrRecUdp != null && naptrRecUdp.length != 0)) {

            // Merge NAPTR responses
            Object[] naptrRec = mergeArrays(naptrRecUdp, naptrRecTcp);

            this.doStage42(naptrRec); // Follow stage4.2

        } else {
            // Without NAPTR records, SRV queries are tried for each entry of SUPPORTED_SERVICES.
            this.doStage41(); // Follow stage4.1
        }
    }

    /**
     * stage4.1 no NAPTR entries at all, need to follow order and look at the three services listed in falling prioritized order. *
     */
    private void doStage41() {

        // NAPTR lookup failed, construct list of SRV queries for supported services
        for (int i = 0; i < SUPPORTED_SERVICES.length; i++) {

            String serviceType = "sip"; // Default serviceType "sip"
            String transport = "udp"; // Default transport "udp"
            // Example: "SIPS+D2T" gives serviceType sips and transport tcp; "SIP+D2U" gives sip
            // and udp.
            String serviceField = SUPPORTED_SERVICES[i].toLowerCase();

            if (serviceField.startsWith("sips")) {
                serviceType = "sips";
            }

            if (serviceField.endsWith("d2t")) {
                transport = "tcp";
            }

            String queryAddress = "_" + serviceType + "._" + transport + "." + this.host;

            // Now we have a SRV queryAddress, perform SRV-lookup
            DNS_SRVRecord[] srvRec = this.doSRVquery(queryAddress);

            if (srvRec == null || srvRec.length == 0) { // (no SRV record for service type underlying protocol)

                // If DNS server lookup faild (answer was empty) set port number depending on transport
                int port = PORT_5060;
                // The transport is recomputed here, so a failed SRV query for sip+tcp falls back
                // to udp on port 5060.
                transport = "udp";

                if (serviceType.equals("sips")) {
                    transport = "tcp";
                }

                if (serviceType.equals("sips") && (transport.equals("tls") || transport.equals("tcp"))) {
                    port = PORT_5061;
                }

                this.doGenericAquery(this.host, port, serviceType, transport, -1, 0);

            } else { // Something in SRV response, perform addressRequest for all of the entries in the lookup

                for (int j = 0; j < srvRec.length; j++) { // Entries in the SRV reply

                    this.doGenericAquery(srvRec[j].getTarget(), srvRec[j].getPort(), serviceType, transport, srvRec[j].getPriority(),
                            srvRec[j].getWeight());
                }
            }

        }

    }

    /**
     * stage4.2 Analyze NAPTR entries
     * 
     * @param naptrRecO A list of DNS_NAPTRRecords with a valid service-field which are of interest
     */
    private void doStage42(Object[] naptrRecO) {

        // Merged records have the TCP results first and the UDP results after; the final order
        // comes from the sort in resolve.
        for (int i = 0; i < naptrRecO.length; i++) {

            DNS_NAPTRRecord naptrRec = (DNS_NAPTRRecord) naptrRecO[i];
            String flag = naptrRec.getFlags();

            // Flag 'u' records are only logged; they never add a location.
            if (flag.equalsIgnoreCase("u")) {

                String destination = naptrRec.getNextHop(this.matcher);

                if (destination != null) {
                    // Flag 'u' records are not supported and only logged
            	    Log.d("LocationResolver", "NAPTR record with flag 'u' is not implemented (skipped)");	
                }

            } else { // Flag IS 'a' or 's' or unknown flag

                String serviceType = "sip";
                String transport = "udp"; // Default transport udp
                String service = naptrRec.getService().toLowerCase();

                if (service.startsWith("sips")) {
                    serviceType = "sips";
                }

                if (service.endsWith("d2t") || service.endsWith("e2t")) {
                    transport = "tcp";
                }

                // Flag 'a' means an address lookup on the next hop with a default port, not an SRV
                // lookup.
                if (flag.equalsIgnoreCase("a")) {

                    int port = PORT_5060;
                    transport = "udp";

                    if (serviceType.equalsIgnoreCase("sips")) {
                        transport = "tcp";
                    }
                    if (serviceType.equalsIgnoreCase("sips") && (transport.equalsIgnoreCase("tls") || transport.equalsIgnoreCase("tcp"))) {
                        port = PORT_5061;
                    }

                    String destination = naptrRec.getNextHop(this.matcher);
                    this.doGenericAquery(destination, port, serviceType, transport, -1, 0);

                } else if (flag.equalsIgnoreCase("s") || flag.trim().length() == 0) {

                    // Record says perform SRV lookup on the next domain-name, at a later stage set port number depending on transport.
                    // Construct SRV query from replacement-field
                    DNS_SRVRecord[] srvRec = this.doSRVquery(naptrRec.getReplacement());

                    // If the SRV query of the replacement yields nothing, the original host is
                    // looked up with default ports.
                    if (srvRec == null || srvRec.length == 0) {

                        // If DNS server lookup faild (answer was empty) set port number depending on transport
                        int port = PORT_5060;

                        transport = "udp";
                        if (serviceType.equalsIgnoreCase("sips")) {
                            transport = "tcp";
                        }

                        if (serviceType.equalsIgnoreCase("sips") && (transport.equalsIgnoreCase("tls") || transport.equalsIgnoreCase("tcp"))) {
                            port = PORT_5061;
                        }

                        this.doGenericAquery(this.host, port, serviceType, transport, -1, 0);

                    } else {

                        // Something in SRV response, perform addressRequest for all of the entries in the lookup
                        for (int j = 0; j < srvRec.length; j++) {

                            this.doGenericAquery(srvRec[j].getTarget(), srvRec[j].getPort(), serviceType, transport, srvRec[j].getPriority(), srvRec[j].getWeight());
                        }
                    }
                } else {
                    Log.e("LocationResolver","*** Unknown flag received in NAPTR record: " + flag);
                }
            }
        }
    }

    /**
     * Call this method when it is sure that a IP + port + transport is available and is a location URI is to be added to list
     */
    private void addResolved(LocationUri locationUri) {
        
        // Duplicates are dropped using LocationUri.equals, so the same address reached through
        // different paths appears once.
        if(!this.resolvedUri.contains(locationUri)) {
        	this.resolvedUri.add(locationUri);    
        }
        
    }

    /**
     * Generic query to determine if IPv4 or IPv6 search must be done. First checks search type and then do the actual search and additionally add resolved URI if any.
     * 
     * @param address The address machine that should be searched.
     * @param port The port that should be used.
     * @param protocol The protocol that should be used.
     * @param transport The transport that should be used.
     * @param priority Used for priority-sorting.
     * @param weight Used in weight calculation.
     */
    private void doGenericAquery(String address, int port, String protocol, String transport, int priority, int weight) {
        // The query family is fixed per resolver; there is no fallback from AAAA to A.
        if (isIPv6) {
            doAAAAquery(address, port, protocol, transport, priority, weight);
        } else {
            doAquery(address, port, protocol, transport, priority, weight);
        }
    }

    /**
     * Perform a IPv6 AAAA-query on a given sip URL and additionally add resolved URI if any.
     * 
     * @param address The address machine that should be searched.
     * @param port The port that should be used.
     * @param protocol The protocol that should be used.
     * @param transport The transport that should be used.
     * @param priority Used for priority-sorting.
     * @param weight Used in weight calculation.
     */
    private void doAAAAquery(String address, int port, String protocol, String transport, int priority, int weight) {
        DNSHandler dnsHandler;
        DNS_AAAARecord[] foundAAAARec = null;

        // Perform an AAAA-lookup
        try {
            // A new DNSHandler is created for each query; if construction fails the query is
            // skipped and nothing is added.
            dnsHandler = new DNSHandler();
        } catch (Exception e) {
            Log.e("LocationResolver", "Failed to perform AAAA query", e);
            return;
        }

        // Perform the search
        try {
            // Check if a preferred server is set
            if (this.preferedDnsAddress != null) {
                foundAAAARec = dnsHandler.searchAAAARecords(address, this.preferedDnsAddress);
            } else {
                foundAAAARec = dnsHandler.searchAAAARecords(address); // Use default set up server
            }
        } catch (Exception ex) {
            // After a lookup failure foundAAAARec stays null, so the lookup yields no entries
            // rather than an error.
            Log.e("LocationResolver", "problems reaching local DNS server" , ex);
        }

        // Perform addition of search result to list of found locations (if any)
        if (foundAAAARec != null) {
            for (int j = 0; j < foundAAAARec.length; j++) {
                LocationUri locationUri;
                try {
                    // Each record's failure is caught on its own so that one bad record does not
                    // drop the others.
                    locationUri = new LocationUri(foundAAAARec[j].getAddress(), port, transport, protocol, priority, weight);
                    this.addResolved(locationUri); // IP address added here, with defined port and transport
                } catch (Exception e) {
                    Log.e("LocationResolver", "Failed to add resolved uri to list of uris found: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Perform a IPv4 A-query on a given sip URL and additionally add resolved URI if any.
     * 
     * @param address The address machine that should be searched.
     * @param port The port that should be used.
     * @param protocol The protocol that should be used.
     * @param transport The transport that should be used.
     * @param priority Used for priority-sorting.
     * @param weight Used in weight calculation.
     */
    private void doAquery(String address, int port, String protocol, String transport, int priority, int weight) {
        DNSHandler dnsHandler;
        DNS_ARecord[] foundARec = null;

        // Perform an A-lookup
        try {
            // Same flow as doAAAAquery but with A records; errors are only logged.
            dnsHandler = new DNSHandler();
        } catch (Exception e) {
            Log.e("LocationResolver", "Failed to perform A query", e);
            return;
        }

        // Perform the search
        try {
            // Check if a preferred server is set
            if (this.preferedDnsAddress != null) {
                foundARec = dnsHandler.searchARecords(address, this.preferedDnsAddress);
            } else {
                foundARec = dnsHandler.searchARecords(address); // Use default set up server
            }
        } catch (Exception ex) {
            Log.e("LocationResolver", "problems reaching local DNS server" , ex);
        }

        // Perform addition of search result to list of found locations (if any)
        if (foundARec != null) {
            for (int j = 0; j < foundARec.length; j++) {
                LocationUri locationUri;
                try {
                    locationUri = new LocationUri(foundARec[j].getAddress(), port, transport, protocol, priority, weight);
                    this.addResolved(locationUri); // IP address added here, with defined port and transport
                } catch (Exception e) {
                    Log.e("LocationResolver", "Failed to add resolved uri to list of uris found: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Perform a SRV-query on a given sip URL.
     * 
     * @param queryAddress the sip URL to analyse (in URL form).
     * @return a list of DNS_SRVRecords found for the query, if there are any. Otherwise null.
     */
    private DNS_SRVRecord[] doSRVquery(String queryAddress) {
        DNSHandler dnsHandler;
        DNS_SRVRecord[] srvRec = null;

        // Perform an SRV-lookup .
        try {
            dnsHandler = new DNSHandler();

            // Always true after a successful constructor call; any construction failure is caught
            // in the outer catch and returns null.
            if (dnsHandler != null) {

                try {
                    // Check if a preferred server is set
                    if (this.preferedDnsAddress != null) {
                        srvRec = dnsHandler.searchSRVRecords(queryAddress, this.preferedDnsAddress);
                    } else {
                        srvRec = dnsHandler.searchSRVRecords(queryAddress); // Use default set up server
                    }
                } catch (Exception ex) {
                    Log.e("LocationResolver", "problems reaching local DNS server" , ex);
                    srvRec = null;
                }
            }

        } catch (Exception e) {
            Log.e("LocationResolver", "Failed to perform SRV query" , e);
        }

        // Null on any failure; callers treat null and empty the same.
        return srvRec;
    }

    /**
     * Perform a NAPTR-query on a given sip URL for a given services field.
     * 
     * @param queryAddress the sip URL that contains request domain part (service field shall be given separately).
     * @param serviceField the compliant with RFC 3263 services-field, e.g. "SIP+D2U".
     * @return If successful, a list of DNS_NAPTRRecords with a valid servicefield is return (perhaps with zero or more than one entries in the list). Otherwise the return value is null.
     */
    private DNS_NAPTRRecord[] doNAPTRquery(String queryAddress, String serviceField) {
        DNSHandler dnsHandler;
        DNS_NAPTRRecord[] naptrRec = null;

        // Perform an NAPTR-lookup .
        try {
            dnsHandler = new DNSHandler();

        } catch (Exception e) {
            Log.e("LocationResolver", "Failed to perform NAPTR query" , e);
            dnsHandler = null;
        }

        if (dnsHandler != null) {

            try {
                // Check if a preferred server is set
                if (this.preferedDnsAddress != null) {
                    naptrRec = dnsHandler.searchNAPTRRecords(queryAddress, serviceField, this.preferedDnsAddress, null);
                } else {
                    naptrRec = dnsHandler.searchNAPTRRecords(queryAddress, serviceField, null, null); // Use default set up server
                }
            } catch (Exception ex) {
                Log.e("LocationResolver", "problems reaching local DNS server" , ex);
                naptrRec = null;
            }
        }

        // Null when the handler cannot be built or the query throws.
        return naptrRec;
    }

    /**
     * Utility method: Merge two Object arrays.
     * 
     * @param arr1 An object array of any content and length. The elements of this array will be in the end of the merged array.
     * @param arr2 An object array of any content and length. The elements of this array will be in the beginning of the merged array.
     * @return An array (with length of the two input array lengths joined) where the elements of arr2 are added in the beginning of the array, and elements of arr1 added after.
     */
    private static Object[] mergeArrays(Object[] arr1, Object[] arr2) {

        // Returns arr2 as it is when arr1 is null, which may itself be null; callers only reach
        // here when at least one array is non-empty.
        if (arr1 == null) {
            if (arr2 == null) {
                arr2 = null;
            }
        } else {
            if (arr2 == null) {
                arr2 = arr1;
            } else {
                Object[] arrNew = new Object[arr1.length + arr2.length];

                // Result order is arr2 then arr1, for example lengths 2 and 3 give arr2[0..1]
                // followed by arr1[0..2].
                System.arraycopy(arr2, 0, arrNew, 0, arr2.length);

                System.arraycopy(arr1, 0, arrNew, arr2.length, arr1.length);

                arr2 = arrNew;
            }
        }

        return arr2;
    }

    // ***************************** Inner classes ***************************** //

    // ---------------- Class to handle priority and weight orders --------------- //
    // Implements Comparator so that Collection.sort() can order resolved responses
    private static class PriorityComparer implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {

            return PriorityComparer.compareURI((LocationUri) o1, (LocationUri) o2);

        }

        /**
         * Entries with known priority come first, lower priority value before higher, then higher
         * weight first. Priority -1 entries are treated as larger than any other entry.
         */
        private static int compareURI(LocationUri uri1, LocationUri uri2) {

            // Should return a negative integer, zero, or a positive integer as this object
            int retVal = 1; // has lower, equal, or greater priority than uri2, respectively.

            // First check if one of them have priority
            if (uri1.getPriority() == -1) { // Priority not known, always ordered after
                // When both priorities are -1 this returns 1 both ways round, so the comparison is
                // not symmetric and the order among such entries is not defined.
                retVal = 1;
            } else if (uri2.getPriority() == -1) {
                retVal = -1;
            } else
            // At this stage both have priority, do they also have equal priority?
            if (uri1.getPriority() < uri2.getPriority()) { // Lowest getPriority is most relevant
                retVal = -1;
            } else if (uri1.getPriority() == uri2.getPriority()) {
                // Same priority, check for weight
                if (uri1.getWeight() > uri2.getWeight()) { // Highest getWeight is most relevant
                    retVal = -1;
                } else if (uri1.getWeight() < uri2.getWeight()) {
                    retVal = 1;
                } else {
                    retVal = 0;
                }
            } // End of priority-equal
            else {
                retVal = 1;
            } // End of uri1 being greater priority than uri2

            return retVal;
        }

    }
}
