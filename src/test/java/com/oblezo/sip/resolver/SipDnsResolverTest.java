/*
 * Starts one dnsmasq instance for the whole class with NAPTR, SRV and A records, and points
 * dnsjava's default lookups at it. Then checks the ordered address:port/transport lists that
 * SipDnsResolver returns in four cases: a name with NAPTR records, a given transport, a given
 * port, and TLS where no SRV record exists.
 */
package com.oblezo.sip.resolver;

import static org.junit.Assert.assertEquals;

import com.oblezo.uri.LocationUri;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

import testsupport.Dnsmasq;

/**
 * RFC 3263 resolution of SIP URIs (SipDnsResolver -> LocationResolver -> DNSHandler) against NAPTR,
 * SRV and A records served by dnsmasq on 127.0.0.1.
 * <p>
 * The code takes DNS servers only as addresses (port 53): DNSHandler uses dnsjava's default
 * resolver, so the test points that resolver at dnsmasq's port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SipDnsResolverTest {

    static Dnsmasq dnsmasq;

    @BeforeClass
    public static void startDns() throws Exception {
        dnsmasq = new Dnsmasq()
                .naptrRecord("example.test", 20, 50, "s", "SIP+D2U", "", "_sip._udp.example.test")
                .naptrRecord("example.test", 10, 50, "s", "SIP+D2T", "", "_sip._tcp.example.test")
                .srvHost("_sip._tcp.example.test", "sip1.example.test", 5070, 10, 50)
                .srvHost("_sip._udp.example.test", "sip2.example.test", 5080, 10, 50)
                .srvHost("_sip._udp.example.test", "sip3.example.test", 5090, 20, 50)
                .hostRecord("sip1.example.test", "127.0.0.1")
                .hostRecord("sip2.example.test", "127.0.0.2")
                .hostRecord("sip3.example.test", "127.0.0.3")
                .hostRecord("plain.test", "127.0.0.4");
        dnsmasq.start();
        SimpleResolver resolver = new SimpleResolver(Dnsmasq.HOST);
        resolver.setPort(dnsmasq.port());
        Lookup.setDefaultResolver(resolver);
        // A fresh cache keeps answers from earlier lookups out, and a null search path stops short
        // names from being retried with a domain suffix.
        Lookup.setDefaultCache(new Cache(), DClass.IN);
        Lookup.setDefaultSearchPath((String[]) null);
        // The timeout is set through a static method, so it applies to every test in the class.
        SipDnsResolver.setTimeout(5);
    }

    @AfterClass
    public static void stopDns() throws Exception {
        if (dnsmasq != null) {
            dnsmasq.stop();
        }
        // Restores dnsjava's default resolver and cache so later test classes do not query the
        // stopped server.
        Lookup.refreshDefault();
    }

    static String text(LocationUri u) {
        // Formats an entry as address:port/transport so one assertEquals checks all three.
        return u.getAddress() + ":" + u.getPort() + "/" + u.getTransport();
    }

    @Test
    public void naptrThenSrvThenA() throws Exception {
        // With no port and no transport given, resolution starts from the NAPTR records.
        List<LocationUri> list = new SipDnsResolver().getUriList(false, "sip", "example.test", 0, null);
        assertEquals(3, list.size());
        // NAPTR order 10 (TCP) before 20 (UDP); within UDP the SRV priorities
        assertEquals("127.0.0.1:5070/tcp", text(list.get(0)));
        assertEquals("127.0.0.2:5080/udp", text(list.get(1)));
        assertEquals("127.0.0.3:5090/udp", text(list.get(2)));
    }

    @Test
    public void transportGivenUsesSrvAndPortGivenUsesA() throws Exception {
        // With a transport given, NAPTR is skipped and only the _sip._tcp SRV record is used.
        List<LocationUri> tcp = new SipDnsResolver().getUriList(false, "sip", "example.test", 0, "tcp");
        assertEquals(1, tcp.size());
        assertEquals("127.0.0.1:5070/tcp", text(tcp.get(0)));

        // With an explicit port, only the A record is looked up, and the transport defaults to
        // udp.
        List<LocationUri> a = new SipDnsResolver().getUriList(false, "sip", "plain.test", 5062, null);
        assertEquals(1, a.size());
        assertEquals("127.0.0.4:5062/udp", text(a.get(0)));
    }

    @Test
    public void tlsWithoutSrvFallsBackToPort5061() throws Exception {
        // plain.test has no SRV records, so the TLS entry takes its address from the A record and
        // uses port 5061.
        List<LocationUri> tls = new SipDnsResolver().getUriList(false, "sip", "plain.test", 0, "tls");
        assertEquals(1, tls.size());
        assertEquals("127.0.0.4:5061/tls", text(tls.get(0)));
    }
}
