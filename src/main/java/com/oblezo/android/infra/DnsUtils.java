/*
 * Resolves DNS SRV records with dnsjava, building the service names for XMPP clients over TCP and
 * SIP over UDP. Every failure is logged and returned as null.
 */
package com.oblezo.android.infra;

import android.util.Log;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DnsUtils {

    private static final String TAG = "DNS";
    
    public static SRVRecord srvXmpp(String domain) {
        return srv("_xmpp-client._tcp." + domain);
    }
    
    public static SRVRecord srvSip(String domain) {
        return srv("_sip._udp." + domain);
    }
    
    public static SRVRecord srv(String domain) {
        SRVRecord rv = null;
        try {
            // Turns on dnsjava's verbose diagnostic options before each lookup.
            System.setProperty("dnsjava.options", "verboseexceptions,verbosesec,verbosecache,verbosemsg,verbose");
            Lookup lookup = new Lookup(domain, Type.SRV);
            SimpleResolver resolver = new SimpleResolver();
            lookup.setResolver(resolver);
            // Returns the first record in dnsjava's answer without choosing by priority or weight;
            // an absent or empty answer throws here and is caught, giving null.
            rv = (SRVRecord) lookup.run()[0];
        } catch (Throwable ex) {
            Log.d(TAG, "Oops", ex);
        }
        return rv;
    }
}
