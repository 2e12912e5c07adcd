/*
 * Resolves host names to IPv4 and IPv6 address strings and fetches SRV and NAPTR records, wrapping
 * each answer in the package's own record types. Static settings shared by all instances hold the
 * timeout, optional local DNS servers and the address lookup mode. Set them before constructing a
 * handler, since the constructor reads them to install a default resolver. A and AAAA searches are
 * routed by the mode to dnsjava lookups, to the JVM's InetAddress resolution, or to one with the
 * other as fallback. SRV and NAPTR searches always query DNS and are ordered by a shared quicksort
 * and comparator.
 */
package com.oblezo.dns;

import com.oblezo.mvutil.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DNSHandler {
    private static final String TAG = "DNS";
    /**
     * Seconds given to dnsjava resolvers. The constructor reads it, and so does each lookup aimed
     * at an explicit dnsAddress, so a change applies to later calls.
     */
    static int timeOut = 30; // in seconds
    /**
     * Server names or addresses passed to ExtendedResolver. While this is null, the constructor
     * does not install a default resolver.
     */
    static String[] localDNS = null;
    /**
     * Only searchARecords and searchAAAARecords read this; SRV and NAPTR searches ignore it.
     */
    static DNSMode aQueryMode = DNSMode.DNS;

    public static void setLocalDNS(String[] args) {
        localDNS = args;
    }

    public static void setTimeout(int seconds) {
        timeOut = seconds;
    }

    public static void setAQueryMode(DNSMode mode) {
        aQueryMode = mode;
    }

    public static DNSMode getAQueryMode() {
        return aQueryMode;
    }

    /**
     * When local DNS servers are set, the extended resolver built here becomes the library default
     * resolver. Lookups use the library default resolver unless a dnsAddress is given.
     */
    public DNSHandler() {
        try {
            Resolver simpleResolver = new SimpleResolver();
            ExtendedResolver ext_resolver = null;

            if (localDNS != null)
                ext_resolver = new ExtendedResolver(localDNS);
            else
                ext_resolver = new ExtendedResolver();

            // The no-argument SimpleResolver targets the system's configured server and is
            // appended to the extended resolver's server list.
            ext_resolver.addResolver(simpleResolver);
            ext_resolver.setTimeout(timeOut);
            if (localDNS != null)
                Lookup.setDefaultResolver(ext_resolver);
        } catch (UnknownHostException e) {
            // A server name that cannot be resolved is only logged, so whatever default resolver
            // was already in place stays in effect.
            Log.e(TAG, "unknown host", e);
        }
    }

    public DNS_ARecord[] searchARecords(String domain) throws Exception {
        return searchARecords(domain, null);
    }

    /**
     * Fallback modes try the second source only when the first returns null. The local search
     * returns an empty array, not null, when the host resolves but has no IPv4 address, so
     * LOCAL_DNS stops there. dnsAddress is not used by the local search.
     */
    public DNS_ARecord[] searchARecords(String domain, String dnsAddress) throws Exception {
        DNS_ARecord[] a_rec = null;

        switch (aQueryMode) {
            case DNS:
                a_rec = searchDNSARecords(domain, dnsAddress);
                break;

            case LOCAL:
                a_rec = searchLocalARecords(domain);
                break;

            case DNS_LOCAL:
                a_rec = searchDNSARecords(domain, dnsAddress);

                if (a_rec == null)
                    a_rec = searchLocalARecords(domain);
                break;

            case LOCAL_DNS:
                a_rec = searchLocalARecords(domain);

                if (a_rec == null)
                    a_rec = searchDNSARecords(domain, dnsAddress);
                break;
        }
        return a_rec;
    }

    private DNS_ARecord[] searchLocalARecords(String domain) throws Exception {
        DNS_ARecord[] a_rec = null;
        InetAddress[] iaddr = null;

        // Any resolution failure is logged and swallowed, leaving iaddr null so the method returns
        // null instead of throwing.
        try {
            iaddr = InetAddress.getAllByName(domain);
        } catch (Exception e) {
            Log.w(TAG, "Inet Address resolving did not find a match.", e);
        }

        if (iaddr == null || iaddr.length == 0) {
            Log.d(TAG, "No local A records found.");
        } else {
            // IPv4 entries are counted first so the result array has exactly that size. For
            // example, a host with two IPv4 addresses and one IPv6 address yields an array of
            // length two.
            int len = 0;
            
            for(int i = 0; i < iaddr.length; i++) {
                if (iaddr[i] instanceof Inet4Address)
                    len++;
            }
            
            a_rec = new DNS_ARecord[len];
            int index = 0;

            for (int i = 0; i < iaddr.length; i++) {
                if (iaddr[i] instanceof Inet4Address) {
                    a_rec[index++] = new DNS_ARecord(iaddr[i].getHostAddress());
                    Log.d(TAG, "Found:" + iaddr[i].getHostAddress());
                }
            }
        }

        return a_rec;
    }

    private DNS_ARecord[] searchDNSARecords(String domain, String dnsAddress) throws Exception {
        DNS_ARecord[] a_rec = null;

        Log.d(TAG, "Requesting A records for domain: " + domain + ".");
        Lookup lookup = new Lookup(domain, Type.A);

        // With an explicit server, a one-off SimpleResolver using the current timeout replaces the
        // default resolver for this lookup only.
        if (dnsAddress != null) {
            SimpleResolver resolver = new SimpleResolver(dnsAddress);
            resolver.setTimeout(timeOut);
            lookup.setResolver(resolver);
        }

        // Sets the minimum credibility of cached data that this lookup will accept.
        lookup.setCredibility(1);
        // run returns null when the lookup gets no answer, which is handled the same way as an
        // empty answer.
        Record[] records = lookup.run();

        if (records == null || records.length == 0) {
            Log.d(TAG, "No A records found by DNS Querry.");
        } else {
            a_rec = new DNS_ARecord[records.length];
            for (int i = 0; i < records.length; i++) {
                // The cast holds because the lookup requested type A records only.
                ARecord ar = (ARecord) records[i];
                a_rec[i] = new DNS_ARecord(ar.getAddress().getHostAddress());
                Log.d(TAG, "Found:" + ar.toString());
            }
        }

        return a_rec;
    }

    public DNS_AAAARecord[] searchAAAARecords(String domain) throws Exception {
        return searchAAAARecords(domain, null);
    }

    /**
     * Mirrors searchARecords for IPv6 with the same rule: only a null first result triggers the
     * second source.
     */
    public DNS_AAAARecord[] searchAAAARecords(String domain, String dnsAddress) throws Exception {
        DNS_AAAARecord[] a_rec = null;

        switch (aQueryMode) {
            case DNS:
                a_rec = searchDNSAAAARecords(domain, dnsAddress);
                break;

            case LOCAL:
                a_rec = searchLocalAAAARecords(domain);
                break;

            case DNS_LOCAL:
                a_rec = searchDNSAAAARecords(domain, dnsAddress);

                if (a_rec == null)
                    a_rec = searchLocalAAAARecords(domain);
                break;

            case LOCAL_DNS:
                a_rec = searchLocalAAAARecords(domain);

                if (a_rec == null)
                    a_rec = searchDNSAAAARecords(domain, dnsAddress);
                break;
        }

        return a_rec;
    }

    private DNS_AAAARecord[] searchLocalAAAARecords(String domain) throws Exception {
        DNS_AAAARecord[] aaaa_rec = null;
        InetAddress[] iaddr = null;

        try {
            iaddr = InetAddress.getAllByName(domain);
        } catch (Exception e) {
            Log.w(TAG, "Inet Address resolving did not find a match.", e);
        }

        if (iaddr == null || iaddr.length == 0) {
            Log.d(TAG, "No local AAAA records found.");
        } else {
            // The result array is sized to the IPv6 entries only, so IPv4 addresses from the same
            // resolution are dropped.
            int len = 0;
            
            for(int i = 0; i < iaddr.length; i++) {
                if (iaddr[i] instanceof Inet6Address)
                    len++;
            }
                        
            aaaa_rec = new DNS_AAAARecord[len];
            int index = 0;

            for (int i = 0; i < iaddr.length; i++) {
                if (iaddr[i] instanceof Inet6Address) {
                    aaaa_rec[index++] = new DNS_AAAARecord(iaddr[i].getHostAddress());
                    Log.d(TAG, "Found:" + iaddr[i].getHostAddress());
                }
            }
        }

        return aaaa_rec;
    }

    private DNS_AAAARecord[] searchDNSAAAARecords(String domain, String dnsAddress) throws Exception {
        DNS_AAAARecord[] aaaa_rec = null;

        Log.d(TAG, "Requesting AAAA records for domain: " + domain + ".");
        Lookup lookup = new Lookup(domain, Type.AAAA);

        if (dnsAddress != null) {
            SimpleResolver resolver = new SimpleResolver(dnsAddress);
            resolver.setTimeout(timeOut);
            lookup.setResolver(resolver);
        }

        lookup.setCredibility(1);
        Record[] records = lookup.run();

        if (records == null || records.length == 0) {
            Log.d(TAG, "No AAAA records found by DNS Querry.");
        } else {
            aaaa_rec = new DNS_AAAARecord[records.length];
            for (int i = 0; i < records.length; i++) {
                // The cast holds because the lookup requested type AAAA records only.
                AAAARecord aaaar = (AAAARecord) records[i];
                aaaa_rec[i] = new DNS_AAAARecord(aaaar.getAddress().getHostAddress());
                Log.d(TAG, "Found:" + aaaar.toString());
            }
        }

        return aaaa_rec;
    }

    public DNS_SRVRecord[] searchSRVRecords(String domain) throws Exception {
        return searchSRVRecords(domain, null);
    }

    /**
     * Always queries DNS, whatever the lookup mode. Results are sorted in place by ascending
     * priority, then by descending weight.
     */
    public DNS_SRVRecord[] searchSRVRecords(String domain, String dnsAddress) throws Exception {
        DNS_SRVRecord[] records = null;

        Log.d(TAG, "Requesting SRV records for domain: " + domain + ".");
        Lookup lookup = new Lookup(domain, Type.SRV);

        if (dnsAddress != null) {
            SimpleResolver resolver = new SimpleResolver(dnsAddress);
            resolver.setTimeout(timeOut);
            lookup.setResolver(resolver);
        }

        Record[] recs = lookup.run();

        if (recs == null || recs.length == 0) {
            Log.d(TAG, "No SRV records found.");
        } else {
            DNS_SRVRecord[] srv_rec = new DNS_SRVRecord[recs.length];

            for (int i = 0; i < recs.length; i++) {
                SRVRecord sr = (SRVRecord) recs[i];
                srv_rec[i] = new DNS_SRVRecord(sr.getPriority(), sr.getWeight(), sr.getPort(), sr.getTarget()
                                .toString());
                Log.d(TAG, "Found:" + sr.toString());
            }
            records = sortSRVRecords(srv_rec);
        }

        return records;
    }

    /**
     * Keeps only records whose service equals service, ignoring case. When flag is non-null, their
     * flags must also match it, ignoring case. If records come back but none match, the result is
     * an empty array rather than null.
     */
    public DNS_NAPTRRecord[] searchNAPTRRecords(String domain, String service, String dnsAddress, String flag)
                    throws Exception {
        DNS_NAPTRRecord[] records = null;

        Log.d("DNS", "Requesting NAPTR records for domain: " + domain + " and service: " + service);
        Lookup lookup = new Lookup(domain, Type.NAPTR);

        if (dnsAddress != null) {
            SimpleResolver resolver = new SimpleResolver(dnsAddress);
            resolver.setTimeout(timeOut);
            lookup.setResolver(resolver);
        }

        Record[] recs = lookup.run();

        if (recs == null || recs.length == 0) {
            Log.d(TAG, "No NAPTR records found.");
        } else {
            DNS_NAPTRRecord[] tmp_naptr_rec = new DNS_NAPTRRecord[recs.length];
            int size = 0;

            // For example, three returned records of which one matches give size 1, and only that
            // entry is copied into the final array.
            for (int i = 0; i < recs.length; i++) {
                NAPTRRecord nar = (NAPTRRecord) recs[i];
                if (nar.getService().equalsIgnoreCase(service) && (flag == null || nar.getFlags().equalsIgnoreCase(flag))) {
                    tmp_naptr_rec[size] = new DNS_NAPTRRecord(nar.getOrder(), nar.getPreference(), nar.getFlags(),
                                    nar.getService(), nar.getRegexp(), nar.getReplacement().toString());
                    size++;
                }
            }
            
            DNS_NAPTRRecord[] NAPTRrecords = new DNS_NAPTRRecord[size];
            
            for (int i = 0; i < size; i++) {
                NAPTRrecords[i] = tmp_naptr_rec[i];
                Log.d(TAG, "Found:" + NAPTRrecords[i].toString());
            }
            records = sortNAPTRRecords(NAPTRrecords);
            
        }

        return records;
    }
    
    /**
     * Both helpers sort the given array in place by Comparer order and return that same array.
     */
    protected static DNS_NAPTRRecord[] sortNAPTRRecords(DNS_NAPTRRecord[] records) {
        sort(records, 0, records.length - 1);
        return records;
    }

    protected static DNS_SRVRecord[] sortSRVRecords(DNS_SRVRecord[] records) {
        sort(records, 0, records.length - 1);
        return records;
    }

    /**
     * Quicksort over the inclusive range from..to, partitioning around the value of the middle
     * element and recursing into both sides. Tracing SRV priorities [20, 10]: center is 20, i
     * stops at 0 and j stays at 1. They swap to give [10, 20], then i=1 and j=0 end the loop, and
     * neither side recurses.
     */
    private static void sort(Object[] a, int from, int to) {
        // This checks the whole array's length, not the range, so empty and single-element arrays
        // return at once. That includes the call with to = -1 for an empty array.
        if (a == null || a.length < 2)
            return;

        int i = from, j = to;
        Object center = a[(from + to) / 2];
        do {
            while (i < to && Comparer.compare(center, a[i]) > 0)
                i++;
            while (j > from && Comparer.compare(center, a[j]) < 0)
                j--;

            if (i < j) {
                Object temp = a[i];
                a[i] = a[j];
                a[j] = temp;
            }

            if (i <= j) {
                i++;
                j--;
            }
        } while (i <= j);
        if (from < j)
            sort(a, from, j);
        if (i < to)
            sort(a, i, to);
    }

    private static class Comparer {
        /**
         * Dispatches on the first argument's type, so all elements passed to one sort must be the
         * same record class.
         */
        public static int compare(Object a, Object b) {
            return a instanceof DNS_NAPTRRecord ? compareNAPTR((DNS_NAPTRRecord) a, (DNS_NAPTRRecord) b)
                            : compareSRV((DNS_SRVRecord) a, (DNS_SRVRecord) b);
        }

        /**
         * Orders ascending by order, then ascending by preference. For example, order 10 with
         * preference 50 against order 10 with preference 100 gives -1, so the first sorts earlier.
         */
        private static int compareNAPTR(DNS_NAPTRRecord a, DNS_NAPTRRecord b) {
            int output;

            if (a.getOrder() <= b.getOrder()) {
                if (a.getOrder() == b.getOrder()) {
                    if (a.getPreference() <= b.getPreference()) {
                        output = a.getPreference() < b.getPreference() ? -1 : 0;
                    } else {
                        output = 1;
                    }
                } else {
                    output = -1;
                }
            } else {
                output = 1;
            }
            
            return output; 
        }

        /**
         * Orders ascending by priority, but within equal priority a higher weight sorts first. For
         * example, priority 10 with weight 60 against priority 10 with weight 20 gives -1.
         */
        private static int compareSRV(DNS_SRVRecord a, DNS_SRVRecord b) {
            int output;

            if (a.getPriority() <= b.getPriority()) {
                if (a.getPriority() == b.getPriority()) {
                    if (a.getWeight() > b.getWeight()) {
                        output = -1;
                    } else if (a.getWeight() >= b.getWeight()) { 
                        output = 0;
                    } else {
                        output = 1;                         
                    }
                } else {
                    output = -1;
                }
            } else {
                output = 1;
            }
            return output;
        }
    }


}
